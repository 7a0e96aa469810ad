/*
 * Decides whether suppliers may quote or decline an inquiry, and records a decline. The decline
 * and its check both use the current user's suppliers, while the quote check takes supplier ids
 * from the caller. Only visible rows of those suppliers count. Both checks go through one routine
 * that returns the first failing reason, so the order of the checks decides which message is seen.
 * confirmUnquote does not run the check itself; verifyUnquote is meant to be called first.
 */
package kd.scm.quo.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.enums.SupInquiryStatusEnum;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.InquirySupParticipateUtils;
import kd.scm.common.util.InquiryUtil;

/**
 * 询价单报价、不报价工具
 */
public class QuoInquiryUtil {

    /** 当前用户的供应商不报价：其可见供应商行置为不报价，记录报价人、报价时间，更新总体询价状态并保存 */
    public static void confirmUnquote(DynamicObject inquiryBill) {
        // Only the supplier ids are used; disabled suppliers of the user's partners are included
        // too.
        final Collection<Long> supplierIds = BizPartnerUtil.getSupplierWithEnableStatusByUserOfBizPartner().keySet();
        // Marks each of the user's visible rows as declined, stamps the current user and the
        // server time, and leaves other suppliers' rows as they are.
        for (DynamicObject supEntry : mySupEntries(inquiryBill, supplierIds)) {
            supEntry.set("supentrystatus", SupInquiryStatusEnum.UNQUOTE.getVal());
            supEntry.set("quoter", RequestContext.get().getUserId());
            supEntry.set("quotedate", TimeServiceHelper.now());
        }
        final DynamicObject[] inquiryBills = new DynamicObject[]{inquiryBill};
        // Recomputes the overall status before saving; for example, if only the user's row was "A"
        // and is now "D", the total stays "A".
        InquiryUtil.updateInquiryQuoResult(inquiryBills, Collections.singletonList(inquiryBill.getString("billno")));
        SaveServiceHelper.save(inquiryBill.getDynamicObjectType(), inquiryBills);
    }

    /**
     * 校验当前用户的供应商能否不报价
     *
     * @return success(Boolean)，失败时 message(原因)
     */
    public static Map<String, Object> verifyUnquote(DynamicObject inquiryBill) {
        // Passes unquote = true, which demands at least one of the user's rows and requires every
        // one of them to be still "A".
        return verify(inquiryBill, BizPartnerUtil.getSupplierWithEnableStatusByUserOfBizPartner().keySet(), true);
    }

    /**
     * 校验指定供应商能否报价
     *
     * @return success(Boolean)，失败时 message(原因)
     */
    public static Map<String, Object> verifyQuote(DynamicObject inquiryBill, Collection<Long> supplierIds) {
        // With no matching visible row the quote check passes, because the row loop has nothing to
        // reject.
        return verify(inquiryBill, supplierIds, false);
    }

    private static Map<String, Object> verify(DynamicObject inquiryBill, Collection<Long> supplierIds, boolean unquote) {
        final Map<String, Object> checkMap = new HashMap<>(2);
        final String message = check(inquiryBill, supplierIds, unquote);
        // "success" is always present; "message" appears only on failure.
        checkMap.put("success", message == null);
        if (message != null) {
            checkMap.put("message", message);
        }
        return checkMap;
    }

    /**
     * @return 不通过的原因，通过时为 null
     */
    private static String check(DynamicObject inquiryBill, Collection<Long> supplierIds, boolean unquote) {
        // Checked before the deadline, so an ended inquiry past its end date reports that it has
        // ended.
        if (BizStatusEnum.END.getVal().equals(inquiryBill.getString("bizstatus"))) {
            return "询价单已结束。";
        }
        // Compared with the platform's current time.
        if (inquiryBill.getDate("enddate").before(TimeServiceHelper.now())) {
            return "询价单已过报价截止时间。";
        }
        final Collection<DynamicObject> supEntries = mySupEntries(inquiryBill, supplierIds);
        // Without this check an empty set would pass, since the loop below rejects only rows it
        // sees.
        if (unquote && supEntries.isEmpty()) {
            return "没有可不报价的供应商。";
        }
        for (DynamicObject supEntry : supEntries) {
            String supStatus = supEntry.getString("supentrystatus");
            // A decline needs every row still "A"; a row already "B", "C" or "D" blocks it.
            if (unquote && !SupInquiryStatusEnum.UNKNOW.getVal().equals(supStatus)) {
                return "供应商已报价或已不报价。";
            }
            // A quote is blocked only by a declined row or a row deadline that has passed; a row
            // with no deadline is never treated as past due.
            if (!unquote && SupInquiryStatusEnum.UNQUOTE.getVal().equals(supStatus)) {
                return "供应商已不报价。";
            }
            if (!unquote && supEntry.getDate("deadline") != null
                    && supEntry.getDate("deadline").before(TimeServiceHelper.now())) {
                return "供应商已过报价截止时间。";
            }
        }
        return null;
    }

    private static Collection<DynamicObject> mySupEntries(DynamicObject inquiryBill, Collection<Long> supplierIds) {
        final Collection<DynamicObject> supEntries = new ArrayList<>();
        for (DynamicObject supEntry : inquiryBill.getDynamicObjectCollection("entryentity")) {
            DynamicObject supplier = supEntry.getDynamicObject("supplier");
            // Rows without a supplier, or hidden rows, are never counted; matching uses the
            // supplier's primary key against the given ids.
            if (InquirySupParticipateUtils.isShowSelect(supEntry) && supplier != null
                    && supplierIds.contains(supplier.getPkValue())) {
                supEntries.add(supEntry);
            }
        }
        return supEntries;
    }
}
