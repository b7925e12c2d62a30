/*
 * Checks invoice rows parsed from tax-bureau Excel exports and writes a result line for each row
 * into a result sheet. It also maps column titles to field codes and turns parsed rows into JSON
 * objects. getRightJson builds per-sheet JSONObject arrays from RowValue lists. checkInvoiceNew
 * walks those arrays, normalises each invoice and runs date, required-field and deduction checks.
 * For every non-null invoice it fills columns 0–2 of a new row (code, number, message) and returns
 * the invoices that passed. The static codeNameMap is shared across calls: checkInvoiceNew and
 * setCodeNameMap assign it, and getFieldChineseName reads it, so it must be set before any
 * required-field message is built.
 */
package kd.imc.rim.common.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.TaxExcelImportConstant;
import kd.imc.rim.common.invoice.collector.TaxExcelAuthResolverConstant;
import kd.imc.rim.common.invoice.collector.TaxExcelCustomResolverConstant;
import kd.imc.rim.common.invoice.collector.TaxExcelDeductResolverConstant;
import kd.imc.rim.common.invoice.collector.TaxExcelDkdjDeductResolverConstant;
import kd.imc.rim.common.invoice.collector.TaxExcelHkjkDeductResolverConstant;
import kd.imc.rim.common.invoice.collector.TaxExcelResolverConstant;
import kd.imc.rim.common.model.RowValue;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.file.utils.StrUtil;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * @description: 发票导入，excel解析公共类
 */
public abstract class ExcelInvoiceImportUtil {

    private static Log logger = LogFactory.getLog(ExcelInvoiceImportUtil.class);

    /**
     * Maps a column title to a field code for the current import type and sheet. It is read
     * backwards, value to key, to put the column title into messages. It starts empty, so until an
     * assignment runs, getFieldChineseName just returns the field code.
     */
    private static Map<String, String> codeNameMap = new HashMap<>();

