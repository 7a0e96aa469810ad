/*
 * Holds inquiry business status codes, "C" for OPENEDTHEBID and "D" for END.
 */
package kd.scm.common.enums;

/**
 * 询价单业务状态
 */
public enum BizStatusEnum {
    OPENEDTHEBID("C"),
    END("D");

    private final String val;

    BizStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
