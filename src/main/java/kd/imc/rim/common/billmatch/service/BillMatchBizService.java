/*
 * Runs a three-way match between stock-in bill items and invoice items through a remote matching
 * service, and records the outcome locally. startApplyMatch writes both item lists to CSV files,
 * uploads them and submits a match task. Then, in one transaction, it moves the eligible invoice
 * lines and headers to status "2" and stores a rim_bill_match_log row whose batch number is the
 * returned task id. getMatchResult is later called with that log row: under a distributed lock it
 * polls the service and hands a finished task to dealResult. dealResult links matched invoice and
 * bill lines, sets line and header statuses, saves rim_bill_match_relation rows with a match
 * degree, and closes the log through dealBillLog, which may queue a follow-up task. The log row's
 * serial_no, invoice_type and json_tag carry the state between the apply step and the result step.
 */
package kd.imc.rim.common.billmatch.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.billmatch.engine.EngineUtil;
import kd.imc.rim.common.billmatch.model.BillDTO;
import kd.imc.rim.common.billmatch.model.InvoiceDTO;
import kd.imc.rim.common.billmatch.task.BillMatchReStartTask;
import kd.imc.rim.common.billmatch.utils.BillMatchDegreeUtil;
import kd.imc.rim.common.billmatch.utils.BillMatchRuleUtil;
import kd.imc.rim.common.billmatch.utils.FloatCsvGenerator;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.TempFileService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds no instance state, so each call creates its own BillMatchApiService and TempFileService
 * helpers; the public entry points are startApplyMatch, getMatchResult and the static
 * convertListToJSONArray.
 */
public class BillMatchBizService {

    private static Log LOGGER = LogFactory.getLog(kd.imc.rim.common.billmatch.service.BillMatchBizService.class);

    /**
     * Column list for a bill query that returns each item's uniqueid as item_id and its line
     * status as line_match_status, next to the header match fields.
     */
    private static String BILL_QUERY_FIELD = "id,billno,match_status,match_degree,items.uniqueid as item_id,items.line_match_status as line_match_status";

