/*
 * Converts invoice records returned by the Lq service into the JSON field layout used by the rest
 * of the module, and wraps calls to that service. convertInvoiceMainInfo maps one invoice and uses
 * getInvoiceStatus and getRiskLevel for derived fields. getPeriodInvoices picks the detail array
 * out of a period-query response, and convertPeriodInvoice then maps each item, calling
 * handleElectricPaper for some paper types. invokeService sends a request to a named business
 * service, or returns a canned unit-test result when one is configured. All members are static,
 * and the logger is the only shared state.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.SpecialTypeMarkEnum;

public class LqConvertUtil {

    /**
     * Written to only by invokeService, which logs every outgoing request with its service name
     * and parameters.
     */
    private static Log LOGGER = LogFactory.getLog(LqConvertUtil.class);

    // 乐企服务名
    public static final String SERVICE_NAME_COLLECT = "InvoiceCollectionService";
    /**
     * Both names are passed to DispatchServiceHelper by invokeService; the collection service is
     * what the one-argument overload uses.
     */
    public static final String SERVICE_NAME_DEDUCT = "DeductApiService";

    /**
     * Statuses 7 and 8 take priority over the hzsdbs marker; otherwise a marker of Y or 02 forces
     * status 6. For example, fpzt 0 with hzsdbs Y gives 6, but fpzt 8 with hzsdbs Y stays 8.
     */
    public static String getInvoiceStatus(String fpzt, String hzsdbs) {
        if ("7".equals(fpzt) || "8".equals(fpzt)) {
            return fpzt;
        }
        if ("Y".equals(hzsdbs) || "02".equals(hzsdbs)) {
            return "6";
        }
        return fpzt;
    }

    /**
     * Maps the fpyt code to a deduction purpose: 1 stays 1, 2 becomes 3, and 4 or 6 become 2. Any
     * other value, including null, yields null.
     */
    public static String getDeductionPurpose(String fpyt) {
        if ("1".equals(fpyt)) {
            return "1";
        }
        if ("2".equals(fpyt)) {
            return "3";
        }
        if ("4".equals(fpyt) || "6".equals(fpyt)) {
            return "2";
        }
        return null;
    }

    /**
     * Returns an empty object, not null, for empty input, so callers can always read fields from
     * the result.
     */
    public static JSONObject convertInvoiceMainInfo(JSONObject invoice, String invoiceType) {
        JSONObject newInvoice = new JSONObject();
        if (ObjectUtils.isEmpty(invoice)) {
            return newInvoice;
        }
        newInvoice.put("invoiceType", invoiceType);

        // The date and the buyer tax number are each read through CommonUtils.getJsonValue with
        // two candidate keys, so one call covers both invoice layouts.
        String invoiceDate = CommonUtils.getJsonValue(invoice, String.class, "kprq", "tfrq");
        String gfsbh = CommonUtils.getJsonValue(invoice, String.class, "gfsbh", "jkdwrnsrsbh");
        // Drops everything from the first dot onward, so a time ending in .0 loses that suffix
        // before the date is parsed below.
        if (StringUtils.isNotEmpty(invoiceDate) && invoiceDate.indexOf('.') != -1) {
            invoiceDate = invoiceDate.substring(0, invoiceDate.indexOf('.'));
        }

        if (InputInvoiceTypeEnum.isEleByAwsType(invoiceType)) {
            newInvoice.put("invoiceCode", "");
            newInvoice.put("invoiceNo", invoice.getString("fphm"));
        } else if (InputInvoiceTypeEnum.HGJKS.getAwsType().equals(invoiceType)) {
            String customDeclarationNo = CommonUtils.getJsonValue(invoice, String.class, "hgjkshm", "fphm");
            newInvoice.put("invoiceNo", customDeclarationNo);
            newInvoice.put("customDeclarationNo", customDeclarationNo);
            newInvoice.put("buyerTaxNo", invoice.getString("jkdwrnsrsbh"));
        } else if (InputInvoiceTypeEnum.WITHHOLDING.getAwsType().equals(invoiceType)) {
            newInvoice.put("invoiceNo", invoice.getString("dkdjwspzh"));
            newInvoice.put("buyerTaxNo", invoice.getString("kjywrsbh"));
            newInvoice.put("invoiceCode", invoice.getString("bkjnsrsbh"));
            newInvoice.put("salerTaxNo", invoice.getString("bkjnsrsbh"));
        } else {
            // 发票代码
            String invoiceCode =  Optional.ofNullable(invoice.getString("zzfpDm")).orElseGet(() -> invoice.getString("fpdm"));
            // 发票号码
            String invoiceNo = Optional.ofNullable(invoice.getString("zzfphm")).orElseGet(() -> invoice.getString("fphm"));

            // For codes 85, 86 and 87 the output type is rewritten to a paper type, and fphm is
            // stored as etaxInvoiceNo rather than as invoiceNo. The local invoiceType keeps the
            // original code, so the isElectricPaper check below still sees 85, 86 or 87.
            if ("85".equals(invoiceType)) {
                newInvoice.put("etaxInvoiceNo", invoice.getString("fphm"));
                newInvoice.put("invoiceType", InputInvoiceTypeEnum.SPECIAL_PAPER.getAwsType());
            } else if ("86".equals(invoiceType)) {
                newInvoice.put("etaxInvoiceNo", invoice.getString("fphm"));
                newInvoice.put("invoiceType", InputInvoiceTypeEnum.ORDINARY_PAPER.getAwsType());
            } else if ("87".equals(invoiceType)) {
                newInvoice.put("etaxInvoiceNo", invoice.getString("fphm"));
                newInvoice.put("invoiceType", InputInvoiceTypeEnum.MOTOR_INVOICE.getAwsType());
            } else {
                newInvoice.put("invoiceCode", invoiceCode);
                newInvoice.put("invoiceNo", invoiceNo);
            }
        }

        // When isElectricPaper accepts the type, the code and number are overwritten with the
        // zzfpDm and zzfphm values. If there is no zzfphm, the number falls back to etaxInvoiceNo.
        if(InvoiceDownloadConstant.isElectricPaper(invoiceType)){
            newInvoice.put("invoiceCode", invoice.getString("zzfpDm"));
            newInvoice.put("invoiceNo", invoice.getString("zzfphm"));
            //如果开票数字版的纸面号码查询不到，在取etax
            if(StringUtils.isEmpty(newInvoice.getString("invoiceNo"))){
                newInvoice.put("invoiceNo", newInvoice.getString("etaxInvoiceNo"));
            }
        }

        // Written after every branch above, so this value replaces any buyerTaxNo that a branch
        // set earlier.
        newInvoice.put("buyerTaxNo", gfsbh);
        newInvoice.put("invoiceDate", invoiceDate);

        // Reads the raw fpzt and hzsdbs fields; see getInvoiceStatus for which one wins.
        String invoiceStatus = getInvoiceStatus(invoice.getString("fpzt"), invoice.getString("hzsdbs"));

        newInvoice.put("invoiceStatus", invoiceStatus);

        //有效抵扣税额
        if(StringUtils.isNotEmpty(invoice.getString("yxdkse"))){
            newInvoice.put("effectiveTaxAmount", invoice.get("yxdkse"));
        }
        // 日期格式
        if (newInvoice.get("invoiceDate") != null) {
            newInvoice.put("invoiceDate",
                    DateUtils.format(newInvoice.getDate("invoiceDate"), "yyyy-MM-dd HH:mm:ss"));
        }
        //风险等级
        newInvoice.put("invoiceRiskLevel",getRiskLevel(invoice.getString("ycpzzt")));

        return newInvoice;
    }

    /**
     * 风险等级
     * @param ycpzzt
     * @return
     */
    public static String getRiskLevel(String ycpzzt){
        // Null, empty and unrecognised codes all yield an empty string, never null.
        if(StringUtils.isEmpty(ycpzzt)){
            return "";
        }
        switch (ycpzzt){
            case "01":
                return "正常";
            case "02":
                return "异常凭证";
            case "03":
                return "疑点发票";
            default:
                return "";
        }
    }

    /**
     * 按默认的采集服务调用乐企接口
     * @param param
     * @return
     */
    public static JSONObject invokeService(JSONObject param) {
        return invokeService(param, SERVICE_NAME_COLLECT);
    }

    /**
     * 根据服务名调用乐企接口
     * @param param
     * @param serviceName
     * @return
     */
    public static JSONObject invokeService(JSONObject param, String serviceName) {
        // Calling this with a null param would throw at the api_type lookup below, since param is
        // read without a check.
        LOGGER.info("请求乐企接口参数:{}-{}", serviceName, param);
        // A non-empty unit-test result for api_type short-circuits the real call. The canned JSON
        // is returned shaped like a real response.
        String unitTestResult = CommonUtils.getUnitTestResult("Lq-", param.getString("api_type"));
        if (StringUtils.isNotEmpty(unitTestResult)) {
            JSONObject result = JSONObject.parseObject(unitTestResult);
            // A canned result without errcode gets a normalised return code: empty or 00 becomes
            // 0000, and any other code is prefixed with 69. For example, 05 becomes 6905. A
            // missing message is replaced by a localised success text.
            if (result.getString("errcode") == null) {
                String returncode = result.getString("returncode");
                String returnmsg = result.getString("returnmsg");
                if (StringUtils.isEmpty(returncode) || "00".equals(returncode)) {
                    returncode = "0000";
                } else {
                    returncode = "69" + returncode;
                }
                if (StringUtils.isEmpty(returnmsg)) {
                    returnmsg = ResManager.loadKDString("请求成功", "ResultContant_0", "imc-rim-common");
                }
                result = ResultContant.createJSONObject(returncode, returnmsg, result);
            }
            // Every canned result, including one that carries errcode, gets a data object whose
            // lsh and pclsh hold the same random identifier.
            JSONObject data = result.getJSONObject("data");
            if (data == null) {
                data = new JSONObject();
            }
            String lsh = UUID.randomUUID();
            data.put("lsh", lsh);
            data.put("pclsh", lsh);
            result.put("data", data);
            return result;
        }
        // The real path dispatches to the send method of the named service in the imc/bdm module
        // and casts the reply to JSONObject.
        return (JSONObject) DispatchServiceHelper.invokeBizService("imc", "bdm", serviceName, "send", new Object[]{param});
    }

    /**
     * 特殊票种标识转换
     * @param specialTypeMark 乐企返回的值
     * @param invoiceType
     * @return 转换后的特殊票种编码
     */
    public static String converSpecialTypeMark(String specialTypeMark, String invoiceType) {
        // Null or empty input is returned unchanged, so a null mark stays null here, while an
        // unknown non-empty mark becomes an empty string.
        if (StringUtils.isEmpty(specialTypeMark)) {
            return specialTypeMark;
        }
        // Types in this group use the ele_ prefix and the electronic mapping table; every other
        // type uses the paper_ prefix and the paper table.
        if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getAwsType().equals(invoiceType)
                || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getAwsType().equals(invoiceType)
                || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getAwsType().equals(invoiceType)
                || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getAwsType().equals(invoiceType)
                || InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getAwsType().equals(invoiceType)
                || InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getAwsType().equals(invoiceType)
                || InvoiceDownloadConstant.isElectricPaper(invoiceType)) {
            //电票前缀ele_
            ErrorCode errorCode = CommonUtils.getCustomErrorCode("lq_special_type_mark", "ele_" + specialTypeMark);
            if (errorCode != null) {
                return errorCode.getCode();
            }
            switch (specialTypeMark) {
                case "01":
                    return SpecialTypeMarkEnum.REFINED_OIL.getCode();
                case "02":
                    return SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS_PURCHASE.getCode();
                case "03":
                    return SpecialTypeMarkEnum.CONSTRUCTION_SERVICE.getCode();
                case "04":
                    return SpecialTypeMarkEnum.FREIGHT_SERVICE.getCode();
                case "05":
                    return SpecialTypeMarkEnum.REAL_ESTATE_SALES_SERVICE.getCode();
                case "06":
                    return SpecialTypeMarkEnum.REAL_ESTATE_MANAGEMENT_LEASING_SERVICE.getCode();
                case "07":
                    return SpecialTypeMarkEnum.VEHICLE_AND_VESSEL_TAX_COLLECTION.getCode();
                case "08":
                    return SpecialTypeMarkEnum.TOLL_FEE.getCode();
                case "09":
                    return SpecialTypeMarkEnum.PASSENGER_TRANSPORTATION_SERVICE.getCode();
                case "10":
                    return SpecialTypeMarkEnum.INPATIENT_MEDICAL_SERVICE.getCode();
                case "11":
                    return SpecialTypeMarkEnum.OUTPATIENT_MEDICAL_SERVICE.getCode();
                case "13":
                    return SpecialTypeMarkEnum.TRACTOR_AND_COMBINE_HARVESTER.getCode();
                // Both 15 and 31 map to the same used-car code.
                case "15":
                case "31":
                    return SpecialTypeMarkEnum.USERED_CAR.getCode();
                case "20":
                    return SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS.getCode();
                case "14":
                    return SpecialTypeMarkEnum.MOTOR_VEHICLE.getCode();
                case "12":
                    return SpecialTypeMarkEnum.SELFPRODUCED_AGRICULTURAL_PRODUCTS_SALES.getCode();
                case "51":
                    return SpecialTypeMarkEnum.NORMAL_ISSUANCE.getCode();
                case "52":
                    return SpecialTypeMarkEnum.REVERSE_ISSUANCE.getCode();
                default:
                    break;
            }
        } else {
            //纸票前缀paper_
            ErrorCode errorCode = CommonUtils.getCustomErrorCode("lq_special_type_mark", "paper_" + specialTypeMark);
            if (errorCode != null) {
                return errorCode.getCode();
            }
            switch (specialTypeMark) {
                case "02":
                    return SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS_PURCHASE.getCode();
                case "03":
                    return SpecialTypeMarkEnum.RARE_EARTH_MINERAL_PRODUCTS.getCode();
                case "04":
                    return SpecialTypeMarkEnum.RARE_EARTH_PRODUCTS.getCode();
                case "05":
                    return SpecialTypeMarkEnum.NAPHTHA.getCode();
                case "08":
                    return SpecialTypeMarkEnum.REFINED_OIL.getCode();
                default:
                    break;
            }
        }
        // Reached when no custom code and no table entry match.
        return "";
    }

    /**
     * invoiceType here is the numeric enum code, not the aws type string. A null data object or a
     * missing array yields an empty array, never null.
     */
    public static JSONArray getPeriodInvoices(Long invoiceType, JSONObject data) {
        if (data == null) {
            return new JSONArray();
        }
        JSONArray invoices;
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            invoices = CommonUtils.getJsonValue(data, JSONArray.class, "hgjksgxcljgmx", "jkshm");
        } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
            invoices = data.getJSONArray("dkdjmx");
        } else {
            invoices = data.getJSONArray("fpmx");
        }
        return invoices == null ? new JSONArray() : invoices;
    }

    /**
     * Each item becomes a new object; the input array is only read.
     */
    public static JSONArray convertPeriodInvoice(JSONArray items, Long invoiceType) {
        JSONArray invoices = new JSONArray();
        if (CollectionUtils.isEmpty(items)) {
            return invoices;
        }

        for (int i = 0; i < items.size(); i++) {
            JSONObject json = items.getJSONObject(i);

            JSONObject invoice = new JSONObject();
            String fplx = json.getString("fplx");
            // The generic date, code and number are set first. The customs and withholding
            // branches then overwrite them from their own keys.
            invoice.put("invoiceDate", json.getString("kprq"));
            invoice.put("invoiceCode", json.getString("fpdm"));
            invoice.put("invoiceNo", json.getString("fphm"));
            if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
                invoice.put("invoiceNo", json.getString("jkshm"));
                invoice.put("customDeclarationNo", json.getString("jkshm"));
                invoice.put("invoiceDate", json.getString("tfrq"));
                invoice.put("invoiceType", InputInvoiceTypeEnum.HGJKS.getAwsType());
            } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
                invoice.put("invoiceType", InputInvoiceTypeEnum.WITHHOLDING.getAwsType());
                invoice.put("invoiceNo", json.getString("dkdjwspzh"));
                invoice.put("invoiceDate", json.getString("tfrq"));
                invoice.put("invoiceCode", json.getString("bkjnsrsbh"));
                invoice.put("salerTaxNo", json.getString("bkjnsrsbh"));
            } else {
                String invoiceTypeAws;
                // For fplx 85 and 87, handleElectricPaper must run after invoiceCode and invoiceNo
                // are filled above, because it moves the number based on whether the code is
                // empty.
                if ("85".equals(fplx)) {
                    invoiceTypeAws = InputInvoiceTypeEnum.SPECIAL_PAPER.getAwsType();
                    // 无发票代码时，号码转为数电票号码
                    handleElectricPaper(invoice);
                } else if("87".equals(fplx)) {
                    invoiceTypeAws = InputInvoiceTypeEnum.MOTOR_INVOICE.getAwsType();
                    // 无发票代码时，号码转为数电票号码
                    handleElectricPaper(invoice);
                } else {
                    // Any other fplx is resolved through the enum lookup by Lq type.
                    invoiceTypeAws = InputInvoiceTypeEnum.getAwsTypeByLqType(fplx);
                }
                invoice.put("invoiceType", invoiceTypeAws);
            }


            // 税款所属期
            invoice.put("taxPeriod", json.getString("skssq"));
            invoice.put("selectTime", json.getString("gxsj"));
            String fpzt = json.getString("fpzt");
            // Status 8 is renamed to 3 here, unlike getInvoiceStatus, which keeps 8. An sdzt of 02
            // then overrides the status with 6.
            if ("8".equals(fpzt)) {
                // 作废
                fpzt = "3";
            }
            invoice.put("invoiceStatus", fpzt);
            String sdzt = json.getString("sdzt");
            if ("02".equals(sdzt)) {
                invoice.put("invoiceStatus", "6");
            }
            // Defaults to 0 and is raised by hxyt. 4 gives purpose 2 and flag 2; 6 gives purpose 2
            // and flag 1; 1 gives purpose 1 and flag 1. Other values, such as 2, leave the purpose
            // unset.
            invoice.put("authenticateFlag", "0");
            String hxyt = json.getString("hxyt");
            if ("4".equals(hxyt) || "6".equals(hxyt)) {
                invoice.put("deductionPurpose", "2");
                if ("4".equals(hxyt)) {
                    invoice.put("authenticateFlag", "2");
                } else {
                    invoice.put("authenticateFlag", "1");
                }
            } else if ("1".equals(hxyt)) {
                invoice.put("deductionPurpose", hxyt);
                invoice.put("authenticateFlag", "1");
            }

            String gxsj = json.getString("gxsj");
            // A non-empty gxsj replaces the raw selectTime set above with its DateUtils-formatted
            // form.
            if (!org.apache.commons.lang.StringUtils.isEmpty(gxsj)) {
                invoice.put("selectTime", DateUtils.format(json.getDate("gxsj")));
            }

            String skssq = json.getString("skssq");
            if (!org.apache.commons.lang.StringUtils.isEmpty(skssq)) {
                invoice.put("taxPeriod", skssq);
            }

            // 代扣代缴凭证不返回发票状态
            if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
                // Removed last so that the status steps above can run the same way for every
                // invoice type.
                invoice.remove("invoiceStatus");
            }
            invoices.add(invoice);
        }
        return invoices;
    }

    /**
     * 无发票代码时，将发票号码转为数电票号码，并移除发票代码和发票号码
     *
     * @param invoice
     */
    private static void handleElectricPaper(JSONObject invoice) {
        // Only acts when invoiceCode is empty. For example, an empty code with number X leaves
        // etaxInvoiceNo X and neither invoiceCode nor invoiceNo.
        if (invoice == null) {
            return;
        }
        if (StringUtils.isEmpty(invoice.getString("invoiceCode"))) {
            invoice.put("etaxInvoiceNo", invoice.getString("invoiceNo"));
            invoice.remove("invoiceCode");
            invoice.remove("invoiceNo");
        }
    }

    /**
     * 乐企认证状态转换
     * @param rzzt
     * @return
     */
    public static String getTaxRecordedStatus(String rzzt){
        // Codes 01 and 02 pass through unchanged, 03 becomes 06, and anything else, including
        // null, gives null.
        if("01".equals(rzzt)){
            return "01";
        }
        if("02".equals(rzzt)){
            return "02";
        }
        if("03".equals(rzzt)){
            return "06";
        }
        return null;
    }
}
