/*
 * Holds a default text with its resource key and app id, and resolves them through ResManager on
 * each loadKDString call, so the text follows the language current at that call.
 */
package kd.imc.rim.common.model;

import kd.bos.dataentity.resource.ResManager;

/**
 * 多语言枚举文本：保存默认文本、资源键和应用标识，取值时按当前语言加载。
 */
public class MultiLangEnumBridge {

    private String description;

    private String resourceID;

    private String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
