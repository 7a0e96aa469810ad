/*
 * Prepares an inquiry to-do list for the current user. setInquiryStatus first writes "my" supplier
 * status onto each inquiry row; getInqMyStatusIds then reads that status and each end date to sort
 * the ids into three sets. The two must be called in that order, because the three-day set depends
 * on the status written by the first call.
 */
package kd.scm.quo.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.SupInquiryStatusEnum;
import kd.scm.common.util.BizPartnerUtil;

/**
 * 报价公共工具
 */
public class QuoCommonUtil {
    /**
     * Three days in milliseconds, the window for "ends soon".
     */
    private static final long THREE_DAYS = 3L * 24 * 60 * 60 * 1000;

    /** 设置询价待办行的我的询价状态：当前用户的供应商在该询价单上的供应商行状态，无此行时为未报价 */
    public static void setInquiryStatus(DynamicObjectCollection inquiryCols) {
        // Collects the inquiry ids so one query covers the whole list.
        final List<Object> inquiryIds = new ArrayList<>(inquiryCols.size());
        for (DynamicObject inquiry : inquiryCols) {
            inquiryIds.add(inquiry.getPkValue());
        }
        // Restricts the rows to the inquiries given and to suppliers of the current user's
        // business partners, whether enabled or not.
        final QFilter filter = new QFilter("id", "in", inquiryIds).and("entryentity.supplier", "in",
                BizPartnerUtil.getSupplierWithEnableStatusByUserOfBizPartner().keySet());
        final Map<String, String> statusMap = new HashMap<>(inquiryCols.size());
        // Returns one record per matching supplier row; if one inquiry has rows for two of the
        // user's suppliers, the later record overwrites the earlier one.
        for (DynamicObject supEntry : QueryServiceHelper.query("quo_inquiry", "id,entryentity.supentrystatus",
                new QFilter[]{filter})) {
            statusMap.put(supEntry.getString("id"), supEntry.getString("entryentity.supentrystatus"));
        }
        for (DynamicObject inquiry : inquiryCols) {
            // An inquiry without a row for the user's suppliers gets UNKNOW, for example an open
            // inquiry with no supplier rows.
            inquiry.set("supplierstatus", statusMap.getOrDefault(inquiry.getString("id"),
                    SupInquiryStatusEnum.UNKNOW.getVal()));
        }
    }

    /** 计算询价单我的状态：全部、3天内截止且未报价、已过截止时间的询价单id */
    public static void getInqMyStatusIds(DynamicObjectCollection inquiryCols, Set<Long> inquiryfids,
                                         Set<Long> inquiryinthree, Set<Long> inquiryover) {
        // Every id goes into the full set; the other two sets are exclusive, and an end date in
        // the past wins over the three-day check.
        final Date now = TimeServiceHelper.now();
        final Date inThree = new Date(now.getTime() + THREE_DAYS);
        for (DynamicObject inquiry : inquiryCols) {
            Long id = (Long) inquiry.getPkValue();
            inquiryfids.add(id);
            Date enddate = inquiry.getDate("enddate");
            // For example, an end date of yesterday lands in the overdue set whatever its status;
            // one two days ahead with status "A" lands in the three-day set; one two days ahead
            // with "B", or ten days ahead, stays only in the full set.
            if (enddate.before(now)) {
                inquiryover.add(id);
            } else if (enddate.before(inThree)
                    && SupInquiryStatusEnum.UNKNOW.getVal().equals(inquiry.getString("supplierstatus"))) {
                inquiryinthree.add(id);
            }
        }
    }
}
