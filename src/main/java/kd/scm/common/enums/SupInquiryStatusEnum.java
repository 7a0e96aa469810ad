/*
 * Holds supplier inquiry status codes from "A" (UNKNOW) to "D" (UNQUOTE), used on supplier rows
 * and inquiry totals.
 */
package kd.scm.common.enums;

/**
 * 供应商询价状态
 */
public enum SupInquiryStatusEnum {
    UNKNOW("A"),
    QUOTEDPRICE("B"),
    OPENEDTHEBID("C"),
    UNQUOTE("D");

    private final String val;

    SupInquiryStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
