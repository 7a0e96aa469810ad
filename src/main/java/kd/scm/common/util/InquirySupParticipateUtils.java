/*
 * Reads and writes the fields of an inquiry supplier row: whether the row is shown, the row's
 * business status taken from a BizStatusEnum code, and its deadline.
 */
package kd.scm.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.enums.BizStatusEnum;

/**
 * 询价单供应商行工具
 */
public class InquirySupParticipateUtils {

    /** 供应商行是否对供应商可见 */
    public static boolean isShowSelect(DynamicObject supEntry) {
        // The row filters in InquiryUtil and QuoInquiryUtil use this flag, so a hidden row never
        // counts toward totals or the current user's rows.
        return supEntry.getBoolean("canshow");
    }

    public static void setSupEntryShowSelect(DynamicObject supEntry, Boolean showSelect) {
        supEntry.set("canshow", showSelect);
    }

    /** 设置供应商行的项目(业务)状态 */
    public static void setSupProjectStatus(DynamicObject supEntry, BizStatusEnum bizStatus) {
        // Stores the enum's code, such as "D" for END, not the enum itself.
        supEntry.set("supplierbizstatus", bizStatus.getVal());
    }

    public static void setSupEntryDeadLine(DynamicObject supEntry, Date deadline) {
        supEntry.set("deadline", deadline);
    }
}
