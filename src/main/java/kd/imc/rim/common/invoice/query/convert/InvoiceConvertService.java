/*
 * Turns stored invoice records, given as maps or DynamicObjects, into JSON objects with camelCase
 * keys for output. A static factory picks a type-specific converter subclass from the invoice type
 * code and loads extra field mappings from the rim_invoice_convert configuration. An instance then
 * fills one JSONObject from file, main and detail data. After that it copies configured extra
 * fields, but only into keys that are still empty, and the map-based path also hands the result to
 * an extension service. The instance fields resource, orgType, cusFields and extFields are set
 * after construction and read during conversion, so they must be set before convert is called.
 */
package kd.imc.rim.common.invoice.query.convert;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.invoice.query.convert.impl.AirConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.AirEleConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.CustomConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.ElectricConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.FinancialConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.GeneralConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.MotorConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.MotorEleConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.OrdinaryConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.OtherConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.OverSeaConverService;
import kd.imc.rim.common.invoice.query.convert.impl.QuotaConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.SpecialConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.TaxProofConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.TaxiConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.TollConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.TrainConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.TrainEleConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.TrainRefundConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.TransportProofConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.UsedCarConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.UsedCarEleConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.WithHoldConvertService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CurrencyUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * Base converter that holds the shared conversion steps; the factory returns instances of its
 * type-specific subclasses.
 */
public class InvoiceConvertService {

    private static Log logger = LogFactory.getLog(InvoiceConvertService.class);
    /**
     * 单据来源
     */
    protected String resource;
    /**
     * 发票类型
     */
    protected Long invoiceType;
    /**
     * 组织来源标志 为1时输出第三方组织编码，否则输出内部组织编码
     */
    protected String orgType;
    /**
     * 自定义转输出字段
     * 格式：查询原结果字段名:转换后输出字段名,查询原结果字段名A:转换后输出字段名a
     * 当转换后输出字段名在约定字段（非自定义字段与扩展字段都算约定字段）中已被定义使用时，
     * 即转换后输出字段中有此转换后输出字段名，那么查询原结果字段名对应字段值将不会被输出
     */
    protected String cusFields;
    /**
     * 自定义扩展转输出字段
     * 格式：查询原结果字段名:转换后输出字段名,查询原结果字段名A:转换后输出字段名a
     * 当转换后输出字段名在约定字段（非自定义字段与扩展字段都算约定字段）中已被定义使用时，
     * 即转换后输出字段中有此转换后输出字段名，那么查询原结果字段名对应字段值将不会被输出
     */
    protected String extFields;

    /**
     * Delegates to the single-argument factory, which returns null for a null or unknown type
     * code, and only then sets resource and cus_fields. A blank cus_fields setting leaves
     * cusFields unset, so setCustomField skips that mapping entirely.
     */
    public static InvoiceConvertService newInstance(final Long type, String resource) {
        InvoiceConvertService invoiceConvertService = newInstance(type);
        if (invoiceConvertService != null) {
            invoiceConvertService.setResource(resource);
            String cusFields = RimConfigUtils.getConfig("rim_invoice_convert", "cus_fields");
            if(StringUtils.isNotEmpty(cusFields)){
                invoiceConvertService.setCusFields(cusFields);
            }
        }
        return invoiceConvertService;
    }

