/*
 * Tests the four quotation services through their interfaces, each test working on data it saves
 * itself. Field initializers run before the constructor body, so every test instance first takes a
 * new user number from the shared counter. It then saves an organization, a supplier whose
 * business partner equals that number, and a second supplier of partner 0. The constructor makes
 * the number the current user, grants it the organization, and links it to its partner; partner 0
 * is linked to user 0. The current user's suppliers are therefore exactly `supplier`, and `other`
 * acts as a foreign supplier.
 */
package kd.scm.quo.service;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.*;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 各服务经接口调用；每个测试一个新的当前用户，及其组织权限、商务伙伴与供应商
 */
public class QuoServiceTest {
    /**
     * Shared by user numbers and bill numbers, so no two tests in one run reuse either.
     */
    private static long last = 9000L;
    private final IQuoInquiryService inquiryService = new QuoInquiryServiceImp();
    private final IQuoteOperateService operateService = new QuoteOperateServiceImp();
    private final IQuoteAutoFillService autoFillService = new QuoteAutoFillServiceImp();
    private final long user = ++last;
    private final Object org = save("bos_org").getPkValue();
    private final Long supplier = (Long) save("bd_supplier", "bizpartner", user, "enable", "1").getPkValue();
    /**
     * Saved without an enable value and linked only to user 0, so it never counts as the current
     * user's supplier.
     */
    private final Object other = save("bd_supplier", "bizpartner", 0L).getPkValue();

    public QuoServiceTest() {
        RequestContext.get().setUserId(String.valueOf(user));
        PermissionServiceHelper.setPermOrgs(user, new HasPermOrgResult(false, Arrays.asList((Long) org)));
        // The partner id is the user number itself, matching the "bizpartner" given to `supplier`
        // above.
        save("bos_bizpartneruser", "user", user, "bizpartner", user);
        save("bos_bizpartneruser", "user", 0L, "bizpartner", 0L);
    }

    @Test
    public void todoKeepsOpenBillsOfMyOrgsAndSuppliersSplitByDeadline() {
        // An inquiry ending in ten days with supplier scope "1" and no supplier rows at all; it is
        // saved only inside the filter assertion.
        DynamicObject allSuppliers = inquiry(10, "supscope", "1");
        rows(allSuppliers).clear();
        // Ended inquiry, expected to be excluded.
        save(inquiry(2, "bizstatus", "D"));
        // Belongs to an organization the user has no permission for.
        save(inquiry(2, "org", save("bos_org").getPkValue()));
        // Its only row is for the foreign supplier.
        save(row(inquiry(2), 0, "supplier", other));
        // Open, ending in two days, status "A": expected in all three ways of being counted except
        // overdue.
        Object soon = save(inquiry(2)).getPkValue();
        Object over = save(inquiry(-1)).getPkValue();
        // Already quoted ("B"), so it stays out of the three-day set although it ends in two days.
        Object quoted = save(row(inquiry(2), 0, "supentrystatus", "B")).getPkValue();
        assertTrue(inquiryService.getInquiryTodoFilter().test(load(save(allSuppliers))));
        Map<String, Set> infos = inquiryService.getInquiryTodoInfos();
        // "ids1" holds every kept inquiry, including the overdue one and the one without rows.
        assertEquals(new HashSet<>(Arrays.asList(soon, over, quoted, allSuppliers.getPkValue())), infos.get("ids1"));
        // Only the inquiry ending within three days and still "A"; the row-less inquiry ends in
        // ten days.
        assertEquals(Collections.singleton(soon), infos.get("ids2"));
        assertEquals(Collections.singleton(over), infos.get("ids3"));
    }

    @Test
    public void declineThenChecksRefuse() {
        DynamicObject inquiry = save(inquiry(2));
        // check returns the Boolean success when no message is present, so true means the check
        // passed.
        assertEquals(true, check(inquiry, true));
        assertEquals(true, check(inquiry, false));
        assertTrue(inquiryService.confirmUnquote(inquiry.getPkValue()));
        assertEquals("D", rows(load(inquiry)).get(0).getString("supentrystatus"));
        // After the decline the only visible row is "D", which is neither "B" nor "C", so the
        // total stays "A".
        assertEquals("A", load(inquiry).getString("supplierstatus"));
        assertEquals("供应商已报价或已不报价。", check(inquiry, true));
        assertEquals("供应商已不报价。", check(inquiry, false));
    }

