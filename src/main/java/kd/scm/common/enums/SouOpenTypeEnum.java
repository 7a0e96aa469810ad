/*
 * Holds the bid-opening type code "1" for VISIBLE_AUTOOPEN.
 */
package kd.scm.common.enums;

/**
 * 开标方式
 */
public enum SouOpenTypeEnum {
    VISIBLE_AUTOOPEN("1");

    private final String val;

    SouOpenTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
