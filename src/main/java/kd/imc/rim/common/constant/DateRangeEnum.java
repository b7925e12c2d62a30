/*
 * Defines the selectable date ranges. Each constant pairs a string code with a localized label. A
 * map filled once when the enum class initializes resolves a code back to its constant, and an
 * unrecognized code resolves to THIS_MONTH rather than null.
 */
package kd.imc.rim.common.constant;

import java.util.HashMap;
import java.util.Map;

import kd.imc.rim.common.model.MultiLangEnumBridge;

/**
 * @description: 时间范围
 */
public enum DateRangeEnum {

    /**
     * 不限
     */
    UNLIMITED("1", new MultiLangEnumBridge("不限", "DateRangeEnum_0", "imc-rim-common")),

    /**
     * 本周
     */
    THIS_WEEEK("10", new MultiLangEnumBridge("本周", "DateRangeEnum_1", "imc-rim-common")),

    /**
     * 本月
     */
    THIS_MONTH("63", new MultiLangEnumBridge("本月", "DateRangeEnum_2", "imc-rim-common")),

    /**
     * 上月
     */
    LAST_MONTH("92", new MultiLangEnumBridge("上月", "DateRangeEnum_3", "imc-rim-common")),

    /**
     * 过去一个月
     */
    PASSED_ONE_MONTH("51", new MultiLangEnumBridge("过去一个月", "DateRangeEnum_4", "imc-rim-common")),

    /**
     * 过去三个月
     */
    PASSED_THREE_MONTH("24", new MultiLangEnumBridge("过去三个月", "DateRangeEnum_5", "imc-rim-common")),

    /**
     * 过去六个月
     */
    PASSED_SIX_MONTH("7", new MultiLangEnumBridge("过去六个月", "DateRangeEnum_6", "imc-rim-common")),

    /**
     * 自定义
     */
    CUSTOMIZE("8", new MultiLangEnumBridge("自定义", "DateRangeEnum_7", "imc-rim-common"));

    /**
     * Keyed by code. The static block below fills it, and it runs only after every constant
     * exists, so all eight ranges are present before any lookup.
     */
    private static final Map<String, DateRangeEnum> CODE_MAP = new HashMap<>();

    static {
        for (DateRangeEnum value : DateRangeEnum.values()) {
            // The codes are distinct today; a duplicate code would let the later constant replace
            // the earlier one in the map.
            CODE_MAP.put(value.code, value);
        }
    }

    private MultiLangEnumBridge bridge =null;

    private String code;


    DateRangeEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getCode() {
        return code;
    }

    /**
     * Never returns null. A null or unknown code, such as "99", misses the map and yields
     * THIS_MONTH, so callers cannot tell a bad code from a genuine request for the current month.
     */
    public static DateRangeEnum fromCode(String code) {
        DateRangeEnum result = CODE_MAP.get(code);
        if (result == null) {
            //兜底
            return THIS_MONTH;
        }
        return result;
    }

}
