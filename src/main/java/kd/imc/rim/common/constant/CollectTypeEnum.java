/*
 * Lists four ways an invoice can be collected, each pairing a string code with a localised name
 * supplied by its MultiLangEnumBridge; getCode and getName are the only accessors.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;

/**
 * 发票采集方式：code 写入发票的 collect_type，name 作为发票来源（resource）
 */
public enum CollectTypeEnum {

    PC_SHUIPAN("4", new MultiLangEnumBridge("税盘", "CollectTypeEnum_0", "imc-rim-common")),
    API_UPLOAD("7", new MultiLangEnumBridge("API上传", "CollectTypeEnum_1", "imc-rim-common")),
    PC_EXCEL("10", new MultiLangEnumBridge("Excel导入", "CollectTypeEnum_2", "imc-rim-common")),
    TAX_EXCEL_IMPORT("13", new MultiLangEnumBridge("税局Excel导入", "CollectTypeEnum_3", "imc-rim-common"));

    private final String code;

    private final MultiLangEnumBridge bridge;

    CollectTypeEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    /**
     * The name is loaded through the bridge on every call rather than stored, so it follows the
     * language current at call time.
     */
    public String getName() {
        return bridge.loadKDString();
    }
}
