/*
 * Shared string constants for select tasks: a callback key, a click handler class name, and the
 * codes for the submit and query task types.
 */
package kd.imc.rim.common.constant;

public class TaskJobConstant {

    public static final String SELECT_TASK_CALLBACK_KEY="dispatchSelectTaskCall";
    public static final String SELECT_TASK_CLICK_CLASS_NAME ="kd.imc.rim.schedule.deduction.SelectInvoiceTaskClick";
    public static final String TASK_TYPE_SUBMIT_SELECT = "1";
    public static final String TASK_TYPE_QUERY_SELECT = "2";
}
