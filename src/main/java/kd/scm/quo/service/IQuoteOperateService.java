/*
 * Declares the inquiry updates that follow auditing or unauditing quote bills.
 */
package kd.scm.quo.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 报价单审核、反审核后处理询价单接口
 */
public interface IQuoteOperateService {
    void afterQuoteUnAuditOp(List<DynamicObject> quoteBillObs) throws Exception;

    void afterQuoteAuditOp(List<DynamicObject> quoteBillObs);
}
