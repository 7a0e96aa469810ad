/*
 * Fills quote prices from the most recent earlier deal. A deal is a row of an audited quote whose
 * row status is "A"; dealFilter defines this, and every lookup builds on it. Deals are grouped by
 * a key, either the source entry or the material, and for each key putLatest keeps the row with
 * the latest audit date. fillPrice then copies price and tax price into the quote's rows,
 * converted by dealExrateInfo. The rate map is shared through one fill call, so each currency pair
 * is queried once.
 */
package kd.scm.soucore.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 报价单自动填写(引用最近成交价)
 */
public class QuoteAutoFillServiceHelper {
    /**
     * The aliases let deal rows be read as "price" and "taxprice" without the entry prefix.
     */
    private static final String DEAL_FIELDS = "currency,auditdate,materialentry.price price,materialentry.taxprice taxprice";

    /** 报价单引用本供应商已审核报价中同一物料的最近成交价 */
    public static List<DynamicObject> autoFillLastPrice(List<DynamicObject> infos, List<String> autoFillNos) {
        // One rate cache for all quotes in this call.
        final Map<String, BigDecimal> exrateMap = new HashMap<>(4);
        for (DynamicObject info : infos) {
            // Quotes not named in autoFillNos are returned as they are.
            if (autoFillNos.contains(info.getString("billno"))) {
                // The supplier field may hold an object or a bare id; idOf gives the id either
                // way.
                QFilter filter = dealFilter().and("supplier", "=", idOf(info.get("supplier")));
                Map<String, Object> deals = new HashMap<>(8);
                // Deals come from every audited quote of this supplier, not only quotes for the
                // same inquiry, keyed by material id.
                for (DynamicObject deal : QueryServiceHelper.query("quo_quote", "materialentry.material material,"
                        + DEAL_FIELDS, new QFilter[]{filter})) {
                    putLatest(deals, deal.getString("material"), deal);
                }
                fillPrice(info, "material", deals, exrateMap);
            }
        }
        return infos;
    }

    /**
     * 报价单引用相同询价的最近成交价(按来源分录)
     *
     * @param autoBillNoMap 报价单编号 -> 询价单编号
     */
    public static List<DynamicObject> autoFillLastPriceMap(List<DynamicObject> infos, Map<String, String> autoBillNoMap,
                                                           Long supplierId) {
        // One query covers all inquiries; a quote with no mapping, or an inquiry without deals, is
        // skipped.
        final Map<String, Map<String, Object>> priceInfoMap = getPriceInfoMap(new ArrayList<>(autoBillNoMap.values()), supplierId);
        final Map<String, BigDecimal> exrateMap = new HashMap<>(4);
        for (DynamicObject info : infos) {
            Map<String, Object> deals = priceInfoMap.get(autoBillNoMap.get(info.getString("billno")));
            if (deals != null) {
                // Matches on srcentryid, so only rows copied from the same inquiry row receive a
                // price.
                fillPrice(info, "srcentryid", deals, exrateMap);
            }
        }
        return infos;
    }

    /**
     * 相同询价已审核报价的有效分录成交信息
     *
     * @return 询价单编号 -> (来源分录id -> 最近成交行)
     */
    public static Map<String, Map<String, Object>> getPriceInfoMap(List<String> inquiryNos, Long supplierId) {
        final QFilter filter = dealFilter().and("inquiryno", "in", inquiryNos);
        // With a null supplier, deals of every supplier count; for example, a deal of 40 audited
        // today beats the user's 20 audited two days ago.
        if (supplierId != null) {
            filter.and("supplier", "=", supplierId);
        }
        final Map<String, Map<String, Object>> priceInfoMap = new HashMap<>(inquiryNos.size());
        for (DynamicObject deal : QueryServiceHelper.query("quo_quote",
                "inquiryno,materialentry.srcentryid srcentryid," + DEAL_FIELDS, new QFilter[]{filter})) {
            // Deals are grouped by inquiry number, then by source entry, keeping the latest row
            // for each.
            putLatest(priceInfoMap.computeIfAbsent(deal.getString("inquiryno"), no -> new HashMap<>(8)),
                    deal.getString("srcentryid"), deal);
        }
        return priceInfoMap;
    }

    /**
     * 成交行币别到报价单币别的汇率：同币别为1，否则取汇率表，每对币别只读一次
     *
     * @param exrateMap "原币_目标币" -> 汇率
     * @return 无汇率时为 null
     */
    public static BigDecimal dealExrateInfo(DynamicObject entry, DynamicObject info, Map<String, BigDecimal> exrateMap) {
        final Object from = idOf(entry.get("currency"));
        final Object to = idOf(info.get("currency"));
        // Ids are compared as strings, so a Long and its string form count as the same currency.
        if (String.valueOf(from).equals(String.valueOf(to))) {
            return BigDecimal.ONE;
        }
        final String key = from + "_" + to;
        // containsKey rather than get, so a pair with no stored rate is cached as null and not
        // queried again.
        if (!exrateMap.containsKey(key)) {
            DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "rate", new QFilter[]{
                    new QFilter("currency", "=", from), new QFilter("tocurrency", "=", to)});
            exrateMap.put(key, rates.isEmpty() ? null : rates.get(0).getBigDecimal("rate"));
        }
        return exrateMap.get(key);
    }

    /** 要自动填写的报价单编号 -> 询价单编号 */
    public static Map<String, String> getAutoFillNoMap(List<DynamicObject> bills) {
        final Map<String, String> autoFillNoMap = new HashMap<>(bills.size());
        for (DynamicObject bill : bills) {
            // Quotes with a blank inquiry number are left out; a repeated bill number keeps the
            // last inquiry number.
            if (StringUtils.isNotBlank(bill.getString("inquiryno"))) {
                autoFillNoMap.put(bill.getString("billno"), bill.getString("inquiryno"));
            }
        }
        return autoFillNoMap;
    }

    private static QFilter dealFilter() {
        // "C" is AUDIT; rows with another status, such as "B", are not deals even if their bill is
        // audited.
        return new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()).and("materialentry.entrystatus", "=", "A");
    }

    /** 审核日期最晚的成交行留下 */
    private static void putLatest(Map<String, Object> deals, String key, DynamicObject deal) {
        DynamicObject old = (DynamicObject) deals.get(key);
        // On equal audit dates the deal seen first is kept, because the test is strictly after.
        if (old == null || deal.getDate("auditdate").after(old.getDate("auditdate"))) {
            deals.put(key, deal);
        }
    }

    /** 按分录字段匹配成交行，单价、含税单价 = 成交价 * 汇率；无成交或无汇率的行不变 */
    private static void fillPrice(DynamicObject info, String keyField, Map<String, Object> deals,
                                  Map<String, BigDecimal> exrateMap) {
        for (DynamicObject entry : info.getDynamicObjectCollection("materialentry")) {
            // Keys are compared as strings; a row whose field holds an object is matched by that
            // object's id.
            DynamicObject deal = (DynamicObject) deals.get(String.valueOf(idOf(entry.get(keyField))));
            BigDecimal rate = deal == null ? null : dealExrateInfo(deal, info, exrateMap);
            // A row without a deal, or whose currency pair has no rate, keeps its prices; for
            // example, a USD deal of 20 and 21 at rate 7 becomes 140 and 147 in a CNY quote.
            if (rate != null) {
                entry.set("price", deal.getBigDecimal("price").multiply(rate));
                entry.set("taxprice", deal.getBigDecimal("taxprice").multiply(rate));
            }
        }
    }

    private static Object idOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
