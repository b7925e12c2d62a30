/*
 * Applies deduction results to invoices: selection, pre-deduction, transport deduction and
 * agricultural-product handling. Rows live in the rim_invoice main entity and in the detail entity
 * that InputInvoiceTypeEnum maps each invoice type to. Most update methods load main rows by
 * serial number, group the serial numbers by invoice type and change fields in memory. Inside one
 * required transaction they then save each type's detail rows together with the main rows, notify
 * InvoiceSelectService through informEkService and write an invoice log. Three static fixed thread
 * pools run batch work: saving downloaded invoices, bulk updates of the authentication flag, and
 * login checks per tax number. The query methods return main rows as maps, optionally merged with
 * the detail row that has the same serial number.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.model.InvoiceSelect;
import kd.imc.rim.common.ek.service.InvoiceSelectService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.tuple.Pair;

/***
 * 处理勾选、预抵扣
 */
public class DeductInvoiceOperateService {

    /**
     * Shared by all instances and by the static login check, because the pools and the login
     * method are static.
     */
    private static Log LOGGER = LogFactory.getLog(DeductInvoiceOperateService.class);


    /**
     * Key of a rim_deduction config switch. When its value is "1", the cancel modes -1, -4 and -2
     * restore pre_authenticate_flag from the latest successful selection record before the fields
     * are written.
     */
    private static final String RESET_READYSELECT_KEY = "reset_readyselect";


    /**
     * Fixed worker count for checkThreadPool; asyncSaveDownInvoice also passes it as the width
     * argument to CommonUtils.futureWait.
     */
    private static final int CHECKTHREADPOOL_SIZE = 6;

    /**
     * Runs one DeductionTableSaveTask per downloaded invoice; it is created once at class load and
     * shared by every caller.
     */
    private static ThreadPool checkThreadPool = ThreadPools.newFixedThreadPool("Down_invoice_check_thread",
            CHECKTHREADPOOL_SIZE);

    /**
     * Worker count for authenticateThreadPool, also passed to CommonUtils.futureWait in
     * updateAuthenticateFlag.
     */
    private static final int AUTHENTICATETHREADPOOL_SIZE = 6;

    /**
     * Runs the UpdateAuthenticateFlagTask batches built by updateAuthenticateFlag; it is static,
     * so concurrent calls share the same six workers.
     */
    private static ThreadPool authenticateThreadPool = ThreadPools.newFixedThreadPool("upate_authenticate_thread",
            AUTHENTICATETHREADPOOL_SIZE);

    /**
     * Read once from the rim_select config key select_login_pool_size, defaulting to 6. A later
     * config change takes effect only after the class is reloaded, because the pool below is sized
     * from this value at the same moment.
     */
    private static int THREADPOOL_SIZE = RimConfigUtils.getPageSizeFromConfig(6,
            "rim_select", "select_login_pool_size");

    /**
     * Runs the NewTaxLoginTask instances submitted by bathchCheckTaxLoginStatus; its size is
     * THREADPOOL_SIZE.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool(
            "DeductInvoiceOperateService_login", THREADPOOL_SIZE);

    static {
        // Logged once during class initialisation, so the log shows which pool size the config
        // lookup produced.
        LOGGER.info("勾选登录检测初始化线程池:{}", THREADPOOL_SIZE);
    }

    /****
     * 增值税发票勾选、预抵扣查询
     * @param qFilters
     * @param mainFields
     * @return
     */
    public List<Map<String, Object>> queryVatDeductInvoiceData(QFilter[] qFilters, String mainFields) {
        // Each main row becomes one map through DynamicObjectUtil.dynamicObjectToMap. An empty
        // query result yields an empty list, never null.
        List<Map<String, Object>> invoiceList = new ArrayList<>();
        // No detail entity is read here; only the columns named in mainFields are returned.
        DynamicObjectCollection mainCollection = queryDeductMainInvoiceData(qFilters, mainFields);
        if (!CollectionUtils.isEmpty(mainCollection)) {
            for (DynamicObject object : mainCollection) {
                Map<String, Object> map = DynamicObjectUtil.dynamicObjectToMap(object);
                invoiceList.add(map);
            }
        }
        return invoiceList;
    }

    /***
     * query main
     * @param qFilters
     * @param mainFields
     * @return
     */
    public DynamicObjectCollection queryDeductMainInvoiceData(QFilter[] qFilters, String mainFields) {
        // mainFields is passed unchanged as the select list, so rows hold only those columns.
        // Callers that go through queryDetail must include invoice_type and serial_no, because
        // queryDetail reads both.
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", mainFields, qFilters);

        return collection;
    }

