/*
 * Re-runs invoice-to-inbound-bill matching for a supplier, starting from a stored match log row,
 * and also builds API-driven matching for expense-linked invoices. run() chooses one of three
 * paths from the row: discount-line retry (match type "3"), single-invoice retry, or a full
 * rematch. The last two go through starMatch, and the first goes through createMatch. Both
 * matching methods filter unmatched inbound bill lines by order, source system and buyer
 * organisation before calling BillMatchBizService.startApplyMatch. createMatch records each failed
 * invoice through insertLog and passes the invoices still waiting under the key
 * "includeSerialNos", which run() later reads back from jsonTag.
 */
package kd.imc.rim.common.billmatch.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.billmatch.model.BillDTO;
import kd.imc.rim.common.billmatch.model.InvoiceDTO;
import kd.imc.rim.common.billmatch.service.BillMatchBizService;
import kd.imc.rim.common.billmatch.utils.BillMatchRuleUtil;
import kd.imc.rim.common.billmatch.utils.InvoiceQueryResult;
import kd.imc.rim.common.billmatch.utils.OrgUtil;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 处理重新匹配的任务
 */
public class BillMatchReStartTask implements Runnable {
    /**
     * Shared by every task instance. It records skipped cases and match results, but failures are
     * not rethrown.
     */
    private static Log LOGGER = LogFactory.getLog(BillMatchReStartTask.class);
    /**
     * Upper bound on a caller-supplied taskNo in createMatch. A 50-character taskNo passes, and a
     * 51-character one throws code "0017".
     */
    private static final int MAX_LEN = 50;
    /**
     * Captured when the task is built and installed at the start of run(), so the work on the
     * executing thread uses this context.
     */
    private RequestContext requestContext;
    /**
     * The log row that drives run(). Its schedule_no, supplier, match_type, serial_no and taskno
     * columns select the path. If it is null, run() does nothing.
     */
    private DynamicObject dynamicObject;
    //重新匹配时，前面已经处理过不需要在执行原来的重新匹配
    private Boolean needRetry = false;
    /**
     * JSON text read only when the row's match_type is "3". It must hold "includeSerialNos" and
     * "apiParam" for a discount-line rematch to start.
     */
    private String jsonTag;

    /**
     * Leaves dynamicObject null, so run() returns at once. createMatch and starMatch can still be
     * called directly on such an instance.
     */
    public BillMatchReStartTask() {
    }

    public BillMatchReStartTask(RequestContext requestContext, DynamicObject dynamicObject, Boolean needRetry, String jsonTag) {
        this.requestContext = requestContext;
        this.dynamicObject = dynamicObject;
        this.needRetry = needRetry;
        this.jsonTag = jsonTag;
    }

    @Override
    public void run() {
        // Runs before any early return or query, so every later service call in this task sees the
        // caller's request context.
        RequestContext.copy(requestContext);
        if (dynamicObject == null) {
            return;
        }
        String scheduleNo = dynamicObject.getString("schedule_no");
        long supplier = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("supplier"));
        // A row without a schedule number or with supplier id 0 cannot be scoped to a supplier, so
        // the task stops here.
        if (StringUtils.isEmpty(scheduleNo) || supplier == 0) {
            return;
        }
        final BillMatchBizService billMatchBizService = new BillMatchBizService();

        // 获取参数
        JSONObject logParam = new JSONObject();
        logParam.put("scheduleNo", scheduleNo);