    /**
     * Maps the type code to a converter through a chain of equals checks, so several codes can
     * share one class: ORDINARY_PAPER, ORDINARY_ELECTRON and ORDINARY_ROLL all get
     * OrdinaryConvertService. A null or unmatched code returns null. This entry point never sets
     * resource or cusFields, which are left to the caller or to the two-argument overload.
     */
    @SdkDeprecated
    public static InvoiceConvertService newInstance(final Long type) {
        if (type == null) {
            return null;
        }
        InvoiceConvertService saveService = null;
        if ((InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(type))
                || (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(type))
                || (InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(type))) {
            saveService = new OrdinaryConvertService();
        } else if ((InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(type)) ||
                (InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(type))) {
            saveService = new SpecialConvertService();
        } else if ((InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(type))
                || (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(type))
                || (InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode().equals(type))) {
            // Three codes share this converter, and it is the only branch that passes the code to
            // its converter's constructor.
            saveService = new ElectricConvertService(type);
        } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(type)) {
            saveService = new AirConvertService();
        } else if (InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(type)) {
            saveService = new TollConvertService();
        } else if ((InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(type))
                || (InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(type))
                || (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(type))) {
            saveService = new GeneralConvertService();
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(type)) {
            saveService = new TrainConvertService();
        } else if ((InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(type))
                || (InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(type))) {
            saveService = new TransportProofConvertService();
        } else if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(type)) {
            saveService = new TaxiConvertService();
        } else if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(type)) {
            saveService = new QuotaConvertService();
        } else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(type)) {
            saveService = new TaxProofConvertService();
        } else if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(type)) {
            saveService = new OtherConvertService();
        } else if (InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(type)) {
            saveService = new MotorConvertService();
        } else if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(type)) {
            saveService = new UsedCarConvertService();
        } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(type)) {
            saveService = new CustomConvertService();
        } else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(type)) {
            saveService = new TrainRefundConvertService();
        } else if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(type)) {
            saveService = new FinancialConvertService();
        } else if ((InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(type))
                || (InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(type))) {
            saveService = new OverSeaConverService();
        } else if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(type)) {
            saveService = new AirEleConvertService();
        } else if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(type)) {
            saveService = new TrainEleConvertService();
        } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(type)) {
            saveService = new WithHoldConvertService();
        } else if (InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode().equals(type)) {
            saveService = new MotorEleConvertService();
        } else if (InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getCode().equals(type)) {
            saveService = new UsedCarEleConvertService();
        }
        // ext_fields is read only when a converter was found, and a blank setting leaves extFields
        // unset.
        if (saveService != null) {
            String extFields = RimConfigUtils.getConfig("rim_invoice_convert", "ext_fields");
            if(StringUtils.isNotEmpty(extFields)){
                saveService.setExtFields(extFields);
            }
        }
        return saveService;
    }


    /**
     * 新实体转输出API
     */
    public JSONObject convert(DynamicObject mainObject, DynamicObject bodyObject, DynamicObject fileObject) {
        // Each source map is converted and then scanned for custom fields right away, so a custom
        // key filled from the file map is kept over one from the main or body map. A standard key
        // that setMainField or setDetailField writes later still overwrites any custom value with
        // the same name, because those setters use plain put.
        JSONObject result = new JSONObject();
        Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(fileObject);
        setFileField(result, fileMap);
        setCustomField(result, fileMap);
        Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObject);
        setMainField(result, mainMap);
        setCustomField(result, mainMap);
        Map<String, Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(bodyObject);
        setDetailField(result, bodyMap);
        setCustomField(result, bodyMap);
        return result;
    }


    @SdkDeprecated
    public JSONObject convert(Map<String, Object> fileObject) {
        // All four setters read the same flat map, and setMainField runs before setFileField here.
        // This is the reverse of the DynamicObject path and decides which value survives when both
        // write the same key, such as "area".
        JSONObject result = new JSONObject();
        setMainField(result, fileObject);
        setFileField(result, fileObject);
        setDetailField(result,fileObject);
        setXbrlField(result,fileObject);
        // For resource "4", the authenticate flag strings are rewritten as integer check and
        // authenticate flags. For example, "2" gives checkFlag 2 with checkTime taken from
        // selectTime. "1" gives checkFlag 2 but authenticateFlag 1 with an empty time. "3" gives
        // checkFlag 1 and authenticateFlag 3. Empty or any other value gives 1 and 1 with empty
        // times.
        if ("4".equals(this.resource)) {
            if (StringUtils.isNotEmpty(result.getString("authenticateFlag")) && ("1".equals(result.getString("authenticateFlag")) || "2".equals(result.getString("authenticateFlag")))) {
                result.put("checkFlag", 2);
                result.put("checkTime", result.getString("selectTime"));
            } else {
                result.put("checkFlag", 1);
                result.put("checkTime", "");
            }
            if (StringUtils.isNotEmpty(result.getString("authenticateFlag")) && "3".equals(result.getString("authenticateFlag"))) {
                result.put("authenticateFlag", 3);
                result.put("authenticateTime", result.getString("authenticateTime"));
            } else if (StringUtils.isNotEmpty(result.getString("authenticateFlag")) && "2".equals(result.getString("authenticateFlag"))) {
                result.put("authenticateFlag", 2);
                result.put("authenticateTime", result.getString("authenticateTime"));
            } else {
                result.put("authenticateFlag", 1);
                result.put("authenticateTime", "");
            }
        }
        // Custom fields are applied after the flag rework, so they only fill keys that are still
        // empty at this point.
        setCustomField(result, fileObject);
        //扩展点转换
        EkServiceFactory.getInvoiceQueryEkService().convert(fileObject,result);
        return result;
    }

    /**
     * A null map adds no xbrl keys at all, while a non-null map always adds all three, converted
     * to strings.
     */
    private void setXbrlField(JSONObject result, Map<String, Object> fileObject) {
        if (fileObject != null) {
            String xbrlName = DynamicObjectUtil.fieldToString(fileObject.get("xbrl_name"));
            result.put("xbrlName", xbrlName);
            result.put("xbrlUrl", DynamicObjectUtil.fieldToString(fileObject.get("xbrl_url")));
            result.put("xbrlType", DynamicObjectUtil.fieldToString(fileObject.get("xbrl_type")));
        }
    }

    /**
     * 将map2合并到map1：map1中为空的值直接覆盖，非空时仅在map2的值为正数Long时覆盖
     */
    @SdkDeprecated
    public static Map<String, Object> putAll(Map<String, Object> map1, final Map<String, Object> map2) {
        // An empty map2 returns map1 unchanged. An empty map1 is replaced by a new HashMap copy of
        // map2, so callers must use the return value rather than their own reference. Keys that
        // appear only in map1 are never touched.
        if (CollectionUtils.isEmpty(map2)) {
            return map1;
        }
        if (CollectionUtils.isEmpty(map1)) {
            map1 = new HashMap<>(map2.size());
            map1.putAll(map2);
            return map1;
        }
        for (Map.Entry<String, Object> entry : map2.entrySet()) {
            Object value1 = map1.get(entry.getKey());
            Object value2 = entry.getValue();
            // Emptiness is judged on the trimmed string form. For example, map1 {a:" "} with map2
            // {a:"x"} gives a="x". Map1 {a:3} with map2 {a:7L} gives a=7L. Map1 {a:3} with map2
            // {a:-1L} or {a:"x"} keeps 3.
            if (value1 == null || "".equals(value1.toString().trim())) {
                map1.put(entry.getKey(), entry.getValue());
            } else {
                if (value2 instanceof Long) {
                    if ((Long)value2 > 0) {
                        map1.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        return map1;
    }

    /**
     * Fills status, type, flags, file times, org, revise, area and tax record keys. Along the way
     * it may query the database and write area values back into the caller's map. invoice_type
     * goes through transDecimal to a long, and getAwsType maps it to the code used for output.
     */
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        result.put("invoiceStatus", fileObject.get("invoice_status"));
        Long invoiceType = BigDecimalUtil.transDecimal(fileObject.get("invoice_type")).longValue();
        result.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoiceType));
        if (InputInvoiceTypeEnum.needCheck(invoiceType)) {
            result.put("needCheck", "1");
        } else {
            result.put("needCheck", "0");
        }
        if (InputInvoiceTypeEnum.isElectricInvoice(invoiceType)) {
            result.put("isElectricInvoice", "1");
        } else {
            result.put("isElectricInvoice", "0");
        }
        result.put("salelistSum", fileObject.get("salelist_sum"));
        // The cast needs salelist_complete to be a String or absent. An empty value leaves
        // salelistComplete out of the result rather than writing it as empty.
        String salelist_complete = (String) fileObject.get("salelist_complete");
        if (StringUtils.isNotEmpty(salelist_complete)) {
            result.put("salelistComplete", salelist_complete);
        }
        result.put("serialNo", DynamicObjectUtil.fieldToString(fileObject.get("serial_no")));
        result.put("delete", DynamicObjectUtil.fieldToString(fileObject.get("delete")));
        result.put("specialTypeMark", fileObject.get("special_type_mark"));
        result.put("resource", DynamicObjectUtil.fieldToString(fileObject.get("resource")));
        result.put("expenseStatus", DynamicObjectUtil.fieldToString(fileObject.get("expense_status")));
        //冗余字段
        result.put("expendStatus", DynamicObjectUtil.fieldToString(fileObject.get("expense_status")));
        result.put("billCreateTime", DynamicObjectUtil.fieldToString(fileObject.get("createtime"), "yyyy-MM-dd HH:mm:ss"));
        result.put("updateTime", DynamicObjectUtil.fieldToString(fileObject.get("modifytime"), "yyyy-MM-dd HH:mm:ss"));
        result.put("originalState", DynamicObjectUtil.fieldToString(fileObject.get("original_state")));
        result.put("invoiceTag", fileObject.getOrDefault("tag",""));
        // originalTime and the receiver keys are added only when originalState is "1". For any
        // other state those keys are absent, not empty.
        if ("1".equals(result.getString("originalState"))) {
            result.put("originalTime", DynamicObjectUtil.fieldToString(fileObject.get("original_time"), "yyyy-MM-dd HH:mm:ss"));
            setReceiverInfo(result, BigDecimalUtil.transDecimal(fileObject.get("receiver")).longValue());
        }
        // The codes are compared with equals against the raw map value, so this branch runs only
        // when that value has the same boxed type as the enum code.
        if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(fileObject.get("invoice_type")) || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(fileObject.get("invoice_type"))) {
            // When check_status is not "1", source_area and dest_area are reloaded from
            // rim_invoice by serial_no and written into the caller's map. The sourceArea and
            // destArea lines and the getAreaObject calls below then see the stored values. If no
            // record is found, the map keeps its own values.
            if (!"1".equals(fileObject.get("check_status"))) {
                String serialNo = DynamicObjectUtil.fieldToString(fileObject.get("serial_no"));
                DynamicObject obj = QueryServiceHelper.queryOne("rim_invoice", "source_area, dest_area",
                        new QFilter[]{
                                new QFilter("serial_no", "=", serialNo)
                        });
                if (obj != null) {
                    fileObject.put("source_area", obj.get("source_area"));
                    fileObject.put("dest_area", obj.get("dest_area"));
                }
            }
        }
        result.put("sourceArea", DynamicObjectUtil.fieldToString(fileObject.get("source_area")));
        result.put("destArea", DynamicObjectUtil.fieldToString(fileObject.get("dest_area")));
        result.put("companySeal", DynamicObjectUtil.fieldToString(fileObject.get("company_seal")));
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(fileObject.get("org_id"));
        setOrgNumberAndName(orgId, result);
        String isRevise = DynamicObjectUtil.fieldToString(fileObject.get("is_revise"));
        // isModify always mirrors isRevise as "1" or "0", but the resource "4" branch below later
        // shifts isRevise alone.
        if("1".equals(isRevise)){
            result.put("isRevise", "1");
            result.put("isModify", "1");
        } else {
            result.put("isRevise", "0");
            result.put("isModify", "0");
        }
        setInfoFromExtInfo(result, fileObject);
        // For resource "4", isRevise moves up one step: a revised invoice becomes "2" and any
        // other becomes "1", while isModify stays "1" or "0".
        if ("4".equals(this.resource)) {
            if("1".equals(isRevise)) {
                result.put("isRevise", "2");
            } else {
                result.put("isRevise", "1");
            }
        }
        long invoice_type = DynamicObjectUtil.getDynamicObjectLongValue(fileObject.get("invoice_type"));
        // Types that need checking, other than the electronic air and train types, get province,
        // city and area merged flat into the result. The flat "area" key collides with the one
        // setFileField writes, and whichever setter runs later wins. All other types get nested
        // departurePosition and destinationPosition objects instead.
        if (InputInvoiceTypeEnum.needCheck(invoice_type) && !InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoice_type) && !InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoice_type)) {
            JSONObject sourceObj = getAreaObject(fileObject, "source_area");
            if (sourceObj != null) {
                result.putAll(sourceObj);
            }
        } else {
            JSONObject sourceObj = getAreaObject(fileObject, "source_area");
            if (sourceObj != null) {
                result.put("departurePosition", sourceObj);
            }
            JSONObject destObj = getAreaObject(fileObject, "dest_area");
            if (destObj != null) {
                result.put("destinationPosition", destObj);
            }
        }
        putTaxRecordStatus(result, fileObject);
        putTaxRecordPurpose(result, fileObject);
        putTaxRecordTime(result, fileObject);
        putTaxRecordPeriod(result, fileObject);
        // availableAmount is taken from expense_amount.
        result.put("availableAmount", DynamicObjectUtil.fieldToString(fileObject.get("expense_amount")));
        result.put("amountUseStatus", DynamicObjectUtil.fieldToString(fileObject.get("amount_use_status")));
    }

    /**
     * With orgType "1", a matching bdm_third_org row supplies only orgNumber, from third_org_no,
     * and returns without setting orgName. Otherwise the bos_org record is loaded from cache with
     * its localized name, and a direct query is the fallback. Any exception is swallowed, so keys
     * not yet written are simply absent.
     */
    private void setOrgNumberAndName(Long orgId, JSONObject result) {
        if (orgId == null || orgId < 1L || result == null) {
            return;
        }
        try {
            //业务组织转换
            if ("1".equals(orgType)) {
                QFilter filter = new QFilter("orgid", "=", orgId);
                DynamicObject obj = QueryServiceHelper.queryOne("bdm_third_org", "org_no,third_org_no",
                        new QFilter[]{filter});
                if (obj != null) {
                    result.put("orgNumber", obj.getString("third_org_no"));
                    return;
                }
            }
            // The id filter is built up front but is only used by the query fallback when the
            // cache load returns null.
            QFilter filter = new QFilter("id", "=", orgId);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "number,name");
            if (dynamicObject != null) {
                result.put("orgNumber", dynamicObject.getString("number"));
                ILocaleString localeString = dynamicObject.getLocaleString("name");
                if (localeString != null) {
                    result.put("orgName", localeString.getLocaleValue());
                }
            } else {
                // 根据主键ID查询组织原生表
                dynamicObject = QueryServiceHelper.queryOne("bos_org", "number,name", new QFilter[]{filter});
                result.put("orgNumber", dynamicObject.getString("number"));
                result.put("orgName", dynamicObject.getString("name"));
            }
        } catch (Exception e) {
            //do nothing
        }
    }

    /**
     * Resolves the org number in the same order as setOrgNumberAndName: third-party mapping when
     * orgType is "1", then the cache, then a direct query. It returns "" for a null or
     * non-positive id, for a missing record and for any exception.
     */
    public String getOrgNumber(Long orgId){
        if (orgId == null || orgId < 1L) {
            return "";
        }
        try {
            //业务组织转换
            if ("1".equals(orgType)) {
                QFilter filter = new QFilter("orgid", "=", orgId);
                DynamicObject obj = QueryServiceHelper.queryOne("bdm_third_org", "org_no,third_org_no",
                        new QFilter[]{filter});
                if (obj != null) {
                    return obj.getString("third_org_no");
                }
            }
            QFilter filter = new QFilter("id", "=", orgId);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "number");
            if (dynamicObject == null) {
                dynamicObject = QueryServiceHelper.queryOne("bos_org", "number", new QFilter[]{filter});
            }
            if (dynamicObject == null) {
                return "";
            }
            return dynamicObject.getString("number");
        } catch (Exception e) {
            //do nothing
        }
        return "";
    }

    /**
     * Splits the stored value on "_" into up to three levels. For example, "A_B_C_D" gives
     * province A, city B and area C, and the fourth part is dropped. A value made only of
     * separators splits into an empty array, so null is returned, the same as for an empty value.
     */
    private JSONObject getAreaObject(Map<String, Object> invoiceObject, String key) {
        String areaStr = DynamicObjectUtil.fieldToString(invoiceObject.get(key));
        if (StringUtils.isEmpty(areaStr)) {
            return null;
        }
        String[] areas = areaStr.split("_");
        JSONObject obj = null;
        if (areas.length > 0) {
            obj = new JSONObject();
            obj.put("province", areas[0]);
            if (areas.length > 1) {
                obj.put("city", areas[1]);
            }
            if (areas.length > 2) {
                obj.put("area", areas[2]);
            }
        }
        return obj;
    }

    /**
     * ext_info is parsed from its string form as JSON, and a parse failure is swallowed.
     * invoiceResource is written only when the parsed value holds a non-empty entry, so otherwise
     * the key is absent.
     */
    private void setInfoFromExtInfo(JSONObject result, Map<String, Object> fileObject) {
        Object ext_info = fileObject.get("ext_info");
        if (ext_info != null) {
            JSONObject extObject = null;
            try {
                extObject = JSONObject.parseObject(ext_info.toString());
            } catch (Exception e) {
                //do nothing
            }
            if (extObject != null) {
                String invoiceResource = extObject.getString(InvoiceSaveConstant.EXT_INVOICE_RESOURCE);
                if(StringUtils.isNotEmpty(invoiceResource)){
                    result.put("invoiceResource", invoiceResource);
                }
            }
        }

    }

    /**
     * totalTaxAmount is first written with the default string form. For types that carry a
     * currency id, it is then rewritten using a format derived from that currency's amount
     * precision, so the same amount can render differently per currency. personFlag comes from
     * VerifyUtil over the whole map.
     */
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        result.put("totalTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_tax_amount")));

        if (InputInvoiceTypeEnum.containCurrencyId(BigDecimalUtil.transDecimal(fileObject.get("invoice_type")).longValue())) {
            Long currencyId = BigDecimalUtil.transDecimal(fileObject.get("currencyid")).longValue();
            int precision = CurrencyUtils.getAmtPrecision(currencyId);
            String format = CurrencyUtils.getFormatByPrecision(precision);
            result.put("totalTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_tax_amount"), format));
        }

        result.put("personFlag", VerifyUtil.isPersonInvoice(fileObject));
    }

    /**
     * original_type selects the download URL and the file suffix. "1" uses pdf_url with .pdf, and
     * "4" uses ofd_url with .ofd while still keeping pdf_url for pdfurl. "2" uses image_url, and
     * "9" or "xml" use xml_url. Every type other than "1" and "4", including these, keeps the .jpg
     * suffix. An unmatched type writes no downloadUrl.
     */
    public void setFileField(JSONObject result, Map<String, Object> fileObject) {
        if (fileObject != null) {
            String type = DynamicObjectUtil.fieldToString(fileObject.get("original_type"));
            result.put("fileType", type);
            String pdfUrl = "";
            String original_filename = DynamicObjectUtil.fieldToString(fileObject.get("original_filename"));
            String filepix = ".jpg";
            if ("1".equals(type)) {
                result.put("downloadUrl", fileObject.get("pdf_url"));
                // Both pdf_url casts require the value to be a String or null.
                pdfUrl = (String) fileObject.get("pdf_url");
                filepix = ".pdf";
            }else if("4".equals(type)){
                result.put("downloadUrl", fileObject.get("ofd_url"));
                result.put("ofdUrl", fileObject.get("ofd_url"));
                pdfUrl = (String) fileObject.get("pdf_url");
                filepix = ".ofd";
            } else if ("2".equals(type)) {
                result.put("downloadUrl", fileObject.get("image_url"));
            } else if ("9".equals(type) || "xml".equals(type)) {
                result.put("downloadUrl", fileObject.get("xml_url"));
            }
            // A blank stored name falls back to serial_no plus the chosen suffix.
            if (StringUtils.isBlank(original_filename)) {
                original_filename = DynamicObjectUtil.fieldToString(fileObject.get("serial_no")) + filepix;
            }
            // The suffix check is case-sensitive. For type "1", "abc.png" becomes "abc.pdf", "abc"
            // becomes "abc.pdf", "ABC.PDF" becomes "ABC.pdf" and "abc.pdf" stays as it is. Only
            // the text after the last dot is replaced.
            if (StringUtils.isNotBlank(original_filename) && !original_filename.endsWith(filepix)) {
                int pointIndex = original_filename.lastIndexOf(".");
                if (pointIndex != -1) {
                    original_filename = original_filename.substring(0, pointIndex) + filepix;
                } else {
                    original_filename = original_filename + filepix;
                }
            }
            result.put("originalFileName", original_filename);

            // pdfurl is added only for types "1" and "4", and only when pdf_url is not blank.
            if (StringUtils.isNotBlank(pdfUrl)) {
                result.put("pdfurl", pdfUrl);
            }
            result.put("xmlUrl", DynamicObjectUtil.fieldToString(fileObject.get("xml_url")));
            result.put("imageUrl", DynamicObjectUtil.fieldToString(fileObject.get("image_url")));
            result.put("snapshotUrl", DynamicObjectUtil.fieldToString(fileObject.get("snapshot_url")));
            // An empty snapshot URL falls back to the image URL.
            if (StringUtils.isEmpty(result.getString("snapshotUrl"))) {
                result.put("snapshotUrl", result.getString("imageUrl"));
            }
            result.put("pixel", DynamicObjectUtil.fieldToString(fileObject.get("pixel")));
            result.put("area", DynamicObjectUtil.fieldToString(fileObject.get("area")));
            result.put("region", DynamicObjectUtil.fieldToString(fileObject.get("region")));
            result.put("taxPdfUrl", DynamicObjectUtil.fieldToString(fileObject.get("tax_pdf_url")));
            result.put("taxOfdUrl", DynamicObjectUtil.fieldToString(fileObject.get("tax_ofd_url")));
            result.put("taxXmlUrl", DynamicObjectUtil.fieldToString(fileObject.get("tax_xml_url")));
            result.put("rotationAngle", DynamicObjectUtil.fieldToString(fileObject.get("rotation_angle")));
            // For resource "4", originalGraphUrl repeats downloadUrl, which stays unset when
            // original_type matched none of the branches above.
            if ("4".equals(this.resource)) {
                result.put("originalGraphUrl", result.getString("downloadUrl"));
            }
        }
    }


    /**
     * cusFields is applied before extFields. Since each pass only fills empty keys, a cusFields
     * mapping wins over an extFields mapping to the same output name.
     */
    private void setCustomField(JSONObject result, Map<String, Object> fileObject) {
        setCustomField(result, fileObject, cusFields);
        setCustomField(result, fileObject, extFields);
    }

    /**
     * Parses "source:target" pairs separated by commas, without trimming. For "a:x, b:y" the
     * second lookup is for " b". An entry with no colon is ignored, and "a:x:z" maps a to x while
     * dropping z. Null source values are skipped.
     */
    private void setCustomField(JSONObject result, Map<String, Object> fileObject, String cusFields) {
        if(StringUtils.isEmpty(cusFields)){
            return;
        }
        if(fileObject == null){
            return;
        }
        String[] fields = cusFields.split(",");        //原结果:新字段名
        for(String fieldInfo : fields){
            String[] field = fieldInfo.split(":");
            if(field.length > 1) {
                Object newVal = fileObject.get(field[0]);
                Object oldVal = result.get(field[1]);
                //输出字段没有此值再转输出
                if(newVal != null && (oldVal == null || "".equals(oldVal.toString()))){
                    if (newVal instanceof Date) {
                        result.put(field[1], DynamicObjectUtil.fieldToString(newVal, "yyyy-MM-dd HH:mm:ss"));
                    } else {
                        result.put(field[1], DynamicObjectUtil.fieldToString(newVal));
                    }
                }
            }
        }
    }

    /**
     * 脱敏：用星号遮盖字符串中间部分
     */
    public static Object encrypt(Object value) {
        // Non-strings and strings of four characters or fewer come back unchanged. For 5 to 12
        // characters, avg = length / 3 characters are kept at each end and the middle is replaced
        // by exactly four asterisks: "126789088811" gives avg 4 and "1267****8811", and a
        // 5-character string gives "a****e". Longer strings keep the first length - 12 characters
        // and the last 4, with the 8 in between replaced by six asterisks. Because "." in the
        // pattern does not match line breaks, a string that contains one may come back unmasked.
        if (value instanceof String) {
            String str = (String) value;
            int length = str.length();
            if (length > 4 && length <= 12) {
                int avg = length / 3;
                if (avg > 0) {
                    return str.replaceAll("(.{" + avg + "}).{" + (str.length() - avg * 2) + "}(.{" + avg + "})", "$1****$2");
                }
            } else if (length > 12) {
                return str.replaceAll("(.{" + (length -12) + "}).{8}(.{4})", "$1******$2");
            }
        }
        return value;
    }


    /**
     * 汇总明细详情转对象信息
     */
    public static JSONObject convertInviceMainInfo(DynamicObject mainObject) {
        // Builds a summary JSON from one record using static lookups only, so resource, orgType
        // and the custom field settings play no part. invoice_amount is written as both
        // invoiceAmount and invoiceMoney, and total_tax_amount as both taxAmount and
        // totalTaxAmount.
        Map<String, Object> objectMap = DynamicObjectUtil.dynamicObjectToMap(mainObject);
        JSONObject result = new JSONObject();
        result.put("invoiceCode", DynamicObjectUtil.fieldToString(objectMap.get("invoice_code")));
        result.put("serialNo", DynamicObjectUtil.fieldToString(objectMap.get("serial_no")));
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(objectMap.get("invoice_no")));
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(objectMap.get("invoice_date"), "yyyy-MM-dd HH:mm:ss"));
        result.put("invoiceAmount", DynamicObjectUtil.fieldToString(objectMap.get("invoice_amount")));
        result.put("invoiceMoney", DynamicObjectUtil.fieldToString(objectMap.get("invoice_amount")));
        result.put("effectiveTaxAmount", DynamicObjectUtil.fieldToString(objectMap.get("effective_tax_amount")));

        String total_tax_amount = DynamicObjectUtil.fieldToString(objectMap.get("total_tax_amount"));
        result.put("taxAmount", total_tax_amount);
        result.put("totalTaxAmount", total_tax_amount);
        result.put("salerName", DynamicObjectUtil.fieldToString(objectMap.get("saler_name")));
        result.put("buyerTaxNo", DynamicObjectUtil.fieldToString(objectMap.get("buyer_tax_no")));
        result.put("buyerName", DynamicObjectUtil.fieldToString(objectMap.get("buyer_name")));
        Long invoiceTypeLong = DynamicObjectUtil.getDynamicObjectLongValue(objectMap.get("invoice_type"));
        result.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoiceTypeLong));
        result.put("invoiceStatus", DynamicObjectUtil.fieldToString(objectMap.get("invoice_status")));
        result.put("manageStatus", DynamicObjectUtil.fieldToString(objectMap.get("manage_status")));
        result.put("deductionPurpose", DynamicObjectUtil.fieldToString(objectMap.get("deduction_purpose")));
        // taxPeriod uses "yyyyMM" here, while setDeductionData formats the same field as
        // "yyyy-MM".
        result.put("taxPeriod", DynamicObjectUtil.fieldToString(objectMap.get("tax_period"), "yyyyMM"));
        result.put("selectTime", DynamicObjectUtil.fieldToString(objectMap.get("select_time")));
        result.put("notDeductibleType", DynamicObjectUtil.fieldToString(objectMap.get("not_deductible_type")));
        result.put("invoiceRiskLevel", DynamicObjectUtil.fieldToString(objectMap.get("invoice_risk_level")));
        result.put("invoiceSource", DynamicObjectUtil.fieldToString(objectMap.get("invoice_source")));
        result.put("domesticSaleCertNo", DynamicObjectUtil.fieldToString(objectMap.get("domestic_sale_cert_no")));
        //认证标识-查验标识
        String checkFlag = "0";
        //认证标识-选择用途
        String checkAuthenticateFlag = "0";
        //认证标识-扫描认证
        String scanAuthenticateFlag = "0";
        //选择认证时间
        String selectAuthenticateTime = "";
        //扫描认证时间
        String scanAuthenticateTime = "";
        //认证时间
        String authenticateTime = DynamicObjectUtil.fieldToString(objectMap.get("authenticate_time"));
        // 认证发票查验状态 1, 已查验 2, 已认证-选择用途 3, 已认证-扫描认证
        String authenticateFlag = DynamicObjectUtil.fieldToString(objectMap.get("authenticate_flag"));
        // For example, authenticate_flag "2" gives checkFlag "1", checkAuthenticateFlag "1" and
        // selectAuthenticateTime set to authenticate_time. "3" sets the scan flag and scan time
        // instead, and "1" sets only checkFlag. Any other value leaves every flag "0" and both
        // times empty, while authenticateFlag itself is output as the raw string.
        if ("1".equals(authenticateFlag)) {
            checkFlag = "1";
        } else if ("2".equals(authenticateFlag)) {
            checkFlag = "1";
            checkAuthenticateFlag = "1";
            selectAuthenticateTime = authenticateTime;
        } else if ("3".equals(authenticateFlag)) {
            checkFlag = "1";
            scanAuthenticateFlag = "1";
            scanAuthenticateTime = authenticateTime;
        }
        // totalAmount is added only for the HGJKS type.
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceTypeLong)) {
            result.put("totalAmount", DynamicObjectUtil.fieldToString(objectMap.get("total_amount")));
        }
        result.put("checkFlag", checkFlag);
        result.put("authenticateFlag", authenticateFlag);
        result.put("checkAuthenticateFlag", checkAuthenticateFlag);
        result.put("selectAuthenticateTime", selectAuthenticateTime);
        result.put("scanAuthenticateFlag", scanAuthenticateFlag);
        result.put("scanAuthenticateTime", scanAuthenticateTime);
        return result;
    }

    public static void main(String[] args) {
        // Prints the masked sample "1267****8811" to standard output.
        System.out.print("ddd:" + encrypt("126789088811"));
    }

    public String getResource() {
        return resource;
    }

    @SdkDeprecated
    public void setResource(String resource) {
        this.resource = resource;
    }

    /**
     * Upper bound for BigDecimal values read by getObject. There is no lower bound, so negative
     * amounts pass through.
     */
    private static BigDecimal maxAmount = new BigDecimal("9999999999999.9999999999");

    /**
     * 按目标类型取值：金额超出上限或解析失败时返回0，日期解析失败时返回null
     */
    protected <T> T getObject(Map<String, Object> map, String fieldKey, Class<T> clazz) {
        // Every return is an unchecked cast. For BigDecimal, an amount above maxAmount, such as
        // one with 14 integer digits, comes back as zero, and so does any conversion failure. For
        // Date, a non-String value makes the cast throw, which is caught and returns null. Any
        // other class returns the raw value, so a type mismatch only shows up at the caller.
        if (BigDecimal.class.isAssignableFrom(clazz)) {
            try {
                BigDecimal big = (BigDecimalUtil.transDecimal(map.get(fieldKey)));
                if (big.compareTo(maxAmount) <= 0) {
                    return (T) big;
                } else {
                    return (T) BigDecimal.ZERO;
                }
            } catch (Exception ex) {
                return (T) BigDecimal.ZERO;
            }
        } else if (Date.class.isAssignableFrom(clazz)) {
            try {
                return (T) DateUtils.getStandardDate((String) map.get(fieldKey));
            } catch (Exception ex) {
                return null;
            }
        } else {
            return (T) map.get(fieldKey);
        }
    }

    /**
     * 航空行程单：不含税金额取原发票金额，明细有金额时发票金额改取明细金额
     */
    @SdkDeprecated
    public static void updateAirInvocieAmount(Long invoiceType, Map<String, Object> mainMap, Map<String, Object> bodyMap) {
        // Applies only to AIR_INVOICE with a non-empty main map. exclude_tax_amount must be copied
        // before invoice_amount is overridden. For example, main 100 and detail 80 give
        // exclude_tax_amount 100 and invoice_amount 80, while a blank detail value leaves both at
        // 100.
        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType) && !CollectionUtils.isEmpty(mainMap)) {
            mainMap.put("exclude_tax_amount", mainMap.get("invoice_amount"));
            if (!CollectionUtils.isEmpty(bodyMap)) {
                Object value = bodyMap.get("invoice_amount");
                if (value != null && !"".equals(value.toString().trim())) {
                    mainMap.put("invoice_amount", value);
                }
            }
        }
    }

    /**
     * 销方名称或备注含代开字样时设置代开标识
     */
    public void setProxyMark(JSONObject result) {
        // Reads salerName and remark from the result, so it must run after they are filled. It
        // only ever sets proxyMark to "1" and never clears an existing value.
        if (StringUtils.isNotEmpty(result.getString("salerName")) &&
                (result.getString("salerName").contains("国家税务") || result.getString("salerName").contains("代开"))) {
            result.put("proxyMark", "1");
        }
        if (StringUtils.isNotEmpty(result.getString("remark")) && result.getString("remark").contains("代开")) {
            result.put("proxyMark", "1");
        }
    }

    public String getOrgType() {
        return orgType;
    }

    @SdkDeprecated
    public void setOrgType(String orgType) {
        this.orgType = orgType;
    }

    /**
     * A null or non-positive id does nothing. The user comes from cache, and the localized name
     * goes to receiver with the number to receiverNumber. Any exception, including a missing name,
     * is swallowed and leaves both keys absent.
     */
    private void setReceiverInfo(JSONObject result, Long receiverId) {
        try {
            if (receiverId == null || receiverId <= 0L) {
                return;
            }
            DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(receiverId, "bos_user");
            if (user != null) {
                result.put("receiver", user.getLocaleString("name").getLocaleValue());
                result.put("receiverNumber", user.getString("number"));
            }
        } catch (Exception e) {
            //do nothing
        }
    }


    /**
     * Replaces the mapping set by the factory. The value is parsed on every conversion, so a
     * change applies to later convert calls.
     */
    public void setCusFields(String cusFields) {
        this.cusFields = cusFields;
    }

    public void setExtFields(String extFields) {
        this.extFields = extFields;
    }

    private static void putTaxRecordStatus(JSONObject result, Map<String, Object> fileObject){
        result.put("recordedStatus", fileObject.get("tax_recorded_status"));
    }

    private static void putTaxRecordPurpose(JSONObject result, Map<String, Object> fileObject){
        result.put("recordedPurpose", fileObject.get("tax_recorded_purpose"));
    }

    private static void putTaxRecordTime(JSONObject result, Map<String, Object> fileObject){
        // Unlike the status and purpose helpers, which copy a null value as null, the time and
        // period helpers write "" when the source is null.
        if(fileObject.get("tax_recorded_time") != null){
            result.put("recordedTime", fileObject.get("tax_recorded_time"));
        }else{
            result.put("recordedTime", "");
        }
    }

    private static void putTaxRecordPeriod(JSONObject result, Map<String, Object> fileObject){
        if(fileObject.get("tax_recorded_period")  != null){
            result.put("recordedPeriod", fileObject.get("tax_recorded_period"));
        }else{
            result.put("recordedPeriod", "");
        }
    }

    /**
     * 设置抵扣信息数据
     */
    public static void setDeductionData(JSONObject result, Map<String, Object> fileObject) {
        // Copies deduction fields into the result. notDeductibleType is added only when
        // deductionPurpose is "2", and an empty deduction_flag is written as "0", so deductionFlag
        // is never empty.
        result.put("authenticateFlag", DynamicObjectUtil.fieldToString(fileObject.get("authenticate_flag")));
        result.put("authenticateTime", DynamicObjectUtil.fieldToString(fileObject.get("authenticate_time")));
        result.put("deductionPurpose", DynamicObjectUtil.fieldToString(fileObject.get("deduction_purpose")));
        result.put("taxPeriod", DynamicObjectUtil.fieldToString(fileObject.get("tax_period"), "yyyy-MM"));
        result.put("selectTime", DynamicObjectUtil.fieldToString(fileObject.get("select_time")));
        result.put("effectiveTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("effective_tax_amount")));

        if ("2".equals(result.getString("deductionPurpose"))) {
            result.put("notDeductibleType", DynamicObjectUtil.fieldToString(fileObject.get("not_deductible_type")));
        }
        String deduction_flag = DynamicObjectUtil.fieldToString(fileObject.get("deduction_flag"));
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(deduction_flag)) {
            deduction_flag = "0";
        }
        result.put("deductionFlag", deduction_flag);
    }

}
