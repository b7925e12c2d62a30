/*
 * Holds invoice check status and type codes and turns check error codes into this system's codes
 * and messages. convertAisinoErrCode maps an external provider's codes onto the local set, and
 * getCheckResultDesc turns a local code into localized user text. getCustomErrorCode reads a
 * configured code and description from the rim_error_code entity. Every code the conversion can
 * produce ("1001", "1004", "1006", "0313" to "0316") has its own case in getCheckResultDesc. The
 * two status helpers group the check status codes into a fail set and a success set.
 */
package kd.imc.rim.common.constant;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CheckContant {
    /**
     * Status codes "1" to "4" are strings. CHECK_TYPE values reuse "1" and "2" for a different
     * meaning, so compare a value only against the field it came from.
     */
    public static final String CHECK_STATUS_SUCCESS = "1"; //已查验
    public static final String CHECK_STATUS_FAIL = "2"; //查验不通过
    public static final String CHECK_STATUS_UNCHECK = "3"; //未查验
    public static final String CHECK_TYPE_1 = "1"; //实时查验
    public static final String CHECK_TYPE_2 = "2"; //批量查验
    public static final String CHECK_STATUS_NOT_CHECK = "4";//无需查验
    public static final String CHECK_FAIL_CACHE_KEY = "check_fail-";

    /**
     * An unchecked invoice ("3") counts as failing alongside a failed check ("2"). A new array is
     * built on each call, so a caller may change it without affecting others.
     */
    public static final String[] getFailStatus(){
        return new String[]{CheckContant.CHECK_STATUS_FAIL,CheckContant.CHECK_STATUS_UNCHECK};
    }

    /**
     * Success means either checked ("1") or no check needed ("4"); also a fresh array per call.
     */
    public static String[] getSuccessStatus(){
        return new String[]{CheckContant.CHECK_STATUS_SUCCESS,CheckContant.CHECK_STATUS_NOT_CHECK};
    }

    // 将航信查验错误码转换为本系统查验错误码，未列出的原样返回
    public static String convertAisinoErrCode(String errCode) {

        // Both null and empty input return "", so callers never get null back from this method.
        if (StringUtils.isEmpty(errCode)) {
            return "";
        }

        String prodErrCode = errCode;

        // Only the listed cases are replaced; any other code, such as "0005", is returned as is.
        // "4010" and "4011" both reach "0314" by falling through to the same assignment.
        switch (errCode) {
            // Order of calls matters here. Passed straight to getCheckResultDesc, "0002" gives the
            // expired-permission text. Converted first, it becomes "1001" and gives the daily
            // check limit text instead.
            case "0002":
                prodErrCode = "1001";
                break;
            case "4000":
                prodErrCode = "1004";
                break;
            case "4001":
                prodErrCode = "1006";
                break;
            case "4002":
                prodErrCode = "0315";
                break;
            case "4004":
                prodErrCode = "0316";
                break;
            case "4009":
                prodErrCode = "0313";
                break;
            case "4010":
            case "4011":
                prodErrCode = "0314";
                break;
        }
        return prodErrCode;
    }

    /**
     * 根据查验结果码获取错误描述
     */
    public static String getCheckResultDesc(String checkResult) {
        // Required because a switch on a null String throws NullPointerException.
        if (checkResult == null) {
            return "";
        }
        // Stays empty for any code without a case, so an unknown code and null both produce "".
        String desc = "";
        switch (checkResult) {
            case "1001":
                desc = ResManager.loadKDString("此发票今日已查验5次，超过税局当日查验次数，请明日再上传。", "CheckContant_0", "imc-rim-common", new Object[0]);
                break;
            case "1002":
                desc = ResManager.loadKDString("地方税局网络不稳定，请稍后再试。", "CheckContant_1", "imc-rim-common", new Object[0]);
                break;
            case "3109":
                desc = ResManager.loadKDString("该企业查验次数已用完，请联系管理员。", "CheckContant_2", "imc-rim-common", new Object[0]);
                break;
            case "0005":
                desc = ResManager.loadKDString("请求参数不合法", "CheckContant_3", "imc-rim-common", new Object[0]);
                break;
            case "0006": //数据不符，请点“编辑”检查*号项与票面是否一致，不一致项先修改再查验
                desc = ResManager.loadKDString("数据不符，请点“编辑”检查*号项与票面是否一致，不一致项先修改再查验。", "CheckContant_4", "imc-rim-common", new Object[0]);
                break;
            case "0009": //所查发票不存在,请联系开票方
                desc = ResManager.loadKDString("所查发票不存在，请联系开票方。", "CheckContant_5", "imc-rim-common", new Object[0]);
                break;
            case "1007": //鉴权失败，请联系管理员确认企业有可用权益。
                desc = ResManager.loadKDString("鉴权失败，请联系管理员确认企业有可用权益。", "CheckContant_6", "imc-rim-common", new Object[0]);
                break;
            case "1004": //该企业查验次数已用完，请联系管理员。
                // Reuses resource key CheckContant_2 and the same text as "3109", so both codes
                // show one message.
                desc = ResManager.loadKDString("该企业查验次数已用完，请联系管理员。", "CheckContant_2", "imc-rim-common", new Object[0]);
                break;
            case "1005"://发票不规范，请点击"编辑"按钮检查必填字段是否正确。
                desc = ResManager.loadKDString("发票不规范，请点击“编辑”按钮检查必填字段是否正确。", "CheckContant_7", "imc-rim-common", new Object[0]);
                break;
            case "1006"://地方税局网络不稳定，请稍后再试。
                // Shares key CheckContant_1 and its text with "1002".
                desc = ResManager.loadKDString("地方税局网络不稳定，请稍后再试。", "CheckContant_1", "imc-rim-common", new Object[0]);
                break;
            case "1008"://必传参数不能为空
                desc = ResManager.loadKDString("必传参数不能为空。", "CheckContant_8", "imc-rim-common", new Object[0]);
                break;
            case "1009"://参数长度不正确。
                desc = ResManager.loadKDString("参数长度不正确。", "CheckContant_9", "imc-rim-common", new Object[0]);
                break;
            case "1021": //网络超时
                desc = ResManager.loadKDString("网络超时", "CheckContant_10", "imc-rim-common", new Object[0]);
                break;
            case "1132":
                desc = ResManager.loadKDString("调用接口服务错误，请稍后再试", "CheckContant_21", "imc-rim-common", new Object[0]);
                break;
            case "3110"://地区税局发票查验服务暂停，请联系管理员。
                desc = ResManager.loadKDString("地区税局发票查验服务暂停，请联系管理员。", "CheckContant_11", "imc-rim-common", new Object[0]);
                break;
            case "1015": //抱歉，超过5年的发票不能查验。若发票信息有误，可编辑保存再查验。
                desc = ResManager.loadKDString("抱歉，超过5年的发票不能查验。若发票信息有误，可编辑保存再查验。", "CheckContant_12", "imc-rim-common", new Object[0]);
                break;
            case "1014": //该发票暂未上传税局底账库，请明天再试。
                desc = ResManager.loadKDString("该发票暂未上传税局底账库，请明天再试。", "CheckContant_13", "imc-rim-common", new Object[0]);
                break;
            case "0301": // 查验服务异常，请联系管理员。
            	desc = ResManager.loadKDString("查验服务异常，请联系管理员。", "CheckContant_14", "imc-rim-common", new Object[0]);
            	break;
            case "0313": // 发票日期格式错误
            	desc = ResManager.loadKDString("发票日期格式错误", "CheckContant_15", "imc-rim-common", new Object[0]);
            	break;
            case "0314": // “校验码”与“不含税金额”不能同时为空
            	desc = ResManager.loadKDString("“校验码”与“不含税金额”不能同时为空", "CheckContant_16", "imc-rim-common", new Object[0]);
            	break;
            case "0315": // 发票代码不能为空
            	desc = ResManager.loadKDString("发票代码不能为空", "CheckContant_17", "imc-rim-common", new Object[0]);
            	break;
            case "0316": // 发票号码不能为空
            	desc = ResManager.loadKDString("发票号码不能为空", "CheckContant_18", "imc-rim-common", new Object[0]);
            	break;
            case "0001"://该应用没有查验权限
            	desc = ResManager.loadKDString("该应用没有查验权限。", "CheckContant_19", "imc-rim-common", new Object[0]);
            	break;
            case "0002"://该应用查验权限过期。
            	desc = ResManager.loadKDString("该应用查验权限过期。", "CheckContant_20", "imc-rim-common", new Object[0]);
            	break;
            case "4003"://发票代码长度为10或12位。
                desc = ResManager.loadKDString("发票代码长度为10或12位。", "CheckContant_22", "imc-rim-common", new Object[0]);
                break;
            case "4005"://发票号码长度为8位。
                desc = ResManager.loadKDString("发票号码长度为8位。", "CheckContant_23", "imc-rim-common", new Object[0]);
                break;
            case "4006"://发票类型不能为空
                desc = ResManager.loadKDString("发票类型不能为空", "CheckContant_24", "imc-rim-common", new Object[0]);
                break;
            case "4007"://发票类型内容错误
                desc = ResManager.loadKDString("发票类型内容错误", "CheckContant_25", "imc-rim-common", new Object[0]);
                break;
            case "4008"://开票日期不能为空
                desc = ResManager.loadKDString("开票日期不能为空", "CheckContant_26", "imc-rim-common", new Object[0]);
                break;
            case "4012"://校验码长度为6位
                desc = ResManager.loadKDString("校验码长度为6位。", "CheckContant_27", "imc-rim-common", new Object[0]);
                break;
            case "3999"://税局端口异常，请稍后重新进行查验。
                desc = ResManager.loadKDString("税局端口异常，请稍后重新进行查验。", "CheckContant_28", "imc-rim-common", new Object[0]);
                break;
            case "4999"://不查验
                desc = ResManager.loadKDString("不查验", "CheckContant_29", "imc-rim-common", new Object[0]);
                break;          
            case "1022"://查验请求超时
                desc = ResManager.loadKDString("查验请求超时，请稍后再试。", "CheckContant_30", "imc-rim-common", new Object[0]);
                break;
            // The only code here with a letter in it; the match is exact and case-sensitive.
            case "A0201":// 非法的客户ID
                desc = ResManager.loadKDString("非法的客户ID，请联系管理员。", "CheckContant_31", "imc-rim-common", new Object[0]);
                break;
            default:
                break;
        }
        return desc;
    }

    /**
     * Returns null both for a blank code and when no configured row matches, so callers must
     * handle null.
     */
    public static ErrorCode getCustomErrorCode(String errCode) {
        if (StringUtils.isNotBlank(errCode)) {
            // Both filters must hold: the row has to belong to the check interface and have
            // out_code equal to the given code.
            QFilter filter1 = new QFilter("interface", "=", "check");
            QFilter filter2 = new QFilter("out_code", "=", errCode);
            // Only rim_code and rim_desc are selected, which are exactly the two fields read into
            // the ErrorCode below.
            DynamicObject obj = QueryServiceHelper.queryOne("rim_error_code", "rim_code,rim_desc", new QFilter[] {filter1, filter2});
            if (obj != null) {
                return new ErrorCode(obj.getString("rim_code"), obj.getString("rim_desc"));
            }
        }
        return null;
    }
}
