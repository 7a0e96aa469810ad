/*
 * Runs the quotation services end to end against a small set of saved data. It sets the current
 * user and that user's permitted organization, then saves currencies, an exchange rate, two
 * suppliers, one inquiry and three quotes. Each service is then called only through its interface
 * and the outcome is printed. The helpers build objects from alternating field-name and value
 * arguments, append entry rows, save bills, and reload them by bill number, so every step reads
 * the stored state left by the step before. The user and permission must be set before any service
 * runs, and the decline, fill, audit and unaudit steps each change rows that later prints read
 * back.
 */
import java.math.BigDecimal;
import java.util.*;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.quo.service.*;

/**
 * 启动示例：代替平台设置当前用户与组织权限、保存一小组数据，经接口调用各服务并打印结果
 */
public class QuoServiceExample {

    public static void main(String[] args) throws Exception {
        // The user id must match the "user" of the partner link saved below, so that `mine` counts
        // as the current user's supplier and `other` (partner 502, linked to nobody) does not.
        RequestContext.get().setUserId("1001");
        Object org = save("bos_org").getPkValue();
        // Grants user 1001 only the organization just saved, which is the organization the inquiry
        // is created under.
        PermissionServiceHelper.setPermOrgs(1001L, new HasPermOrgResult(false, Arrays.asList((Long) org)));
        Object cny = save("bd_currency").getPkValue();
        Object usd = save("bd_currency").getPkValue();
        Object material = save("bd_material").getPkValue();
        // Supplier ids are cast to Long because the services compare them with Long collections
        // such as the keys of BizPartnerUtil's supplier map.
        Long mine = (Long) save("bd_supplier", "bizpartner", 501L, "enable", "1").getPkValue();
        Long other = (Long) save("bd_supplier", "bizpartner", 502L, "enable", "1").getPkValue();
        save("bos_bizpartneruser", "user", "1001", "bizpartner", 501L);
        // One USD to CNY rate of 7; a deal in USD filled into a CNY quote is multiplied by it, and
        // no reverse rate exists.
        save("bd_exrate", "currency", usd, "tocurrency", cny, "rate", new BigDecimal("7"));
        // An audited inquiry whose deadline is two days ahead, so verifyQuote and verifyUnQuote do
        // not stop on the deadline check.
        DynamicObject inquiry = bill("quo_inquiry", "billno", "INQ-001", "org", org, "billstatus", "C", "bizstatus", "B",
                "supscope", "2", "opentype", "0", "turns", "1", "enddate", days(2));
        // The only supplier row: visible, for `mine`, status "A" (UNKNOW), so the current user may
        // still quote or decline.
        row(inquiry, "entryentity", "supplier", mine, "canshow", true, "supentrystatus", "A", "deadline", days(2));
        row(inquiry, "materialentry", "material", material);
        // A first-turn log already past its deadline, read by the turn-end call below through the
        // key "INQ-001-1".
        row(inquiry, "entrylog", "turns_log", "1", "logdeadline", days(-1));
        Long inquiryId = (Long) save(inquiry).getPkValue();
        // The material row's primary key, as a string, becomes the quotes' srcentryid, which is
        // the key getPriceInfoMap groups deals by.
        String srcEntryId = inquiry.getDynamicObjectCollection("materialentry").get(0).getPkValue().toString();
        // QUO-001 is the only valid deal: audited ("C" is AUDIT), row status "A", in USD, price 10
        // and tax price 11.3.
        save(row(bill("quo_quote", "billno", "QUO-001", "billstatus", "C", "inquiryno", "INQ-001", "supplier", mine,
                "currency", usd, "auditdate", days(-5)), "materialentry", "material", material, "srcentryid", srcEntryId,
                "entrystatus", "A", "price", BigDecimal.TEN, "taxprice", new BigDecimal("11.3")));
        // QUO-002 is unaudited and in CNY, so no deal query finds it; it is the quote that gets
        // filled.
        save(row(bill("quo_quote", "billno", "QUO-002", "billstatus", "A", "inquiryno", "INQ-001", "supplier", mine,
                "currency", cny), "materialentry", "material", material, "srcentryid", srcEntryId, "entrystatus", "A",
                "taxamount", BigDecimal.ZERO));
        // Audited but for the other supplier and without rows, so it adds no deal row.
        save("quo_quote", "billno", "QUO-003", "billstatus", "C", "inquiryno", "INQ-001", "supplier", other);

        IQuoInquiryService inquiryService = new QuoInquiryServiceImp();
        print("to-do filter holds", inquiryService.getInquiryTodoFilter().test(load("quo_inquiry", "INQ-001")));
        print("to-do ids", inquiryService.getInquiryTodoInfos());
        print("my supplier may quote", inquiryService.verifyQuote(inquiryId, Arrays.asList(mine)));
        print("I may decline", inquiryService.verifyUnQuote(inquiryId));
        print("decline", inquiryService.confirmUnquote(inquiryId) + ", row status " + statuses());
        // Keys join the bill number and the turn with "-", here "INQ-001" and turn "1".
        print("turn 1 ended", inquiryService.inquiryEndInCurrentTurns(Collections.singletonMap("INQ-001-1", "1")));

        IQuoteAutoFillService autoFillService = new QuoteAutoFillServiceImp();
        List<DynamicObject> quotes = Arrays.asList(load("quo_quote", "QUO-002"));
        // Maps QUO-002 to INQ-001; quotes with a blank inquiry number would be left out.
        Map<String, String> autoFillNoMap = autoFillService.getAutoFillNoMap(quotes);
        print("inquiry to fill from", autoFillNoMap);
        // Restricting to `mine` leaves QUO-001's row, so the deal price printed next is 10.
        DynamicObject deal = (DynamicObject) autoFillService.getPriceInfoMap(Arrays.asList("INQ-001"), mine)
                .get("INQ-001").get(srcEntryId);
        print("deal price", deal.get("price"));
        // Deal currency USD, quote currency CNY, so the stored rate 7 is returned.
        print("deal to quote rate", autoFillService.dealExrateInfo(deal, quotes.get(0), new HashMap<>(1)));
        // 10 × 7 = 70 and 11.3 × 7 = 79.1; the filled values exist only in memory and are not
        // saved.
        print("filled from inquiry", prices(autoFillService.autoFillLastPriceMap(quotes, autoFillNoMap, mine)));
        // Reloads QUO-002 so the next fill starts from stored, unfilled prices rather than the
        // values just set.
        quotes = Arrays.asList(load("quo_quote", "QUO-002"));
        // Matches by material within all of `mine`'s audited valid rows, which again finds
        // QUO-001, so the prices come out the same.
        print("filled from last deal", prices(autoFillService.autoFillLastPrice(quotes, Arrays.asList("QUO-002"))));

        IQuoteOperateService operateService = new QuoteOperateServiceImp();
        // Marks QUO-002 audited today and saves it before the audit step, so the stored bill
        // agrees with the object passed in.
        DynamicObject audited = save(fill(load("quo_quote", "QUO-002"), "billstatus", "C", "auditdate", days(0)));
        operateService.afterQuoteAuditOp(Arrays.asList(audited, load("quo_quote", "QUO-003")));
        print("rows after audit", statuses() + ", earlier quote " + prices(Arrays.asList(load("quo_quote", "QUO-001"))));
        operateService.afterQuoteUnAuditOp(Arrays.asList(load("quo_quote", "QUO-003")));
        print("rows after unaudit", statuses());

        IQuoteToolService toolService = new QuoteToolServiceImp();
        // Three prices fed to both trend checks, once as separate arguments and once as an array.
        BigDecimal[] prices = {new BigDecimal("110"), new BigDecimal("100"), new BigDecimal("100")};
        print("trend codes", toolService.validateQuoteTrend(prices[0], prices[1], prices[2], "2") + ", "
                + toolService.validateQuoteTrend(prices, "2", "true"));
    }