    @Test
    public void checksFailWithReason() {
        // Both past its end date and ended, yet the ended message wins, because that check comes
        // first.
        assertEquals("询价单已结束。", check(save(inquiry(-1, "bizstatus", "D")), true));
        assertEquals("询价单已过报价截止时间。", check(save(inquiry(-1)), false));
        // The bill itself is still open; only the row deadline is past.
        assertEquals("供应商已过报价截止时间。", check(save(row(inquiry(2), 0, "deadline", days(-1))), false));
        // A hidden row is not one of the user's rows, so a decline finds nothing to decline.
        assertEquals("没有可不报价的供应商。", check(save(row(inquiry(2), 0, "canshow", false)), true));
    }

    @Test
    public void turnPastDeadlineBeforeBillEnded() {
        Map<String, String> asked = new LinkedHashMap<>(4);
        for (DynamicObject inquiry : Arrays.asList(inquiry(2, "bizstatus", "D"), inquiry(-1, "bizstatus", "D"), inquiry(2))) {
            // Turn 1's log deadline equals the bill's end date, so it is past only for the bill
            // that ended yesterday.
            entry(inquiry, "entrylog", "turns_log", "1", "logdeadline", inquiry.getDate("enddate"));
            // Every bill also has a past-deadline turn-2 log, which the asked key "billno-1" does
            // not name.
            entry(inquiry, "entrylog", "turns_log", "2", "logdeadline", days(-1));
            asked.put(save(inquiry).getString("billno") + "-1", "1");
        }
        Map<String, String> result = inquiryService.inquiryEndInCurrentTurns(asked);
        // 已结束：未过截止 B，过了截止 A；未结束且未过截止：无
        assertEquals(Arrays.asList("B", "A", null), Arrays.asList(asked.keySet().stream().map(result::get).toArray()));
    }

    @Test
    public void auditMarksRowsAndVoidsEarlierQuotes() {
        DynamicObject inquiry = save(inquiry(2));
        // Earlier audited quotes for the same source row: one each for the user's supplier, the
        // foreign supplier and supplier 1.
        DynamicObject earlier = save(quote(inquiry, supplier, "srcentryid", "7", "entrystatus", "A"));
        DynamicObject othersEarlier = save(quote(inquiry, other, "srcentryid", "7", "entrystatus", "A"));
        DynamicObject thirdsEarlier = save(quote(inquiry, 1L, "srcentryid", "7", "entrystatus", "A"));
        Object[] row = {"srcentryid", "7", "taxamount", BigDecimal.ZERO};
        // Audits new quotes only from the user's supplier and the foreign supplier, so supplier
        // 1's earlier quote must stay "A".
        operateService.afterQuoteAuditOp(Arrays.asList(save(quote(inquiry, supplier, row)), save(quote(inquiry, other, row))));
        DynamicObjectCollection rows = rows(load(inquiry));
        assertEquals("B", load(inquiry).getString("supplierstatus"));
        assertEquals("B", rows.get(0).getString("supentrystatus"));
        // A row for the foreign supplier is appended, and the seq assertion expects it numbered 2.
        assertEquals(other, rows.get(1).getDynamicObject("supplier").getPkValue());
        assertEquals(2, rows.get(1).get("seq"));
        assertEquals("B", entryStatus(earlier));
        assertEquals("B", entryStatus(othersEarlier));
        assertEquals("A", entryStatus(thirdsEarlier));
    }

    @Test
    public void unauditResetsRowAndRemovesFirstTurnRowOfAllSupplierInquiry() throws Exception {
        // Scope "1" and turn "1": after audit and unaudit the supplier row, including the one
        // inquiry() added, is expected to be gone.
        DynamicObject allSuppliers = save(inquiry(2, "supscope", "1"));
        DynamicObject chosen = save(inquiry(2));
        // Scope "1" but turn "2": the row is expected to remain.
        DynamicObject secondTurn = save(inquiry(2, "supscope", "1", "turns", "2"));
        for (DynamicObject inquiry : Arrays.asList(allSuppliers, chosen, secondTurn)) {
            DynamicObject quote = save(quote(inquiry, supplier));
            operateService.afterQuoteAuditOp(Arrays.asList(quote));
            operateService.afterQuoteUnAuditOp(Arrays.asList(quote));
        }
        assertEquals(0, rows(load(allSuppliers)).size());
        assertEquals("A", rows(load(chosen)).get(0).getString("supentrystatus"));
        assertEquals("A", load(chosen).getString("supplierstatus"));
        assertEquals(1, rows(load(secondTurn)).size());
    }

