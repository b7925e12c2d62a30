/*
 * Holds the string codes that verification rules use: rule levels from filter to no prompt, global
 * or per-organization scope, and enabled or disabled status. It also holds map keys for the result
 * level, message, list, config and HTML, one key per rule, related entity names and value-source
 * prefixes. needVerify decides from a level code whether a rule is checked at all. The two
 * getForbidHtml methods render a blocking error block, and the no-argument form delegates to the
 * one that takes a message.
 */
package kd.imc.rim.common.constant;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

public class VerifyConstant {

    //校验规则过滤
    public static final String VERIFYTYPE_FILTER  = "0";

    //校验规则类型：红色告警
    public static final String VERIFYTYPE_RED = "1";

    //校验规则类型：黄色提醒
    public static final String VERIFYTYPE_YELLOW = "2";

    //校验规则类型：不提示
    public static final String VERIFYTYPE_ALLOW = "3";

    //使用范围：全局
    public static final String SCOPE_GLOBAL="1";
    //使用范围：按组织
    public static final String SCOPE_ORG="2";

    //状态，启用
    public static final String STATUS_ENABLE="1";
    //状态，禁用
    public static final String STATUS_DISABLE="0";

    //校验结果等级
    public static final String VERIFY_LEVEL = "errorLevel";

    //校验结果消息内容
    public static final String VERIFY_RESULT = "validateMessage";

    //校验信息列表
    public static final String VERIFY_RESULT_LIST = "verifyResult";

    //校验规则配置
    public static final String VERIFY_CONFIG = "config";

    //校验错误消息
    public static final String VERIFY_RESULT_HTML = "validateMessage_html";

    //===========================校验规则key======================================
    public static final String KEY_CHECK_STATUS = "check_status";
    public static final String KEY_REPEAT_EXPENSE = "repeat_expense";
    public static final String KEY_ORIGINAL_STATE = "original_state";
    public static final String KEY_BUYER_NAME = "buyer_name";
    public static final String KEY_BUYER_TAX_NO = "buyer_tax_no";
    public static final String KEY_SALER_NAME = "saler_name";
    public static final String KEY_SALER_TAX_NO = "saler_tax_no";
    public static final String KEY_BUYER_NAME_AND_TAX_NO = "buyer_name_and_tax_no";
    /**
     * Despite SALE in its name, this key holds saler_name_and_tax_no, which matches the saler_
     * spelling used by KEY_SALER_NAME and KEY_SALER_TAX_NO.
     */
    public static final String KEY_SALE_NAME_AND_TAX_NO = "saler_name_and_tax_no";
    public static final String KEY_INVALID_INVOICE = "invalid_invoice";
    public static final String KEY_RED_INVOICE = "red_invoice";
    public static final String KEY_MODIFY_INVOICE = "modify_invoice";
    public static final String KEY_TAXI_SEAL = "taxi_seal";
    public static final String KEY_SENSITIVE_WORD = "sensitive_word";
    public static final String KEY_SENSITIVE_WORD_VALUE = "sensitive_word_value";
    public static final String KEY_BLACK_LIST = "black_list";
    public static final String KEY_TAX_BLACKLIST = "tax_blacklist";
    public static final String KEY_BLACK_LIST_VALUE = "black_list_value";
    public static final String KEY_BLACK_LIST_TAXNO = "black_list_taxno";
    public static final String KEY_EXPENSE_DEADLINE = "expense_deadline";
    /**
     * The value is deadline_date, which differs from the constant name, so config keyed by this
     * constant is read and written under deadline_date.
     */
    public static final String KEY_EXPENSE_DATE = "deadline_date";
    public static final String KEY_EXPENSE_NEXT_YEAR = "expense_next_year";
    public static final String KEY_EXPENSE_NEXT_YEAR_MON = "next_year_month";
    /**
     * The value is person_invoice, spelled differently from the constant name, so search by the
     * value when tracing where this key is used.
     */
    public static final String KEY_PERSION_INVOICE = "person_invoice";
    public static final String KEY_COMPANY_SEAL = "company_seal";
    public static final String KEY_CONTINUOUS_NO = "continuous_no";
    public static final String KEY_BUYER_ACCOUNT = "buyer_account";
    public static final String KEY_BUYER_ADDRESS_PHONE = "buyer_address_phone";
    public static final String KEY_E_REC_CHECK_COMPARE = "e_rec_check_compare";
    public static final String KEY_SEQUENCE_NO = "sequence_no";
    public static final String KEY_SEQUENCE_TYPE = "sequence_type";
    public static final String KEY_SEQUENCE_SIZE = "sequence_size";
    public static final String KEY_CUSTOM_CONFIG = "custom_config";
    public static final String KEY_FILETYPE_CONFIG = "filetype_config";


    //===========================相关实体==================================
    //黑名单实体
    public static final String BLACK_LIST_ENTITY = "bdm_blacklist_config";
    //敏感符实体
    public static final String SENSITIVE_WORD_ENTITY = "bdm_sensitive_wordlist";

    //===========================配置信息前缀================================
    //配置信息
    public static final String VALUE_SOURCE_CONFIG = "VERIFY_CONFIG:";
    //参数来源
    public static final String VALUE_SOURCE_PARAM = "VERIFY_PARAM:";


    //比较方式：字符包含
    public static final String COMPARE_TYPE_WORD = "word_like";

    //===============================其他========================================
    public static final String VERIFY_CONFIG_KEY = "rimVerifyConfig";

    /**
     * 是否需要校验
     */
    public static Boolean needVerify(String errorLevel) {

        // The three accepted values match VERIFYTYPE_FILTER, VERIFYTYPE_RED and VERIFYTYPE_YELLOW,
        // so VERIFYTYPE_ALLOW "3", null or any other string gives false. Putting the literals on
        // the left keeps a null level from throwing.
        return "0".equals(errorLevel) || "1".equals(errorLevel) || "2".equals(errorLevel);
    }


    /**
     * Passes an empty message, which isNotBlank rejects, so the block shows the default
     * missing-fields text.
     */
    public static String getForbidHtml() {
        return VerifyConstant.getForbidHtml("");
    }

    /**
     * Builds a fixed HTML block: an outer content div, then a subtitle div with a forbid icon and
     * the loaded title, then an indented paragraph with the detail text. The element id written is
     * tipTxt0 on every call.
     */
    public static String getForbidHtml(String msg) {

        StringBuilder sb = new StringBuilder();
        String msg1= ResManager.loadKDString("错误提示（禁止导入）：","VerifyConstant_0", "imc-rim-common");
        String msg2= ResManager.loadKDString("发票必要字段缺失，请编辑补全","VerifyConstant_1", "imc-rim-common");;
        // A caller message replaces the default detail text only when it has non-whitespace
        // content; null, empty or blank input keeps the default.
        if(StringUtils.isNotBlank(msg)){
            msg2=msg;
        }
        sb.append("<div class=\"content\" id=\"tipTxt0\">");
        sb.append("<div class=\"subTitle\">");
        sb.append("<img src=\"./kingdee/imc/datagrid/icons/forbid_icon.png\" width=\"16px\" height=\"16px\" />");
        sb.append(msg1);
        sb.append("</div>");
        sb.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
        sb.append("<p style=\"margin-left: 3px;\"><span>");
        sb.append(msg2);
        sb.append("</span></p>");
        sb.append("</div>");
        sb.append("</div>");

        return sb.toString();
    }
}
