package kd.scm.quo.service;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.soucore.helper.QuoteAutoFillServiceHelper;

/**
 * 报价单自动填写接口实现类
 */
public class QuoteAutoFillServiceImp implements IQuoteAutoFillService {

    /**
     * 报价单引用最近成交报价
     *
     * @param infos       infos
     * @param autoFillNos autoFillNos
     * @return List<DynamicObject>
     */
    public List<DynamicObject> autoFillLastPrice(List<DynamicObject> infos, List<String> autoFillNos) {
        // Pure delegation; all behaviour lives in QuoteAutoFillServiceHelper.
        return QuoteAutoFillServiceHelper.autoFillLastPrice(infos, autoFillNos);
    }

    /**
     * 报价单、报价调整单 引用相同询价最近成交（按询价编号）
     *
     * @param infos         infos
     * @param autoBillNoMap autoBillNoMap
     * @return List<DynamicObject>
     */
    @Deprecated
    public List<DynamicObject> autoFillLastPriceMap(List<DynamicObject> infos, Map<String, String> autoBillNoMap) {
        // Same as the three-argument overload with a null supplierId.
        return QuoteAutoFillServiceHelper.autoFillLastPriceMap(infos, autoBillNoMap, null);
    }

    /**
     * 报价单、报价调整单 引用相同询价最近成交（按询价编号）
     *
     * @param infos         infos
     * @param autoBillNoMap autoBillNoMap
     * @param supplierId    supplierId
     * @return List<DynamicObject>
     */
    public List<DynamicObject> autoFillLastPriceMap(List<DynamicObject> infos, Map<String, String> autoBillNoMap, Long supplierId) {
        // supplierId is passed through unchanged; null gives the same result as the deprecated
        // overload.
        return QuoteAutoFillServiceHelper.autoFillLastPriceMap(infos, autoBillNoMap, supplierId);
    }

    /**
     * 获取相同询价报价信息
     *
     * @param inquiryNos inquiryNos
     * @return Map
     */
    public Map<String, Map<String, Object>> getPriceInfoMap(List<String> inquiryNos) {
        // Same as the two-argument overload with a null supplierId.
        return QuoteAutoFillServiceHelper.getPriceInfoMap(inquiryNos, null);
    }

    public Map<String, Map<String, Object>> getPriceInfoMap(List<String> inquiryNos, Long supplierId) {
        return QuoteAutoFillServiceHelper.getPriceInfoMap(inquiryNos, supplierId);
    }

    @Override
    public BigDecimal dealExrateInfo(DynamicObject entry, DynamicObject info, Map<String, BigDecimal> exrateMap) {
        // Delegates directly; exrateMap is passed through to the helper as given.
        return QuoteAutoFillServiceHelper.dealExrateInfo(entry, info, exrateMap);
    }


    /**
     * 获取要自动填写时的询价单编号
     *
     * @param bills bills
     * @return Map
     */
    @Override
    public Map<String, String> getAutoFillNoMap(List<DynamicObject> bills) {
        // Delegates directly; the bills list is handed to the helper as is.
        return QuoteAutoFillServiceHelper.getAutoFillNoMap(bills);
    }

}
