/*
 * Turns one worksheet of an invoice import workbook into a JSON object, as a Callable so that each
 * sheet can run as its own task. call reads a table name and a sheet id from the first cell, field
 * names from the third row, and from the fifth row on builds one map per present row, keyed by
 * field name. Each cell is first read as text by getStringValueFromCell. Field-specific rules then
 * turn display labels into codes, organisation numbers into ids through getOrgId, and empty fee
 * amounts into zero. A bad header aborts the whole sheet, while a failure inside a data row only
 * flags that row.
 */
package kd.imc.rim.common.invoice.recognition.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.SpecialTypeMarkEnum;
import kd.imc.rim.common.utils.DeductionUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class ExcelResolveTask implements Callable<JSONObject> {

    private static Log logger = LogFactory.getLog(ExcelResolveTask.class);

    public ExcelResolveTask(Sheet sheet) {
        this.sheet = sheet;
    }

    /**
     * The only input of call; it is set by the constructor or replaced through setSheet.
     */
    private Sheet sheet;

    @Override
    public JSONObject call() throws Exception {
        // 解析excel每一个sheet对应表单 参数名、参数值所在的行row
        int sheetRows = sheet.getLastRowNum() + 1;
        String sheetName = sheet.getSheetName();
        // The argument is only an initial capacity; the list starts empty and gets one map per
        // non-null data row.
        List<Map<String,Object>> excelEntities = new ArrayList(sheetRows);
        // sheet工作表名的cell
        Row tableRow = sheet.getRow(0);
        // Row 0, cell 0 holds a '#'-separated header, and call needs at least three parts in it.
        String entityNameStr = getStringValueFromCell(tableRow.getCell(0));
        if (entityNameStr==null || entityNameStr.split("#").length<3){
            throw new Exception(ResManager.loadKDString("解析excel异常：第一行表名解析失败。","ExcelResolveTask_0", "imc-rim-common", new Object[0]));
        }
        // For a header "x#rim_invoice#s1", the table becomes "rim_invoice" and the sheetId becomes
        // "s1"; the part before the first '#' is never read.
        String entityName = entityNameStr.split("#")[1].trim();
        String sheetId = entityNameStr.split("#")[2].trim();
        // 参数名所在行的cell
        Row filedNameRow = sheet.getRow(2);
        // getLastCellNum is one past the last cell index of the field-name row. It bounds the
        // column loop of every data row, so cells to the right of the last header cell are never
        // read.
        int lastCellNum = filedNameRow.getLastCellNum();
        List<String> fieldNameList = new ArrayList(lastCellNum);
        // Shared by the header loop and the row loop so that the catch block can name the last
        // field that was being processed.
        String filedName0 = null;
        // 解析该行的单元格
        for (int i=0; i<lastCellNum; i++){
            filedName0 = getStringValueFromCell(filedNameRow.getCell(i));
            // Missing header cells come back as "" and are still added, which keeps list index j
            // aligned with column j.
            fieldNameList.add(filedName0);
        }

        // 参数名/标识 位于第3行，第5行开始是具体值的行
        for (int rowIndex=4;rowIndex<sheetRows;rowIndex++){
            // A fresh map per row. A row with a parse error still keeps the columns stored before
            // the failing one.
            Map<String,Object> filedValueMap = new HashMap(lastCellNum);
            Row filedValueRow = sheet.getRow(rowIndex);
            // Null rows produce no entry at all, not even collect_type.
            if (ObjectUtils.isEmpty(filedValueRow)) {
                continue;
            }
            // One try covers the whole row, so the first failing column stops the remaining
            // columns of that row.
            try {

                for (int j=0; j < lastCellNum; j++){
                    String filedName = fieldNameList.get(j);
                    // Columns without a field name are dropped, even when the data cell has a
                    // value.
                    if (StringUtils.isBlank(filedName)) {
                        continue;
                    }
                    // The trimmed name is used for matching, but the map key written at the end of
                    // the loop is the name as it appears in the header.
                    filedName0 = filedName.trim();
                    String fieldValue = getStringValueFromCell(filedValueRow.getCell(j));
                    if (StringUtils.isNotBlank(fieldValue)) {
                        fieldValue = fieldValue.trim();
                    }
                    // These fields take the cell's raw string and replace the converted value, so
                    // no trimming or date formatting applies. On a numeric cell, POI's
                    // getStringCellValue throws IllegalStateException, which the catch below turns
                    // into a flagged row.
                    if ("time".equals(filedName0) || "time_get_on".equals(filedName0) || "time_get_off".equals(filedName0)){
                        if (filedValueRow.getCell(j) != null){
                            fieldValue = filedValueRow.getCell(j).getStringCellValue();
                        }
                    }
                    if("check_code".equals(filedName0)){
                        // Keeps only the last six characters, so "12345678901234567890" becomes
                        // "567890"; six characters or fewer stay unchanged.
                        if(fieldValue.length()>6){
                            fieldValue = fieldValue.substring(fieldValue.length()-6);
                        }

                    }
                    if ("expense_status".equals(filedName0)){
                        // The Chinese and English labels map to the same code, and "" stays "".
                        // Any other text throws KDBizException, which the row's catch records as a
                        // parse error for this field.
                        switch (fieldValue) {
                            case "未报销":
                            case "Unreimbursed":
                                fieldValue = "1"; break;
                            case "审核中":
                            case "In Review":
                                fieldValue = "30";break;
                            case "已报销":
                            case "Reimbursed":
                                fieldValue = "60";break;
                            case "已入账":
                            case "Posted":
                                fieldValue = "65";break;
                            case "":
                                fieldValue = "";break;
                            default: throw new KDBizException(ResManager.loadKDString("“报销状态”格式不正确。","ExcelResolveTask_1", "imc-rim-common", new Object[0]));
                        }
                    }
                    if ("authenticate_flag".equals(filedName0)){
                        // Codes are not ordered like the labels: "预抵扣"/"Pre-deduction" gives "4"
                        // while "勾选认证" gives "2".
                        switch (fieldValue) {
                            case "未勾选":
                            case "Not Pre-checked":
                                fieldValue = "0";break;
                            case "预抵扣":
                            case "Pre-deduction":
                                fieldValue = "4";break;
                            case "勾选":
                            case "Select":
                                fieldValue = "1";break;
                            case "勾选认证":
                            case "Check Authentication":
                                fieldValue = "2";break;
                            case "扫描认证":
                            case "Scanning Authentication":
                                fieldValue = "3";break;
                            case "":
                                fieldValue = "";break;
                            default: throw new KDBizException(ResManager.loadKDString("“勾选状态”格式不正确。","ExcelResolveTask_2", "imc-rim-common", new Object[0]));
                        }
                    }
                    if ("invoice_status".equals(filedName0)){
                        // Only codes 0 to 4, 7 and 8 can come out of this mapping.
                        switch (fieldValue) {
                            case "正常":
                            case "Normal":
                                fieldValue = "0"; break;
                            case "失控":
                            case "Out of Control":
                                fieldValue = "1";break;
                            case "作废":
                            case "Voided":
                                fieldValue = "2";break;
                            case "红冲":
                            case "Reversal":
                                fieldValue = "3";break;
                            case "异常":
                            case "Exception":
                                fieldValue = "4";break;
                            case "部分红冲":
                            case "Partial Reversal":
                                fieldValue = "7";break;
                            case "全额红冲":
                            case "All Reversal":
                                fieldValue = "8";break;
                            case "":
                                fieldValue = "";break;
                            default: throw new KDBizException(ResManager.loadKDString("“发票状态”格式不正确。","ExcelResolveTask_3", "imc-rim-common", new Object[0]));
                        }
                    }
                    if ("deduction_purpose".equals(filedName0)){
                        switch (fieldValue) {
                            case "抵扣":
                            case "Deductible":
                                fieldValue = "1"; break;
                            case "不抵扣":
                            case "Non-deductible":
                                fieldValue = "2";break;
                            case "":
                                fieldValue = "";break;
                            default: throw new KDBizException(ResManager.loadKDString("“抵扣用途”格式不正确。","ExcelResolveTask_4", "imc-rim-common", new Object[0]));
                        }
                    }
                    if ("not_deductible_type".equals(filedName0)){
                        switch (fieldValue) {
                            case "用于非应税项目":
                            case "For Non-taxable Project":
                                fieldValue = "1"; break;
                            case "用于免税项目":
                            case "For Tax-Free Project":
                                fieldValue = "2";break;
                            case "用于集体福利或者个人消费":
                            case "For Company Welfare and Personal Consumption":
                                fieldValue = "3";break;
                            case "遭受非正常损失":
                            case "Suffering Abnormal Losses":
                                fieldValue = "4";break;
                            case "其他":
                            case "Other":
                                fieldValue = "5";break;
                            case "":
                                fieldValue = "";break;
                            default: throw new KDBizException(ResManager.loadKDString("“不抵扣原因”格式不正确。","ExcelResolveTask_5", "imc-rim-common", new Object[0]));
                        }
                    }
                    // 特定业务类型
                    if ("special_type_mark".equals(filedName0)){
                        // Only the Chinese labels are accepted here; the code for each label comes
                        // from SpecialTypeMarkEnum.
                        switch (fieldValue) {
                            case "成品油发票": fieldValue = SpecialTypeMarkEnum.REFINED_OIL.getCode(); break;
                            case "稀土发票": fieldValue = SpecialTypeMarkEnum.RARE_EARTH_ELEMENTS.getCode();break;
                            case "机动车发票": fieldValue = SpecialTypeMarkEnum.MOTOR_VEHICLE.getCode();break;
                            case "农产品收购发票": fieldValue = SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS_PURCHASE.getCode();break;
                            case "石脑油发票": fieldValue = SpecialTypeMarkEnum.NAPHTHA.getCode();break;
                            case "卷烟发票": fieldValue = SpecialTypeMarkEnum.CIGARETTE.getCode();break;
                            case "建筑服务发票": fieldValue = SpecialTypeMarkEnum.CONSTRUCTION_SERVICE.getCode();break;
                            case "货物运输服务发票": fieldValue = SpecialTypeMarkEnum.FREIGHT_SERVICE.getCode();break;
                            case "不动产销售服务发票": fieldValue = SpecialTypeMarkEnum.REAL_ESTATE_SALES_SERVICE.getCode();break;
                            case "不动产经营租赁服务": fieldValue = SpecialTypeMarkEnum.REAL_ESTATE_MANAGEMENT_LEASING_SERVICE.getCode();break;
                            case "代收车船税发票": fieldValue = SpecialTypeMarkEnum.VEHICLE_AND_VESSEL_TAX_COLLECTION.getCode();break;
                            case "旅客运输服务发票": fieldValue = SpecialTypeMarkEnum.PASSENGER_TRANSPORTATION_SERVICE.getCode();break;
                            case "自产农产品销售发票": fieldValue = SpecialTypeMarkEnum.SELFPRODUCED_AGRICULTURAL_PRODUCTS_SALES.getCode();break;
                            case "通行费发票": fieldValue = SpecialTypeMarkEnum.TOLL_FEE.getCode();break;
                            case "医疗服务（住院）发票": fieldValue = SpecialTypeMarkEnum.INPATIENT_MEDICAL_SERVICE.getCode();break;
                            case "医疗服务（门诊）发票": fieldValue = SpecialTypeMarkEnum.OUTPATIENT_MEDICAL_SERVICE.getCode();break;
                            case "拖拉机和联合收割机发票": fieldValue = SpecialTypeMarkEnum.TRACTOR_AND_COMBINE_HARVESTER.getCode();break;
                            case "二手车发票": fieldValue = SpecialTypeMarkEnum.USERED_CAR.getCode();break;
                            case "光伏收购发票": fieldValue = SpecialTypeMarkEnum.PHOTOVOLTAIC_ACQUISITION.getCode();break;
                            case "出口发票": fieldValue = SpecialTypeMarkEnum.EXPORT.getCode();break;
                            case "农产品发票": fieldValue = SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS.getCode();break;
                            case "稀土矿产品发票": fieldValue = SpecialTypeMarkEnum.RARE_EARTH_MINERAL_PRODUCTS.getCode();break;
                            case "稀土产成品发票": fieldValue = SpecialTypeMarkEnum.RARE_EARTH_PRODUCTS.getCode();break;
                            case "":
                                fieldValue = "";break;
                            default: throw new KDBizException(ResManager.loadKDString("“特定业务类型”格式不正确。","ExcelResolveTask_10", "imc-rim-common", new Object[0]));
                        }
                    }
                    if ("deduction_flag".equals(filedName0)){
                        switch (fieldValue) {
                            case "不可抵扣":
                            case "Nondeductible":
                                fieldValue = "0"; break;
                            case "可抵扣":
                            case "Deductible":
                                fieldValue = "1";break;
                            case "":
                                fieldValue = "";break;
                            default: throw new KDBizException(ResManager.loadKDString("“是否可抵扣”格式不正确。","ExcelResolveTask_6", "imc-rim-common", new Object[0]));
                        }
                    }
                    if ("transport_deduction".equals(filedName0)){
                        // Unlike authenticate_flag, pre-deduction maps to "2" in this field.
                        switch (fieldValue) {
                            case "预抵扣":
                            case "Pre-deduction":
                                fieldValue = "2"; break;
                            case "已抵扣":
                            case "Deducted":
                                fieldValue = "1";break;
                            case "未抵扣":
                            case "Not Deducted":
                                fieldValue = "0";break;
                            case "":
                                fieldValue = "";break;
                            default: throw new KDBizException(ResManager.loadKDString("“旅客运输抵扣状态”格式不正确。","ExcelResolveTask_7", "imc-rim-common", new Object[0]));
                        }
                    }

                    if ("original_state".equals(filedName0)){
                        switch (fieldValue) {
                            case "已签收":
                            case "Acknowledged":
                                fieldValue = "1"; break;
                            case "未签收":
                            case "Not Signed":
                                fieldValue = "0";break;
                            case "":
                                fieldValue = "";break;
                            default: throw new KDBizException(ResManager.loadKDString("“是否签收”格式不正确。","ExcelResolveTask_8", "imc-rim-common", new Object[0]));
                        }
                    }
                    if ("org.number".equals(filedName0)){
                        // The same lookup runs twice, one query each for org and org_id. An
                        // unknown number stores null under both keys, and the number itself is
                        // still stored under the header name at the end of the loop.
                        filedValueMap.put("org",getOrgId(fieldValue));
                        filedValueMap.put("org_id",getOrgId(fieldValue));
                    }
                    if ("tax_org.number".equals(filedName0)){
                        // Follows the same rule as org.number, but only a tax_org key is added.
                        filedValueMap.put("tax_org",getOrgId(fieldValue));
                    }
                    if ("airport_construction_fee".equals(filedName0)
                    || "fuel_surcharge".equals(filedName0)
                    || "insurance_premium".equals(filedName0)){
                        // An empty fee becomes "0", the text of BigDecimal.ZERO, so these fields
                        // always carry a number string.
                        if (ObjectUtils.isEmpty(fieldValue)){
                            fieldValue = BigDecimal.ZERO.toString();
                        }
                    }

                    if ("invoice_source".equals(filedName0)){
                        // The source and risk-level texts are converted by DeductionUtils, and
                        // whatever they return is stored as is.
                        fieldValue = DeductionUtils.convertInvoiceSource(fieldValue);
                    }
                    if ("invoice_risk_level".equals(filedName0)){
                        fieldValue = DeductionUtils.convertInvoiceRiskLevel(fieldValue);
                    }

                    // Every non-blank column is stored as a string or "", except that a time field
                    // whose cell is missing keeps "".
                    filedValueMap.put(filedName,fieldValue);
                }
            } catch (Exception e) {
                // rowIndex + 1 turns the zero-based index into the row number shown in the
                // spreadsheet, so index 4 is logged as row 5.
                logger.error("ExcelResolveTask-解析" + (rowIndex + 1) + "行，参数名为：" + filedName0 + "的字段出错{}", e);
                filedValueMap.put("isResolveError", true);
                // The message names filedName0, which is the column that failed, because it is
                // updated before any conversion in that column.
                filedValueMap.put("resolveErrorMsg",String.format(ResManager.loadKDString("解析字段%1$s出错，请检查该字段格式是否正确。","ExcelResolveTask_9", "imc-rim-common", new Object[0]),filedName0));
            }

            // Added to every non-null row, including rows flagged with isResolveError.
            filedValueMap.put("collect_type","10");//发票采集方式
            excelEntities.add(filedValueMap);
        }
        JSONObject sheetDataJson = new JSONObject();
        sheetDataJson.put("sheetName",sheetName);
        sheetDataJson.put("sheetId",sheetId);
        sheetDataJson.put("table",entityName);
        // Serialising the list and parsing it back yields a JSONArray whose elements are
        // JSONObjects rather than HashMaps.
        sheetDataJson.put("data", JSONArray.parseArray(JSONObject.toJSONString(excelEntities))) ;
        return sheetDataJson;
    }


    /**
     * Looks up a bos_org record whose number equals the given value and returns its id, or null
     * when no record matches. Each call runs its own query.
     */
    public Object getOrgId(String number) {
        QFilter filter = new QFilter("number", "=", number);
        DynamicObject obj = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{filter});
        if (obj != null) {
            return obj.get("id");
        }
        return null;
    }


    /**
     * Turns any cell into text. A null cell gives "", blank and error cells give "", booleans give
     * "true" or "false", formulas give their formula text rather than the computed result, and
     * numbers are handled by whether the cell has a date format.
     */
    private static String getStringValueFromCell(Cell cell) {
        // A new formatter per call means the parallel sheet tasks never share a SimpleDateFormat,
        // which is not thread-safe.
        SimpleDateFormat sFormat = new SimpleDateFormat("MM/dd/yyyy");
        String cellValue = "";
        if (cell == null) {
            return cellValue;
        }
        if (cell.getCellType() == CellType.STRING) {
            cellValue = cell.getStringCellValue();
        } else if (cell.getCellType() == CellType.NUMERIC) {
            // 日期单独处理【如果当前单元数字格式化过，则按照日期处理】
            if (!DateUtil.isCellDateFormatted(cell)) {
                // Going through BigDecimal removes the scientific notation and trailing zeros of
                // the double. For example, 1.2345678901E10 becomes "12345678901", 12.50 becomes
                // "12.5", and 100.0 becomes "100".
                cellValue = new BigDecimal(String.valueOf(cell.getNumericCellValue())).stripTrailingZeros()
                        .toPlainString();
                return cellValue.trim();
            }
            // 日期格式化==》变成数字==》需要转时间
            double d = cell.getNumericCellValue();

            // The cell stores a spreadsheet date serial number, which DateUtil converts to a
            // java.util.Date.
            Date date = DateUtil.getJavaDate(d);

            // Date cells always come out as month/day/year, whatever display format the cell uses.
            cellValue = sFormat.format(date);
        } else if (cell.getCellType() == CellType.BLANK) {
            cellValue = "";

        } else if (cell.getCellType() == CellType.BOOLEAN) {
            cellValue = String.valueOf(cell.getBooleanCellValue());

        } else if (cell.getCellType() == CellType.ERROR) {
            cellValue = "";

        } else if (cell.getCellType() == CellType.FORMULA) {
            // 公式单元格取公式文本
            cellValue = cell.getCellFormula();
        }
        return cellValue;
    }


    private static double roundTo13Decimals(double value) {
        double scale = Math.pow(10, 13);
        return Math.round(value * scale) / scale;
    }

    public Sheet getSheet() {
        return sheet;
    }

    /**
     * Replaces the sheet that the next call will read.
     */
    public void setSheet(Sheet sheet) {
        this.sheet = sheet;
    }

}
