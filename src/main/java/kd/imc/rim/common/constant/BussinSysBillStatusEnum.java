/*
 * Maps business-system bill status codes to localized names, and sorts incoming raw codes into
 * groups with static predicates. It also converts a raw code into an expense status code. Each
 * check calls equals on a constant's code with the raw string as argument, so a null or unknown
 * input gives false rather than an exception. In convertExpenseStatus such input reaches the final
 * else and becomes NOT_REIMBURSED. Names are fetched through the bridge only when getName is
 * called.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;

/**
 * 单据状态枚举类型
 */
public enum BussinSysBillStatusEnum {

    /**
     * Judging by the constant names, the leading digit groups the codes: 0x draft or saved, 1x
     * submitted, 2x review result, 3x posted, 4x payment or discarded, 5x archived, 6x deleted.
     */
    BILL_TEMPORARILY_STORED("01", new MultiLangEnumBridge("单据暂存", "BussinSysBillStatusEnum_0", "imc-rim-common")),

    BILL_SAVED("02",new MultiLangEnumBridge("单据保存", "BussinSysBillStatusEnum_14", "imc-rim-common")),

    BILL_SUBMITTED("11",new MultiLangEnumBridge("单据提交审核", "BussinSysBillStatusEnum_1", "imc-rim-common")),

    BILL_SUBMITTED_WITH_ELEC_INVOICES("12",new MultiLangEnumBridge("单据提交审核（数电发票和电子附件）", "BussinSysBillStatusEnum_2", "imc-rim-common")),

    BILL_SUBMITTED_WITH_PAPER_INVOICES_NOT_SIGN("13",new MultiLangEnumBridge("单据提交审核（含纸质发票或纸质附件，待签收）", "BussinSysBillStatusEnum_3", "imc-rim-common")),

    BILL_SUBMITTED_WITH_PAPER_INVOICES_SIGNED("14",new MultiLangEnumBridge("单据提交审核（含纸质发票或纸质附件，已签收）", "BussinSysBillStatusEnum_4", "imc-rim-common")),

    BILL_REVIEW_NOT_PASSED("21",new MultiLangEnumBridge("单据审核未通过", "BussinSysBillStatusEnum_5", "imc-rim-common")),

    BILL_REVIEW_PASSED_EXPENSE_TAMOUNT_LARGEEQUALS_INVAMOUNT("22",new MultiLangEnumBridge("单据审核通过（核定报账金额大于或等于发票金额）。", "BussinSysBillStatusEnum_6", "imc-rim-common")),

    BILL_REVIEW_PASSED_EXPENSE_TAMOUNT_LESSTHAN_INVAMOUNT("23",new MultiLangEnumBridge("单据审核通过（核定报账金额小于发票金额）", "BussinSysBillStatusEnum_7", "imc-rim-common")),

    BILL_POSTED_TO_ACCOUNTS("31",new MultiLangEnumBridge("单据入账", "BussinSysBillStatusEnum_8", "imc-rim-common")),

    BILL_FULLY_PAID("41",new MultiLangEnumBridge("单据全部付款", "BussinSysBillStatusEnum_9", "imc-rim-common")),

    BILL_PARTIALLY_PAID("42",new MultiLangEnumBridge("单据部分付款", "BussinSysBillStatusEnum_10", "imc-rim-common")),

    BILL_DISCARDED("43",new MultiLangEnumBridge("单据废弃", "BussinSysBillStatusEnum_11", "imc-rim-common")),

    BILL_ARCHIVED("51",new MultiLangEnumBridge("单据归档", "BussinSysBillStatusEnum_12", "imc-rim-common")),

    BILL_DELETED("61",new MultiLangEnumBridge("单据删除", "BussinSysBillStatusEnum_13", "imc-rim-common"));

    /**
     * Not final, so setCode can replace it on the shared enum constant.
     */
    private String code;

    private MultiLangEnumBridge bridge;

    BussinSysBillStatusEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    /**
     * Enum constants are single shared instances, so this changes the code for every user. The
     * static checks below read the field directly and would compare against the new value from
     * then on.
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * The name is not stored; the bridge is asked for the text on every call.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * True for "01", "02", "11", "12", "13", "14" and "22". For example, "22" also passes
     * isBillStatusUpdateStatus, so a caller testing both may act on it twice.
     */
    public static boolean isBillCreateStatus(String bussinSysBillStatus) {
        return BILL_TEMPORARILY_STORED.code.equals(bussinSysBillStatus) || BILL_SAVED.code.equals(bussinSysBillStatus)
            || BILL_SUBMITTED.code.equals(bussinSysBillStatus)
            || BILL_SUBMITTED_WITH_ELEC_INVOICES.code.equals(bussinSysBillStatus)
            || BILL_SUBMITTED_WITH_PAPER_INVOICES_NOT_SIGN.code.equals(bussinSysBillStatus)
            || BILL_SUBMITTED_WITH_PAPER_INVOICES_SIGNED.code.equals(bussinSysBillStatus)
            || BILL_REVIEW_PASSED_EXPENSE_TAMOUNT_LARGEEQUALS_INVAMOUNT.code.equals(bussinSysBillStatus);
    }