    private static DynamicObject bill(String entity, Object... values) {
        // Starts from an empty object of the entity's metadata type, so any field not given keeps
        // its default.
        return fill(new DynamicObject(EntityMetadataCache.getDataEntityType(entity)), values);
    }

    private static DynamicObject row(DynamicObject bill, String entry, Object... values) {
        // The new row takes its type from the entry collection itself, so the same helper works
        // for every entry name; the bill is returned for chaining.
        bill.getDynamicObjectCollection(entry).add(fill(new DynamicObject(bill.getDynamicObjectCollection(entry)
                .getDynamicObjectType()), values));
        return bill;
    }

    private static DynamicObject fill(DynamicObject object, Object... values) {
        // Values alternate field name and value; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return object;
    }

    private static DynamicObject save(String entity, Object... values) {
        return save(bill(entity, values));
    }

    private static DynamicObject save(DynamicObject bill) {
        // Saves one bill and returns the same object, so callers can read the primary key it gets
        // from the save.
        SaveServiceHelper.save(bill.getDynamicObjectType(), new DynamicObject[]{bill});
        return bill;
    }

    private static DynamicObject load(String entity, String billno) {
        // Loads a bill by its number; the numbers used here are unique, so a single match is
        // expected.
        return BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter[]{new QFilter("billno", "=", billno)});
    }

    private static Date days(int days) {
        // 24L makes the product long, so large day counts cannot overflow int; negative days give
        // past dates.
        return new Date(System.currentTimeMillis() + days * 24L * 3600 * 1000);
    }

    private static String prices(List<DynamicObject> quotes) {
        // Reads only the first row of the first quote, which is the only row the example quotes
        // have.
        DynamicObject entry = quotes.get(0).getDynamicObjectCollection("materialentry").get(0);
        return entry.get("price") + ", " + entry.get("taxprice") + ", entry " + entry.get("entrystatus");
    }

    private static String statuses() {
        String statuses = "";
        // Concatenates the status of every supplier row of INQ-001 in row order, for example "D"
        // after the decline.
        for (DynamicObject row : load("quo_inquiry", "INQ-001").getDynamicObjectCollection("entryentity")) {
            statuses += row.getString("supentrystatus");
        }
        return statuses;
    }

    private static void print(String label, Object result) {
        System.out.println(label + ": " + result);
    }
}