    @Test
    public void fillsLatestValidDealConvertedByRate() {
        // Never saved; only its bill number is used to link the quotes.
        DynamicObject inquiry = inquiry(2);
        List<String> nos = Arrays.asList(inquiry.getString("billno"));
        Object cny = save("bd_currency").getPkValue();
        Object usd = save("bd_currency").getPkValue();
        save("bd_exrate", "currency", usd, "tocurrency", cny, "rate", new BigDecimal("7"));
        // Deals, all on source row "7" and material 70: the foreign supplier's CNY 40 today; the
        // user's USD 20 two days ago; the user's CNY 10 three days ago; and a row-status "B" 30
        // from yesterday that dealFilter drops. Tax prices are price + 1.
        deal(inquiry, other, cny, 0, "A", 40);
        deal(inquiry, supplier, usd, -2, "A", 20);
        deal(inquiry, supplier, cny, -3, "A", 10);
        deal(inquiry, supplier, cny, -1, "B", 30);
        DynamicObject quote = fill(quote(inquiry, supplier, "srcentryid", "7", "material", 70L), "currency", cny);
        // Bill "X" has no inquiry number, so the number map holds only the first quote.
        List<DynamicObject> quotes = Arrays.asList(quote, bill("quo_quote", "billno", "X"));
        Map<String, String> noMap = autoFillService.getAutoFillNoMap(quotes);
        assertEquals(Collections.singletonMap(quote.getString("billno"), nos.get(0)), noMap);
        DynamicObject all = (DynamicObject) autoFillService.getPriceInfoMap(nos).get(nos.get(0)).get("7");
        DynamicObject myDeal = (DynamicObject) autoFillService.getPriceInfoMap(nos, supplier).get(nos.get(0)).get("7");
        // Across all suppliers today's 40 is latest; for the user alone the valid latest is 20,
        // because 30's row is "B" and 10 is older.
        assertEquals("40/20", all.get("price") + "/" + myDeal.get("price"));
        Map<String, BigDecimal> exrateMap = new HashMap<>(2);
        assertEquals(BigDecimal.ONE, autoFillService.dealExrateInfo(all, quote, exrateMap));
        assertEquals(new BigDecimal(7), autoFillService.dealExrateInfo(myDeal, quote, exrateMap));
        // No rate from USD to currency 1 is stored, so null comes back and is cached.
        assertNull(autoFillService.dealExrateInfo(myDeal, fill(bill("quo_quote"), "currency", 1L), exrateMap));
        // 20 × 7 = 140 and 21 × 7 = 147; the same exchange rate applies when filling by material
        // below.
        assertEquals("140/147", prices(autoFillService.autoFillLastPriceMap(quotes, noMap, supplier)));
        assertEquals("140/147", prices(autoFillService.autoFillLastPrice(quotes, Arrays.asList(quote.getString("billno")))));
    }

    @Test
    public void trendCodes() {
        IQuoteToolService service = new QuoteToolServiceImp();
        BigDecimal p90 = new BigDecimal(90), p100 = new BigDecimal(100), p130 = new BigDecimal(130);
        // The codes asserted here depend only on the prices and the trend type; a null quote or
        // base price gives 1, and a price at QuoteToolServiceImp.MAX_QUOTE_PRICE gives 4.
        assertEquals(2, service.validateQuoteTrend(p90, p100, p130, "2"));
        assertEquals(3, service.validateQuoteTrend(p130, p100, p100, "3"));
        assertEquals(1, service.validateQuoteTrend(null, p100, p100, "2"));
        assertEquals(1, service.validateQuoteTrend(p90, p100, null, "2"));
        assertEquals(1, service.validateQuoteTrend(new BigDecimal[]{p130, p100, p100}, "2", "true"));
        assertEquals(2, service.validateQuoteTrend(new BigDecimal[]{p130, BigDecimal.ZERO, p100}, "2", "false"));
        assertEquals(4, service.validateQuoteTrend(new BigDecimal[]{QuoteToolServiceImp.MAX_QUOTE_PRICE, p100, p100}, "2", "true"));
    }

