/*
 * Loads inquiries by bill number, together with their supplier rows, and recomputes each inquiry's
 * overall supplier status from those rows. The status is only set on the objects; the caller must
 * save them.
 */
package kd.scm.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.SupInquiryStatusEnum;

/**
 * 询价单工具
 */
public class InquiryUtil {

    /** 按单据编号加载询价单(含供应商行) */
    public static DynamicObject[] getInquiryBillByBillNo(List<String> billnos) {
        // Selects every header field and then every supplierentry field, so the rows read by
        // updateInquiryQuoResult are loaded.
        String selectFields = DynamicObjectUtil.getSelectfields("quo_inquiry", false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "quo_inquiry", "entryentity", false);
        return BusinessDataServiceHelper.load("quo_inquiry", selectFields,
                new QFilter[]{new QFilter("billno", "in", billnos)});
    }

    /** 更新询价单总体询价状态：有可见供应商行已报价或已开标时为已报价，否则为未报价(由调用方保存) */
    public static void updateInquiryQuoResult(DynamicObject[] inquiryBills, List<String> billnos) {
        // Bills whose number is not in the list are skipped and keep their current status.
        for (DynamicObject inquiryBill : inquiryBills) {
            if (!billnos.contains(inquiryBill.getString("billno"))) {
                continue;
            }
            // Starts as UNKNOW and turns into QUOTEDPRICE once any row qualifies; no row can reset
            // it, so row order does not matter.
            String status = SupInquiryStatusEnum.UNKNOW.getVal();
            for (DynamicObject supEntry : inquiryBill.getDynamicObjectCollection("entryentity")) {
                String supStatus = supEntry.getString("supentrystatus");
                // For example, a visible row with "C" gives "B", but a hidden row with "C" beside
                // a visible "D" row leaves "A".
                if (InquirySupParticipateUtils.isShowSelect(supEntry)
                        && (SupInquiryStatusEnum.QUOTEDPRICE.getVal().equals(supStatus)
                        || SupInquiryStatusEnum.OPENEDTHEBID.getVal().equals(supStatus))) {
                    status = SupInquiryStatusEnum.QUOTEDPRICE.getVal();
                }
            }
            inquiryBill.set("supplierstatus", status);
        }
    }
}
