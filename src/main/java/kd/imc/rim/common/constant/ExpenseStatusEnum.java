/*
 * Holds the string code of each reimbursement state; getCode returns it, and codes must be
 * compared with equals.
 */
package kd.imc.rim.common.constant;

/**
 * 发票报销状态（rim_invoice.expense_status）
 */
public enum ExpenseStatusEnum {

    /** 未报销 */
    NOT_REIMBURSED("1"),
    /** 报销审核中 */
    UNDER_REVIEW("30"),
    /** 已报销 */
    REIMBURSED("60");

    private final String code;

    ExpenseStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
