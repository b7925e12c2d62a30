/*
 * Enumerates result types, each a code string plus a message that its bridge produces every time
 * getName is called. Codes are four or five digits and do not follow ErrorCodeConstant numbering;
 * for example, PARAM_NULL here is "2001" where the interface uses "0010". No code-to-constant
 * lookup exists here, so callers match on the constant itself or compare getCode results.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 异常类型枚举
 *
 */
public enum ErrorType {
    /**
     * 成功
     */
    SUCCESS("0000", new MultiLangEnumBridge("成功","ErrorType_0", "imc-rim-common")),
    /**
     * 失败
     */
    FAIL("9999", new MultiLangEnumBridge("失败","ErrorType_1", "imc-rim-common")),

    /**
     * 参数为空
     */
    PARAM_NULL("2001", new MultiLangEnumBridge("参数为空","ErrorType_2", "imc-rim-common")),

    /**
     * 参数错误
     */
    PARAM_ERROR("2002", new MultiLangEnumBridge("参数错误","ErrorType_3", "imc-rim-common")),

    /**
     * 全部重复报销
     */
    ALL_REPEAT("3002", new MultiLangEnumBridge("全部重复报销","ErrorType_4", "imc-rim-common")),

    /**
     * 部分重复报销
     */
    PART_REPEAT("3003", new MultiLangEnumBridge("部分重复报销","ErrorType_5", "imc-rim-common")),


    /**
     * 当前组织没有发票云收票特性分组许可，请联系管理员
     */
    NO_ACCESS("3004", new MultiLangEnumBridge("当前组织没有发票云收票特性分组许可，请联系管理员","ErrorType_6", "imc-rim-common")),

    /**
     * 当前组织未配置税号，请在发票云-基础资料-企业管理中配置
     */
    TAX_NO_NULL("0201", new MultiLangEnumBridge("当前组织未配置税号，请在发票云-基础资料-企业管理中配置","ErrorType_7", "imc-rim-common")),

    /**
     * 需要手工登录。
     */
    NEED_LOGIN("99711", new MultiLangEnumBridge("需要手工登录。","ErrorType_8", "imc-rim-common")),

    /**
     * 登录失败
     */
    ALl_E_LOGIN_FAIL("99712", new MultiLangEnumBridge("登录失败","ErrorType_9", "imc-rim-common")),

    /**
     * 发票智慧管家客户端未启动，请启动客户端
     */
    ALL_E_CLIENT_SHUTDOWN("1000", new MultiLangEnumBridge("发票智慧管家客户端未启动，请启动客户端。","ErrorType_10", "imc-rim-common")),

    /**
     * token已经失效
     */
    ALL_E_TOKEN_FAIL("1300", new MultiLangEnumBridge("token已经失效","ErrorType_11", "imc-rim-common")),

    /**
     * 税号为空
     */
    TAXNO_NULL("3201", new MultiLangEnumBridge("“税号”为空。","ErrorType_20", "imc-rim-common")),

    /**
     * 税号对应的“收票通道”不能为空
     */
    DKTYPE_NULL("3202", new MultiLangEnumBridge("税号对应的“收票通道”不能为空。","ErrorType_21", "imc-rim-common")),

    /**
     * 异步任务处理中，请稍后再查询。
     */
    STATUS_HANDLING("6910", new MultiLangEnumBridge("异步任务处理中，请稍后再查询。","ErrorType_12", "imc-rim-common")),

    /**
     * 乐企超期未处理
     */
    HANDLE_TIMEOUT("69101", new MultiLangEnumBridge("乐企超期未处理。","ErrorType_24", "imc-rim-common")),

    /**
     * 接口连接超时
     */
    STATUS_TIMEOUT("6004", new MultiLangEnumBridge("接口连接超时","ErrorType_13", "imc-rim-common")),

    /**
     * Shares message key ErrorType_22 with LQ_SERVICE_ERROR_6099, so codes "69500" and "6099" show
     * identical text to the user.
     */
    LQ_SERVICE_ERROR("69500", new MultiLangEnumBridge("服务接入异常，请联系管理员。","ErrorType_22", "imc-rim-common")),

    LQ_SERVICE_ERROR_6099("6099", new MultiLangEnumBridge("服务接入异常，请联系管理员。","ErrorType_22", "imc-rim-common")),

    /**
     * 乐企不支持
     */
    LQ_NONSUPPORT("3104", new MultiLangEnumBridge("乐企不支持此功能","ErrorType_14", "imc-rim-common")),

