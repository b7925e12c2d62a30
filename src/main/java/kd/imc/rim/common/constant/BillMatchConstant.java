/*
 * Constants for bill-to-statement matching: field names paired with the string codes they may
 * hold, for match status, handle status, match type and operate type, plus text status codes for
 * task execution. Every value is a compile-time String constant; nothing is computed, and callers
 * compare stored values against these with string equality.
 */
package kd.imc.rim.common.constant;

public class BillMatchConstant {

    public static final String MATCH_STATUS = "match_status"; // 流水匹配状态
    public static final String LINE_MATCH_STATUS = "line_match_status"; // 行匹配状态

    /**
     * Match status codes run from "1" to "7" as strings, not integers, so they must be compared
     * with equals and never parsed as numbers.
     */
    public static final String UNMATCHED_STATUS = "1";
    public static final String MATCHING_STATUS = "2";
    public static final String MATCHED_STATUS = "3";
    public static final String MATCH_CANCEL_STATUS = "4";
    public static final String MATCH_FAIL_STATUS = "5";
    public static final String EXCLUDE_MATCH_STATUS = "6";
    public static final String CONFIRMED_STATUS = "7";
    public static final String NULL_MATCH_STATUS = "";

    public static final String HANDLE_STATUS = "handle_status"; // 处理状态
    public static final String HANDLE_STATUS_HANDLING = "0"; // 处理中
    public static final String HANDLE_STATUS_SUCCESS = "1"; // 成功
    public static final String HANDLE_STATUS_FAIL = "2"; // 失败

    public static final String MATCH_TYPE = "match_type"; // 匹配方式（或者叫做关联方式）
    public static final String MATCH_TYPE_HAND = "1"; // 手工
    public static final String MATCH_TYPE_AUTO = "2"; // 自动
    public static final String MATCH_TYPE_API = "3"; // API对接

    /**
     * 操作类型：1 匹配，2 清除匹配
     */
    public static final String OPERATE_TYPE = "operate_type";
    /**
     * 1 匹配
     */
    public static final String OPERATE_TYPE_MATCH = "1";
    /**
     * 2 清除匹配
     */
    public static final String OPERATE_TYPE_REVOKE_MATCH = "2";
    /**
     * 任务执行状态
     */
    public static final String STATUS_CODE_SUCCCESS = "COMPLETED";
    /**
     * Unlike the numeric-string codes above, these three task status codes are upper-case words,
     * so a case-sensitive comparison only matches the exact spelling.
     */
    public static final String STATUS_CODE_PROCESSING = "PROCESSING";
    public static final String STATUS_CODE_FAILED = "FAILED";


}