    /**
     * True for "21", "22", "31", "43" and "61"; submitted and paid codes are not included.
     */
    public static boolean isBillStatusUpdateStatus(String bussinSysBillStatus) {
        return BILL_REVIEW_NOT_PASSED.code.equals(bussinSysBillStatus)
            || BILL_REVIEW_PASSED_EXPENSE_TAMOUNT_LARGEEQUALS_INVAMOUNT.code.equals(bussinSysBillStatus)
            || BILL_POSTED_TO_ACCOUNTS.code.equals(bussinSysBillStatus)
            || BILL_DISCARDED.code.equals(bussinSysBillStatus) || BILL_DELETED.code.equals(bussinSysBillStatus);
    }

    /**
     * 判断是否需要删除凭证
     */
    public static boolean isDeleteVoucherStatus(String bussinSysBillStatus) {
        // Differs from isBillStatusUpdateStatus in two places: "23" (review passed with a smaller
        // approved amount) is included here, and "31" (posted) is not.
        return BILL_REVIEW_NOT_PASSED.code.equals(bussinSysBillStatus)
            || BILL_REVIEW_PASSED_EXPENSE_TAMOUNT_LARGEEQUALS_INVAMOUNT.code.equals(bussinSysBillStatus)
            || BILL_REVIEW_PASSED_EXPENSE_TAMOUNT_LESSTHAN_INVAMOUNT.code.equals(bussinSysBillStatus)
            || BILL_DISCARDED.code.equals(bussinSysBillStatus) || BILL_DELETED.code.equals(bussinSysBillStatus);
    }

    /**
     * Trace: "13" matches the second branch and yields UNDER_REVIEW. "02" is saved, yet it also
     * counts as under review, while "01" gives NOT_REIMBURSED. "99" or null falls through to the
     * final else.
     */
    public static String convertExpenseStatus(String bussinSysBillStatus) {
        if (BILL_TEMPORARILY_STORED.code.equals(bussinSysBillStatus)
            || BILL_DELETED.code.equals(bussinSysBillStatus)
            || BILL_REVIEW_NOT_PASSED.code.equals(bussinSysBillStatus)
            || BILL_DISCARDED.code.equals(bussinSysBillStatus)) {
            return ExpenseStatusEnum.NOT_REIMBURSED.getCode();
        } else if (BILL_SUBMITTED.code.equals(bussinSysBillStatus)
            || BILL_SUBMITTED_WITH_ELEC_INVOICES.code.equals(bussinSysBillStatus)
            || BILL_SUBMITTED_WITH_PAPER_INVOICES_NOT_SIGN.code.equals(bussinSysBillStatus)
            || BILL_SUBMITTED_WITH_PAPER_INVOICES_SIGNED.code.equals(bussinSysBillStatus)
            || BILL_SAVED.code.equals(bussinSysBillStatus)) {
            return ExpenseStatusEnum.UNDER_REVIEW.getCode();
        } else if (BILL_REVIEW_PASSED_EXPENSE_TAMOUNT_LARGEEQUALS_INVAMOUNT.code.equals(bussinSysBillStatus)
            || BILL_REVIEW_PASSED_EXPENSE_TAMOUNT_LESSTHAN_INVAMOUNT.code.equals(bussinSysBillStatus)) {
            // Review passed gives REIMBURSED whether the approved amount is above or below the
            // invoice amount.
            return ExpenseStatusEnum.REIMBURSED.getCode();
        } else if (BILL_POSTED_TO_ACCOUNTS.code.equals(bussinSysBillStatus)
            || BILL_FULLY_PAID.code.equals(bussinSysBillStatus)
            || BILL_PARTIALLY_PAID.code.equals(bussinSysBillStatus)
            || BILL_ARCHIVED.code.equals(bussinSysBillStatus)) {
            // Posted, fully or partly paid and archived bills are also treated as reimbursed.
            return ExpenseStatusEnum.REIMBURSED.getCode();
        } else {
            // Covers null and any code not listed, so the method never returns null.
            return ExpenseStatusEnum.NOT_REIMBURSED.getCode();
        }
    }
}