    /**
     * ETAX_HANDLING_1 ("1307") and ETAX_HANDLING ("1309") show the same retry-later text but load
     * separate keys named after their codes, so their translations can differ.
     */
    ETAX_HANDLING_1("1307", new MultiLangEnumBridge("任务处理中，请稍后再试。","ErrorType_1307", "imc-rim-common")),

    ETAX_HANDLING("1309", new MultiLangEnumBridge("任务处理中，请稍后再试。","ErrorType_1309", "imc-rim-common")),

    /**
     * Like the two constants above, its key is named after its code rather than following the
     * ErrorType_n sequence.
     */
    DOWN_HEAD_NOT_SUPPORT("3203", new MultiLangEnumBridge("暂不支持该通道的表头下载申请。","ErrorType_3203", "imc-rim-common")),

    /**
     * 不支持代扣代缴完税凭证勾选操作。
     */
    DKDJ_NONSUPPORT("3105", new MultiLangEnumBridge("不支持代扣代缴完税凭证勾选操作。","ErrorType_15", "imc-rim-common")),



    /**
     * 该组织不支持农产品处理操作。
     */
    AGRIC_HANDLE_NONSUPPORT("3106", new MultiLangEnumBridge("该组织不支持农产品处理操作。","ErrorType_17", "imc-rim-common")),

    /**
     * 超出允许操作的最大单据数量，允许的最大数量为1000。
     */
    OVER_BILL_OPERATE_MAX_SIZE("3606", new MultiLangEnumBridge("超出允许操作的最大单据数量，允许的最大数量为1000。","ErrorType_23", "imc-rim-common")),

    /**
     * 该组织不支持待处理农产品发票下载。
     */
    AGRIC_DOWN_NONSUPPORT("3107", new MultiLangEnumBridge("该组织不支持待处理农产品发票下载。","ErrorType_18", "imc-rim-common")),

    /**
     * 小规模纳税人不支持抵扣类勾选数据下载
     */
    SMALL_SCALE_TAXPAYER_DOWN("4001", new MultiLangEnumBridge("小规模纳税人不支持抵扣类勾选数据下载，可根据企业在税局的信息，在星瀚发票云企业基础资料修改。","ErrorType_26", "imc-rim-common")),
    /**
     * 小规模纳税人不支持抵扣类勾选操作
     */
    SMALL_SCALE_TAXPAYER_DEDUCT("4002", new MultiLangEnumBridge("小规模纳税人不支持抵扣类勾选，可根据企业在税局的信息，在星瀚发票云企业基础资料修改。","ErrorType_25", "imc-rim-common")),

    /**
     * 当前税款所属期统计表已生成，请撤销统计再勾选，或使用“当期抵扣勾选统计”查询更新统计。
     */
    STATISTICS_STATUS_LOCKED("4003", new MultiLangEnumBridge("当前税款所属期统计表已生成，请撤销统计再勾选，或使用“当期抵扣勾选统计”查询更新统计。","ErrorType_27", "imc-rim-common")),
    /**
     * 相同的任务重复请求过于频繁
     */
    DUPLICATE_TASK("4005", new MultiLangEnumBridge("相同的任务重复请求过于频繁，请3分钟后再重试","ErrorType_28", "imc-rim-common")),
    /**
     * 同一入库单正在保存匹配
     */
    REPEAT_MATCH_INSTOCK("3112", new MultiLangEnumBridge("同一入库单正在保存匹配，请稍后再试","ErrorType_29", "imc-rim-common")),
    /**
     * 同一发票无法同时入库
     */
    REPEAT_SAVE_INVOICE("3111", new MultiLangEnumBridge("同一发票无法同时入库。","ErrorType_16", "imc-rim-common")),

    /**
     * This semicolon closes the constant list. The comma after the last entry is legal, so new
     * constants can go above it without touching this line.
     */
    ;

    /**
     * Every code in the list is distinct, so a code maps to one constant; callers comparing
     * getCode results rely on keeping it that way.
     */
    private String code;

    private MultiLangEnumBridge bridge;


    ErrorType(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    /**
     * Carries the SDK deprecation marker yet still returns the stored code unchanged.
     */
    @SdkDeprecated
    public String getCode() {
        return code;
    }

    /**
     * Asks the bridge for the text on each call instead of storing a resolved string in the
     * constant.
     */
    public String getName() {
        return bridge.loadKDString();
    }
}
