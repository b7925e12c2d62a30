/*
 * Maps each open-API interface code, such as "DEDUCT.SELECT", to a localized description and to
 * the fully qualified name of its implementing class. getInterfaceByCode resolves an incoming code
 * to a constant. getImpl then gives the class name, built in the constructor by prefixing
 * PACKAGE_NAME. DEDUCT_SELECT, for example, yields
 * "kd.imc.rim.formplugin.message.service.impl.DeductSelectServiceImpl".
 */
package kd.imc.rim.common.message.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;

/**
 * 公开API接口代码
 *
 */
public enum OpenApiInterfaceCodeEnum {

    /**
     * 税务登录
     */
    TAX_LOGIN("TAX.LOGIN", new MultiLangEnumBridge("电子税局登录", "OpenApiInterfaceCodeEnum_0", "imc-rim-common"), "TaxLoginServiceImpl"),
    /**
     * 当前税款所属期
     */
    DEDUCT_TAXPERIOD_QUERY("DEDUCT.TAXPERIOD.QUERY", new MultiLangEnumBridge("获取当前税款所属期信息。", "OpenApiInterfaceCodeEnum_1", "imc-rim-common"), "TaxperiodQueryServiceImpl"),
    /**
     * 发票勾选
     */
    DEDUCT_SELECT("DEDUCT.SELECT", new MultiLangEnumBridge("发票勾选", "OpenApiInterfaceCodeEnum_2", "imc-rim-common"), "DeductSelectServiceImpl"),
    /**
     * 查询当期统计表
     */
    DEDUCT_STATISTICS_QUERY("DEDUCT.STATISTICS.QUERY", new MultiLangEnumBridge("查询当期统计表", "OpenApiInterfaceCodeEnum_3", "imc-rim-common"),
            "DeductStatisticsQueryServiceImpl"),
    /**
     * 查询历史统计表
     */
    DEDUCT_STATISTICS_HIS_QUERY("DEDUCT.STATISTICS.HIS.QUERY", new MultiLangEnumBridge("查询历史统计表", "OpenApiInterfaceCodeEnum_4", "imc-rim-common"),
            "DeductStatisticsHisQueryServiceImpl"),
    /**
     * 生成统计表
     */
    DEDUCT_STATISTICS_CREATE("DEDUCT.STATISTICS.CREATE", new MultiLangEnumBridge("生成统计表", "OpenApiInterfaceCodeEnum_5", "imc-rim-common"), "DeductStatisticsCreateServiceImpl"),
    /**
     * 确认统计表
     */
    DEDUCT_STATISTICS_CONFIRM("DEDUCT.STATISTICS.CONFIRM", new MultiLangEnumBridge("确认统计表", "OpenApiInterfaceCodeEnum_6", "imc-rim-common"), "DeductStatisticsConfirmServiceImpl"),

    /**
     * 进项表头下载
     */
    DOWN_INVOICE("DOWN.INVOICE", new MultiLangEnumBridge("进项表头下载", "OpenApiInterfaceCodeEnum_7", "imc-rim-common"), "DownInvoiceServiceImpl"),
    /**
     * 已认证进项表头下载
     */
    DOWN_SELECTED_INVOICE("DOWN.SELECTED.INVOICE", new MultiLangEnumBridge("已认证进项表头下载", "OpenApiInterfaceCodeEnum_8", "imc-rim-common"), "DownSelectedInvoiceServiceImpl"),
    /**
     * 全量发票下载
     */
    DOWN_FULL_INVOICE("DOWN.FULL.INVOICE", new MultiLangEnumBridge("全量发票下载", "OpenApiInterfaceCodeEnum_9", "imc-rim-common"), "DownFullInvoiceServiceImpl");


    private String code;
    private MultiLangEnumBridge bridge;
    private String impl;

    /**
     * Every impl short name is resolved inside this single package; an implementation in another
     * package cannot be named here.
     */
    private static final String PACKAGE_NAME = "kd.imc.rim.formplugin.message.service.impl.";

    OpenApiInterfaceCodeEnum(String code, MultiLangEnumBridge bridge, String impl) {
        this.code = code;
        this.bridge = bridge;
        // The prefix is added once at construction, so getImpl returns the full class name rather
        // than the short name passed in.
        this.impl = PACKAGE_NAME + impl;
    }

    /**
     * 根据代码，获取枚举类型
     */
    public static OpenApiInterfaceCodeEnum getInterfaceByCode(String code) {
        // The search is a linear scan over all constants with an exact, case-sensitive match. An
        // unknown code, or a null one, returns null because equals is called on the stored code.
        OpenApiInterfaceCodeEnum[] values = OpenApiInterfaceCodeEnum.values();
        for (OpenApiInterfaceCodeEnum apiCode : values) {
            if (apiCode.getCode().equals(code)) {
                return apiCode;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        // The description is loaded through the bridge on each call, so the text follows the
        // current language.
        return this.bridge.loadKDString();
    }

    public String getImpl() {
        return impl;
    }
}