    /***
     * 非增值税勾选、预抵扣查询
     * 通过查询主表，获取其他明细数据
     * @param qFilters
     * @param mainFields
     * @return
     */
    public List<Map<String, Object>> queryNoVatDedectInvoiceData(QFilter[] qFilters, String mainFields) {
        // Unlike the VAT query, each main row is combined with its type-specific detail row before
        // it is converted to a map.
        List<Map<String, Object>> invoiceList = new ArrayList<>();
        DynamicObjectCollection mainCollection = queryDeductMainInvoiceData(qFilters, mainFields);
        if (!CollectionUtils.isEmpty(mainCollection)) {
            //按主表数据查询对应的明细数据
            List<Map<String, DynamicObject>> details = queryDetail(mainCollection);
            for (Map<String, DynamicObject> map : details) {
                DynamicObject mainObj = map.get("main");
                Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObj);
                // The detail entry is null when no detail row was loaded for that serial number.
                Map<String, Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(map.get("detail"));
                Map<String, Object> xbrlMap = DynamicObjectUtil.dynamicObjectToMap(map.get("xbrl"));
                // Detail fields are merged into the main map through InvoiceConvertService.putAll,
                // so the caller receives a single flat map per invoice.
                InvoiceConvertService.putAll(mainMap, bodyMap);
                InvoiceConvertService.putAll(mainMap, xbrlMap);
                Long invoiceType;
                //invoice_type 可能是对象，也可能直接是id
                try {
                    DynamicObject invoiceTypeObj = mainObj.getDynamicObject("invoice_type");
                    invoiceType = invoiceTypeObj.getLong("id");
                } catch (Exception e) {
                    invoiceType = mainObj.getLong("invoice_type");
                }
                //更新机票金额参数
                InvoiceConvertService.updateAirInvocieAmount(invoiceType, mainMap, bodyMap);
                invoiceList.add(mainMap);
            }
        }
        return invoiceList;
    }

    /***
     * @param mainCollection 主表集合
     * @return
     */
    private static List<Map<String, DynamicObject>> queryDetail(DynamicObjectCollection mainCollection) {
        // Pre-sized to the main collection because exactly one map is added per main row.
        List<Map<String, DynamicObject>> invoiceList = new ArrayList<>(mainCollection.size());
        //组织数据结构<明细实体，流水号集合>
        Map<String, List<String>> typeSerialMap = new HashMap<>();
        // Groups serial numbers by detail entity so that each entity is loaded with a single query
        // instead of one query per invoice. Two types that map to the same entity share one list.
        for (DynamicObject obj : mainCollection) {
            Long invoiceType = obj.getLong("invoice_type");
            //获取发票类型对应的实体
            String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
            // getOrDefault followed by put creates the list on the first serial number of an
            // entity and reuses it afterwards.
            List<String> list = typeSerialMap.getOrDefault(entity, new ArrayList<>());
            list.add(obj.getString("serial_no"));
            typeSerialMap.put(entity, list);
        }
        String tenantNo = TenantUtils.getTenantNo();
        //<流水号，明细>
        Map<String, DynamicObject> bodyMap = new HashMap<>(16);
        for (Map.Entry<String, List<String>> entry : typeSerialMap.entrySet()) {
            // Loads the detail rows of one entity for the current tenant; a null result is
            // skipped.
            DynamicObject[] dynamics = InvoiceQueryService.loadBySerialNo(entry.getKey(), tenantNo,
                    entry.getValue().toArray(new String[entry.getValue().size()]));
            if (dynamics != null) {
                for (DynamicObject obj : dynamics) {
                    // Indexed by serial number. If two detail rows share a serial number, the one
                    // loaded later replaces the earlier one.
                    bodyMap.put(obj.getString("serial_no"), obj);
                }
            }
        }
        // Output keeps the order of mainCollection, and each detail lookup falls back to null when
        // nothing was found.
        for (DynamicObject object : mainCollection) {
            String serialNo = object.getString("serial_no");
            Map<String, DynamicObject> map = new HashMap<>(4);
            map.put("main", object);
            map.put("detail", bodyMap.get(serialNo));
            invoiceList.add(map);
        }
        return invoiceList;
    }

    /***
     *
     * @param updateSelectInvoiceArray 更新勾选信息发票数组
     * @param deductibleMode 更新预抵扣或者勾选
     */
    @SdkDeprecated
    public void updateBatchSelectedInvoice(JSONArray updateSelectInvoiceArray, String deductibleMode) {
        // Passes a null tax number. isSetHgjksTaxNo therefore always returns false on this path,
        // and buyer or department tax numbers are never filled in.
        updateBatchSelectedInvoice(updateSelectInvoiceArray, deductibleMode, null);
    }

    /***
     *
     * @param updateSelectInvoiceArray 更新勾选信息发票数组
     * @param deductibleMode 更新预抵扣或者勾选
     * @param taxNo 税号
     */
    public void updateBatchSelectedInvoice(JSONArray updateSelectInvoiceArray, String deductibleMode, String taxNo) {
        // The whole input array is logged before any processing.
        LOGGER.info("更新抵扣勾选/预抵扣参数:" + updateSelectInvoiceArray);
        // A null or empty array returns without touching the database.
        if (!CollectionUtils.isEmpty(updateSelectInvoiceArray)) {
            Map<String, JSONObject> invoiceMap = new HashMap<>(8);
            List<String> serialNoList = new ArrayList<>(8);
            //通过流水号查询发票
            for (int i = 0; i < updateSelectInvoiceArray.size(); i++) {
                JSONObject example = updateSelectInvoiceArray.getJSONObject(i);
                // Blank deduction_purpose defaults to 1 and blank manage_status to 0. The caller's
                // JSON objects are changed in place, and the same objects are read again for the
                // detail rows.
                if (StringUtils.isBlank(example.get("deduction_purpose"))) {
                    example.put("deduction_purpose", 1);
                }
                if (StringUtils.isBlank(example.get("manage_status"))) {
                    example.put("manage_status", 0);
                }
                String serialNo = example.getString("serial_no");
                serialNoList.add(serialNo);
                // With a repeated serial number, the later JSON object wins in invoiceMap, while
                // serialNoList keeps every occurrence for the load and the notification.
                invoiceMap.put(serialNo, example);
            }
            String tenantNo = TenantUtils.getTenantNo();
            // Main rows are matched to input objects by serial number within the current tenant;
            // serial numbers with no stored invoice are simply absent from the result.
            DynamicObject[] mainDynamicObjects = InvoiceQueryService.loadAllBySerialNo("rim_invoice", tenantNo, serialNoList);
            //初始化保存发票服务
            InvoiceSaveService service = new InvoiceSaveService();
            String presetDeductionPurpose = "";//预处理推送勾选之前原预抵扣类型
            // Both settings are read once per call and then passed into every setUpdateSelectValus
            // invocation.
            String resetReadyselect = RimConfigUtils.getConfig("rim_deduction", RESET_READYSELECT_KEY);
            // When this rim_deduction value is "1", setUpdateSelectValus skips its comparison of
            // operate_time against the stored tax_operatetime.
            String compareOptimeConfig = ImcConfigUtil.getValue("rim_deduction", "not_compare_optime");
            if (mainDynamicObjects != null && mainDynamicObjects.length > 0) {
                // Collects, per serial number, the JSON text that setUpdateSelectValus builds;
                // after a successful save it is handed to InvoiceLog under deduct_authenticate.
                Map<String, String> invoiceInfo = Maps.newHashMap();
                //对发票类型分组
                Map<Long, List<String>> typeMap = new HashMap<>(8);
                for (DynamicObject mainDynamicObject : mainDynamicObjects) {
                    String mainSerialNo = mainDynamicObject.getString("serial_no");
                    Long typeId = mainDynamicObject.getLong("invoice_type_id");
                    List<String> list = typeMap.getOrDefault(typeId, new ArrayList<>(8));
                    list.add(mainSerialNo);
                    typeMap.put(typeId, list);
                    JSONObject mainExample = invoiceMap.get(mainSerialNo);
                    presetDeductionPurpose = mainDynamicObject.getString("preset_deduction_purpose");
                    // Only the cancel modes -1, -4 and -2 copy cancel_select_type from the input
                    // and, when the reset switch is on, look up the previous pre-authentication
                    // flag.
                    if ("-1".equals(deductibleMode) || "-4".equals(deductibleMode) || "-2".equals(deductibleMode)) {
                        mainDynamicObject.set("cancel_select_type", mainExample.getString("cancel_select_type"));
                        if (StringUtils.equals("1", resetReadyselect)) {
                            // Writes the looked-up flag into the input object. If that flag is
                            // "4", setUpdateSelectValus sets authenticate_flag to "4" and skips
                            // every other field; an empty string means no earlier successful
                            // record was found.
                            mainExample.put("pre_authenticate_flag", getPreAuthenticateFlag(mainSerialNo));
                        }
                    }
                    // Fields on the main row are set before setMainInvoiceInfo runs, so any values
                    // it derives are based on the updated selection state.
                    setUpdateSelectValus(mainExample, mainDynamicObject, presetDeductionPurpose, invoiceInfo, compareOptimeConfig);

                    String authenticateFlag = mainExample.getString("authenticate_flag");
                    // Only customs-payment invoices (HGJKS) get a buyer tax number, and only under
                    // the conditions checked in isSetHgjksTaxNo.
                    if (InputInvoiceTypeEnum.HGJKS.getCode().equals(typeId) && this.isSetHgjksTaxNo(mainDynamicObject.getString("buyer_tax_no"), taxNo, authenticateFlag)) {
                        mainDynamicObject.set("buyer_tax_no", taxNo);
                    }
                    //设置其他字段
                    service.setMainInvoiceInfo(mainDynamicObject);
                }
                //查询明细数据
                try (TXHandle h = TX.required()) {
                    try {
                        for (Map.Entry<Long, List<String>> entry : typeMap.entrySet()) {
                            // Skips empty map entries before resolving a type id to its entity.
                            if (ObjectUtils.isEmpty(entry)) {
                                continue;
                            }
                            String entity = InputInvoiceTypeEnum.getEntity(entry.getKey());
                            // Loads the detail rows of one type by the serial numbers collected
                            // above.
                            DynamicObject[] invoiceList = InvoiceQueryService.loadAllBySerialNo(entity, tenantNo, entry.getValue());
                            if (ArrayUtils.isEmpty(invoiceList)) {
                                continue;
                            }
                            for (DynamicObject bodyDynamicObject : invoiceList) {
                                String bodySerialNo = bodyDynamicObject.getString("serial_no");
                                JSONObject bodyExample = invoiceMap.get(bodySerialNo);
                                // The detail row receives the same values as its main row,
                                // including the early-return rules, so both records show the same
                                // selection state.
                                setUpdateSelectValus(bodyExample, bodyDynamicObject, presetDeductionPurpose, invoiceInfo, compareOptimeConfig);
                                // On the customs detail entity the tax number goes into
                                // dept_tax_no rather than buyer_tax_no, and the same
                                // isSetHgjksTaxNo rule applies.
                                if ("rim_inv_custom".equals(entity) && isSetHgjksTaxNo(bodyDynamicObject.getString("dept_tax_no"), taxNo, bodyExample.getString("authenticate_flag"))) {
                                    bodyDynamicObject.set("dept_tax_no", taxNo);
                                }
                            }
                            //更新明细子表
                            SaveServiceHelper.save(invoiceList);
                        }

                        // 更新主表
                        SaveServiceHelper.save(mainDynamicObjects);
                        // 更新完发票表后通知二开系统
                        informEkService(serialNoList, deductibleMode);
                        // The log write runs on a separate one-shot thread that carries the
                        // request context. It is outside the transaction and is not undone if a
                        // later step fails.
                        ThreadPools.executeOnceIncludeRequestContext("DeductInvoiceOperateService.saveInvoiceLog3", () -> InvoiceLog
                                .insert("deduct_authenticate", invoiceInfo));
                    } catch (Throwable e) {
                        // Marks the transaction for rollback before rethrowing, so the caller
                        // still receives the original error.
                        h.markRollback();
                        throw e;
                    }
                }
            }
        }

    }

    private boolean isSetHgjksTaxNo(String buyerTaxNo, String taxNo, String authenticateFlag) {
        // True only when the stored tax number is empty, a non-empty tax number was supplied, and
        // the new flag is "0" or "1". For example, an empty stored value, the supplied tax number
        // and flag "1" give true; flag "2" gives false.
        return StringUtils.isEmpty(buyerTaxNo) && StringUtils.isNotEmpty(taxNo) && (
                "0".equals(authenticateFlag)
                        || "1".equals(authenticateFlag));
    }


    /**
     * <获取最近一次勾选成功记录的预勾选认证状态>
     *
     * @param serialNo
     * @return
     */
    private String getPreAuthenticateFlag(String serialNo) {
        // Stays empty when no matching record exists, and callers treat an empty value as "do not
        // override".
        String preAuthenticateFlag = "";
        // Only records whose select_result and select_status are both "1" are considered.
        QFilter selectAccountFilter = new QFilter("serial_no", "=", serialNo)
                .and("select_result", "=", "1")
                .and("select_status", "=", "1");
        // Sorted by update_time descending and limited to one row, so only the most recent
        // successful record is read.
        DynamicObjectCollection querys = QueryServiceHelper.query("rim_select_account", "pre_authenticate_flag",
                selectAccountFilter.toArray(), "update_time desc", 1);

        if (!CollectionUtils.isEmpty(querys)) {
            preAuthenticateFlag = querys.get(0).getString("pre_authenticate_flag");
        }
        return preAuthenticateFlag;
    }

    private void setUpdateSelectValus(JSONObject example, DynamicObject dynamicObject, String presetDeductionPurpose, Map<String, String> invoiceInfo, String compareOptimeConfig) {
        // Collects the values written to the invoice log entry for this serial number; the entry
        // is added only on the paths that reach a put into invoiceInfo.
        JSONObject info = new JSONObject();
        String serialNo = example.getString("serial_no");
        // modifytime is set before any early return, so even a row whose selection fields are left
        // alone is saved with a new modification time.
        dynamicObject.set("modifytime", new Date());
        String authenticateFlag = example.getString("authenticate_flag");
        info.put("traceId", RequestContext.get().getTraceId());
        // A "1" without a tax_period does not overwrite a row already at "1", "2" or "3". For
        // example, input flag "1" with an empty tax_period on a row stored as "2" returns here,
        // and the row keeps "2" and gets no log entry.
        if ("1".equals(authenticateFlag)) {
            if (StringUtils.isEmpty(example.getString("tax_period"))) {
                String preAuthenticate = dynamicObject.getString("authenticate_flag");
                if ("1".equals(preAuthenticate)
                        || "2".equals(preAuthenticate)
                        || "3".equals(preAuthenticate)) {
                    return;
                }
            }
        }

        info.put("authenticateFlag", authenticateFlag);
        // Pre-authentication flag "4", set by the cancel path above, wins over the input's
        // authenticate_flag; the other fields are left unchanged.
        String preAuthenticateFlag = example.getString("pre_authenticate_flag");
        if (StringUtils.equals("4", preAuthenticateFlag)) {
            dynamicObject.set("authenticate_flag", preAuthenticateFlag);
            invoiceInfo.put(serialNo, info.toJSONString());
            return;
        }
        // Unless the config disables it, an older operate_time is ignored. For example, a stored
        // tax_operatetime later than the incoming operate_time returns here, so a stale result
        // cannot overwrite a newer one. An equal or later time is stored as the new
        // tax_operatetime.
        Date operateTime = example.getDate("operate_time");
        if (operateTime != null && !"1".equals(compareOptimeConfig)) {
            Date taxOperatetime = dynamicObject.getDate("tax_operatetime");
            if (taxOperatetime != null && operateTime.compareTo(taxOperatetime) < 0) {
                return;
            } else {
                dynamicObject.set("tax_operatetime", operateTime);
            }
        }

        // Reached only after the guards above; the input flag is written even when it is null.
        dynamicObject.set("authenticate_flag", authenticateFlag);
        // Flags "1" and "4" mean the invoice is selected, so selection time, management status,
        // effective tax, tax period and purpose are filled in. Any other flag clears them in the
        // else branch.
        if ("1".equals(authenticateFlag) || "4".equals(authenticateFlag)) {
            if (example.getDate("select_time") != null) {
                dynamicObject.set("select_time", example.getDate("select_time"));
            }
            dynamicObject.set("manage_status", example.getString("manage_status"));
            // An explicit effective_tax_amount from the input wins; it is written as a string and
            // converted by the entity field.
            if (StringUtils.isNotEmpty(example.getString("effective_tax_amount"))) {
                dynamicObject.set("effective_tax_amount",
                        example.getString("effective_tax_amount"));
            } else {
                BigDecimal effective_tax_amount = dynamicObject.getBigDecimal("effective_tax_amount");
                // When no amount is supplied and the stored amount is zero, the row's
                // total_tax_amount or tax_amount field, as read by CommonUtils.getJsonValue,
                // becomes the effective tax.
                if (effective_tax_amount.compareTo(BigDecimal.ZERO) == 0) {
                    Map<String, Object> map = DynamicObjectUtil.dynamicObjectToMap(dynamicObject);
                    dynamicObject.set("effective_tax_amount", CommonUtils
                            .getJsonValue(map, BigDecimal.class, "total_tax_amount",
                                    "tax_amount"));
                }
            }
            String taxPeriod = example.getString("tax_period");
            if (StringUtils.isNotEmpty(taxPeriod)) {
                // tax_period arrives as a six-digit year-month string and is parsed with the
                // pattern yyyyMM into a date.
                dynamicObject.set("tax_period", DateUtils.stringToDate(taxPeriod, "yyyyMM"));
            }
            String deductionPurpose = example.getString("deduction_purpose");
            info.put("deductionPurpose", deductionPurpose);
            dynamicObject.set("deduction_purpose", deductionPurpose);
            String notDeductibleType = example.getString("not_deductible_type");
            // Purpose "2" keeps or sets the not-deductible reason when one is supplied; every
            // other purpose clears it so that no stale reason remains.
            if ("2".equals(deductionPurpose)) {
                if (StringUtils.isNotEmpty(notDeductibleType)) {
                    dynamicObject.set("not_deductible_type", notDeductibleType);
                    info.put("notDeductibleType", notDeductibleType);
                }
            } else {
                dynamicObject.set("not_deductible_type", null);
            }
        } else {
            // Clearing branch: selection time, tax period and not-deductible reason are removed,
            // and the purpose falls back to preset_deduction_purpose or an empty string.
            dynamicObject.set("select_time", null);
            dynamicObject.set("tax_period", null);
            dynamicObject.set("not_deductible_type", null);
            if (StringUtils.isNotEmpty(presetDeductionPurpose)) {
                dynamicObject.set("deduction_purpose", presetDeductionPurpose);
            } else {
                dynamicObject.set("deduction_purpose", "");
            }
        }
        // The log entry is recorded only when the method reaches this point or the "4"
        // short-circuit.
        invoiceInfo.put(serialNo, info.toJSONString());
    }

    /***
     * @param authenticateFlag 认证状态
     * @param taxNo 所更新的纳税人税号
     * @param taxPeriod 所更新的税期
     * @param deductionPurposes 抵扣用途
     */
    public void updateAuthenticateFlag(String authenticateFlag, String taxNo, Date taxPeriod,
                                       String[] deductionPurposes) {
        // Delegates with a null operate time, which is passed on unchanged to every
        // UpdateAuthenticateFlagTask.
        updateAuthenticateFlag(authenticateFlag, taxNo, taxPeriod, null, deductionPurposes);
    }

    /***
     * @param authenticateFlag 认证状态
     * @param taxNo 所更新的纳税人税号
     * @param taxPeriod 所更新的税期
     * @param operateTime 操作时间
     * @param deductionPurposes 抵扣用途
     */
    public void updateAuthenticateFlag(String authenticateFlag, String taxNo, Date taxPeriod, Date operateTime,
                                       String[] deductionPurposes) {
        // Selects invoices of one buyer tax number and tax period whose purpose is among
        // deductionPurposes, within the current tenant.
        QFilter filter1 = new QFilter("buyer_tax_no", "=", taxNo);
        QFilter filter2 = null;
        QFilter filter3 = new QFilter("tax_period", "=", taxPeriod);
        // A target flag of "2" picks rows currently at "1", and any other target picks rows
        // currently at "2". For example, updateAuthenticateFlag("2", ...) moves selected invoices
        // to flag "2" through the tasks, while "1" moves them back.
        if ("2".equals(authenticateFlag)) {
            filter2 = new QFilter("authenticate_flag", "=", "1");
        } else {
            filter2 = new QFilter("authenticate_flag", "=", "2");
        }
        String tenantNo = TenantUtils.getTenantNo();
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter purposeFilter = new QFilter("deduction_purpose", "in", deductionPurposes);
        QFilter[] filterArray = new QFilter[] { tenantFilter, filter1, filter2, filter3, purposeFilter };
        // Only ids are queried here; loading and saving the rows happens inside
        // UpdateAuthenticateFlagTask.
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "id", filterArray);
        if (CollectionUtils.isEmpty(collection)) {
            return;
        }
        // The raw cast turns the id stream into a plain object list for ListUtils.splitList.
        List<Object> ids = (List) collection.stream().map(s -> s.get("id")).collect(Collectors.toList());
        List<Future<Boolean>> futureList = new ArrayList<>(collection.size());
        int index = 1;
        long start = System.currentTimeMillis();
        LOGGER.info("统计表操作更新发票开始:{}", taxNo);
        // Batch size comes from the rim_deduction config key update_authenticateflag_size and
        // defaults to 150.
        int pageSize = RimConfigUtils.getPageSizeFromConfig(150, "rim_deduction", "update_authenticateflag_size");
        List<List<Object>> lists = ListUtils.splitList(ids, pageSize);
        // The query rows are no longer needed once the ids are extracted, so the collection is
        // emptied before the batches run.
        collection.clear();
        if (CollectionUtils.isEmpty(lists)) {
            return;
        }
        for (List<Object> idList : lists) {
            // Each batch becomes one task that carries the current RequestContext, because it runs
            // on a pool thread.
            UpdateAuthenticateFlagTask updateTask = new UpdateAuthenticateFlagTask(RequestContext.get(), idList, authenticateFlag, operateTime);
            futureList.add(authenticateThreadPool.submit(updateTask));
            // CommonUtils.futureWait receives the futures, the pool size and the number of tasks
            // submitted so far; this is called after every submit.
            CommonUtils.futureWait(futureList, AUTHENTICATETHREADPOOL_SIZE, index);
            index++;
        }
        // After the loop it is called once more with the pool size in place of the count, before
        // the elapsed time is logged.
        CommonUtils.futureWait(futureList, AUTHENTICATETHREADPOOL_SIZE, AUTHENTICATETHREADPOOL_SIZE);
        LOGGER.info("统计表操作更新发票结束:{},耗时:{}", taxNo, (System.currentTimeMillis() - start));
    }

    /***
     * dmc查询返回数据批量保存,异步线程处理
     * @param invoiceList 发票报文
     * @param orgId 企业id
     * @param userId
     **/
    public void saveDownInvoice(List<JSONObject> invoiceList, Long orgId, String userId) {
        // Delegates with an empty tax number, which reaches asyncSaveDownInvoice and the
        // buyer-info lookup.
        saveDownInvoice(invoiceList, orgId, userId, "");
    }

    /***
     * dmc查询返回数据批量保存
     * @param invoiceList 发票报文
     * @param orgId 企业id
     * @param userId
     **/
    public void asyncSaveDownInvoice(List<JSONObject> invoiceList, Long orgId, String userId) {
        // Synchronous variant with an empty tax number; it returns only after the final wait on
        // the save tasks.
        asyncSaveDownInvoice(invoiceList, orgId, userId, "");
    }

    /***
     * dmc查询返回数据批量保存,异步线程处理
     * @param invoiceList 发票报文
     * @param orgId 企业id
     * @param userId
     * @param taxNo 查询税号
     **/
    public void saveDownInvoice(List<JSONObject> invoiceList, Long orgId, String userId, String taxNo) {
        // A null or empty list does nothing. Otherwise the work moves to a one-shot thread that
        // keeps the request context, and this method returns immediately.
        if (!CollectionUtils.isEmpty(invoiceList)) {
            ThreadPools.executeOnceIncludeRequestContext("AsyncSaveInvoiceRun", () -> {
                asyncSaveDownInvoice(invoiceList, orgId, userId, taxNo);
            });
        }
    }

    /***
     * dmc查询返回数据批量保存
     * @param invoiceList 发票报文
     * @param orgId 企业id
     * @param userId
     * @param taxNo 查询税号
     **/
    public void asyncSaveDownInvoice(List<JSONObject> invoiceList, Long orgId, String userId, String taxNo) {
        // Calls size() on the list straight away, so the list must not be null here, unlike the
        // guarded asynchronous entry point.
        LOGGER.info("税盘下载发票数量：" + invoiceList.size());
        // The add_buyer_info switch and the company name for taxNo are read once and reused for
        // every invoice.
        String addFlag = RimConfigUtils.getConfig("rim_deduction", "add_buyer_info");
        String companyName = TenantUtils.getCompanyNameByTaxNo(taxNo);
        long start = System.currentTimeMillis();
        List<Future<Boolean>> futureList = new ArrayList<>(invoiceList.size());
        int index = 1;
        for (JSONObject invoice : invoiceList) {
            // Every invoice is tagged with the organisation id and that organisation's tax number
            // before the collection and buyer details are set.
            invoice.put("org_id", orgId);
            invoice.put("taxNo", TenantUtils.getTaxNoByOrgId(orgId));
            // 设置采集方式
            DeductionUtils.setTaxDownCollectInfo(invoice);
            // 设置企业信息
            DeductionUtils.addBuyerInfo(invoice, taxNo, companyName, addFlag);
            // For invoices imported from a tax Excel file that lack a buyer tax number, buyer
            // details are filled from the organisation's own tax number, with the add flag forced
            // to "1".
            if (CollectTypeEnum.TAX_EXCEL_IMPORT.getName().equals(invoice.getString("resource"))) {
                InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
                String buyerTaxNo = invoice.getString("buyerTaxNo");
                if (kd.imc.rim.common.utils.StringUtils.isEmpty(buyerTaxNo)) {
                    String taxNoByOrgId = TenantUtils.getTaxNoByOrgId(orgId);
                    companyName = TenantUtils.getCompanyNameByTaxNo(taxNoByOrgId);
                    // 设置企业信息
                    DeductionUtils.addBuyerInfo(invoice, taxNoByOrgId, companyName, "1");
                }
            }
            // One save task per invoice, each carrying the request context, org id and user id; it
            // runs on checkThreadPool.
            DeductionTableSaveTask saveTask = new DeductionTableSaveTask(RequestContext.get(), invoice, orgId, userId);
            futureList.add(checkThreadPool.submit(saveTask));
            // Called after each submit with the running index, as in updateAuthenticateFlag.
            CommonUtils.futureWait(futureList, CHECKTHREADPOOL_SIZE, index);
            index++;
        }
        // Final call with the pool size before the elapsed time is logged.
        CommonUtils.futureWait(futureList, CHECKTHREADPOOL_SIZE, CHECKTHREADPOOL_SIZE);
        LOGGER.info("税盘下载{}张发票保存耗时:{}", invoiceList.size(), (System.currentTimeMillis() - start));
    }

    /**
     * 判断是否更新下载的发票
     *
     * @param saveService 保存发票服务
     * @param invoiceType 发票类型
     * @param invoice     发票数据
     * @return
     */
    public Pair<Boolean, String> isUpdateDownInvoice(InvoiceSaveService saveService, Long invoiceType, JSONObject invoice) {
        // Delegates unchanged to the static DeductionDownService method; nothing is added here.
        return DeductionDownService.isUpdateDownInvoice(saveService, invoiceType, invoice);
    }

    /**
     * 处理全电发票下载/勾选结果更新
     *
     * @param service 发票保存服务
     * @param invoiceJson 发票数据
     */
    public String handleTaxFullInvoice(InvoiceSaveService service, JSONObject invoiceJson) {
        // Delegates unchanged to DeductionDownService and returns its result string.
        return DeductionDownService.handleTaxFullInvoice(service, invoiceJson);
    }

    /**
     * <p>根据流水号传输抵扣</p >
     *
     * @param serialNos              流水号集合
     * @param transportDeduction     传输抵扣方式
     * @param taxPeriod              进项税额抵扣年份和月份
     * @param deductibleMode         抵扣方式
     * @param selectOperaType        勾选操作方式
     */
    @SdkDeprecated
    public JSONObject transportDeductBySerialNo(List<String> serialNos, String transportDeduction, Date taxPeriod,
                                                String deductibleMode,
                                                String selectOperaType) {
        // Generates a new batch number with the prefix DEDUCT and always saves selection records.
        return transportDeductBySerialNo(serialNos, transportDeduction, taxPeriod, deductibleMode, UUID.getBatchNo("DEDUCT"), selectOperaType, true);
    }

    /**
     * <p>根据流水号传输抵扣</p >
     *
     * @param serialNos              流水号集合
     * @param transportDeduction     传输抵扣方式
     * @param taxPeriod              进项税额抵扣年份和月份
     * @param deductibleMode         抵扣方式
     * @param batchNo                批号
     * @param selectOperaType        勾选操作方式
     * @param saveAccount            是否保存勾选记录
     */
    public JSONObject transportDeductBySerialNo(List<String> serialNos, String transportDeduction, Date taxPeriod,
                                                String deductibleMode, String batchNo,
                                                String selectOperaType, boolean saveAccount) {
        // Holds only the one batch number given, added after the database work.
        JSONArray batchNoArr = new JSONArray();
        // The tax period is normalised to the first day of its month, so every stored tax_period
        // and selection record uses the month start.
        taxPeriod = DateUtils.getFirstDateOfMonth(taxPeriod);
        // Created as success up front; failures surface as exceptions, and when no invoice matches
        // the result still reports success with the batch number.
        JSONObject result = ResultContant.createSuccessJSONObject();
        String tenantNo = TenantUtils.getTenantNo();
        InvoiceSaveService saveService = new InvoiceSaveService();
        DynamicObject[] mainDynamicObjects = InvoiceQueryService.loadAllBySerialNo("rim_invoice", tenantNo,
                serialNos);
        // No matching main rows means no saves, no notification and no selection records.
        if (!ObjectUtils.isEmpty(mainDynamicObjects)) {

            Map<Long, List<String>> typeMap = new HashMap<>(8);
            Map<String, BigDecimal> taxAmountMap = new HashMap<>(8);
            for (DynamicObject mainDynamicObject : mainDynamicObjects) {
                String serialNo = mainDynamicObject.getString("serial_no");
                Long typeId = mainDynamicObject.getLong("invoice_type_id");
                // Groups serial numbers by invoice type for the detail loads inside the
                // transaction.
                List<String> list = typeMap.get(typeId);
                if (list == null) {
                    list = new ArrayList<>(8);
                }
                list.add(serialNo);
                typeMap.put(typeId, list);
                // 税额
                BigDecimal taxAmount = mainDynamicObject.getBigDecimal("total_tax_amount");
                taxAmountMap.put(serialNo, taxAmount);
                // 设置主表传输抵扣信息
                setTransportDeductValue(mainDynamicObject, transportDeduction, taxPeriod, taxAmount);
                // Transport mode "2" skips setMainInvoiceInfo; modes "1" and the clearing modes
                // run it on the updated row.
                if (!"2".equals(transportDeduction)) {
                    saveService.setMainInvoiceInfo(mainDynamicObject);
                }
                // Only the cancel mode -6 records how the selection was cancelled.
                if ("-6".equals(deductibleMode)) {
                    mainDynamicObject.set("cancel_select_type", selectOperaType);
                }
            }

            // Main rows, detail rows, the notification and the selection-record hand-off share one
            // required transaction; only the log runs outside it.
            try (TXHandle h = TX.required()) {
                try {
                    // 更新主表
                    SaveServiceHelper.save(mainDynamicObjects);
                    for (Map.Entry<Long, List<String>> entry : typeMap.entrySet()) {
                        String entity = InputInvoiceTypeEnum.getEntity(entry.getKey());
                        DynamicObject[] invoiceList = InvoiceQueryService.loadBySerialNo(entity, tenantNo, entry.getValue());
                        if (ArrayUtils.isEmpty(invoiceList)) {
                            continue;
                        }
                        for (DynamicObject mainDynamicObject : invoiceList) {
                            String serialNo = mainDynamicObject.getString("serial_no");
                            // Detail rows get the same transport values, using the main row's tax
                            // amount as the fallback for effective tax.
                            setTransportDeductValue(mainDynamicObject, transportDeduction, taxPeriod,
                                    taxAmountMap.get(serialNo));
                        }
                        // 更新明细子表
                        SaveServiceHelper.save(invoiceList);
                    }
                    // 发票操作逻辑基本完成，数据已存到数据库，可通知二开系统
                    informEkService(serialNos, deductibleMode);

                    // Selection records are written only when saveAccount is true; the deprecated
                    // overload always passes true.
                    if (saveAccount) {
                        saveAccountLog(serialNos, taxPeriod, batchNo, deductibleMode, selectOperaType);
                    }

                    JSONObject info = new JSONObject();
                    info.put("transportDeduction", transportDeduction);
                    info.put("traceId", RequestContext.get().getTraceId());
                    // Logged on a separate thread under transport_deduction with the transport
                    // mode and trace id; not rolled back with the transaction.
                    ThreadPools.executeOnceIncludeRequestContext("DeductInvoiceOperateService.saveInvoiceLog2", () -> InvoiceLog
                            .insert("transport_deduction", serialNos, info.toJSONString()));
                } catch (Throwable e) {
                    h.markRollback();
                    throw e;
                }
            }
        }
        // The batch number is returned even when no invoice was found, so callers can always read
        // batchNoList.
        batchNoArr.add(batchNo);
        result.put("batchNoList", batchNoArr);
        return result;
    }

    /**
     * <保存勾选结果>
     *
     * @param serialNos
     * @param taxPeriod
     * @param batchNo
     * @param deductibleMode
     * @param selectOperaType
     */
    private void saveAccountLog(List<String> serialNos, Date taxPeriod, String batchNo, String deductibleMode,
                                String selectOperaType) {
        // Builds one pending record per serial number and hands the list to SelectAccountService
        // to save asynchronously with the normalised tax period.
        JSONArray selectAccountList = getTransportAccount(serialNos, batchNo, deductibleMode, selectOperaType);
        SelectAccountService selectAccountService = new SelectAccountService();
        selectAccountService.asyncSaveSelectAccount(selectAccountList, taxPeriod);
    }

    public JSONArray getTransportAccount(List<String> serialNos, String batchNo, String deductibleMode,
                                         String selectOperaType) {
        // One record per serial number, duplicates included. The deduction_purpose field receives
        // the deductible mode, and select_status "0", select_result "1" and handle_status "1" are
        // fixed values.
        JSONArray selectAccountList = new JSONArray();

        for (String serialNo : serialNos) {
            JSONObject account = new JSONObject();
            account.put("batch_no", batchNo);
            account.put("serial_no", serialNo);
            account.put("deduction_purpose", deductibleMode);
            account.put("select_status", "0");
            account.put("select_result", "1");
            account.put("select_opera_type", selectOperaType);
            account.put("handle_status", "1");
            selectAccountList.add(account);
        }
        return selectAccountList;
    }

    /**
     * <设置传输抵扣操作值>
     *
     * @param dynamicObject
     * @param transportDeduction 传输抵扣方式
     * @param taxPeriod          抵扣税期
     * @param taxAmount          税额
     */
    private void setTransportDeductValue(DynamicObject dynamicObject, String transportDeduction, Date taxPeriod,
                                         BigDecimal taxAmount) {
        // Modes "1" and "2" set transport mode, authentication time, tax period and effective tax.
        // Any other value records the mode and clears authentication time and tax period, leaving
        // effective tax as stored.
        if ("1".equals(transportDeduction) || "2".equals(transportDeduction)) {
            dynamicObject.set("transport_deduction", transportDeduction);
            dynamicObject.set("authenticate_time", new Date());
            dynamicObject.set("tax_period", taxPeriod);
            // The stored amount is normalised by BigDecimalUtil.transDecimal before the zero
            // check.
            BigDecimal effective_tax_amount = BigDecimalUtil
                    .transDecimal(dynamicObject.getBigDecimal("effective_tax_amount"));
            // A zero effective tax is replaced by the main row's tax amount. For example, stored 0
            // with total_tax_amount 13.00 stores 13.00, while a stored 9.00 is kept.
            if (effective_tax_amount.compareTo(BigDecimal.ZERO) == 0) {
                effective_tax_amount = taxAmount;
            }
            dynamicObject.set("effective_tax_amount", effective_tax_amount);
            dynamicObject.set("modifytime", new Date());
        } else {
            dynamicObject.set("transport_deduction", transportDeduction);
            dynamicObject.set("authenticate_time", null);
            dynamicObject.set("tax_period", null);
            dynamicObject.set("modifytime", new Date());
        }
    }

    /**
     * <更新即将勾选的发票状态>
     *
     * @param serialNoStatusMap 流水号认证标记集合
     */
    public void updateMainInvoiceSelecting(Map<String, String> serialNoStatusMap) {
        // Default operation "1" marks invoices as being selected.
        updateMainInvoiceSelecting(serialNoStatusMap, "1");
    }

    /**
     * <更新即将勾选的发票状态>
     *
     * @param serialNoStatusMap 流水号认证标记集合
     * @param operateType       操作类型，1更新勾选中，0恢复勾选中
     */
    public void updateMainInvoiceSelecting(Map<String, String> serialNoStatusMap, String operateType) {
        // Delegates with an empty selection operation type, so auto_select_num is not incremented.
        updateMainInvoiceSelecting(serialNoStatusMap, operateType, "");
    }

    /**
     * <更新即将勾选的发票状态>
     *
     * @param serialNoStatusMap 流水号认证标记集合
     * @param operateType       操作类型，1更新勾选中，0恢复勾选中
     * @param selectOperaType   勾选操作方式，2为自动勾选
     */
    public void updateMainInvoiceSelecting(Map<String, String> serialNoStatusMap, String operateType, String selectOperaType) {
        // Keys are serial numbers and values are the authentication flags to write; an empty or
        // null map does nothing.
        if (!CollectionUtils.isEmpty(serialNoStatusMap)) {
            QFilter serialNoFilter = new QFilter("serial_no", "in", serialNoStatusMap.keySet());
            QFilter authenticateFilter = null;
            // Operation "0" restores only rows currently at flag "5"; for any other operation
            // authenticateFilter stays null and no flag condition is built.
            if ("0".equals(operateType)) {
                authenticateFilter = new QFilter("authenticate_flag", "=", "5");
            }
            String tenantNo = TenantUtils.getTenantNo();
            QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "id",
                    new QFilter[] { tenantFilter, serialNoFilter, authenticateFilter });
            DynamicObject[] mainDynamicObjects = null;
            if (!CollectionUtils.isEmpty(collection)) {
                // The query returns only ids, so the full entity objects are loaded by id before
                // they can be modified and saved.
                Object[] idArray = collection.stream().map(s -> s.get("id")).toArray();
                mainDynamicObjects = BusinessDataServiceHelper.load(idArray,
                        EntityMetadataCache.getDataEntityType("rim_invoice"));
            }
            //初始化保存发票服务
            InvoiceSaveService service = new InvoiceSaveService();
            if (mainDynamicObjects != null && mainDynamicObjects.length > 0) {
                //对发票类型分组
                Map<Long, List<String>> typeMap = new HashMap<>(8);
                for (DynamicObject mainDynamicObject : mainDynamicObjects) {
                    String mainSerialNo = mainDynamicObject.getString("serial_no");
                    Long typeId = mainDynamicObject.getLong("invoice_type_id");
                    List<String> list = typeMap.getOrDefault(typeId, new ArrayList<>(8));
                    list.add(mainSerialNo);
                    typeMap.put(typeId, list);
                    // Writes the flag given for this serial number, with "0" as the fallback when
                    // the map holds no value for it.
                    mainDynamicObject.set("authenticate_flag", serialNoStatusMap.getOrDefault(
                            mainDynamicObject.getString("serial_no"), "0"));
                    mainDynamicObject.set("modifytime", new Date());
                    //设置其他字段
                    service.setMainInvoiceInfo(mainDynamicObject);
                    //自动勾选次数+1
                    if ("2".equals(selectOperaType)) {
                        int autoSelectNum = mainDynamicObject.getInt("auto_select_num");
                        mainDynamicObject.set("auto_select_num", autoSelectNum + 1);
                    }
                }
                //查询明细数据
                try (TXHandle h = TX.required()) {
                    try {
                        for (Map.Entry<Long, List<String>> entry : typeMap.entrySet()) {
                            if (ObjectUtils.isEmpty(entry)) {
                                continue;
                            }
                            String entity = InputInvoiceTypeEnum.getEntity(entry.getKey());
                            DynamicObject[] invoiceList = InvoiceQueryService.loadAllBySerialNo(entity, tenantNo, entry.getValue());
                            if (ArrayUtils.isEmpty(invoiceList)) {
                                continue;
                            }
                            for (DynamicObject bodyDynamicObject : invoiceList) {
                                // Detail rows get the same flag and modification time as their
                                // main rows, so both entities stay aligned.
                                bodyDynamicObject.set("authenticate_flag", serialNoStatusMap.getOrDefault(
                                        bodyDynamicObject.getString("serial_no"), "0"));
                                bodyDynamicObject.set("modifytime", new Date());
                            }
                            //更新明细子表
                            SaveServiceHelper.save(invoiceList);
                        }

                        // 更新主表
                        SaveServiceHelper.save(mainDynamicObjects);
                        // Logged asynchronously after the saves with one entry per serial key in
                        // the map, including keys that matched no invoice.
                        ThreadPools.executeOnceIncludeRequestContext("DeductInvoiceOperateService.saveInvoiceLog4", () -> saveLog(serialNoStatusMap));
                    } catch (Throwable e) {
                        h.markRollback();
                        throw e;
                    }
                }
            }
        }
    }

    private void saveLog(Map<String, String> serialNoStatusMap) {
        if (!CollectionUtils.isEmpty(serialNoStatusMap)) {
            for (String serialNo : serialNoStatusMap.keySet()) {
                JSONObject info = new JSONObject();
                // Every entry carries the same localized operation text together with the flag
                // from the map and the trace id.
                info.put("opeateType", ResManager.loadKDString("恢复勾选中的认证状态。", "DeductInvoiceOperateService_1", "imc-rim-common"));
                info.put("authenticateFlag", serialNoStatusMap.getOrDefault(serialNo, "0"));
                info.put("traceId", RequestContext.get().getTraceId());
                InvoiceLog.insert("deduct_authenticate", serialNo, info.toJSONString());
            }
        }
    }

    /**
     * <p>按抵扣方式通知二开接口</p >
     * @param serialNoList
     * @param deductibleMode 抵扣方式
     */
    private void informEkService(List<String> serialNoList, String deductibleMode) {

        // The mode is translated to its display name from the deduction_purpose combo of
        // rim_select_account, only for the log line.
        LOGGER.info("通知二开接口,操作:{},流水号:{}", MetadataUtil.getComboItemName("rim_select_account", "deduction_purpose", deductibleMode), serialNoList);
        InvoiceSelectService invoiceSelectService = EkServiceFactory.getInvoiceSelectService();
        InvoiceSelect invoiceSelect = new InvoiceSelect();
        invoiceSelect.setSerialList(serialNoList);
        // Modes 5/-5 call afterPreSelected, 1, 4, 2 and -1, -4, -2 call afterSelected, and 6/-6
        // call afterTransportSelected, each with status "1" for the positive mode and "0" for the
        // negative one. Modes 13 to 17 call afterAgricHanded with status "1". Any other mode calls
        // no service method.
        if ("5".equals(deductibleMode)) {
            invoiceSelect.setStatus("1");
            invoiceSelectService.afterPreSelected(invoiceSelect);
        } else if ("-5".equals(deductibleMode)) {
            invoiceSelect.setStatus("0");
            invoiceSelectService.afterPreSelected(invoiceSelect);
        } else if ("1".equals(deductibleMode)
                || "4".equals(deductibleMode)
                || "2".equals(deductibleMode)) {
            invoiceSelect.setStatus("1");
            invoiceSelectService.afterSelected(invoiceSelect);
        } else if ("-1".equals(deductibleMode)
                || "-4".equals(deductibleMode)
                || "-2".equals(deductibleMode)) {
            invoiceSelect.setStatus("0");
            invoiceSelectService.afterSelected(invoiceSelect);
        } else if ("6".equals(deductibleMode)) {
            invoiceSelect.setStatus("1");
            invoiceSelectService.afterTransportSelected(invoiceSelect);
        } else if ("-6".equals(deductibleMode)) {
            invoiceSelect.setStatus("0");
            invoiceSelectService.afterTransportSelected(invoiceSelect);
        } else if ("13".equals(deductibleMode)
            || "14".equals(deductibleMode)
            || "15".equals(deductibleMode)
            || "16".equals(deductibleMode)
            || "17".equals(deductibleMode)) {
            invoiceSelect.setStatus("1");
            invoiceSelectService.afterAgricHanded(invoiceSelect);
        }
    }

    /***
     * 更新农产品处理状态
     * @param serialNoStatusMap 流水号处理状态集合
     * @param status 处理状态
     **/
    public void updateMainInvoiceHanding(Map<String, String> serialNoStatusMap, String status) {
        // The map supplies the new agric_handle_status per serial number; status only chooses the
        // filter and is written to the log.
        if (!CollectionUtils.isEmpty(serialNoStatusMap)) {
            List<String> serialNos = new ArrayList<>(serialNoStatusMap.keySet());
            QFilter serialNoFilter = new QFilter("serial_no", "in", serialNos);
            QFilter handlestatusFilter = null;
            // Status "0" restricts the update to rows whose agricultural handling status is
            // currently "3"; other values apply no status condition.
            if ("0".equals(status)) {
                handlestatusFilter = new QFilter("agric_handle_status", "=","3");
            }
            String tenantNo = TenantUtils.getTenantNo();
            QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "id",
                    new QFilter[] { tenantFilter, serialNoFilter, handlestatusFilter });
            DynamicObject[] mainDynamicObjects = null;
            if (!CollectionUtils.isEmpty(collection)) {
                // Only ids are queried, so the full rows are loaded by id before they are changed.
                Object[] idArray = collection.stream().map(s -> s.get("id")).toArray();
                mainDynamicObjects = BusinessDataServiceHelper.load(idArray,
                        EntityMetadataCache.getDataEntityType("rim_invoice"));
            }
            if (mainDynamicObjects != null && mainDynamicObjects.length > 0) {
                //对发票类型分组
                Map<Long, List<String>> typeMap = new HashMap<>(8);
                for (DynamicObject mainDynamicObject : mainDynamicObjects) {
                    String mainSerialNo = mainDynamicObject.getString("serial_no");
                    Long typeId = mainDynamicObject.getLong("invoice_type_id");
                    List<String> list = typeMap.getOrDefault(typeId, new ArrayList<>(8));
                    list.add(mainSerialNo);
                    typeMap.put(typeId, list);
                    // A serial number whose map value is null stores a null handling status.
                    mainDynamicObject.set("agric_handle_status", serialNoStatusMap.get(mainSerialNo));
                    mainDynamicObject.set("modifytime", new Date());
                }
                //查询明细数据
                try (TXHandle h = TX.required()) {
                    try {
                        for (Map.Entry<Long, List<String>> entry : typeMap.entrySet()) {
                            if (ObjectUtils.isEmpty(entry)) {
                                continue;
                            }
                            String entity = InputInvoiceTypeEnum.getEntity(entry.getKey());
                            DynamicObject[] invoiceList = InvoiceQueryService.loadAllBySerialNo(entity, tenantNo, entry.getValue());
                            if (ArrayUtils.isEmpty(invoiceList)) {
                                continue;
                            }
                            for (DynamicObject bodyDynamicObject : invoiceList) {
                                String bodySerialNo = bodyDynamicObject.getString("serial_no");
                                // Detail rows receive the same handling status as their main rows.
                                bodyDynamicObject.set("agric_handle_status", serialNoStatusMap.get(bodySerialNo));
                                bodyDynamicObject.set("modifytime", new Date());
                            }
                            //更新明细子表
                            SaveServiceHelper.save(invoiceList);
                        }

                        // 更新主表
                        SaveServiceHelper.save(mainDynamicObjects);
                        // Unlike the other update methods, this log is written synchronously
                        // inside the transaction, so a failed log insert rolls back the status
                        // change.
                        InvoiceLog.insert("agric_handle", serialNos, "status:"+status);
                    } catch (Throwable e) {
                        h.markRollback();
                        throw e;
                    }
                }
            }
        }
    }


    /**
     * <更新农产品处理信息>
     *
     * @param updateSelectInvoiceArray
     * @param deductibleMode
     * @param taxNo
     */
    public void updateAgricHandleInvoice(JSONArray updateSelectInvoiceArray, String deductibleMode, String taxNo) {
        // Logged with the tax number and the full input array.
        LOGGER.info("更新农产品处理参数:{}-{}", taxNo, updateSelectInvoiceArray);
        if (!CollectionUtils.isEmpty(updateSelectInvoiceArray)) {
            Map<String, JSONObject> invoiceMap = new HashMap<>(8);
            List<String> serialNoList = new ArrayList<>(8);
            // No defaults are filled in here, unlike the selection update; missing fields are
            // written through as they arrive.
            for (int i = 0; i < updateSelectInvoiceArray.size(); i++) {
                JSONObject example = updateSelectInvoiceArray.getJSONObject(i);
                String serialNo = example.getString("serial_no");
                serialNoList.add(serialNo);
                invoiceMap.put(serialNo, example);
            }
            String tenantNo = TenantUtils.getTenantNo();
            DynamicObject[] mainDynamicObjects = InvoiceQueryService.loadAllBySerialNo("rim_invoice", tenantNo,
                    serialNoList);
            if (mainDynamicObjects != null && mainDynamicObjects.length > 0) {
                Map<String, String> invoiceInfo = Maps.newHashMap();
                //对发票类型分组
                Map<Long, List<String>> typeMap = new HashMap<>(8);
                for (DynamicObject mainDynamicObject : mainDynamicObjects) {
                    String mainSerialNo = mainDynamicObject.getString("serial_no");
                    Long typeId = mainDynamicObject.getLong("invoice_type_id");
                    List<String> list = typeMap.getOrDefault(typeId, new ArrayList<>(8));
                    list.add(mainSerialNo);
                    typeMap.put(typeId, list);
                    JSONObject mainExample = invoiceMap.get(mainSerialNo);
                    // Handling values are applied to the main row first; the same JSON object is
                    // reused for its detail row through invoiceMap.
                    setUpdateAgricHandleValus(mainExample, mainDynamicObject, deductibleMode, invoiceInfo);

                    // When getBillDeductionFlag returns null, the deduction flag is set to "1" on
                    // the main row and in its extension info. It is also stored on the input
                    // object, so setUpdateAgricHandleValus copies it to the detail rows.
                    String deductionFlag = InvoiceSaveService.getBillDeductionFlag(mainDynamicObject,CollectTypeEnum.PC_SHUIPAN.getCode());
                    if(deductionFlag == null){
                        mainDynamicObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "1");
                        mainExample.put("deductionFlag", "1");
                        InvoiceSaveService.setExtInfo(mainDynamicObject, InvoiceSaveConstant.EXT_DEDUCTION_FLAG,
                                mainDynamicObject.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG));
                    }



                }
                //查询明细数据
                try (TXHandle h = TX.required()) {
                    try {
                        for (Map.Entry<Long, List<String>> entry : typeMap.entrySet()) {
                            if (ObjectUtils.isEmpty(entry)) {
                                continue;
                            }
                            String entity = InputInvoiceTypeEnum.getEntity(entry.getKey());
                            DynamicObject[] invoiceList = InvoiceQueryService.loadAllBySerialNo(entity, tenantNo, entry.getValue());
                            if (ArrayUtils.isEmpty(invoiceList)) {
                                continue;
                            }
                            for (DynamicObject bodyDynamicObject : invoiceList) {
                                String bodySerialNo = bodyDynamicObject.getString("serial_no");
                                JSONObject bodyExample = invoiceMap.get(bodySerialNo);
                                // Detail rows receive the same handling values; they get the
                                // deduction flag only if the main-row pass stored one in the input
                                // object.
                                setUpdateAgricHandleValus(bodyExample, bodyDynamicObject, deductibleMode, invoiceInfo);
                            }
                            //更新明细子表
                            SaveServiceHelper.save(invoiceList);
                        }

                        // 更新主表
                        SaveServiceHelper.save(mainDynamicObjects);
                        // 更新完发票表后通知二开系统
                        informEkService(serialNoList, deductibleMode);
                        // Logged asynchronously under agric_handle with one JSON entry per serial
                        // number, outside the transaction.
                        ThreadPools.executeOnceIncludeRequestContext("DeductInvoiceOperateService.saveInvoiceLog3", () -> InvoiceLog
                                .insert("agric_handle", invoiceInfo));
                    } catch (Throwable e) {
                        h.markRollback();
                        throw e;
                    }
                }
            }
        }
    }

    private void setUpdateAgricHandleValus(JSONObject example, DynamicObject dynamicObject, String deductibleMode, Map<String, String> invoiceInfo) {
        JSONObject info = new JSONObject();
        String serialNo = example.getString("serial_no");
        // Every call marks the invoice as handled ("1") and stores the pre-handling type that
        // DeductionUtils derives from the deductible mode.
        dynamicObject.set("modifytime", new Date());
        // 设置农产品处理状态为已处理
        info.put("agricHandleStatus", "1");
        // 设置农产品处理类型
        String agricPrehandleType = DeductionUtils.convertAgricPrehandleType(deductibleMode);
        info.put("agricPrehandleType", agricPrehandleType);
        dynamicObject.set("agric_handle_status", "1");
        dynamicObject.set("agric_prehandletype", agricPrehandleType);
        // 设置成功金额和成功税额
        dynamicObject.set("agric_partial_amount",  example.get("agric_partial_amount"));
        dynamicObject.set("agric_partial_taxamount", example.get("agric_partial_taxamount"));
        info.put("traceId", RequestContext.get().getTraceId());
        // 勾选实际税额
        if (StringUtils.isNotEmpty(example.getString("effective_tax_amount"))) {
            dynamicObject.set("effective_tax_amount", example.getString("effective_tax_amount"));
        }
        String deductionPurpose = example.getString("deduction_purpose");
        info.put("deductionPurpose", deductionPurpose);
        dynamicObject.set("deduction_purpose", deductionPurpose);
        // 同一事项购票凭证类型
        if ("13".equals(deductibleMode) || "14".equals(deductibleMode)
            || "15".equals(deductibleMode)) {
            dynamicObject.set("purchase_ticket", "1");
        } else {
            dynamicObject.set("purchase_ticket", "2");
        }
        String authenticateFlag = dynamicObject.getString("authenticate_flag");
        // An empty authentication flag defaults to "0", and an existing flag is left as stored.
        if (StringUtils.isEmpty(authenticateFlag)) {
            dynamicObject.set("authenticate_flag", "0");
        }

        // Only present after the main-row pass found no existing deduction flag.
        String deductionFlag = example.getString("deductionFlag");
        if(StringUtils.isNotEmpty(deductionFlag)){
            dynamicObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, deductionFlag);
        }

        invoiceInfo.put(serialNo, info.toJSONString());
    }

    /**
     * 检测纳税人是否都已经在扩展功能登录
     * false 有过期了
     *
     * @param taxNos
     * @param cacheJson
     */
    public static boolean bathchCheckTaxLoginStatus(Set<String> taxNos, JSONObject cacheJson) {
        // No tax numbers or no cache object means there is nothing to check, and the method
        // reports true.
        if (CollectionUtils.isEmpty(taxNos) || ObjectUtils.isEmpty(cacheJson)) {
            return true;
        }

        // 检测纳税人是否都已经在扩展功能登录
        String checkTaxNo = ImcConfigUtil.getValue("rim_deduction", "check_all_taxno");
        if ("0".equals(checkTaxNo)) {
            return true;
        }

        // Collects tax numbers whose enterprise record has authtype "4"; only these need an
        // electronic-tax login, and its size is the target count for the result.
        Map<String, String> needLoginMap = new HashMap<>(taxNos.size());
        QFilter filter = new QFilter("number", "in", taxNos);
        DynamicObjectCollection baseinfos = QueryServiceHelper.query("bdm_enterprise_baseinfo",
                "number,authtype,name", new QFilter[]{filter});

        for (DynamicObject baseinfo : baseinfos) {
            String taxNo = baseinfo.getString("number");
            // Other auth types count as passing. Their cache entries, which cacheJson must already
            // hold for every tax number, get name, auth type and check_result "1".
            if ("4".equals(baseinfo.getString("authtype"))) {
                needLoginMap.put(taxNo, baseinfo.getString("name"));
            } else {
                JSONObject taxNoInfo = cacheJson.getJSONObject(taxNo);
                taxNoInfo.put("taxNo", taxNo);
                taxNoInfo.put("name", baseinfo.getString("name"));
                taxNoInfo.put("authtype", baseinfo.getString("authtype"));
                taxNoInfo.put("check_result", "1");
            }
        }

        int loginSuccessNum = 0;
        if (!ObjectUtils.isEmpty(needLoginMap)) {

            List<String> needLoginTaxNos = new ArrayList<>(needLoginMap.keySet());

            // Fetches the input accounts configured for the tax numbers that need a login.
            List<JSONObject> inputAccounts = AllEleAuthUtil.getInputAccounts(needLoginTaxNos, true);

            if (!CollectionUtils.isEmpty(inputAccounts)) {
                // Accounts with an empty account field are dropped, and the rest are grouped by
                // account plus city. One login task then serves every tax number that shares that
                // account in that city.
                Map<String, List<JSONObject>> accountGroupMap = inputAccounts.stream()
                        .filter(s -> ! StringUtils.isEmpty(s.getString("account")))
                        .collect(Collectors.groupingBy(s -> s.getString("account") + s.getString("city")));

                if (!ObjectUtils.isEmpty(accountGroupMap)) {
                    Set<Map.Entry<String, List<JSONObject>>> entries = accountGroupMap.entrySet();
                    int index = 0;
                    RequestContext requestContext = RequestContext.get();
                    List<Future<Integer>> futureList = new ArrayList<>(8);
                    for (Map.Entry<String, List<JSONObject>> entry : entries) {
                        List<JSONObject> value = entry.getValue();
                        if (CollectionUtils.isEmpty(value)) {
                            continue;
                        }
                        // Each task receives the group's accounts, the current org id and the
                        // request context captured before the loop.
                        NewTaxLoginTask newTaxLoginTask = new NewTaxLoginTask(value,
                                RequestContext.get().getOrgId(), requestContext);
                        futureList.add(threadPool.submit(newTaxLoginTask));
                        index++;
                        // The integers returned through futureWait are added to loginSuccessNum;
                        // null results are ignored.
                        List<Integer> futuredWait = CommonUtils.futureWait(futureList, THREADPOOL_SIZE, index);
                        for (Integer flag : futuredWait) {
                            if (flag != null) {
                                loginSuccessNum += flag;
                            }
                        }
                    }
                    // The final wait collects the remaining task results and adds them in the same
                    // way.
                    List<Integer> futuredWait = CommonUtils.futureWait(futureList, THREADPOOL_SIZE, THREADPOOL_SIZE);
                    for (Integer flag : futuredWait) {
                        if (flag != null) {
                            loginSuccessNum += flag;
                        }
                    }

                    // Copies every account's fields into the cache entry of its tax number. An
                    // account with no account value is marked authtype "4" and check_result "0",
                    // with a message pointing to the electronic-tax configuration.
                    for (JSONObject account : inputAccounts) {
                        JSONObject taxNoInfo = cacheJson.getJSONObject(account.getString("taxNo"));
                        taxNoInfo.putAll(account);
                        if (StringUtils.isEmpty(account.getString("account"))) {
                            taxNoInfo.put("authtype", "4");
                            taxNoInfo.put("check_result", "0");
                            taxNoInfo.put("check_msg", ResManager.loadKDString("未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置。", "DeductInvoiceOperateService_2", "imc-rim-common"));
                        }
                    }

                } else {
                    // Every account had an empty account value, so every tax number that needs a
                    // login is marked as unconfigured.
                    setNotAccountConfigMsg(needLoginTaxNos, needLoginMap, cacheJson);
                }
            } else {
                // No accounts returned at all; the same unconfigured marking applies.
                setNotAccountConfigMsg(needLoginTaxNos, needLoginMap, cacheJson);
            }
        }

        // True when no tax number needed a login; otherwise the successful logins must equal the
        // number of tax numbers that needed one. For example, three such tax numbers with results
        // 2 and 1 give 3 == 3, which is true.
        return ObjectUtils.isEmpty(needLoginMap) ? true : loginSuccessNum == needLoginMap.size();

    }


    private static void setNotAccountConfigMsg(List<String> needLoginTaxNos, Map<String, String> needLoginMap, JSONObject cacheJson) {
        // Each tax number gets its enterprise name, authtype "4", check_result "0" and the
        // localized configuration message in its cache entry.
        for (String taxNo : needLoginTaxNos) {
            JSONObject taxNoInfo = cacheJson.getJSONObject(taxNo);
            taxNoInfo.put("taxNo", taxNo);
            taxNoInfo.put("name", needLoginMap.get(taxNo));
            taxNoInfo.put("authtype", "4");
            taxNoInfo.put("check_result", "0");
            taxNoInfo.put("check_msg", ResManager.loadKDString("未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置。", "DeductInvoiceOperateService_2", "imc-rim-common"));
        }
    }

}
