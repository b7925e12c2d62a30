/*
 * Pairs each permission item with an identifier string and a MultiLangEnumBridge that holds
 * Chinese default text, a resource key and the imc-rim-common project name. Callers read the
 * identifier through getPermId and the display text through getDescription, which asks the bridge
 * for its string on each call. The enum has no lookup from an identifier or a text back to a
 * constant, so code that starts from a stored identifier must scan values() itself. Identifiers
 * differ across all constants here, but descriptions do not, because several pairs share one
 * resource key.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;

public enum RimPermItemEnum {

	/**
	 * ACTION_HIDE uses the plain word hide as its identifier instead of a twelve- or
	 * sixteen-character code like the other constants, but code that compares identifiers treats
	 * it as just another string.
	 */
	ACTION_HIDE("hide",new MultiLangEnumBridge("隐藏", "RimPermItemEnum_0", "imc-rim-common")),
    ITEM_EDIT("0AQ3YJ2LET+U",new MultiLangEnumBridge("编辑", "RimPermItemEnum_1", "imc-rim-common")),
    ITEM_VIEW("47150e89000000ac",new MultiLangEnumBridge("查看", "RimPermItemEnum_2", "imc-rim-common")),
    ITEM_NEW("47156aff000000ac",new MultiLangEnumBridge("新增", "RimPermItemEnum_3", "imc-rim-common")),
    ITEM_MODIFY("4715a0df000000ac",new MultiLangEnumBridge("修改", "RimPermItemEnum_4", "imc-rim-common")),
    ITEM_DELETE("4715e1f1000000ac",new MultiLangEnumBridge("删除", "RimPermItemEnum_5", "imc-rim-common")),
    ITEM_AUDIT("47162f66000000ac",new MultiLangEnumBridge("审核", "RimPermItemEnum_6", "imc-rim-common")),
    ITEM_ENABLE("4730fc5d000000ac",new MultiLangEnumBridge("启用", "RimPermItemEnum_7", "imc-rim-common")),
    ITEM_DISABLE("47160c2b000000ac",new MultiLangEnumBridge("禁用", "RimPermItemEnum_8", "imc-rim-common")),
    ITEM_PRINT("4730fc9e000000ac",new MultiLangEnumBridge("打印", "RimPermItemEnum_9", "imc-rim-common")),
    ITEM_SUBMIT("804f6478000000ac",new MultiLangEnumBridge("提交", "RimPermItemEnum_10", "imc-rim-common")),
    ITEM_UNSUBMIT("80513207000000ac",new MultiLangEnumBridge("撤销", "RimPermItemEnum_11", "imc-rim-common")),
    ITEM_DOWNLOAD("4730fc9f000007ae",new MultiLangEnumBridge("下载", "RimPermItemEnum_12", "imc-rim-common")),
    ITEM_UPLOAD("0ZCQQZQINKF8",new MultiLangEnumBridge("上传", "RimPermItemEnum_13", "imc-rim-common")),
    BTN_DOWNLOAD("1A06M53D=BCH",new MultiLangEnumBridge("发票下载", "RimPermItemEnum_14", "imc-rim-common")),
    RIM_INV_DEBINDING("22XRYGRH7JEB",new MultiLangEnumBridge("发票解绑", "RimPermItemEnum_15", "imc-rim-common")),
    RIM_UPDATE_EXP_STATUS("22XS2XAN5OT2",new MultiLangEnumBridge("修改发票报销状态", "RimPermItemEnum_16", "imc-rim-common")),
    RIM_BATCH_DOWNLOAD("23+Y3P5F6LEE",new MultiLangEnumBridge("批量下载", "RimPermItemEnum_17", "imc-rim-common")),
    ITEM_DERIVE("1O2SPYDXPUDW",new MultiLangEnumBridge("导出", "RimPermItemEnum_18", "imc-rim-common")),
    /**
     * ITEM_DOWN_DISCARD_TASK and ITEM_SELECT_DISCARD_TASK have different identifiers but the same
     * resource key, RimPermItemEnum_34, so both return the same description. The two reapply items
     * below work the same way with RimPermItemEnum_35.
     */
    ITEM_DOWN_DISCARD_TASK("4T7Q38LN+QCY",new MultiLangEnumBridge("作废任务", "RimPermItemEnum_34", "imc-rim-common")),
    ITEM_SELECT_DISCARD_TASK("4T+52B3Z55EA",new MultiLangEnumBridge("作废任务", "RimPermItemEnum_34", "imc-rim-common")),
    ITEM_DOWN_REAPPLY("4TE8G3J5RSSD",new MultiLangEnumBridge("手工重试", "RimPermItemEnum_35", "imc-rim-common")),
    ITEM_SELECT_REAPPLY("4UNYC+QN19NJ",new MultiLangEnumBridge("手工重试", "RimPermItemEnum_35", "imc-rim-common")),
    ITEM_IGNORE("1PO9HRJU2F0J",new MultiLangEnumBridge("忽略", "RimPermItemEnum_19", "imc-rim-common")),
    ITEM_SIGN("4730fc9f000033ae",new MultiLangEnumBridge("签收", "RimPermItemEnum_20", "imc-rim-common")),
    RIM_BATCH_CHECK("23/40QTRX11Y",new MultiLangEnumBridge("批量查验", "RimPermItemEnum_21", "imc-rim-common")),
    RIM_EXCEL_SUBMIT("23/62PGTF0FY",new MultiLangEnumBridge("EXCEL导入提交", "RimPermItemEnum_22", "imc-rim-common")),
    RIM_EXCEL_TEMP_DOWN("23/6H74NBNNY",new MultiLangEnumBridge("EXCEL模板下载", "RimPermItemEnum_23", "imc-rim-common")),
    RIM_LIST_SUBMIT("23/5V=G2RUCF",new MultiLangEnumBridge("列表数据提交", "RimPermItemEnum_24", "imc-rim-common")),
    RIM_SCANNER_SUBMIT("23/6/9H4CZAV",new MultiLangEnumBridge("扫描仪提交", "RimPermItemEnum_25", "imc-rim-common")),
    RIM_CANCEL_PRE_CHECK("23/6B4TR10C8",new MultiLangEnumBridge("撤销预勾选", "RimPermItemEnum_26", "imc-rim-common")),
    RIM_SELECT_CONFIRM("23/9875BB9E9",new MultiLangEnumBridge("提交勾选确认", "RimPermItemEnum_27", "imc-rim-common")),
    RIM_EXP_STATUS_UPDATE("23/PEG+R76+A",new MultiLangEnumBridge("单据类型维护", "RimPermItemEnum_28", "imc-rim-common")),
    RIM_MANUAL_SYNC("23/RBRAS0S=S",new MultiLangEnumBridge("手工同步", "RimPermItemEnum_29", "imc-rim-common")),
    RIM_FAIL_RETRY("23/S+X51PPQZ",new MultiLangEnumBridge("失败重新处理", "RimPermItemEnum_30", "imc-rim-common")),
    RIM_PC_UPLOAD("1PAF60J9M7WZ",new MultiLangEnumBridge("文件上传", "RimPermItemEnum_31", "imc-rim-common")),
    RIM_INVOICE_RESCAN("29B4AD6HDLDV",new MultiLangEnumBridge("补扫", "RimPermItemEnum_32", "imc-rim-common")),
    RIM_SYNC_STOP("2334G42Y762K",new MultiLangEnumBridge("停止", "RimPermItemEnum_33", "imc-rim-common")),

    RIM_BILL_MATCH_LOG("504OI2=GLX+R",new MultiLangEnumBridge("获取匹配结果", "RimPermItemEnum_37", "imc-rim-common")),

    RIM_BILL_MATCH_WITHDRAW("50RB1LGISZD5",new MultiLangEnumBridge("撤销匹配", "RimPermItemEnum_40", "imc-rim-common")),

    RIM_BILL_MATCH_HAND("50RBJP+=Q0F+",new MultiLangEnumBridge("手工匹配", "RimPermItemEnum_41", "imc-rim-common")),

    RIM_BILL_CONFIRM_MATCH_RESULT("51DD6PDLXC2M",new MultiLangEnumBridge("确认匹配结果", "RimPermItemEnum_44", "imc-rim-common")),

    RIM_BILL_CANCEL_CONFIRM("5894I67A=TE+",new MultiLangEnumBridge("撤销确认", "RimPermItemEnum_45", "imc-rim-common")),

    /**
     * Shares resource key RimPermItemEnum_40 with RIM_BILL_MATCH_WITHDRAW, so the description
     * alone cannot tell the two withdraw items apart; use getPermId to separate them.
     */
    RIM_BILL_MATCH_START_WITHDRAW("50RC1GWF8Z4K",new MultiLangEnumBridge("撤销匹配", "RimPermItemEnum_40", "imc-rim-common")),

    RIM_BILL_MATCH_MODIFY_MATCH_STATUS("51A2D4DQ5E8V",new MultiLangEnumBridge("修改匹配状态", "RimPermItemEnum_43", "imc-rim-common")),

    RIM_BILL_MATCH_HAND_SAVE("50RCE24XA0Q9",new MultiLangEnumBridge("保存匹配", "RimPermItemEnum_42", "imc-rim-common")),

    RIM_BILL_MATCH_START("50R6TMIQXFX+",new MultiLangEnumBridge("开始匹配", "RimPermItemEnum_38", "imc-rim-common"));

    /**
     * Set once by the constructor and never reassigned in this enum; each constant keeps its own
     * identifier and bridge.
     */
    private String permId;
    private MultiLangEnumBridge bridge;

    private RimPermItemEnum(String permId,MultiLangEnumBridge bridge) {
        this.permId = permId;
        this.bridge=bridge;
    }

    public String getPermId() {
        return permId;
    }

    /**
     * The text is not cached here; it comes from the bridge on every call, so the result is
     * whatever the bridge's loadKDString returns at that moment.
     */
    public  String getDescription(){
        return this.bridge.loadKDString();
    }
}