    /**
     * excel导入 checkField
     * 过滤无效数据
     * 不合规发票过滤掉
     *
     * @param sheet
     * @param fileParam      常用参数
     * @param checkFieldMap  必填校验参数组
     * @param startRow       excel数据开始行数
     * @param checkDataParam key:sheet ，value:对应解析数据
     * @return result 合规数据
     */
    public static JSONObject[] checkInvoiceNew(Sheet sheet, JSONObject fileParam, Map<Integer, Set<String>> checkFieldMap, int startRow, Map<Integer, JSONObject[]> checkDataParam, int totalNum) {


        // The start time is only logged; no elapsed time is computed afterwards.
        long startTime = System.currentTimeMillis();
        logger.info("统计确认、抵扣和不抵扣导入，字段校验，开始，{}", startTime);

        // An empty or null data map gives null, not an empty array, so callers must check for
        // null.
        if (MapUtils.isEmpty(checkDataParam)) {
            return null;
        }
        String excelType = fileParam.getString("excelType");
        // Each deduct-style type comes in a deduct and a not-deduct variant; both variants share
        // one flag and one resolver.
        boolean deductImportFlag = "import_deduct_excel".equals(excelType) || "import_not_deduct_excel".equals(excelType);
        boolean hgjkDeductImportFlag = "import_hkjk_deduct".equals(excelType) || "import_hkjk_not_deduct".equals(excelType);
        boolean dkdjDeductImportFlag = "import_dkdj_deduct".equals(excelType) || "import_dkdj_not_deduct".equals(excelType);

        // These checks run in sequence and each may replace codeNameMap. For any other excelType
        // the map keeps whatever an earlier call or sheet left in it.
        if (deductImportFlag) {
            codeNameMap = TaxExcelDeductResolverConstant.getInvoiceResolver();
        }
        //5、海关缴款书（不勾不抵扣）
        if (hgjkDeductImportFlag) {
            codeNameMap = kd.imc.rim.common.invoice.collector.TaxExcelHkjkDeductResolverConstant.getInvoiceResolver();
        }
        //6、代扣代缴完税凭证（不勾不抵扣）
        if (dkdjDeductImportFlag) {
            codeNameMap = kd.imc.rim.common.invoice.collector.TaxExcelDkdjDeductResolverConstant.getInvoiceResolver();
        }
        if ("import_authenticate_excel".equals(excelType)) {
            codeNameMap = TaxExcelAuthResolverConstant.getInvoiceResolver();
        }
        List<JSONObject> invoiceList = new ArrayList<>();
        try {

            // The key is the sheet index. Index 0 is the main invoice sheet; 1 and 2 select the
            // customs and withholding layouts in setCodeNameMap and the type overrides below.
            for (Map.Entry<Integer, JSONObject[]> entry : checkDataParam.entrySet()) {
                //2、报关单 IMPORT_CUSTOMS_EXCEL
                //3、代扣代缴缴款凭证 IMPORT_WITHHOLDREMIT_EXCEL
                int sheetNumber = entry.getKey();
                //解析sheet不同，对应不同解析规则

                setCodeNameMap(codeNameMap, sheetNumber);
                // A sheet with no entry here gives null, and the required-field check further down
                // is then skipped for that sheet.
                Set<String> checkFiledSet = checkFieldMap.get(sheetNumber);

                JSONObject[] invoiceArray = entry.getValue();
                for (JSONObject invoice : invoiceArray) {
                    if (invoice == null) {
                        continue;
                    }
                    // Each non-null invoice gets exactly one result row at totalNum. Every exit
                    // from the loop body, failure or success, increments totalNum, so rows never
                    // overwrite each other. Null slots produce no row.
                    Row row = sheet.createRow(totalNum);
                    String invoiceCode = invoice.getString("invoiceCode");
                    String invoiceNo = invoice.getString("invoiceNo");
                    String eleInvoiceNo = invoice.getString("eleInvoiceNo");
                    // At least one of the paper number or the digital (electronic) number is
                    // required; the failure text always goes into column 2.
                    if (StringUtils.isBlank(eleInvoiceNo) && StringUtils.isBlank(invoiceNo)) {
                        row.createCell(2).setCellValue(ResManager.loadKDString("“数电票号码”、“发票号码”均不存在。", "ExcelInvoiceImportUtil_6", "imc-rim-common", new Object[0]));
                        totalNum++;
                        continue;
                    }
                    // Nulls become empty strings so replace and the type lookup cannot hit null.
                    // Hyphens are stripped, so "1100-2233" becomes "11002233".
                    invoiceCode = Optional.ofNullable(invoiceCode).orElse("");
                    invoiceNo = Optional.ofNullable(invoiceNo).orElse("");
                    eleInvoiceNo = Optional.ofNullable(eleInvoiceNo).orElse("");
                    invoiceCode = invoiceCode.replace("-", "");
                    invoiceNo = invoiceNo.replace("-", "");
                    eleInvoiceNo = eleInvoiceNo.replace("-", "");
                    // The type is derived from the exported type text together with the cleaned
                    // code and number. The branches below may override it by sheet or import type.
                    String invoiceType = TaxExcelImportConstant.getInvoiceType(invoice.getString("invoiceType"), invoiceCode, invoiceNo);
                    // In the certification import, sheets 1 and 2 always hold customs payment
                    // notes and withholding certificates, whatever the type column says.
                    if ("import_authenticate_excel".equals(excelType) && 1 == sheetNumber) {//海关缴款书
                        invoiceType = InputInvoiceTypeEnum.HGJKS.getAwsType();
                    }
                    if ("import_authenticate_excel".equals(excelType) && 2 == sheetNumber) {//代扣代缴完税凭证
                        invoiceType = InputInvoiceTypeEnum.WITHHOLDING.getAwsType();
                    }
                    if ("import_hkjk_deduct".equals(excelType) || "import_hkjk_not_deduct".equals(excelType)) {
                        invoiceType = InputInvoiceTypeEnum.HGJKS.getAwsType();
                        invoice.put("totalTaxAmount", invoice.getString("totalAmount"));
                        invoice.put("skje", invoice.getString("totalAmount"));
                        invoice.put("skje", invoice.getString("totalAmount"));
                    }
                    if ("import_dkdj_deduct".equals(excelType) || "import_dkdj_not_deduct".equals(excelType)) {
                        invoiceType = InputInvoiceTypeEnum.WITHHOLDING.getAwsType();
                    }
                    // 为电票置空
                    if (InputInvoiceTypeEnum.isEleByAwsType(invoiceType)) {
                        invoice.put("invoiceCode", "");
                        invoiceNo = eleInvoiceNo;
                        invoice.put("invoiceNo", eleInvoiceNo);
                    }
                    // Columns 0 and 1 echo the invoice's code and number as they stand in the JSON
                    // at this point.
                    row.createCell(0).setCellValue(invoice.getString("invoiceCode"));
                    row.createCell(1).setCellValue(invoice.getString("invoiceNo"));
                    // A non-empty result from isQdzp means the type text denotes a fully digital
                    // invoice, so the digital number is also kept as etaxInvoiceNo.
                    String qdzpLx = TaxExcelImportConstant.isQdzp(invoice.getString("invoiceType"));
                    if (StringUtils.isNotEmpty(qdzpLx)) {
                        invoice.put("etaxInvoiceNo", eleInvoiceNo);
                    }
                    // For customs payment notes, the tax amount and skje are both taken from
                    // totalAmount.
                    if (InputInvoiceTypeEnum.HGJKS.getAwsType().equals(invoiceType)) {
                        invoice.put("totalTaxAmount", invoice.getString("totalAmount"));
                        invoice.put("skje", invoice.getString("totalAmount"));
                    }
                    // Withholding certificates have no invoice code, so the seller tax number
                    // fills that field.
                    if (InputInvoiceTypeEnum.WITHHOLDING.getAwsType().equals(invoiceType)) {
                        invoice.put("invoiceCode", invoice.getString("salerTaxNo"));
                    }

                    // An upstream parser can mark a bad date with dateRegError "1". Otherwise the
                    // three date fields are checked here, and any failure stops all later checks
                    // for the row.
                    if (StringUtils.equals("1", invoice.getString("dateRegError")) || checkDateReg(invoice, "invoiceDate", "selectTime", "selectAuthenticateTime")) {
                        row.createCell(2).setCellValue(ResManager.loadKDString("时间格式错误，请按照税局导出的文件上传。", "ExcelInvoiceImportUtil_9", "imc-rim-common", new Object[0]));
                        totalNum++;
                        continue;
                    }
                    if (!CollectionUtils.isEmpty(checkFiledSet)) {
                        // The type passed here is still the raw Excel text, because invoiceType is
                        // only replaced after all checks. The message therefore shows what the
                        // user typed.
                        ApiResult apiResult = checkHaveNull(checkFiledSet, invoice, invoice.getString("invoiceType"), sheetNumber);
                        if (apiResult != null) {
                            row.createCell(2).setCellValue(apiResult.getMessage());
                            totalNum++;
                            continue;
                        }
                    }
                    if (deductImportFlag || hgjkDeductImportFlag || dkdjDeductImportFlag) {
                        // Only the exact texts "是" and "否" are accepted and become "1" and "0".
                        // Anything else, blank included, fails the row.
                        String checkFlag = invoice.getString("checkFlag");
                        if ("否".equals(checkFlag)) {
                            invoice.put("checkFlag", "0");
                        } else if ("是".equals(checkFlag)) {
                            invoice.put("checkFlag", "1");
                        } else {
                            row.createCell(2).setCellValue(ResManager.loadKDString("是否勾选只有：“是”、“否”两个选项。", "ExcelInvoiceImportUtil_7", "imc-rim-common", new Object[0]));
                            totalNum++;
                            continue;
                        }
                        // authenticateFlag is kept equal to checkFlag, so the two never differ for
                        // deduct imports.
                        invoice.put("authenticateFlag", invoice.getString("checkFlag"));

                        //记录不抵扣原因
                        if (StringUtils.isNotBlank(invoice.getString("notDeductibleType"))) {
                            // The reason text is replaced by a numeric code; see
                            // getUndeductReasonCode.
                            invoice.put("notDeductibleType", getUndeductReasonCode(invoice.getString("notDeductibleType")));
                        }
                    }
                    // Customs and withholding deduct imports use the newer deduction validator;
                    // all other imports use the older one. A non-null return is the error text for
                    // the row.
                    if (hgjkDeductImportFlag || dkdjDeductImportFlag) {
                        // 抵扣相关字段校验
                        String deductCheckResult = DeductionUtils.checkDeductionFiledNew(invoice);
                        if (deductCheckResult != null) {
                            row.createCell(2).setCellValue(deductCheckResult);
                            totalNum++;
                            continue;
                        }
                    } else {
                        // 抵扣相关字段校验
                        String deductCheckResult = DeductionUtils.checkDeductionFiled(invoice);
                        if (deductCheckResult != null) {
                            row.createCell(2).setCellValue(deductCheckResult);
                            totalNum++;
                            continue;
                        }
                    }


                    //用作保存参数
                    invoice.put("invoiceType", invoiceType);
                    invoice.put("invoiceStatus", TaxExcelImportConstant.getInvoiceStatus(invoice.getString("invoiceStatus")));
                    //导入红锁excel，状态字段填锁定
                    if ("import_deduct_excel".equals(excelType) && "锁定".equals(invoice.getString("redLockFlag"))) {
                        invoice.put("invoiceStatus", "6");
                    }
                    invoiceList.add(invoice);
                    row.createCell(2).setCellValue(ResManager.loadKDString("导入成功", "TaxInvoiceExcelImportTask_3", "imc-rim-common", new Object[0]));
                    totalNum++;
                }
            }
            // Only passing invoices come back. totalNum is a local copy, so the caller does not
            // see how many rows were written.
            return invoiceList.toArray(new JSONObject[0]);
        } catch (Exception e) {
            logger.error("解析excel异常：", e);
            //excel中解析错误，中断执行，返回错误信息
            throw new RuntimeException(e);
        }
    }