    /**
     * 三单申请，组装报文，上传数据，组装发票
     *
     * @param billDTOList    入库单
     * @param invoiceDTOList 发票
     * @param param          发票主表信息
     * @return 匹配申请结果
     */
    public JSONObject startApplyMatch(List<BillDTO> billDTOList, List<InvoiceDTO> invoiceDTOList, JSONObject param) {
        // Both item lists must be present before any upload or remote call is made; if either is
        // empty, an error result with code 0202 is returned at once.
        if (CollectionUtils.isEmpty(billDTOList) || CollectionUtils.isEmpty(invoiceDTOList)) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("单据明细或发票明细缺失", "BillMatchBizService_0", "imc-rim-common"));
        }
        if (param == null) {
            LOGGER.info("发票信息参数不能为空");
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("发票信息参数不能为空", "BillMatchBizService_1", "imc-rim-common"));
        }
        // orgId and taxNo go into the remote request; tolerance must map a field key to a Pair of
        // tolerance type and value, which is the shape dealTolerance reads.
        Long orgId = param.getLong("orgId");
        String taxNo = param.getString("taxNo");
        Map<String, Pair<String, BigDecimal>> settings = (Map<String, Pair<String, BigDecimal>>) param.get("tolerance");
        //组装报文，上传文件
        String billUrl = getUploadUrl(billDTOList, orgId, "bill");
        if (StringUtils.isBlank(billUrl)) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("处理文件失败", "BillMatchBizService_7", "imc-rim-common"));
        }
        String invoiceUrl = getUploadUrl(invoiceDTOList, orgId, "invoice");
        if (StringUtils.isBlank(invoiceUrl)) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("处理文件失败", "BillMatchBizService_7", "imc-rim-common"));
        }
        JSONObject requestParam = new JSONObject();
        requestParam.put("orgId", orgId);
        requestParam.put("candidateUrl", billUrl);
        requestParam.put("targetUrl", invoiceUrl);
        requestParam.put("taxNo", taxNo);
        JSONObject settingObject = new JSONObject();
        // matchMode is "0" when the caller gives none; tolerance settings are added to the same
        // settings object only when the map has entries.
        settingObject.put("matchMode", param.getOrDefault("matchMode", "0"));
        if (MapUtils.isNotEmpty(settings)) {
            dealTolerance(settings, settingObject);
        }
        requestParam.put("settings", settingObject);

        BillMatchApiService apiService = new BillMatchApiService();
        // A non-success response from the service goes back to the caller unchanged, and nothing
        // is written locally in that case.
        JSONObject result = apiService.applyMatch(requestParam);
        if (!ResultContant.isSuccess(result)) {
            return result;
        }
        JSONObject data = result.getJSONObject("data");
        if (data == null) {
            return ResultContant.createJSONObject("0202", result.getString("description"));
        }
        // From here on, param is reused as the payload for insertLog: the task id becomes batchNo,
        // and the fields set below replace the caller's orgId and taxNo with values from the first
        // invoice item.
        param.remove("settings");
        param.put("batchNo", data.getString("taskId"));
        // Groups bill item ids under their bill id; for example, items A1 and A2 of bill 10 and
        // item B1 of bill 11 give {"10":[A1,A2],"11":[B1]}. updateMatchStatus only checks that
        // this map is not empty.
        Map<String, List<String>> billMap = billDTOList.stream().collect(Collectors.groupingBy(t -> t.getBillId().toString(), Collectors.mapping(BillDTO::getItemId, Collectors.toList())));
        param.put("totalNum", invoiceDTOList.size());
        // Serial number, supplier name, invoice number and code are all taken from the first
        // invoice item, so the log describes the invoice of that item.
        InvoiceDTO invoiceDTO = invoiceDTOList.get(0);
        param.put("serialNo", invoiceDTO.getSerialNo());
        //按发票类型、流水号分组
        Map<Long, Map<String, List<Integer>>> invoiceMap = invoiceDTOList.stream().collect(Collectors.groupingBy(InvoiceDTO::getInvoiceType, Collectors.groupingBy(InvoiceDTO::getSerialNo, Collectors.mapping(InvoiceDTO::getSeq, Collectors.toList()))));
        // Only lines with a positive discountSeq are recorded. The list ends up in the log's
        // json_tag, so that dealResult can later tell discount lines apart from matched lines.
        List<JSONObject> discountList = invoiceDTOList.stream().filter(t -> t.getDiscountSeq() > 0).map(t -> {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("serialNo", t.getSerialNo());
            jsonObject.put("discountSeq", t.getDiscountSeq());
            jsonObject.put("seq", t.getSeq());
            return jsonObject;
        }).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(discountList)) {
            param.put("discount", convertListToJSONArray(discountList));
        }
        param.put("orgId", invoiceDTO.getOrg());
        param.put("taxNo", invoiceDTO.getBuyerTaxNo());
        param.put("supplierName", invoiceDTO.getSalerName());
        param.put("invoiceType", invoiceDTO.getInvoiceType());
        param.put("invoiceNo", invoiceDTO.getInvoiceNo());
        param.put("invoiceCode", invoiceDTO.getInvoiceCode());
        param.put("bill", billMap);
        param.put("invoice", invoiceMap);

        // taskNo is echoed back in the result only for match type "3" and only when it is not
        // blank.
        String taskNo = param.getString("taskNo");
        String matchType = param.getString("matchType");

        try {
            // Writes status "2" to eligible invoice records and inserts the log row in one
            // transaction. Any failure rolls both back and comes back as a 0202 result carrying
            // the exception message, while the remote task already exists.
            dealData(param, "2");
        } catch (Throwable ex) {
            LOGGER.error("处理数据失败", ex);
            return ResultContant.createJSONObject("0202", ex.getMessage());
        }
        if ("3".equals(matchType) && StringUtils.isNotBlank(taskNo)) {
            result.put("taskNo", taskNo);
        }
        return result;
    }

    /**
     * Maps the three known setting keys onto the service's tolerance fields: the Pair key becomes
     * the tolerance type and the Pair value the tolerance itself. For example, invoice_amount ->
     * ("1", 0.05) sets amountToleranceType "1" and amountTolerance 0.05. Other keys are ignored.
     */
    private void dealTolerance(Map<String, Pair<String, BigDecimal>> settings, JSONObject requestParam) {
        if (MapUtils.isNotEmpty(settings)) {
            for (Map.Entry<String, Pair<String, BigDecimal>> entry : settings.entrySet()) {
                String key = entry.getKey();
                Pair<String, BigDecimal> setting = entry.getValue();
                if ("invoice_amount".equals(key)) {
                    requestParam.put("amountTolerance", setting.getValue());
                    requestParam.put("amountToleranceType", setting.getKey());
                }
                if ("unit_price".equals(key)) {
                    requestParam.put("priceTolerance", setting.getValue());
                    requestParam.put("priceToleranceType", setting.getKey());
                }
                if ("num".equals(key)) {
                    requestParam.put("quantityTolerance", setting.getValue());
                    requestParam.put("quantityToleranceType", setting.getKey());
                }
            }
        }
    }

    /**
     * Writes the DTO list to CSV and returns a download URL for it. Any failure gives an empty
     * string, which startApplyMatch treats as a file error.
     */
    private <T extends InvoiceDTO> String getUploadUrl(List<T> invoiceDTOList, Long orgId, String type) {
        try (InputStream inputStream = FloatCsvGenerator.generateCsvWithFloats(invoiceDTOList)) {
            if (inputStream == null) {
                LOGGER.info("生成文件流失败");
                return "";
            }
            //配置了私有请求地址时，上传到文件服务并生成临时下载地址
            String privateRequestUrl = ImcConfigUtil.getValue("rim_bill_match", "request_url");
            // When a private request URL is configured, the file goes to the platform file service
            // and a temporary download link is returned. Otherwise the file is uploaded through
            // the matching service's own upload call, and its originalUrl is returned.
            if (StringUtils.isNotEmpty(privateRequestUrl)) {
                // 生成文件名（含时间戳）
                String dateStr = DateUtils.format(new Date(), "yyyyMMddHHmmss");
                // For type "bill" the name is bill_ followed by the 14-digit timestamp and .csv;
                // the type prefix keeps the bill and invoice files of one request apart.
                String fileName = type + "_" + dateStr + ".csv";
                String fileurl = FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("billmatch") + fileName, fileName, inputStream);
                // 处理返回值
                if (StringUtils.isNotEmpty(fileurl)) {
                    TempFileService tempFileService = new TempFileService();
                    String cacheTime = ImcConfigUtil.getValue("rim_bill_match", "temp_file_cache");
                    // The temporary file lives for 3 hours unless temp_file_cache is set; for
                    // example, "6" schedules deletion six hours from now. A non-numeric value
                    // throws and is caught below, which gives an empty URL.
                    int cacheTimeDefault = 3;
                    if (StringUtils.isNotEmpty(cacheTime)) {
                        cacheTimeDefault = Integer.parseInt(cacheTime);
                    }
                    // 构造删除日期（当前时间+缓存小时数）
                    Date deleteDate = DateUtils.addHour(new Date(), cacheTimeDefault);
                    Long downloadurlId = tempFileService.insert(fileurl, "csv", deleteDate, fileName);
                    // The caller receives the temp-file download link, not the raw upload path. An
                    // empty upload result skips this step and is returned as it is, which the
                    // caller treats as failure.
                    fileurl = tempFileService.getDownLoadUrl(downloadurlId);
                }
                return fileurl;
            }
            BillMatchApiService apiService = new BillMatchApiService();
            JSONObject result = apiService.uploadFile(orgId, inputStream, type);
            if (!ResultContant.isSuccess(result)) {
                return "";
            }
            return result.getString("originalUrl");
        } catch (Exception ex) {
            LOGGER.info("处理文件失败", ex);
        }
        return "";
    }

    /**
     * Runs the status update and the log insert inside one required transaction, so both commit or
     * both roll back. After the rollback is marked, the exception is rethrown so startApplyMatch
     * can report it.
     */
    private void dealData(JSONObject param, String matchStatus) {
        try (TXHandle txHandle = TX.required()) {
            try {
                Map<String, List<String>> billMap = (Map<String, List<String>>) param.get("bill");
                Map<Long, Map<String, List<Integer>>> invoiceMap = (Map<Long, Map<String, List<Integer>>>) param.get("invoice");
                // Lines and headers already in any of these statuses keep their status; only the
                // others move to matchStatus.
                List<String> notInQuerytStatusList = Arrays.asList("2", "3", "4", "6", "7");
                updateMatchStatus(billMap, invoiceMap, matchStatus, notInQuerytStatusList);
                // The two maps are dropped from param before the log is written; insertLog does
                // not read them.
                param.remove("bill");
                param.remove("invoice");
                insertLog(param);
            } catch (Throwable ex) {
                LOGGER.error("处理发票/入库单失败", ex);
                txHandle.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Creates at most one log row per batch number. When scheduled matching starts a new schedule,
     * it also fails the supplier's pending rows from older schedules.
     */
    private void insertLog(JSONObject param) {
        long orgId = BigDecimalUtil.transDecimal(param.get("orgId")).longValue();
        String batchNo = param.getString("batchNo");
        if (StringUtils.isBlank(batchNo)) {
            LOGGER.info("批次号为空");
            return;
        }
        QFilter batchNoFilterLog = new QFilter("batch_no", "=", batchNo);
        // If a row with the same batch_no already exists, nothing is done, so a repeated call for
        // one task does not duplicate the log.
        if (QueryServiceHelper.exists("rim_bill_match_log", new QFilter[]{batchNoFilterLog})) {
            LOGGER.info("已存在对应的批次号，{}", batchNo);
            return;
        }
        Long invoiceType = param.getLong("invoiceType");
        param.getString("jsonTag");
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_bill_match_log");
        dynamicObject.set("batch_no", batchNo);
        dynamicObject.set("taskno", param.getOrDefault("taskNo", ""));
        // Callers that give no scheduleNo get a newly generated schedule number for the row.
        dynamicObject.set("schedule_no", param.getOrDefault("scheduleNo", UUID.getBatchNoByTaxNo("schedule")));
        // A missing or non-positive orgId falls back to the org of the current request context.
        if (orgId <= 0) {
            orgId = RequestContext.get().getOrgId();
        }
        dynamicObject.set("org", orgId);
        dynamicObject.set("tax_no", param.getString("taxNo"));
        dynamicObject.set("supplier", param.getOrDefault("supplier", 0));
        dynamicObject.set("supplier_name", param.getOrDefault("supplierName", ""));
        dynamicObject.set("invoice_type", invoiceType);
        dynamicObject.set("serial_no", param.getOrDefault("serialNo", ""));
        dynamicObject.set("invoice_no", param.getOrDefault("invoiceNo", ""));
        dynamicObject.set("invoice_code", param.getOrDefault("invoiceCode", ""));
        // New rows start with handle_status "0", which is the value the schedule clean-up below
        // looks for.
        dynamicObject.set("handle_status", "0");
        dynamicObject.set("operate_type", param.getOrDefault("operateType", "1"));
        dynamicObject.set("match_type", param.getOrDefault("matchType", "1"));
        dynamicObject.set("need_unit_convert", param.getOrDefault("needUnitConvert", "0"));
        dynamicObject.set("total_num", param.getOrDefault("totalNum", 0));
        dynamicObject.set("success_num", param.getOrDefault("successNum", 0));
        dynamicObject.set("creater", RequestContext.get().getUserId());
        Date now = new Date();
        dynamicObject.set("create_time", now);
        dynamicObject.set("update_time", now);
        JSONArray discountArr = param.getJSONArray("discount");
        JSONArray includeSerialNos = param.getJSONArray("includeSerialNos");
        JSONObject apiParam = param.getJSONObject("apiParam");
        String userOrderFilter = param.getString("userOrderFilter");
        // json_tag is written only when at least one of discount, includeSerialNos, apiParam, or
        // userOrderFilter "1" is present. dealDiscountOrSerialNo and dealOrderFilter read it back
        // from the log row later.
        if (CollectionUtils.isNotEmpty(discountArr) || CollectionUtils.isNotEmpty(includeSerialNos) || Objects.nonNull(apiParam) || StringUtils.equals("1", userOrderFilter)) {
            JSONObject discountObj = new JSONObject();
            if (CollectionUtils.isNotEmpty(discountArr)) {
                discountObj.put("discount", discountArr);
            }
            if (CollectionUtils.isNotEmpty(includeSerialNos)) {
                discountObj.put("includeSerialNos", includeSerialNos);
            }
            if (StringUtils.equals("1", userOrderFilter)) {
                discountObj.put("userOrderFilter", "1");
            }
            if (Objects.nonNull(apiParam)) {
                discountObj.put("apiParam", apiParam);
            }
            dynamicObject.set("json_tag", discountObj.toJSONString());
        }
        // The new row is saved before the clean-up query, but that query excludes the current
        // scheduleNo, so the row just saved is never picked up by it.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        //定时匹配开启新调度时，将同一供应商旧调度中待处理的日志置为处理失败
        String newSchedule = param.getString("newSchedule");
        // The clean-up runs only when newSchedule is "1" (in any letter case) and matchType is
        // "2".
        if (StringUtils.equalsIgnoreCase(newSchedule, "1") && "2".equals(param.getString("matchType"))) {
            QFilter qFilter = new QFilter("supplier", "=", param.getLong("supplier"))
                    .and(new QFilter("match_type", "=", "2"))
                    .and(new QFilter("handle_status", "=", "0"))
                    .and(new QFilter("schedule_no", "!=", param.getString("scheduleNo")));
            // serial_no and invoice_type are loaded because dealInvoiceStatus uses them to find
            // the invoice headers and lines that belong to each old row.
            DynamicObject[] query = BusinessDataServiceHelper.load("rim_bill_match_log", "id, handle_status,update_time,description, serial_no, invoice_type", qFilter.toArray());
            if (ArrayUtils.isNotEmpty(query)) {
                String description = ResManager.loadKDString("该供应商已开启新的定时调度，旧调度设置为处理失败", "BillMatchBizService_16", "imc-rim-common");
                for (DynamicObject object : query) {
                    object.set("handle_status", "2");
                    object.set("update_time", now);
                    object.set("description", description);
                    // Headers and lines of the old row that are still in status "2" are set back
                    // to "1" before the rows are saved.
                    dealInvoiceStatus(object, "1", "2");
                }
                SaveServiceHelper.update(query);
            }
        }
    }


    /**
     * 业务处理：更新发票及明细的匹配状态
     *
     * @param billMap               入库单
     * @param invoiceMap            发票
     * @param matchStatusUpdate     匹配状态
     * @param notInQuerytStatusList 不需要修改的匹配状态
     */
    private void updateMatchStatus(Map<String, List<String>> billMap, Map<Long, Map<String, List<Integer>>> invoiceMap, String matchStatusUpdate, List<String> notInQuerytStatusList) {
        // The bill map is only checked for emptiness here; only invoice records change. If no
        // invoice changes, MsgException is thrown, which makes dealData roll back.
        if (MapUtils.isEmpty(billMap) || MapUtils.isEmpty(invoiceMap)) {
            throw new MsgException(ResManager.loadKDString("单据明细或发票明细缺失", "BillMatchBizService_0", "imc-rim-common"));
        }
        int count = dealInvoice(invoiceMap, matchStatusUpdate, notInQuerytStatusList);
        if (count <= 0) {
            throw new MsgException(ResManager.loadKDString("不存在需要修改状态的发票/入库单明细", "BillMatchBizService_6", "imc-rim-common"));
        }
    }

    /**
     * Sets the target status on the selected invoice lines and on their rim_invoice headers.
     * Returns the number of distinct serial numbers that had at least one line changed; for
     * example, it returns 0 when every selected line was already in an excluded status.
     */
    private int dealInvoice(Map<Long, Map<String, List<Integer>>> invoiceMap, String matchStatusUpdate, List<String> notInQuerytStatusList) {
        if (MapUtils.isEmpty(invoiceMap)) {
            LOGGER.info("处理发票失败，发票明细为空");
            return 0;
        }
        String tenantNo = TenantUtils.getTenantNo();
        Set<String> serialNoSet = new HashSet<>(16);
        Map<Long, Set<DynamicObject>> updateInvoiceTypeMap = new HashMap<>();
        for (Map.Entry<Long, Map<String, List<Integer>>> entry : invoiceMap.entrySet()) {
            Long invoiceType = entry.getKey();
            Map<String, List<Integer>> serialNoMap = entry.getValue();
            Set<String> serialNos = serialNoMap.keySet();
            // Each invoice type maps to its own line entity, so lines are loaded per type, with
            // all serial numbers of that type in one query.
            String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
            DynamicObject[] invoiceList = InvoiceQueryService.loadAllBySerialNo(entity, tenantNo, serialNos);
            if (ArrayUtils.isEmpty(invoiceList)) {
                continue;
            }
            for (DynamicObject bodyDynamicObject : invoiceList) {
                if (bodyDynamicObject == null) {
                    continue;
                }
                String serialNo = bodyDynamicObject.getString("serial_no");
                // Loaded invoices whose serial number was not requested, or that have no items,
                // are skipped.
                List<Integer> seqList = serialNoMap.get(serialNo);
                if (CollectionUtils.isEmpty(seqList)) {
                    continue;
                }
                DynamicObjectCollection items = (DynamicObjectCollection) bodyDynamicObject.get("items");
                if (CollectionUtils.isEmpty(items)) {
                    continue;
                }
                for (DynamicObject item : items) {
                    if (item == null) {
                        continue;
                    }
                    // A line changes only when its seq was selected and its current status is not
                    // in the excluded list.
                    if (!seqList.contains(item.getInt("seq"))) {
                        continue;
                    }
                    if (notInQuerytStatusList.contains(item.getString("line_match_status"))) {
                        continue;
                    }
                    item.set("line_match_status", matchStatusUpdate);
                    serialNoSet.add(serialNo);
                    // Collects the changed invoice bodies per type with no duplicate ids. The
                    // first body starts the set, and later bodies are added only if their id is
                    // new, so a body with several changed lines is saved once.
                    Set<DynamicObject> entitySet = updateInvoiceTypeMap.getOrDefault(invoiceType, new HashSet<>());
                    if (CollectionUtils.isEmpty(entitySet)) {
                        entitySet.add(bodyDynamicObject);
                        updateInvoiceTypeMap.put(invoiceType, entitySet);
                    } else {
                        Set<Long> idSet = entitySet.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
                        if (idSet.add(bodyDynamicObject.getLong("id"))) {
                            entitySet.add(bodyDynamicObject);
                            updateInvoiceTypeMap.put(invoiceType, entitySet);
                        }
                    }
                }
            }
        }
        if (!MapUtils.isEmpty(updateInvoiceTypeMap)) {
            LOGGER.info("处理发票状态，数量：{}", serialNoSet.size());
            // Headers are matched by serial number and skipped when they are already in an
            // excluded status, the same rule as for lines.
            QFilter filter = new QFilter("serial_no", "in", serialNoSet).and(new QFilter("match_status", "not in", notInQuerytStatusList));
            DynamicObject[] mainInvoices = BusinessDataServiceHelper.load("rim_invoice", "id,match_status", new QFilter[]{filter});
            for (DynamicObject mainInvoice : mainInvoices) {
                mainInvoice.set("match_status", matchStatusUpdate);
            }
            // Headers are saved before bodies, and both saves run inside the transaction opened by
            // dealData.
            SaveServiceHelper.update(mainInvoices);
            for (Set<DynamicObject> bodySet : updateInvoiceTypeMap.values()) {
                SaveServiceHelper.update(bodySet.toArray(new DynamicObject[bodySet.size()]));
            }
        }
        return serialNoSet.size();
    }

    /**
     * Polls the matching service for the task of one log row and applies the result. A null or
     * non-success response, an errcode from the retry set, missing data, a status other than
     * COMPLETED or FAILED, or an exception all leave the log and invoices unchanged, so a later
     * poll can try again.
     */
    public void getMatchResult(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            LOGGER.info("参数为空");
            return;
        }
        String batchNo = dynamicObject.getString("batch_no");
        if (StringUtils.isBlank(batchNo)) {
            LOGGER.info("批次号缺失");
            return;
        }
        String key = "rim.billmatchlog-" + batchNo;
        // The lock is keyed by batch number, and tryLock does not wait, so a poll of a batch that
        // is already being handled returns at once instead of queuing.
        try (DLock lock = DLock.create(key, "billmatch-getMatchResult.lock")) {
            if (!lock.tryLock()) {
                return;
            }
            //获取任务状态
            try {
                Long org = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("org"));
                String taxNo = dynamicObject.getString("tax_no");
                JSONObject param = new JSONObject();
                param.put("batchNo", batchNo);
                param.put("org", org);
                param.put("taxNo", taxNo);
                BillMatchApiService apiService = new BillMatchApiService();
                JSONObject result = apiService.getMatchResult(param);
                if (result == null) {
                    LOGGER.info("获取匹配结果有误，不改变任务状态");
                    return;
                }
                String responseCode = result.getString("errcode");
                // Errcodes in the retry set for this response leave the task untouched for the
                // next poll.
                Set<String> retryErrcodes = DeductionUtils.getEtaxHeadAsynRetryErrcodes(responseCode);
                if (retryErrcodes.contains(responseCode)) {
                    //可重试的状态码直接返回
                    LOGGER.info("返回状态码可重试，不改变任务状态");
                    return;
                }
                if (!ResultContant.isSuccess(result)) {
                    return;
                }
                JSONObject data = result.getJSONObject("data");
                if (data == null) {
                    LOGGER.info("返回数据为空，不改变任务状态");
                    return;
                }
                String status = data.getString("status");
                String error = data.getString("error");
                if ("COMPLETED".equals(status)) {
                    JSONObject dataResult = data.getJSONObject("result");
                    // The whole response is passed as text so that dealBillLog can store it in
                    // json_tag.
                    dealResult(dynamicObject, status, dataResult, JSONObject.toJSONString(result), null);
                } else if ("FAILED".equals(status)) {
                    dealResult(dynamicObject, status, null, JSONObject.toJSONString(result), error);
                } else {
                    LOGGER.info("任务处理中，不改变任务状态");
                }
            } catch (Exception ex) {
                // Exceptions, including those rethrown by dealResult after its rollback, are
                // logged and not passed on; the lock is released in finally either way.
                LOGGER.error("三单匹配处理结果失败:" + batchNo, ex);
            } finally {
                // 释放锁
                lock.unlock();
            }
        }
    }

    /**
     * Applies a finished task to the log row, invoices and bills in one transaction. For COMPLETED
     * it sets handle_status "1" first, so even the early exits below record the task as handled.
     * Each early exit moves the invoice's status "2" lines and headers to "5" and logs its
     * description as a failure through dealBillLog.
     */
    private void dealResult(DynamicObject logDynamicObject, String status, JSONObject dataResult, String resultStr, String error) {
        if (logDynamicObject == null || StringUtils.isBlank(status)) {
            LOGGER.info("参数为空");
            return;
        }
        try (TXHandle txHandle = TX.required()) {
            try {
                if ("COMPLETED".equals(status)) {
                    logDynamicObject.set("handle_status", "1");
                    logDynamicObject.set("update_time", new Date());
                    String description = ResManager.loadKDString("匹配成功", "BillMatchBizService_9", "imc-rim-common");
                    if (dataResult == null) {
                        description = ResManager.loadKDString("匹配成功，但通道返回数据为空", "BillMatchBizService_10", "imc-rim-common");
                        dealInvoiceStatus(logDynamicObject, "5", "2");
                        dealBillLog(logDynamicObject, description, resultStr, false);
                        return;
                    }
                    // matchDocIds holds the ids of the bills that matched, and matchDetails pairs
                    // each invoice line with its bill items; if either is empty there is nothing
                    // to link.
                    JSONArray matchDocIdArray = dataResult.getJSONArray("matchDocIds");
                    if (CollectionUtils.isEmpty(matchDocIdArray)) {
                        LOGGER.info("入库单信息为空，不改变状态");
                        description = ResManager.loadKDString("所选发票明细没有和入库单匹配成功", "BillMatchBizService_11", "imc-rim-common");
                        dealInvoiceStatus(logDynamicObject, "5", "2");
                        dealBillLog(logDynamicObject, description, resultStr, false);
                        return;
                    }
                    JSONArray matchDetails = dataResult.getJSONArray("matchDetails");
                    if (CollectionUtils.isEmpty(matchDetails)) {
                        description = ResManager.loadKDString("所选发票明细没有和入库单匹配成功", "BillMatchBizService_11", "imc-rim-common");
                        dealInvoiceStatus(logDynamicObject, "5", "2");
                        dealBillLog(logDynamicObject, description, resultStr, false);
                        return;
                    }
                    List<Long> matchDocIds = new ArrayList<>();
                    // Ids may arrive as numbers or as strings; transDecimal turns both into long
                    // values before the query.
                    matchDocIdArray.forEach(t -> {
                        matchDocIds.add(BigDecimalUtil.transDecimal(t).longValue());
                    });
                    QFilter filter = new QFilter("id", "in", matchDocIds);
                    // Bill ids are checked against rim_instock_bill first; only ids that exist are
                    // then loaded as full objects with their items.
                    DynamicObjectCollection collection = QueryServiceHelper.query("rim_instock_bill", "id", new QFilter[]{filter});
                    if (CollectionUtils.isEmpty(collection)) {
                        LOGGER.info("入库单信息为空，不改变状态");
                        description = ResManager.loadKDString("数据库对应的入库单信息为空，不改变状态", "BillMatchBizService_12", "imc-rim-common");
                        dealInvoiceStatus(logDynamicObject, "5", "2");
                        dealBillLog(logDynamicObject, description, resultStr, false);
                        return;
                    }
                    Object[] ids = collection.stream().map(dy -> dy.get("id")).toArray();
                    DynamicObject[] billDynamicObjects = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("rim_instock_bill"));
                    String serialNo = logDynamicObject.getString("serial_no");
                    List<String> serialNoList = Collections.singletonList(serialNo);
                    // Only headers still in status "2", the value written at apply time, are
                    // updated; if none is left in that status, the result is not applied.
                    QFilter invoiceFilter = new QFilter("serial_no", "in", serialNoList).and(new QFilter("match_status", "=", "2"));
                    DynamicObject[] mainInvoices = BusinessDataServiceHelper.load("rim_invoice", "id,match_status", new QFilter[]{invoiceFilter});
                    if (ArrayUtils.isEmpty(mainInvoices)) {
                        LOGGER.info("未找到发票主表数据");
                        description = ResManager.loadKDString("未找到发票主表数据", "BillMatchBizService_13", "imc-rim-common");
                        dealInvoiceStatus(logDynamicObject, "5", "2");
                        dealBillLog(logDynamicObject, description, resultStr, false);
                        return;
                    }
                    long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(logDynamicObject.get("invoice_type"));
                    String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
                    String tenantNo = TenantUtils.getTenantNo();
                    // Lines come from the type-specific entity recorded on the log row, and only
                    // for that one serial number.
                    DynamicObject[] bodyInvoiceList = InvoiceQueryService.loadAllBySerialNo(entity, tenantNo, serialNoList);
                    if (ArrayUtils.isEmpty(bodyInvoiceList)) {
                        LOGGER.info("未找到发票子表数据");
                        description = ResManager.loadKDString("未找到发票子表数据", "BillMatchBizService_14", "imc-rim-common");
                        dealInvoiceStatus(logDynamicObject, "5", "2");
                        dealBillLog(logDynamicObject, description, resultStr, false);
                        return;
                    }
                    //折扣和负数
                    JSONArray discountArr = dealDiscountOrSerialNo(logDynamicObject, "discount");
                    // Groups the discount entries saved at apply time by serial number; for
                    // example, an entry {serialNo:S, discountSeq:4, seq:3} goes into the list
                    // under S.
                    Map<String, List<JSONObject>> discountMap = new HashMap<>();
                    if (!CollectionUtils.isEmpty(discountArr)) {
                        for (int i = 0; i < discountArr.size(); i++) {
                            JSONObject jsonObject = discountArr.getJSONObject(i);
                            String key = jsonObject.getString("serialNo");
                            if (!discountMap.containsKey(key)) {
                                discountMap.put(key, new ArrayList<>());
                            }
                            discountMap.get(key).add(jsonObject);
                        }
                    }
                    //组装数据
                    //临时存放 key=发票流水号 value=<key=发票明细序号 value=入库单信息>
                    Map<String, Map<String, List<JSONObject>>> relationInvoiceMap = new HashMap<>();
                    //临时存放 key=入库单ID value=<key=入库单明细编号 value=发票信息>
                    Map<String, Map<String, JSONObject>> relationBillMap = new HashMap<>();
                    // Builds two indexes from matchDetails: invoice serial -> line seq ->
                    // candidate bill items, and bill id -> candidateItemId -> {serialNo, seq} of
                    // the matched invoice line. A detail with no candidates, or with a
                    // targetItemId that has no underscore, is skipped.
                    for (int i = 0; i < matchDetails.size(); i++) {
                        JSONObject jsonObject = matchDetails.getJSONObject(i);
                        List<JSONObject> relaBillItems = (List) jsonObject.get("candidateItem");
                        if (CollectionUtils.isEmpty(relaBillItems)) {
                            continue;
                        }
                        String targetItemId = jsonObject.getString("targetItemId");
                        //targetItemId serialNo + "_" + seq
                        String[] parts = splitByLastUnderscore(targetItemId);
                        if (ArrayUtils.isEmpty(parts)) {
                            continue;
                        }
                        String relaSerialNo = parts[0];
                        String relaSeq = parts[1];
                        Map<String, List<JSONObject>> seqMap = relationInvoiceMap.getOrDefault(relaSerialNo, new HashMap<>());
                        // If a later detail names the same invoice line, its candidate list
                        // replaces the earlier one.
                        seqMap.put(relaSeq, relaBillItems);
                        for (JSONObject relaBillItem : relaBillItems) {
                            String billId = relaBillItem.getString("candidateDocId");
                            String billItemId = relaBillItem.getString("candidateItemId");
                            Map<String, JSONObject> billSeqMap = relationBillMap.getOrDefault(billId, new HashMap<>());
                            JSONObject invoiceObject = new JSONObject();
                            invoiceObject.put("serialNo", relaSerialNo);
                            invoiceObject.put("seq", relaSeq);
                            // If one bill item is a candidate of several invoice lines, this index
                            // keeps only the last line processed.
                            billSeqMap.put(billItemId, invoiceObject);
                            relationBillMap.put(billId, billSeqMap);
                        }
                        relationInvoiceMap.put(relaSerialNo, seqMap);
                    }
                    //key=发票流水号 value=<key=发票明细 value=入库单明细>
                    Map<String, Map<JSONObject, List<JSONObject>>> relaMap = new HashMap<>();
                    // allMatch stays true only when every non-discount line of a matched serial
                    // number is either matched now or was already in status "3".
                    boolean allMatch = true;
                    //单个折扣行
                    Map<String, Map<Integer, JSONObject>> discountLineMap = new HashMap<>();
                    // Display sequence per line, computed once per serial number by
                    // BillMatchRuleUtil.getShowSeq and later written onto the relation rows.
                    Map<String, Map<Integer, Integer>> showSeqRelationMap = new HashMap<>();
                    for (DynamicObject bodyDynamicObject : bodyInvoiceList) {
                        String serialNoBody = bodyDynamicObject.getString("serial_no");
                        DynamicObjectCollection items = (DynamicObjectCollection) bodyDynamicObject.get("items");
                        if (CollectionUtils.isEmpty(items)) {
                            continue;
                        }
                        Map<String, List<JSONObject>> seqMap = relationInvoiceMap.get(serialNoBody);
                        List<JSONObject> discountList = discountMap.get(serialNoBody);
                        // Invoices with no matched lines in this result are left as they are and
                        // do not affect allMatch.
                        if (MapUtils.isEmpty(seqMap)) {
                            continue;
                        }
                        Set<String> seqSet = seqMap.keySet();
                        for (DynamicObject item : items) {
                            int seq = item.getInt("seq");
                            String lineMatchStatus = item.getString("line_match_status");
                            if (isDiscountLine(discountList, seqSet, seq, item)) {
                                Map<Integer, JSONObject> seqDiscountMap = discountLineMap.getOrDefault(serialNoBody, new HashMap<>());
                                seqDiscountMap.put(seq - 1, DynamicObjectUtil.dynamicObject2Json(item));
                                discountLineMap.put(serialNoBody, seqDiscountMap);
                                continue;
                            }
                            //已匹配成功的发票明细
                            if (seqSet.contains(String.valueOf(seq))) {
                                // A matched line is set to "3" and added to relaMap with an empty
                                // bill list, which the bill pass below fills in.
                                if (!showSeqRelationMap.containsKey(serialNoBody)) {
                                    Map<Integer, Integer> showSeqMap = BillMatchRuleUtil.getShowSeq(items);
                                    showSeqRelationMap.put(serialNoBody, showSeqMap);
                                }
                                item.set("line_match_status", "3");
                                Map<JSONObject, List<JSONObject>> itemBillMap = relaMap.getOrDefault(serialNoBody, new HashMap<>());
                                JSONObject itemJson = DynamicObjectUtil.dynamicObject2Json(item);
                                List<JSONObject> billItems = new ArrayList<>();
                                itemBillMap.put(itemJson, billItems);
                                relaMap.put(serialNoBody, itemBillMap);
                            } else {
                                // An unmatched line that is already "3" from an earlier run counts
                                // as matched; an unmatched line in "2" moves to "5". Any unmatched
                                // line that is not "3" makes allMatch false.
                                if (StringUtils.isNotBlank(lineMatchStatus) && "3".equals(lineMatchStatus)) {
                                    continue;
                                }
                                if ("2".equals(lineMatchStatus)) {
                                    item.set("line_match_status", "5");
                                }
                                allMatch = false;
                            }
                        }
                    }

                    //处理入库单
                    for (DynamicObject billDynamicObject : billDynamicObjects) {
                        // For each loaded bill, items whose composed id is a candidateItemId key
                        // are marked "3" and added, with billNo and billId, to the invoice line
                        // they matched in relaMap. Bills with no entry in the index are skipped
                        // and keep their status.
                        String billno = billDynamicObject.getString("billno");
                        long billId = DynamicObjectUtil.getDynamicObjectLongValue(billDynamicObject);
                        DynamicObjectCollection items = (DynamicObjectCollection) billDynamicObject.get("items");
                        if (CollectionUtils.isEmpty(items)) {
                            continue;
                        }
                        Map<String, JSONObject> billSeqMap = relationBillMap.get(String.valueOf(billId));
                        if (MapUtils.isEmpty(billSeqMap)) {
                            continue;
                        }
                        boolean billAllMatch = true;
                        Set<String> seqSet = billSeqMap.keySet();
                        for (DynamicObject item : items) {
                            // A bill item is recognised only if the service's candidateItemId
                            // equals this bill id, the separator and the item's uniqueid joined in
                            // this order.
                            String itemId = billId + "●◆■" + item.getString("uniqueid");
                            String lineMatchStatus = item.getString("line_match_status");
                            if (seqSet.contains(itemId)) {
                                item.set("line_match_status", "3");
                                JSONObject invoiceObject = billSeqMap.get(itemId);
                                String relaSerialNo = invoiceObject.getString("serialNo");
                                String seq = invoiceObject.getString("seq");
                                Map<JSONObject, List<JSONObject>> itemBillMap = relaMap.getOrDefault(relaSerialNo, new HashMap<>());
                                for (Map.Entry<JSONObject, List<JSONObject>> entry : itemBillMap.entrySet()) {
                                    JSONObject itemJson = entry.getKey();
                                    // The invoice line is found by comparing seq as text, because
                                    // relaMap is keyed by the line's JSON and not by its seq.
                                    if (!itemJson.getString("seq").equals(seq)) {
                                        continue;
                                    }
                                    List<JSONObject> billItems = entry.getValue();
                                    if (CollectionUtils.isEmpty(billItems)) {
                                        billItems = new ArrayList<>();
                                        entry.setValue(billItems);
                                    }
                                    JSONObject billItemJson = DynamicObjectUtil.dynamicObject2Json(item);
                                    billItemJson.put("billNo", billno);
                                    billItemJson.put("billId", billId);
                                    billItems.add(billItemJson);
                                    break;
                                }
                                relaMap.put(relaSerialNo, itemBillMap);
                            } else {
                                if (StringUtils.isNotBlank(lineMatchStatus) && "3".equals(lineMatchStatus)) {
                                    continue;
                                }
                                billAllMatch = false;
                            }
                        }
                        // A bill gets "3" only when every item is matched now or was already "3";
                        // otherwise it gets "1".
                        String matchStatusUpdate = "3";
                        if (!billAllMatch) {
                            matchStatusUpdate = "1";
                        }
                        billDynamicObject.set("match_status", matchStatusUpdate);
                    }

                    // The headers get "3" when allMatch holds and "5" otherwise.
                    String matchStatusUpdate = "3";
                    if (!allMatch) {
                        matchStatusUpdate = "5";
                    }
                    for (DynamicObject mainInvoice : mainInvoices) {
                        mainInvoice.set("match_status", matchStatusUpdate);
                    }

                    // Relation rows are saved first, then headers, lines and bills. All of this
                    // runs inside this transaction, so an exception in any step rolls back every
                    // change.
                    dealRelation(relaMap, logDynamicObject, discountLineMap, showSeqRelationMap);
                    SaveServiceHelper.update(mainInvoices);
                    SaveServiceHelper.update(bodyInvoiceList);
                    SaveServiceHelper.update(billDynamicObjects);
                    // success_num counts the matchDetails entries, one per invoice line reported
                    // by the service, and not the number of bills.
                    logDynamicObject.set("success_num", matchDetails.size());
                    dealBillLog(logDynamicObject, description, resultStr, true);
                } else if ("FAILED".equals(status)) {
                    // A FAILED task moves status "2" invoice records to "5", marks the log with
                    // handle_status "2", and stores the error text cut to 200 characters.
                    dealInvoiceStatus(logDynamicObject, "5", "2");
                    logDynamicObject.set("handle_status", "2");
                    logDynamicObject.set("update_time", new Date());
                    String description = subDescription(error);
                    dealBillLog(logDynamicObject, description, resultStr, false);
                }
            } catch (Throwable ex) {
                LOGGER.error("处理发票/入库单失败", ex);
                // After marking the rollback, the exception is rethrown so that getMatchResult
                // logs it.
                txHandle.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Keeps at most the first 200 characters of a description; null or blank text comes back
     * unchanged. For example, a 250-character error keeps characters 0 to 199.
     */
    protected String subDescription(String description) {
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(description) && description.length() > 200) {
            description = description.substring(0, 200);
        }
        return description;
    }

    private boolean isDiscountLine(List<JSONObject> discountList, Set<String> seqSet, int seq, DynamicObject item) {
        if (CollectionUtils.isEmpty(discountList) || CollectionUtils.isEmpty(seqSet) || seq <= 0 || item == null) {
            return false;
        }
        if (item.getBigDecimal("detail_amount").compareTo(new BigDecimal("0.00")) < 0) {
            return true;
        }
        if (seqSet.contains(String.valueOf(seq))) {
            return false;
        }
        for (JSONObject discount : discountList) {
            int discountSeq = discount.getIntValue("discountSeq");
            int discountTargetSeq = discount.getIntValue("seq");
            if (discountSeq == seq && seqSet.contains(String.valueOf(discountTargetSeq))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports whether the log's json_tag has userOrderFilter "1"; missing or unparsable JSON gives
     * false. It reads json_tag as insertLog wrote it, so it must run before dealBillLog replaces
     * that column with the response text.
     */
    private Boolean dealOrderFilter(DynamicObject logDynamicObject) {
        if (logDynamicObject == null) {
            return false;
        }
        String json = logDynamicObject.getString("json_tag");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(json)) {
            try {
                JSONObject jsonObject = JSONObject.parseObject(json);
                String userOrderFilter = jsonObject.getString("userOrderFilter");
                return StringUtils.equals("1", userOrderFilter);
            } catch (Exception ex) {
                LOGGER.info("处理折扣行失败,json解析错误", ex);
            }
        }
        return false;
    }

    /**
     * Returns the JSON array stored under key in the log's json_tag. A missing row, key, entry or
     * JSON, or text that does not parse, gives a new empty array, so callers can loop without null
     * checks.
     */
    private static JSONArray dealDiscountOrSerialNo(DynamicObject logDynamicObject, String key) {
        if (logDynamicObject == null || StringUtils.isBlank(key)) {
            return new JSONArray();
        }
        String json = logDynamicObject.getString("json_tag");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(json)) {
            try {
                JSONObject jsonObject = JSONObject.parseObject(json);
                JSONArray discountArr = jsonObject.getJSONArray(key);
                if (CollectionUtils.isNotEmpty(discountArr)) {
                    return discountArr;
                }
            } catch (Exception ex) {
                LOGGER.info("处理折扣行失败,json解析错误", ex);
            }
        }
        return new JSONArray();
    }

    /**
     * Writes one rim_bill_match_relation row per matched bill item. For each matched invoice line
     * it rebuilds an InvoiceDTO, adds the discount line stored under that line's seq, and runs the
     * list through the discount-line and unit engines. It then scores the result against the
     * line's bill items using the supplier's match rule. All bill items of that line get the same
     * match degree.
     */
    private void dealRelation(Map<String, Map<JSONObject, List<JSONObject>>> relaMap, DynamicObject logDynamicObject, Map<String, Map<Integer, JSONObject>> discountLineMap, Map<String, Map<Integer, Integer>> showSeqRelationMap) {
        String matchType = logDynamicObject.getString("match_type");
        List<DynamicObject> saveDynamicObjects = new ArrayList<>(16);
        // The creator is taken from the log row, or from the current user when the row has none; a
        // user id that is not numeric leaves it at 0.
        long creater = DynamicObjectUtil.getDynamicObjectLongValue(logDynamicObject.get("creater"));
        RequestContext requestContext = RequestContext.get();
        if (creater <= 0) {
            String createrStr = requestContext.getUserId();
            if (StringUtils.isNotBlank(createrStr)) {
                try {
                    creater = Long.parseLong(createrStr);
                } catch (NumberFormatException ex) {
                    LOGGER.error("类型转换失败，{}", createrStr);
                    creater = 0L;
                }
            }
        }
        boolean needUnitConvert = false;
        //是否需要单位换算
        Boolean unitConvert = StringUtils.equals("1", logDynamicObject.getString("need_unit_convert"));
        long supplier = DynamicObjectUtil.getDynamicObjectLongValue(logDynamicObject.get("supplier"));
        // The match rule is looked up once per call from the log's supplier and reused for every
        // line.
        DynamicObject billMatchRule = BillMatchRuleUtil.getBillMatchRule(supplier);
        for (Map.Entry<String, Map<JSONObject, List<JSONObject>>> entry : relaMap.entrySet()) {
            String serialNo = entry.getKey();
            Map<Integer, Integer> showSeqMap = showSeqRelationMap.get(serialNo);
            if (showSeqMap == null) {
                showSeqMap = new HashMap<>();
            }
            Map<JSONObject, List<JSONObject>> invoiceBillMap = entry.getValue();
            Map<Integer, JSONObject> discountSeqMap = discountLineMap.get(serialNo);
            for (Map.Entry<JSONObject, List<JSONObject>> relaEntry : invoiceBillMap.entrySet()) {
                JSONObject invoiceItem = relaEntry.getKey();
                // Lines that have no computed display sequence default to 1.
                Integer showSeq = showSeqMap.get(invoiceItem.getInteger("seq"));
                if (showSeq == null) {
                    showSeq = 1;
                }
                List<InvoiceDTO> invoiceDTOList = new ArrayList<>();
                InvoiceDTO invoiceDTO = getInvoiceDTO(logDynamicObject, invoiceItem);
                invoiceDTOList.add(invoiceDTO);
                //附加该明细对应的折扣行
                if (MapUtils.isNotEmpty(discountSeqMap)) {
                    JSONObject discountItem = discountSeqMap.get(invoiceItem.getInteger("seq"));
                    if (discountItem != null) {
                        InvoiceDTO discountInvoiceDTO = getInvoiceDTO(logDynamicObject, discountItem);
                        invoiceDTOList.add(discountInvoiceDTO);
                    }
                }
                String className = "kd.imc.rim.common.billmatch.engine.impl.DiscountLineEngine";
                Map<String, Object> param = new HashMap<>();
                param.put("needUnitConvert", unitConvert);
                List<InvoiceDTO> newInvoiceDTOList = new ArrayList<>();
                // Both engines are called by class name through EngineUtil, in a fixed order:
                // discount lines first, then unit conversion on the first engine's output.
                newInvoiceDTOList = EngineUtil.invokeImplementationMethod(className, invoiceDTOList, param);
                className = "kd.imc.rim.common.billmatch.engine.impl.UnitEngine";
                newInvoiceDTOList = EngineUtil.invokeImplementationMethod(className, newInvoiceDTOList, param);
                String seq = invoiceItem.getString("seq");
                List<JSONObject> billItems = relaEntry.getValue();
                JSONArray invoiceItemArr = new JSONArray(1);
                for (InvoiceDTO dto : newInvoiceDTOList) {
                    // Each DTO is converted to JSON text and back, so the degree utility receives
                    // plain JSON objects in the same shape as the bill items.
                    invoiceItemArr.add(JSONObject.parseObject(JSONObject.toJSONString(dto)));
                }
                JSONObject invoice = new JSONObject();
                invoice.put("items", invoiceItemArr);
                JSONArray invoiceArr = new JSONArray();
                invoiceArr.add(invoice);

                JSONObject degreeObject = new JSONObject();
                JSONObject bill = new JSONObject();
                JSONArray itemsArr = convertListToJSONArray(billItems);
                bill.put("items", itemsArr);
                JSONArray billArr = new JSONArray();
                billArr.add(bill);
                // realTimeMatch writes its result into degreeObject; matchingDegree is read from
                // there for each relation row.
                BillMatchDegreeUtil.realTimeMatch(invoiceArr, billArr, degreeObject, billMatchRule, true);
                for (JSONObject billItem : billItems) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_bill_match_relation");
                    dynamicObject.set("billNo", billItem.getString("billNo"));
                    dynamicObject.set("billid", billItem.getString("billId"));
                    dynamicObject.set("materialid", billItem.getString("uniqueid"));
                    dynamicObject.set("serial_no", serialNo);
                    dynamicObject.set("invoice_seq", seq);
                    dynamicObject.set("show_seq", showSeq);
                    dynamicObject.set("match_type", matchType);
                    dynamicObject.set("match_degree", degreeObject.getBigDecimal("matchingDegree"));
                    dynamicObject.set("match_time", new Date());
                    dynamicObject.set("creator", creater);
                    saveDynamicObjects.add(dynamicObject);
                }
            }
        }
        // Relation rows are saved together in a single call, and only when there is at least one.
        if (saveDynamicObjects.size() > 0) {
            SaveServiceHelper.save(saveDynamicObjects.toArray(new DynamicObject[saveDynamicObjects.size()]));
        }
    }

    /**
     * Builds the DTO for one invoice line from the log header and the line JSON. Its itemId,
     * serialNo_seq, has the same form the service returns as targetItemId.
     */
    private InvoiceDTO getInvoiceDTO(DynamicObject logDynamicObject, JSONObject invoiceItem) {
        long org = DynamicObjectUtil.getDynamicObjectLongValue(logDynamicObject.get("org"));
        long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(logDynamicObject.get("invoice_type"));
        String salerName = logDynamicObject.getString("supplier_name");
        String buyerTaxNo = logDynamicObject.getString("tax_no");
        String invoiceNo = logDynamicObject.getString("invoice_no");
        String invoiceCode = logDynamicObject.getString("invoice_code");

        //组装参数
        String serialNo = logDynamicObject.getString("serial_no");
        InvoiceDTO invoiceDTO = new InvoiceDTO();
        invoiceDTO.setItemId(serialNo + "_" + invoiceItem.getInteger("seq"));
        invoiceDTO.setSeq(invoiceItem.getInteger("seq"));
        invoiceDTO.setProductName(invoiceItem.getString("goods_name"));
        invoiceDTO.setSpecificationodel(invoiceItem.getString("spec_model"));
        invoiceDTO.setUnit(invoiceItem.getString("unit"));
        invoiceDTO.setQuantity(invoiceItem.getBigDecimal("num"));
        invoiceDTO.setUnitPrice(invoiceItem.getBigDecimal("unit_price"));
        invoiceDTO.setAmount(invoiceItem.getBigDecimal("detail_amount"));

        invoiceDTO.setSerialNo(serialNo);
        invoiceDTO.setOrg(org);
        invoiceDTO.setInvoiceType(invoiceType);
        invoiceDTO.setSalerName(salerName);
        invoiceDTO.setBuyerTaxNo(buyerTaxNo);
        invoiceDTO.setInvoiceNo(invoiceNo);
        invoiceDTO.setInvoiceCode(invoiceCode);
        return invoiceDTO;
    }

    /**
     * Adds each element as it is, with no conversion; for example, a list of two JSONObjects
     * becomes a two-element array holding those same objects.
     */
    public static <T> JSONArray convertListToJSONArray(List<T> billItems) {
        JSONArray jsonArray = new JSONArray();
        for (T item : billItems) {
            jsonArray.add(item);
        }
        return jsonArray;
    }

    /**
     * Returns an empty array for null input or input with no underscore, which callers treat as a
     * skip; otherwise returns the text before and after the last underscore, so "A_B" gives
     * ["A","B"].
     */
    private String[] splitByLastUnderscore(String targetItemId) {
        if (targetItemId == null || !targetItemId.contains("_")) {
            return new String[]{};
        }
        int lastUnderscoreIndex = targetItemId.lastIndexOf("_");
        String part1 = targetItemId.substring(0, lastUnderscoreIndex);
        String part2 = targetItemId.substring(lastUnderscoreIndex + 1);
        return new String[]{part1, part2};
    }

    /**
     * Finishes a log row: stores the description, may queue a follow-up match task, then replaces
     * json_tag with the raw service response and saves the row.
     */
    private void dealBillLog(DynamicObject dynamicObject, String description, String resultStr, boolean isSuccess) {
        dynamicObject.set("description", description);
        Boolean needRetry = Boolean.FALSE;
        // A retry is requested only for failed outcomes whose log has userOrderFilter "1".
        if (!isSuccess && dealOrderFilter(dynamicObject)) {
            needRetry = Boolean.TRUE;
        }
        // json_tag is read before it is overwritten, so the follow-up task receives the settings
        // saved at apply time and not the response text.
        String jsonTag = dynamicObject.getString("json_tag");
        String matchType = dynamicObject.getString("match_type");
        // Follow-up tasks are queued only for match types "2" and "3", and not when
        // stop_match_next_invoice is "1"; the task runs once on a pool thread with the current
        // request context.
        if (StringUtils.equals(matchType, "2") || StringUtils.equals(matchType, "3")) {
            String value = ImcConfigUtil.getValue("rim_bill_match", "stop_match_next_invoice");
            if (!StringUtils.equals("1", value)) {
                BillMatchReStartTask dealInputTableTask = new BillMatchReStartTask(RequestContext.get(), dynamicObject, needRetry, jsonTag);
                ThreadPools.executeOnce("BillMatchBizService-dealBillLog", dealInputTableTask);
            }
        }
        dynamicObject.set("json_tag", resultStr);
        SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
    }

    /**
     * Moves one invoice from matchStatusQuery to matchStatusUpdate: the rim_invoice headers of the
     * log's serial number that are in that status, and every line of the type entity currently in
     * that status. If no header is in that status, nothing changes, lines included.
     */
    private void dealInvoiceStatus(DynamicObject dynamicObject, String matchStatusUpdate, String matchStatusQuery) {
        if (dynamicObject == null || StringUtils.isBlank(matchStatusUpdate) || StringUtils.isBlank(matchStatusQuery)) {
            return;
        }
        String serialNo = dynamicObject.getString("serial_no");
        long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("invoice_type"));
        String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
        List<String> serialNoList = Collections.singletonList(serialNo);
        QFilter filter = new QFilter("serial_no", "in", serialNoList).and(new QFilter("match_status", "=", matchStatusQuery));
        DynamicObject[] mainInvoices = BusinessDataServiceHelper.load("rim_invoice", "id,match_status", new QFilter[]{filter});
        if (ArrayUtils.isEmpty(mainInvoices)) {
            LOGGER.info("未找到发票主表数据");
            return;
        }
        for (DynamicObject mainInvoice : mainInvoices) {
            mainInvoice.set("match_status", matchStatusUpdate);
        }
        String tenantNo = TenantUtils.getTenantNo();
        DynamicObject[] invoiceList = InvoiceQueryService.loadAllBySerialNo(entity, tenantNo, serialNoList);
        if (ArrayUtils.isEmpty(invoiceList)) {
            LOGGER.info("未找到发票子表数据");
            return;
        }
        for (DynamicObject bodyDynamicObject : invoiceList) {
            if (bodyDynamicObject == null) {
                continue;
            }
            DynamicObjectCollection items = (DynamicObjectCollection) bodyDynamicObject.get("items");
            if (CollectionUtils.isEmpty(items)) {
                continue;
            }
            for (DynamicObject item : items) {
                if (item == null) {
                    continue;
                }
                if (StringUtils.equals(matchStatusQuery, item.getString("line_match_status"))) {
                    item.set("line_match_status", matchStatusUpdate);
                }
            }
        }

        // Lines are saved before headers; nothing is saved when no lines were found for the serial
        // number.
        SaveServiceHelper.update(invoiceList);
        SaveServiceHelper.update(mainInvoices);

    }

}