        // Match type "3" rows are discount-line rematches and never fall through to the retry or
        // full-rematch paths below, even when parsing fails.
        if ("3".equals(dynamicObject.getString("match_type"))) {
            // 处理折扣行
            // 处理折扣行重新匹配,json取出includeSerialNos重新匹配，重新组装apiParam
            if (!StringUtils.isEmpty(jsonTag) && kd.bos.dataentity.utils.StringUtils.isNotEmpty(jsonTag)) {
                try {
                    // Any parse failure or exception thrown by createMatch, including its
                    // MsgException for an over-long taskNo or no invoices, is caught here and only
                    // logged.
                    JSONObject jsonObject = JSONObject.parseObject(jsonTag);
                    JSONArray includeSerialNos = jsonObject.getJSONArray("includeSerialNos");
                    JSONObject apiParam = jsonObject.getJSONObject("apiParam");
                    // Both the remaining serial numbers and the earlier API parameters are
                    // required. If either is empty, nothing is rematched.
                    if (CollectionUtils.isNotEmpty(includeSerialNos) && MapUtils.isNotEmpty(apiParam)) {
                        // Only taskNo, system, orderNos and serialNos are carried over. taskNo
                        // comes from this row, and serialNos is replaced by the invoices left
                        // unmatched last time, so no billNo lookup repeats.
                        JSONObject newApiParam = new JSONObject();
                        newApiParam.put("taskNo", dynamicObject.getString("taskno"));
                        newApiParam.put("system", apiParam.getString("system"));
                        newApiParam.put("orderNos", apiParam.getJSONArray("orderNos"));
                        newApiParam.put("serialNos", includeSerialNos);
                        createMatch(newApiParam);
                    }
                } catch (Exception e) {
                    LOGGER.info("处理折扣行失败,json解析错误:{}", e);
                }
            }
            return;
        }
        // Retry of a single invoice: only this row's serial number is matched, and
        // removeOrderFilter "1" makes starMatch skip the order-number filter.
        if (needRetry) {
            //发票匹配明细重新匹配新增
            List<String> inSerialNoList = new ArrayList<>(1);
            inSerialNoList.add(dynamicObject.getString("serial_no"));
            logParam.put("inSerialNoList", inSerialNoList);
            logParam.put("removeOrderFilter", "1");
            starMatch(billMatchBizService, supplier, logParam);
            return;
        }
        // Full rematch: the serial numbers of every log row with match type "2" for the same
        // schedule and supplier are gathered. starMatch treats them as an exclusion list.
        QFilter qFilter = new QFilter("schedule_no", "=", scheduleNo);
        qFilter.and(new QFilter("supplier", "=", supplier));
        qFilter.and(new QFilter("match_type", "=", "2"));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("rim_bill_match_log",
                "serial_no", qFilter.toArray());
        // distinct() drops repeated serial numbers, because one invoice may have several log rows.
        List<String> serialNoList = dynamicObjects.stream().map(t -> t.getString("serial_no"))
                .distinct().collect(Collectors.toList());
        logParam.put("serialNoList", serialNoList);
        starMatch(billMatchBizService, supplier, logParam);
    }


    /**
     * 执行匹配,匹配失败综合排序多发票重新匹配
     *
     * @param billMatchBizService
     * @param id
     * @param logParam
     */
    public void starMatch(BillMatchBizService billMatchBizService, Long id, JSONObject logParam) {
        // With a null logParam there is no exclusion or inclusion list and no scheduleNo, so a
        // fresh schedule number is generated below.
        logParam = logParam == null ? new JSONObject() : logParam;
        // 获取匹配规则
        DynamicObject billMatchRule = BillMatchRuleUtil.getBillMatchRule(id);
        // 先获取已经匹配成功的待排除明细
        List<String> excludeSerialNoList = new ArrayList<>();
        List<String> inSerialNoList = new ArrayList<>();
        // "serialNoList" becomes the exclusion list and "inSerialNoList" the inclusion list. Both
        // are passed to getUnmatchedInvoice for this supplier's rule.
        if (logParam.containsKey("serialNoList")) {
            excludeSerialNoList = logParam.getJSONArray("serialNoList").toJavaList(String.class);
        }
        if (logParam.containsKey("inSerialNoList")) {
            inSerialNoList = logParam.getJSONArray("inSerialNoList").toJavaList(String.class);
        }
        InvoiceQueryResult unmatchedInvoice = BillMatchRuleUtil.getUnmatchedInvoice(billMatchRule, id, excludeSerialNoList, inSerialNoList);
        if (unmatchedInvoice == null || CollectionUtils.isEmpty(unmatchedInvoice.getInvoiceDTOList())) {
            LOGGER.info("不存在未匹配的发票数据，供应商id：{}", id);
            return;
        }

        /* ----------------------------- 取匹配规则中是按正则订单过滤还是非正则订单过滤，正则订单过滤以发票中的正则订单为主 -----------------------------*/
        String removeOrderFilterStr = logParam.getString("removeOrderFilter");
        // Only the exact string "1" disables order filtering. A missing key or any other value
        // leaves it enabled.
        boolean removeOrderFilter = StringUtils.equals("1", removeOrderFilterStr);
        Map<String, List<String>> serialOrderNoMap = unmatchedInvoice.getSerialOrderNoMap();
        List<String> orderAllList = null;
        boolean userOrderFilter = false;
        // Order filtering is switched on only when at least one unmatched invoice has order
        // numbers and the caller did not disable it.
        if (!MapUtils.isEmpty(serialOrderNoMap) && !removeOrderFilter) {
            // Every order number from every invoice is merged into one distinct list. It is used
            // to pre-select bill lines once, before the per-invoice loop.
            orderAllList = serialOrderNoMap.values().stream().flatMap(t -> t.stream()).distinct().collect(Collectors.toList());
            LOGGER.info("当前供应商：{}，需要过滤正则订单，正则订单数量：{}", id, orderAllList.size());
            userOrderFilter = true;
        }

        /* --------------------------------------获取该供应商所有未匹配的入库单明细---------------------------------------*/
        List<BillDTO> allUnmatchedInStockBill = BillMatchRuleUtil.getUnmatchedInStockBill(billMatchRule, id, false, null, false);
        if (CollectionUtils.isEmpty(allUnmatchedInStockBill)) {
            LOGGER.info("不存在未匹配的入库单数据，供应商id：{}", id);
            return;
        }
        List<BillDTO> orderUnmatchedInStockBill = null;
        if (CollectionUtils.isNotEmpty(orderAllList)) {
            Set<String> finalOrderAllList = new HashSet<>(orderAllList);
            // The subset of bill lines whose order number belongs to any invoice. A HashSet keeps
            // the contains check cheap over many lines.
            orderUnmatchedInStockBill = allUnmatchedInStockBill.stream().filter(f -> finalOrderAllList.contains(f.getOrderno())).collect(Collectors.toList());
        }
        /* --------------------------------------------------------------------------------------*/

        /*----------------------------------每个发票匹配所需入参信息---------------------------------*/
        JSONObject param = new JSONObject();
        // 匹配容差
        Map<String, Pair<String, BigDecimal>> tolerance = BillMatchRuleUtil.getTolerance(billMatchRule);
        String priorityRule = billMatchRule.getString("priority_rule");
        String matchMode = "0";
        // Example: a rule whose priority_rule equals PRIORITY_RULE_NUM gives matchMode "1". Every
        // other value, including null, gives "0".
        if (BillMatchRuleUtil.PRIORITY_RULE_NUM.equals(priorityRule)) {
            matchMode = "1";
        }
        // 匹配优先级规则以及容差
        param.put("matchMode", matchMode);
        param.put("tolerance", tolerance);
        /*--------------------------------------------------------------------------------------*/

        /*-------------------------------按照发票逐个进行匹配------------------------------------*/
        List<InvoiceDTO> invoiceDTOList = unmatchedInvoice.getInvoiceDTOList();
        // Invoice rows with a blank serial number are dropped, and the rest are grouped so that
        // all rows of one invoice are matched together.
        Map<String, List<InvoiceDTO>> serialMap = invoiceDTOList.stream().filter(t -> StringUtils.isNotBlank(t.getSerialNo())).collect(Collectors.groupingBy(t -> t.getSerialNo()));
        // 对按流水号进行分组的Map按发票日期进行排序
        Map<String, List<InvoiceDTO>> sortedCollect = serialMap.entrySet().stream().sorted(Comparator.comparing(entry -> entry.getValue().get(0).getInvoiceDate())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> oldValue, LinkedHashMap::new));
        String scheduleNoDB = logParam.getString("scheduleNo");
        // A stored scheduleNo keeps the rematch on the original schedule. Otherwise a new batch
        // number is generated, once per call, and shared by every iteration.
        String scheduleNo = StringUtils.isNotBlank(scheduleNoDB) ? scheduleNoDB : UUID.getBatchNoByTaxNo("schedule");
        String newSchedule = logParam.getString("newSchedule");
        for (Map.Entry<String, List<InvoiceDTO>> entry : sortedCollect.entrySet()) {
            String serialNo = entry.getKey();
            List<InvoiceDTO> invoiceList = entry.getValue();
            if (CollectionUtils.isEmpty(invoiceList)) {
                continue;
            }

            // param is one object reused for every invoice in the loop, so keys put in an earlier
            // iteration, such as newSchedule, are still present in later ones.
            param.put("matchType", "2");
            param.put("supplier", id);
            param.put("scheduleNo", scheduleNo);
            if (StringUtils.equalsIgnoreCase("1", newSchedule)) {
                param.put("newSchedule", "1");
            }
            // 按照正则订单过滤明细
            List<BillDTO> newBillDTOList = null;
            // The per-invoice order filter uses only that invoice's own order numbers, taken from
            // the pre-selected subset.
            if (userOrderFilter && !MapUtils.isEmpty(serialOrderNoMap)) {
                List<String> orderList = serialOrderNoMap.get(serialNo);
                if (CollectionUtils.isNotEmpty(orderList) && CollectionUtils.isNotEmpty(orderUnmatchedInStockBill)) {
                    newBillDTOList = orderUnmatchedInStockBill.stream()
                            .filter(t -> orderList.contains(t.getOrderno())).collect(Collectors.toList());
                }
            }
            // Example: an invoice with orders O1 and O2 but no bill lines on them falls back to
            // all bill lines, and "userOrderFilter" is removed. If it has matching lines, only
            // those are used and the flag is set to "1".
            List<BillDTO> unmatchedInStockBillParam = allUnmatchedInStockBill;
            if (newBillDTOList != null && !newBillDTOList.isEmpty()) {
                unmatchedInStockBillParam = newBillDTOList;
                //按正则订单过滤后放入参数中
                param.put("userOrderFilter", "1");
            } else {
                // Needed because param is reused. Without this line, a previous invoice's
                // order-filter flag would leak into this one.
                param.remove("userOrderFilter");
            }
            /* ----------------------------------按发票过滤入库单明细-----------------------------------*/
            // 按发票的购方税号取对应的组织和超级组织，对入库单明细按其归属组织过滤
            String buyerTaxNo = invoiceList.get(0).getBuyerTaxNo();
            param.put("orgId", invoiceList.get(0).getOrg());
            param.put("taxNo", buyerTaxNo);
            List<Long> orgIds = OrgUtil.getOrgIdsByTaxNo(buyerTaxNo);

            // 按照组织过滤入库单明细
            unmatchedInStockBillParam = unmatchedInStockBillParam.stream().filter(t -> orgIds.contains(t.getOrgId())).collect(Collectors.toList());
            LOGGER.info("按照发票:{}的购方组织(购方税号：{}，购方组织id：{})过滤入库单，过滤后的入库单明细数量：{}", serialNo, buyerTaxNo, orgIds, unmatchedInStockBillParam.size());
            // An invoice with no eligible bill lines is skipped and the next-oldest invoice is
            // tried, so one call can skip several invoices.
            if (CollectionUtils.isEmpty(unmatchedInStockBillParam)) {
                // 不存在未匹配的入库单明细，不需要进行匹配
                continue;
            }
            /* ---------------------------------------------------------------------------------------*/

            if (BillMatchRuleUtil.needUnitConvert(billMatchRule)) {
                param.put("needUnitConvert", "1");
            }
            try {
                // A thrown exception is logged and swallowed, and the loop still ends at the break
                // below.
                JSONObject result = billMatchBizService.startApplyMatch(unmatchedInStockBillParam, invoiceList, param);
                LOGGER.info("申请匹配结果， {}", result);
            } catch (Exception e) {
                LOGGER.info("匹配失败，异常", e);
            }

            // 每次处理一条发票
            break;
        }
    }


    /**
     * 处理折扣行
     *
     * @param param
     * @return
     */
    public JSONObject createMatch(JSONObject param) {
        // Returns errCode, errMsg and taskNo. errCode stays empty only when no invoice failed.
        // Parameter problems are thrown as MsgException rather than returned.
        LOGGER.info("创建匹配任务，请求参数：{}", param);
        String taskNo = param.getString("taskNo");
        if (StringUtils.isNotBlank(taskNo)) {
            if (taskNo.length() > MAX_LEN) {
                throw new MsgException("0017", ResManager.loadKDString("任务ID超出限定长度50", "BillMatchReStartTask_8", "imc-rim-common", new Object[0]));
            }
        } else {
            // 没有传递任务号时需要自行生成任务号，保证唯一，长度不能超过50
            taskNo = UUID.getBatchNoByTaxNo("api");
        }
        // 获取费用单下的发票
        // 获取发票符合匹配规则的未匹配入库单
        // 若有，继续按照匹配规则进行匹配
        String billNo = param.getString("billNo");
        JSONArray serialNoArray = param.getJSONArray("serialNos");
        // A null system becomes an empty string, so the case-insensitive system filter below never
        // receives null from this side.
        String system = StringUtils.trimToEmpty(param.getString("system"));
        JSONArray orderNos = param.getJSONArray("orderNos");
        DynamicObjectCollection collection = null;
        // With a billNo, the serial numbers linked to that expense bill in rim_expense_relation
        // are added first, ahead of any serials given directly.
        if (!StringUtils.isBlank(billNo)) {
            QFilter qFilter = new QFilter("expense_id", "=", billNo);
            collection = QueryServiceHelper.query("rim_expense_relation",
                    "id,serial_no", qFilter.toArray());
        }
        List<String> includeSerialNos = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(collection)) {
            collection.forEach(t -> {
                includeSerialNos.add(t.getString("serial_no"));
            });
        }
        // 所有需要匹配的发票流水号,可能有重复
        if (CollectionUtils.isNotEmpty(serialNoArray)) {
            for (int i = 0; i < serialNoArray.size(); i++) {
                includeSerialNos.add(serialNoArray.getString(i));
            }
        }
        // Throws code "0014" when neither billNo nor serialNos yields any invoice.
        if (CollectionUtils.isEmpty(includeSerialNos)) {
            throw new MsgException("0014", ResManager.loadKDString("未找到待匹配的发票，请确认请求参数是否正确",
                    "BillMatchReStartTask_13", "imc-rim-common", new Object[0]));
        }
        List<String> orderNoList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(orderNos)) {
            for (int i = 0; i < orderNos.size(); i++) {
                orderNoList.add(orderNos.getString(i));
            }
        }
        String errCode = "";
        String errMsg = "";
        // Format template with one %1$s slot for the serial number. It prefixes each failure
        // description stored in errMsg.
        String serialNoInfo = ResManager.loadKDString("发票流水号：%1$s申请匹配失败：",
                "BillMatchReStartTask_15", "imc-rim-common", new Object[0]);
        // Invoices are tried in list order until one match request succeeds. Each failed check
        // writes a failure log row and moves to the next serial.
        for (int i = 0; i < includeSerialNos.size(); i++) {
            String serialNo = includeSerialNos.get(i);
            List<String> querySerialList = Collections.singletonList(serialNo);
            QFilter serialFilter = new QFilter("serial_no", "in", querySerialList);
            // queryOne loads the invoice header for this serial. A null result means no
            // rim_invoice row has that serial number.
            DynamicObject mainInvoice = QueryServiceHelper.queryOne("rim_invoice",
                    "id,saler_name,invoice_type, org, buyer_tax_no, invoice_no, invoice_code", serialFilter.toArray());
            JSONObject logParam = new JSONObject();
            logParam.put("taskNo", taskNo);
            logParam.put("serialNo", serialNo);
            if (mainInvoice == null) {
                String description = ResManager.loadKDString("未找到对应的发票，请确认发票流水号是否正确",
                        "BillMatchReStartTask_12", "imc-rim-common", new Object[0]);
                insertLog(param, logParam, description);
                // Only the first failure sets errCode and errMsg. A later failure, or a later
                // success, leaves them unchanged.
                if (StringUtils.isEmpty(errCode)) {
                    errCode = "0014";
                    errMsg = String.format(serialNoInfo, serialNo) + description;
                }
                continue;
            }
            String salerName = mainInvoice.getString("saler_name");
            // The supplier is resolved from the seller name on the invoice, not from any caller
            // parameter.
            DynamicObject supplier = OrgUtil.getSupplier(salerName);
            if (supplier == null) {
                String description = ResManager.loadKDString("由销方名称%1$s未找到对应的供应商，无法创建匹配任务",
                        "BillMatchReStartTask_14", "imc-rim-common", new Object[0]);
                insertLog(param, logParam, String.format(description, salerName));
                if (StringUtils.isEmpty(errCode)) {
                    errCode = "0014";
                    errMsg = String.format(serialNoInfo, serialNo) + String.format(description, salerName);
                }
                continue;
            }
            long supplierId = supplier.getLong("id");
            // 每个供应商的匹配规则可能不相同
            DynamicObject matchRule = BillMatchRuleUtil.getBillMatchRule(supplierId);
            InvoiceQueryResult invoiceQueryResult = BillMatchRuleUtil.getUnmatchedInvoice(matchRule, supplierId, null, querySerialList, true);
            boolean unitConvert = BillMatchRuleUtil.needUnitConvert(matchRule);
            if (unitConvert) {
                logParam.put("needUnitConvert", "1");
            }
            // Invoice details are added to logParam before the status check, so the failure rows
            // below record org, tax number, invoice number and supplier.
            logParam.put("orgId", DynamicObjectUtil.getDynamicObjectLongValue(mainInvoice.get("org")));
            String buyerTaxNo = mainInvoice.getString("buyer_tax_no");
            logParam.put("taxNo", buyerTaxNo);
            logParam.put("invoiceType", DynamicObjectUtil.getDynamicObjectLongValue(mainInvoice.get("invoice_type")));
            logParam.put("invoiceNo", mainInvoice.getString("invoice_no"));
            logParam.put("invoiceCode", mainInvoice.getString("invoice_code"));
            logParam.put("supplierName", salerName);
            logParam.put("supplier", supplierId);
            // An empty result means the invoice is not in an unmatched or failed state for this
            // rule, so no match task is created for it.
            if (invoiceQueryResult == null || CollectionUtils.isEmpty(invoiceQueryResult.getInvoiceDTOList())) {
                String description = ResManager.loadKDString("该发票的匹配状态不是未匹配或匹配失败，无法创建匹配任务",
                        "BillMatchReStartTask_11", "imc-rim-common", new Object[0]);
                insertLog(param, logParam, description);
                if (StringUtils.isEmpty(errCode)) {
                    errCode = "0014";
                    errMsg = String.format(serialNoInfo, serialNo) + description;
                }
                continue;
            }
            List<InvoiceDTO> invoiceDTOList = invoiceQueryResult.getInvoiceDTOList();
            InvoiceDTO invoiceDTO = invoiceDTOList.get(0);
            logParam.put("totalNum", invoiceDTOList.size());
            // Bill lines are limited by the caller's order numbers, and then by source system and
            // buyer organisation. Each narrowing has its own failure message so the log shows
            // which filter emptied the list.
            List<BillDTO> unmatchedInStockBill = BillMatchRuleUtil.getUnmatchedInStockBill(matchRule, supplierId, true, orderNoList, true);
            if (CollectionUtils.isEmpty(unmatchedInStockBill)) {
                String description = ResManager.loadKDString("不存在对应的未匹配入库单明细",
                        "BillMatchReStartTask_7", "imc-rim-common", new Object[0]);
                insertLog(param, logParam, description);
                if (StringUtils.isEmpty(errCode)) {
                    errCode = "0016";
                    errMsg = String.format(serialNoInfo, serialNo) + description;
                }
                continue;
            }
            // 匹配明细过滤来源系统，忽略大小写比较
            unmatchedInStockBill = unmatchedInStockBill.stream()
                    .filter(t -> StringUtils.equalsIgnoreCase(t.getSystem(), system))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(unmatchedInStockBill)) {
                String description = ResManager.loadKDString("按来源系统%1$s过滤后不存在未匹配的入库单明细",
                        "BillMatchReStartTask_9", "imc-rim-common", new Object[0]);
                insertLog(param, logParam, String.format(description, system));
                if (StringUtils.isEmpty(errCode)) {
                    errCode = "0016";
                    errMsg = String.format(serialNoInfo, serialNo) + String.format(description, system);
                }
                continue;
            }
            // 再按照组织过滤入库单明细
            List<Long> orgIds = OrgUtil.getOrgIdsByTaxNo(buyerTaxNo);
            unmatchedInStockBill = unmatchedInStockBill.stream().filter(t -> orgIds.contains(t.getOrgId())).collect(Collectors.toList());
            LOGGER.info("按照发票:{}的购方组织(购方税号：{}，购方组织id：{})过滤入库单，过滤后的入库单明细数量：{}", invoiceDTO.getInvoiceNo(), buyerTaxNo, orgIds, unmatchedInStockBill.size());
            if (CollectionUtils.isEmpty(unmatchedInStockBill)) {
                String description = ResManager.loadKDString("按发票的购方组织过滤后不存在未匹配的入库单明细",
                        "BillMatchReStartTask_10", "imc-rim-common", new Object[0]);
                insertLog(param, logParam, description);
                if (StringUtils.isEmpty(errCode)) {
                    errCode = "0016";
                    errMsg = String.format(serialNoInfo, serialNo) + description;
                }
                continue;
            }

            BillMatchBizService billMatchBizService = new BillMatchBizService();
            // Separate from logParam, which is used only for failure rows. This object carries the
            // match settings and context for startApplyMatch.
            JSONObject logParam0 = new JSONObject();
            logParam0.put("supplier", supplierId);
            logParam0.put("orgId", logParam.get("orgId"));
            logParam0.put("taxNo", buyerTaxNo);
            // 匹配容差
            Map<String, Pair<String, BigDecimal>> tolerance = BillMatchRuleUtil.getTolerance(matchRule);
            String priorityRule = matchRule.getString("priority_rule");
            String matchMode = "0";
            if (BillMatchRuleUtil.PRIORITY_RULE_NUM.equals(priorityRule)) {
                matchMode = "1";
            }
            logParam0.put("matchMode", matchMode);
            logParam0.put("tolerance", tolerance);
            logParam0.put("matchType", "3");
            // The full original request is attached under "apiParam", the same key run() reads
            // back from jsonTag for a later discount-line rematch.
            logParam0.put("apiParam", param);
            // 剩余未匹配发票
            List<String> otherSerialList = includeSerialNos.subList(i + 1, includeSerialNos.size());
            if (CollectionUtils.isNotEmpty(otherSerialList)) {
                logParam0.put("includeSerialNos", BillMatchBizService.convertListToJSONArray(otherSerialList));
            }
            logParam0.put("taskNo", taskNo);
            if (unitConvert) {
                logParam0.put("needUnitConvert", "1");
            }
            JSONObject result = billMatchBizService.startApplyMatch(unmatchedInStockBill, invoiceDTOList, logParam0);
            // The first successful request ends the loop. Invoices after it are left to the
            // "includeSerialNos" handed to startApplyMatch.
            if (ResultContant.isSuccess(result)) {
                break;
            } else {
                // A failed result has its description written to a failure row, and the next
                // serial is tried.
                String description = result.getString("description");
                insertLog(param, logParam, description);
                if (StringUtils.isEmpty(errCode)) {
                    errCode = "0015";
                    errMsg = String.format(serialNoInfo, serialNo) + description;
                }
            }
        }
        // errCode "0014" means an invoice lookup problem, "0016" means no eligible bill lines, and
        // "0015" means startApplyMatch reported failure. An empty errCode means none of these was
        // recorded.
        JSONObject result = new JSONObject();
        result.put("errCode", errCode);
        result.put("errMsg", errMsg);
        result.put("taskNo", taskNo);
        return result;
    }

    /**
     * 新增匹配失败日志记录
     *
     * @param apiParam
     * @param param
     * @param description
     */
    private void insertLog(JSONObject apiParam, JSONObject param, String description) {
        // Each call builds and saves one new rim_bill_match_log row. Nothing is updated in place.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_bill_match_log");
        dynamicObject.set("taskno", param.getOrDefault("taskNo", ""));
        // Example: a logParam with orgId 0 stores the current request's org id instead. The same
        // happens for any value transDecimal turns into a number of 0 or less.
        long orgId = BigDecimalUtil.transDecimal(param.get("orgId")).longValue();
        if (orgId <= 0) {
            orgId = RequestContext.get().getOrgId();
        }
        dynamicObject.set("org", orgId);
        dynamicObject.set("tax_no", param.getString("taxNo"));
        // getOrDefault fills keys the caller never set. The early failures, before the invoice is
        // found, therefore save supplier 0 and empty invoice fields.
        dynamicObject.set("supplier", param.getOrDefault("supplier", 0));
        dynamicObject.set("supplier_name", param.getOrDefault("supplierName", ""));
        dynamicObject.set("invoice_type", BigDecimalUtil.transDecimal(param.get("invoiceType")).longValue());
        dynamicObject.set("serial_no", param.getOrDefault("serialNo", ""));
        dynamicObject.set("invoice_no", param.getOrDefault("invoiceNo", ""));
        dynamicObject.set("invoice_code", param.getOrDefault("invoiceCode", ""));
        // 2-失败
        dynamicObject.set("handle_status", "2");
        dynamicObject.set("operate_type", param.getOrDefault("operateType", "1"));
        // 费用单匹配
        dynamicObject.set("match_type", "3");
        dynamicObject.set("need_unit_convert", param.getOrDefault("needUnitConvert", "0"));
        // totalNum is set only once the invoice query succeeds, and successNum is never set in
        // this class, so it is saved as 0 here.
        dynamicObject.set("total_num", param.getOrDefault("totalNum", 0));
        dynamicObject.set("success_num", param.getOrDefault("successNum", 0));
        dynamicObject.set("creater", RequestContext.get().getCurrUserId());
        dynamicObject.set("description", description);
        Date now = new Date();
        dynamicObject.set("create_time", now);
        dynamicObject.set("update_time", now);
        //jsonTag 存放请求参数
        JSONObject jsonObject = new JSONObject();
        // The whole API request is stored under "apiParam" in json_tag, so the failed request's
        // parameters are kept with the row.
        jsonObject.put("apiParam", apiParam);
        dynamicObject.set("json_tag", jsonObject.toJSONString());
        // Saved at once and on its own, so a failure row remains even if a later invoice in the
        // same request succeeds.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }
}