    /**
     * 设置解析后key-value
     */
    private static void setCodeNameMap(Map<String, String> codeNameMap, int sheetNumber) {
        //2、报关单 IMPORT_CUSTOMS_EXCEL
        if (1 == sheetNumber) {
            // Sheet 1 (customs) and sheet 2 (withholding) replace the map chosen by excelType for
            // their own titles. Sheet 0 leaves the current map unchanged.
            ExcelInvoiceImportUtil.codeNameMap = TaxExcelAuthResolverConstant.getCustomsInvoiceResolver();
        }
        //3、代扣代缴缴款凭证 IMPORT_WITHHOLDREMIT_EXCEL
        if (2 == sheetNumber) {
            ExcelInvoiceImportUtil.codeNameMap = TaxExcelAuthResolverConstant.getInvoiceWithholdremitInvoiceResolver();
        }
    }

    /**
     * 校验日期格式
     *
     * @param invoice     excel数据
     * @param fieldNames  校验字段
     * @return true：次excel抛错，不进行后续校验。false：通过校验
     */
    private static boolean checkDateReg(JSONObject invoice, String... fieldNames) {
        // Only String values are checked; missing values and values of any other type pass. A
        // value is rejected only if DateUtils refuses both "yyyy-MM-dd HH:mm:ss" and "yyyy-MM-dd".
        // The first rejected field ends the loop with true.
        for (String fieldName : fieldNames) {
            Object time = invoice.get(fieldName);
            if (time instanceof String) {
                try {
                    //2022-05-07 16:17:21
                    DateUtils.stringToDate(invoice.getString(fieldName), "yyyy-MM-dd HH:mm:ss");
                } catch (Exception e) {
                    try {
                        //2022-05-07
                        DateUtils.stringToDate(invoice.getString(fieldName), "yyyy-MM-dd");
                    } catch (Exception exception) {
                        logger.info("时间格式错误，{}", invoice.get(fieldName));
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * @param fields          校验字段
     * @param data            excel数据
     * @param invoiceTypeName 发票类型
     * @return 通过返回null，校验不通过result
     */
    private static ApiResult checkHaveNull(Set<String> fields, JSONObject data, String invoiceTypeName, int sheetNumber) {
        // The first missing field in the set's iteration order decides the message. Null or
        // blank-string values fail; non-null non-string values pass.
        for (String field : fields) {
            Object value = data.get(field);
            if (Objects.isNull(value)) {
                //2、报关单 3、代扣代缴缴款凭证：其他统计确认表，提示语“参数“X”不能为空”
                if (sheetNumber == 0) {
                    // On sheet 0 the message names the invoice type and the missing column. Other
                    // sheets get a plain "parameter must not be empty" text. Both use error code
                    // "2001".
                    return ApiResult.fail(String.format(ResManager.loadKDString("%1$s缺少必录参数：%2$s", "ExcelInvoiceImportUtil_5", "imc-rim-common", new Object[0]), invoiceTypeName, getFieldChineseName(field)), "2001");
                }

                return ApiResult.fail(String.format(ResManager.loadKDString("参数“%1$s”不能为空。", "ExcelInvoiceImportUtil_10", "imc-rim-common", new Object[0]), getFieldChineseName(field)), "2001");
            } else if (value instanceof String) {
                if (org.apache.commons.lang.StringUtils.isBlank((String) value)) {
                    //2、报关单 3、代扣代缴缴款凭证：其他统计确认表，提示语“参数“X”不能为空”
                    if (sheetNumber == 0) {
                        return ApiResult.fail(String.format(ResManager.loadKDString("%1$s缺少必录参数：%2$s", "ExcelInvoiceImportUtil_5", "imc-rim-common", new Object[0]), invoiceTypeName, getFieldChineseName(field)), "2001");
                    }
                    return ApiResult.fail(String.format(ResManager.loadKDString("参数“%1$s”不能为空。", "ExcelInvoiceImportUtil_10", "imc-rim-common", new Object[0]), getFieldChineseName(field)), "2001");
                }
            }
        }
        return null;
    }

    /**
     * 通过key，获取excel中字段中文名
     * 不要修改codeMap的数据
     *
     * @param code
     */
    private static String getFieldChineseName(String code) {
        // Reverse lookup: the first entry whose value equals the code supplies its key, the column
        // title. If nothing matches, the code itself is returned, so messages never show null.
        Map<String, String> map = codeNameMap;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String value = entry.getValue();
            if (value.equals(code)) {
                return entry.getKey();
            }
        }
        return code;
    }

    /**
     * 列名转化业务名
     *
     * @param invoiceCellName
     */
    public static String invoiceCell2Name(String invoiceCellName, String type) {
        // The type string picks the resolver table. Each comparison is independent and the names
        // are distinct, so at most one matches. An unknown type throws KDException with code
        // "2001".
        Map<String, String> resolver = null;
        if ("invoice".equals(type)) {
            resolver = TaxExcelResolverConstant.getInvoiceResolver();
        }
        if ("hgjk".equals(type)) {
            resolver = TaxExcelCustomResolverConstant.getInvoiceResolver();
        }
        if ("hgjk_items".equals(type)) {
            resolver = TaxExcelCustomResolverConstant.getInvoiceResolverItem();
        }
        if ("items".equals(type)) {
            resolver = TaxExcelResolverConstant.getInvoiceResolverItem();
        }
        if ("air_train_items".equals(type)) {
            resolver = TaxExcelResolverConstant.getResolverAirItem();
        }
        if ("motor_usedcar_items".equals(type)) {
            resolver = TaxExcelResolverConstant.getResolverMotoItem();
        }
        if ("auth".equals(type)) {
            resolver = TaxExcelAuthResolverConstant.getInvoiceResolver();
        }
        if ("customs".equals(type)) {
            resolver = TaxExcelAuthResolverConstant.getCustomsInvoiceResolver();
        }
        if ("withholdremit".equals(type)) {
            resolver = TaxExcelAuthResolverConstant.getInvoiceWithholdremitInvoiceResolver();
        }
        if ("deduct".equals(type)) {
            resolver = TaxExcelDeductResolverConstant.getInvoiceResolver();
        }
        if ("hkjk_deduct".equals(type)) {
            resolver = TaxExcelHkjkDeductResolverConstant.getInvoiceResolver();
        }
        if ("dkdj_deduct".equals(type)) {
            resolver = TaxExcelDkdjDeductResolverConstant.getInvoiceResolver();
        }
        if (resolver == null) {
            throw new KDException(new ErrorCode("2001", ResManager.loadKDString("发票类型有误", "ExcelInvoiceImportUtil_4", "imc-rim-common", new Object[0])));
        }
        // Trimming makes a null title "" and ignores padding around Excel headers.
        invoiceCellName = StringUtils.trimToEmpty(invoiceCellName);
        for (Map.Entry<String, String> entry : resolver.entrySet()) {
            String entryKey = entry.getKey();
            // A resolver key may list several comma-separated titles for one field, so a key "A,B"
            // maps both A and B to the same code.
            String[] names = entryKey.split(",");
            for (String name : names) {
                if (invoiceCellName.equals(name)) {
                    return entry.getValue();
                }
            }
        }
        // An unmatched title comes back trimmed but otherwise unchanged, so callers get the title
        // text instead of a field code.
        return invoiceCellName;

    }

    /**
     * 获取不抵扣的原因编校
     *
     * @return
     */
    private static String getUndeductReasonCode(String undeductReason) {
        if (StringUtils.isNotBlank(undeductReason)) {
            // Matching is by substring and the first hit wins: "1" non-taxable, "2" exempt, "3"
            // collective welfare or personal consumption, "4" abnormal loss. Any other non-blank
            // text becomes "5".
            if (StringUtils.contains(undeductReason, "非应税项目")) {
                return "1";
            } else if (StringUtils.contains(undeductReason, "免税项目")) {
                return "2";
            } else if (StringUtils.contains(undeductReason, "集体福利") || StringUtils.contains(undeductReason, "个人消费")) {
                return "3";
            } else if (StringUtils.contains(undeductReason, "非正常损失")) {
                return "4";
            } else {
                return "5";
            }
        }

        // Blank input is returned unchanged; checkInvoiceNew only calls this for non-blank
        // reasons.
        return undeductReason;
    }

    /**
     * 获取有效数据
     *
     * @param list
     * @param type 数据类型
     * @return
     */
    public static JSONObject[] getRightJson(List<RowValue> list, String type) {
        // The array length equals the row count, not the number of valid rows. Unfilled slots stay
        // null, and checkInvoiceNew skips null entries.
        JSONObject[] returnList = new JSONObject[list.size()];
        int index = 0;
        if (list != null) {
            for (RowValue val : list) {
                // Rows not flagged as right are dropped without a message.
                if (val.isRight()) {
                    JSONObject jsonObject = new JSONObject();
                    Map<String, Object> valMap = new HashMap<>(8);
                    val.getCellList().forEach(e -> {
                        String formattedValue = e.getFieldValue();
                        String fieldCode = e.getFieldCode();
                        // Numeric text is normalised through BigDecimal to remove Excel
                        // floating-point noise. Codes, numbers, tax numbers, sequence fields and
                        // flag fields are excluded, so they keep their text exactly as parsed.
                        if (isNumeric(formattedValue) && !"invoiceCode".equals(fieldCode)
                                && !"invoiceNo".equals(fieldCode)
                                && !"eleInvoiceNo".equals(fieldCode)
                                && !"goodsCode".equals(fieldCode)
                                && !"commodityInspectionNum".equals(fieldCode)
                                && !"commodityInspectionNo".equals(fieldCode)
                                && !"xh".equals(fieldCode)
                                && !"seq".equals(fieldCode)
                                && !"buyerTaxNo".equals(fieldCode)
                                && !"salerTaxNo".equals(fieldCode)
                                && !"row".equals(fieldCode)
                                && !"authenticateFlag".equals(fieldCode)
                                && !"manageStatus".equals(fieldCode)
                                && !"checkFlag".equals(fieldCode)
                                && !"deductionPurpose".equals(fieldCode)
                                && !"domesticSaleCertNo".equals(fieldCode)
                                && !"checkAuthenticateFlag".equals(fieldCode)) {
                            // excel 数字精度问题
                            BigDecimal vals = BigDecimalUtil.transDecimal(formattedValue);
                            formattedValue = BigDecimalUtil.format(vals);
                        }
                        jsonObject.put(fieldCode, formattedValue);
                        // The sequence column, under either field name, is kept aside so summary
                        // rows can be recognised after all cells are read.
                        if ("seq".equals(fieldCode) || "xh".equals(fieldCode)) {
                            valMap.put("cellSeq", formattedValue);
                        }
                    });

                    //排除合计
                    String seq = StrUtil.nullToEmpty(valMap.get("cellSeq"));
                    // A sequence cell containing "合计" marks the export's total row, which is not
                    // an invoice.
                    if (seq.indexOf("合计") >= 0) {
                        continue;
                    }
                    returnList[index++] = jsonObject;

                }

            }
        }

        return returnList;
    }

    /**
     * str 是否为数字
     *
     * @param value
     * @return
     */
    private static boolean isNumeric(String value) {
        // NumberUtils.isParsable returns true for text like "12.50" or "-3", and false for null or
        // "".
        return NumberUtils.isParsable(value);
    }
}
