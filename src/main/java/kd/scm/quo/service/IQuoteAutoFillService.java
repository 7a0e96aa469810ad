/*
 * Declares how a quote's prices are filled from earlier audited deals, matched either by inquiry
 * source row or by material, with currency conversion through stored rates.
 */
package kd.scm.quo.service;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 报价单自动填写接口
 */
public interface IQuoteAutoFillService {
    List<DynamicObject> autoFillLastPrice(List<DynamicObject> infos, List<String> autoFillNos);

    @Deprecated
    List<DynamicObject> autoFillLastPriceMap(List<DynamicObject> infos, Map<String, String> autoBillNoMap);

    /**
     * The supplier argument narrows deals to one supplier's quotes; the map goes from quote number
     * to inquiry number.
     */
    List<DynamicObject> autoFillLastPriceMap(List<DynamicObject> infos, Map<String, String> autoBillNoMap, Long supplierId);

    Map<String, Map<String, Object>> getPriceInfoMap(List<String> inquiryNos);

    Map<String, Map<String, Object>> getPriceInfoMap(List<String> inquiryNos, Long supplierId);

    /**
     * Returns the rate from the deal's currency to the quote's currency, caching each pair in the
     * map passed in.
     */
    BigDecimal dealExrateInfo(DynamicObject entry, DynamicObject info, Map<String, BigDecimal> exrateMap);

    Map<String, String> getAutoFillNoMap(List<DynamicObject> bills);
}