    /** 进行中的询价单，days 天后截止，带我的供应商可见行 */
    private DynamicObject inquiry(int days, Object... values) {
        // Values passed in are set after the defaults, so they override them; the bill number
        // takes a fresh counter value.
        DynamicObject inquiry = fill(bill("quo_inquiry", "billno", "INQ" + (++last), "org", org, "billstatus", "C",
                "bizstatus", "B", "supscope", "2", "opentype", "0", "turns", "1", "enddate", days(days)), values);
        // Every inquiry gets one visible "A" row for the user's supplier; tests change or clear it
        // afterwards.
        entry(inquiry, "entryentity", "supplier", supplier, "canshow", true, "supentrystatus", "A");
        return inquiry;
    }

    private static DynamicObject quote(DynamicObject inquiry, Object supplier, Object... rowValues) {
        // Quotes are audited ("C") and dated now, with one material row built from the given
        // pairs.
        return entry(bill("quo_quote", "billno", "QUO" + (++last), "inquiryno", inquiry.getString("billno"),
                "supplier", supplier, "billstatus", "C", "auditdate", new Date()), "materialentry", rowValues);
    }

    private static void deal(DynamicObject inquiry, Object supplier, Object currency, int auditDays, String entrystatus, int price) {
        // currency and auditdate are set after quote(), so they replace its defaults; the tax
        // price is always the price + 1.
        save(fill(quote(inquiry, supplier, "srcentryid", "7", "material", 70L, "entrystatus", entrystatus, "price",
                new BigDecimal(price), "taxprice", new BigDecimal(price + 1)), "currency", currency, "auditdate", days(auditDays)));
    }

    private Object check(DynamicObject inquiry, boolean unquote) {
        Map<String, Object> result = unquote ? inquiryService.verifyUnQuote(inquiry.getPkValue())
                : inquiryService.verifyQuote(inquiry.getPkValue(), Arrays.asList(supplier));
        // Returns the failure message, or the Boolean success when there is none.
        return result.getOrDefault("message", result.get("success"));
    }

    private static String prices(List<DynamicObject> quotes) {
        DynamicObject row = quotes.get(0).getDynamicObjectCollection("materialentry").get(0);
        return row.get("price") + "/" + row.get("taxprice");
    }

    private static String entryStatus(DynamicObject quote) {
        // Reloads the quote so the assertion sees the stored row status, not the in-memory one.
        return load("quo_quote", quote).getDynamicObjectCollection("materialentry").get(0).getString("entrystatus");
    }

    private static DynamicObjectCollection rows(DynamicObject inquiry) {
        return inquiry.getDynamicObjectCollection("entryentity");
    }

    private static DynamicObject row(DynamicObject inquiry, int index, String field, Object value) {
        // Changes one field of an existing supplier row and returns the inquiry for chaining.
        rows(inquiry).get(index).set(field, value);
        return inquiry;
    }

    private static DynamicObject load(DynamicObject inquiry) {
        return load("quo_inquiry", inquiry);
    }

    private static DynamicObject load(String entity, DynamicObject bill) {
        // Loads by primary key, so it works for bills created under any number.
        return BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter[]{new QFilter("id", "=", bill.getPkValue())});
    }

    private static DynamicObject bill(String entity, Object... values) {
        return fill(new DynamicObject(EntityMetadataCache.getDataEntityType(entity)), values);
    }

    private static DynamicObject entry(DynamicObject bill, String entry, Object... values) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entry);
        // The new row takes its type from the entry collection, so one helper serves every entry.
        rows.add(fill(new DynamicObject(rows.getDynamicObjectType()), values));
        return bill;
    }

    private static DynamicObject fill(DynamicObject object, Object... values) {
        // Pairs of field name and value; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return object;
    }

    private static DynamicObject save(String entity, Object... values) {
        return save(bill(entity, values));
    }

    private static DynamicObject save(DynamicObject bill) {
        // Returns the saved object, so its primary key can be read right away.
        SaveServiceHelper.save(bill.getDynamicObjectType(), new DynamicObject[]{bill});
        return bill;
    }

    private static Date days(int days) {
        // 24L makes the product long; negative days give past dates.
        return new Date(System.currentTimeMillis() + days * 24L * 3600 * 1000);
    }
}
