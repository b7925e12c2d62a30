/*
 * Loads the data for three-way matching between in-stock bills and invoices. It first picks the
 * enabled match rule that applies to a supplier. That rule object is then the shared input to
 * every later call: its date range, line-status handling, priority rule, order-number extraction,
 * unit-conversion and tolerance settings decide which bill lines and invoice lines are queried and
 * turned into BillDTO and InvoiceDTO lists. Invoice lines go through a discount-line engine and
 * then a unit engine before the rule-based filter. The remaining helpers read tolerances and
 * priority from a rule and map invoice line seq values to display row numbers.
 */
package kd.imc.rim.common.billmatch.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.rim.common.billmatch.engine.EngineUtil;
import kd.imc.rim.common.billmatch.model.BillDTO;
import kd.imc.rim.common.billmatch.model.InvoiceDTO;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.StringUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Every field is a static final constant and every method is static, so calls share no state. Each
 * method works only on the rule or collections passed to it.
 */
public class BillMatchRuleUtil {

    private static final Log logger = LogFactory.getLog(BillMatchRuleUtil.class);

    private static final String BILL_MATCH = "BillMatch";

    /**
     * STORE and INVOICE choose which date field getDateFilter filters on. They are also the prefix
     * of the custom range fields read from the rule, such as store_start_date or invoice_end_date.
     */
    private static final String STORE = "store";

    private static final String INVOICE = "invoice";

    //默认语言
    private static final String ZH_CN = "zh_CN";

    /**
     * Pattern given to BigDecimalUtil.format in queryBill, so that in-stock line amounts are cut
     * to two decimals before matching.
     */
    private static final String format = "##.00";
    private static final int scale = 2;

    /**
     * Joins the bill ID and the line uniqueid into BillDTO.itemId. For example, bill 1001 with
     * uniqueid a7 gives 1001●◆■a7.
     */
    public static final String SPLIT = "●◆■";

    /**
     * Base-data entity that getDefaultLanguage searches for the language flagged as default.
     */
    public static final String INTE_LANGUAGE = "inte_language";
    //优先级，1-按金额；2-按数量
    public static final String PRIORITY_RULE_AMOUNT = "1";
    public static final String PRIORITY_RULE_NUM = "2";

    //容差方案，0 -百分比；1-绝对值
    public static final String TOLERANCE_TYPE_PERCENT = "0";
    public static final String TOLERANCE_TYPE_ABS = "1";

    // 容差值key
    // 金额
    public static final String AMOUNT = "invoice_amount";
    //单价
    public static final String PRICE = "unit_price";
    //数量
    public static final String NUM = "num";

    /**
     * Key in the parameter map handed to the discount-line and unit engines. Its value comes from
     * needUnitConvert.
     */
    public static final String NEED_UNIT_CONVERT = "needUnitConvert";

    /**
     * Row caps on the header queries: at most 500 in-stock bills and 20 invoices per call.
     * Matching rows beyond the cap are not loaded.
     */
    private static final int BILL_MAX_SIZE = 500;
    private static final int INVOICE_MAX_SIZE = 20;

    /**
     * Finds every enabled rule visible to the current request's org. It keeps rules with an empty
     * supplier list, or whose list contains supplierId, and returns the kept rule with the
     * smallest priority. If no enabled rule exists at all it throws KDBizException. If rules exist
     * but none fits the supplier, it returns null.
     */
    public static DynamicObject getBillMatchRule(Long supplierId) {
        long orgId = RequestContext.get().getOrgId();
        QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("rim_bill_match_rule", orgId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection query = QueryServiceHelper.query("rim_bill_match_rule", "id", new QFilter[] {qFilter, enableFilter});
        if (CollectionUtils.isEmpty(query)) {
            throw new KDBizException(ResManager.loadKDString("没有对应的三单匹配规则", "BillMatchRuleUtil_0", "imc-rim-common"));
        }
        // The query returns only IDs. The full load is needed because the supplier multi-select
        // collection is read below.
        Object[] ids = query.stream().map(dy -> dy.get("id")).toArray();
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ids,
            EntityMetadataCache.getDataEntityType("rim_bill_match_rule"));
        //使用了适用供应商的（找出匹配当前供应商的规则）
        List<DynamicObject> rules = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection suppliers = dynamicObject.getDynamicObjectCollection("supplier");
            //为空不做校验
            if (CollectionUtils.isEmpty(suppliers)) {
                rules.add(dynamicObject);
            } else {
                List<Long> supplierIds =
                    suppliers.stream().map(dy -> DynamicObjectUtil.getDynamicObjectLongValue(dy.get("fbasedataid"))).collect(Collectors.toList());
                if (supplierIds.contains(supplierId)) {
                    rules.add(dynamicObject);
                }
            }
        }
        //按照规则优先级：priority排序
        DynamicObject rule = rules.stream().sorted(Comparator.comparing(o -> o.getString("priority"))).findFirst().orElse(null);
        if (rule != null) {
            logger.info("供应商ID:{}对应的三单匹配规则编码:{}", supplierId, rule.getString("number"));
        }
        return rule;
    }

    /**
     * Builds filters for the supplier, for match_status and for the rule's store date range.
     * Manual runs also accept status 4, and API runs drop the date filter. orderNoList plays no
     * part in the query; it is passed on to queryBill to narrow the lines. Returns null, not an
     * empty list, when no bill matches.
     */
    public static List<BillDTO> getUnmatchedInStockBill(DynamicObject matchRule, Long supplierId, boolean isHandOperate,
        List<String> orderNoList, boolean isApiOperate) {
        // 查询未匹配的入库单
        QFilter qFilter = new QFilter("supplier.id", "=", supplierId);
        QFilter statusFilter;
        if (isHandOperate) {
            // 手动操作时同时查询匹配状态为4的单据
            statusFilter = new QFilter("match_status", "in", new String[] {"1", "4"});
        } else {
            statusFilter = new QFilter("match_status", "=", "1");
        }
        //适用入库单日期
        String storeDateType = matchRule.getString("store_date");
        // getDateFilter returns null for date type "1", which leaves issue_date unrestricted.
        QFilter dateFilter = getDateFilter(storeDateType, matchRule, STORE);
        if (isApiOperate) {
            dateFilter = null;
        }
        // Capped at BILL_MAX_SIZE, and the query passes no ordering.
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_instock_bill", "id", new QFilter[] {qFilter, statusFilter, dateFilter},
            null, BILL_MAX_SIZE);
        logger.info("三单匹配，开始查询未匹配入库单，按照供应商id：{}，查询条件：{}，{}，{}，按照订单号列表：{}过滤", supplierId,
            qFilter, statusFilter, dateFilter, orderNoList);
        if (CollectionUtils.isEmpty(collection)) {
            return null;
        }
        Object[] ids = collection.stream().map(dy -> dy.get("id")).toArray();
        // 按规则筛选明细
        return queryBill(isHandOperate, orderNoList, ids, matchRule);
    }

    /**
     * Loads the full bills and keeps lines whose line_match_status is 1, or 1 and 4 on manual
     * runs. It narrows them by order number when a list is given and builds one BillDTO per line.
     * Finally it drops lines that lack the value the priority rule needs. Returns null only when
     * the load yields nothing; otherwise it may return an empty list.
     */
    public static List<BillDTO> queryBill(boolean isHandOperate, List<String> orderNoList, Object[] ids,
        DynamicObject matchRule) {
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ids,
            EntityMetadataCache.getDataEntityType("rim_instock_bill"));
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        }
        // 按规则筛选明细
        ArrayList<BillDTO> billDTOList = new ArrayList<>();
        for (DynamicObject inStockBill : dynamicObjects) {
            // 入库单单号
            String billNo = inStockBill.getString("billno");
            //入库单ID
            long billId = DynamicObjectUtil.getDynamicObjectLongValue(inStockBill);
            Date issueDate = inStockBill.getDate("issue_date");
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(inStockBill.get("org"));
            String system = inStockBill.getString("system");
            // 按行匹配状态过滤明细
            DynamicObjectCollection items = inStockBill.getDynamicObjectCollection("items");
            List<DynamicObject> unmatchedItems;
            if (isHandOperate) {
                unmatchedItems = items.stream()
                    .filter(
                        d -> ("1".equals(d.get("line_match_status")) || "4".equals(d.get("line_match_status"))))
                    .collect(Collectors.toList());
            } else {
                unmatchedItems = items.stream()
                    .filter(d -> ("1".equals(d.get("line_match_status"))))
                    .collect(Collectors.toList());
            }
            // A null or empty orderNoList keeps every unmatched line.
            if (!CollectionUtils.isEmpty(unmatchedItems)) {
                // 按订单号列表筛选未匹配的明细
                if (!CollectionUtils.isEmpty(orderNoList)) {
                    unmatchedItems = unmatchedItems.stream().filter(
                        dy -> orderNoList.contains(dy.getString("orderno"))).collect(Collectors.toList());
                }
                for (DynamicObject item : unmatchedItems) {
                    BillDTO billDTO = new BillDTO();
                    String uniqueId = item.getString("uniqueid");
                    // Unique per line across bills because the bill ID is prefixed; uniqueid is
                    // also kept on its own.
                    billDTO.setItemId(billId + SPLIT + uniqueId);
                    billDTO.setUniqueId(uniqueId);
                    billDTO.setBillno(billNo);
                    billDTO.setBillId(billId);
                    billDTO.setGoodsCode(item.getString("material_no"));
                    billDTO.setProductName(item.getString("material_name"));
                    billDTO.setSpecificationodel(item.getString("spec_model"));
                    billDTO.setUnit(item.getString("unit_text"));
                    //存在数量或单价为0情况
                    billDTO.setQuantity(item.getBigDecimal("num").compareTo(BigDecimal.ZERO) == 0 ?
                        null : item.getBigDecimal("num"));
                    billDTO.setUnitPrice(item.getBigDecimal("unit_price").compareTo(BigDecimal.ZERO) == 0 ?
                        null : item.getBigDecimal("unit_price"));

                    BigDecimal amount = item.getBigDecimal("amount");
                    // 入库金额保留两位小数
                    BigDecimal formatAmount = BigDecimalUtil.transDecimal(BigDecimalUtil.format(amount, format));
                    billDTO.setAmount(formatAmount);
                    billDTO.setIssueDate(issueDate);
                    billDTO.setOrderno(item.getString("orderno"));
                    billDTO.setOrderSeq(item.getString("order_seq"));
                    billDTO.setMaterialSeq(item.getString("material_seq"));
                    billDTO.setOrgId(orgId);
                    billDTO.setSystem(system);
                    billDTOList.add(billDTO);
                }
            }
        }
        // Filtering runs after all bills are processed. The map is built only for the log line:
        // bill number to the material seq values of its kept lines.
        List<BillDTO> billDTOS = filterBillDTOList(billDTOList, matchRule);
        Map<String, List<String>> billIdSeqMap = billDTOS.stream().collect(Collectors.groupingBy(BillDTO::getBillno,
            Collectors.mapping(BillDTO::getMaterialSeq, Collectors.toList())));
        logger.info("查询未匹配入库单结果，入库单数量：{}，明细数量：{}，详情（入库单单号-物料行号）：{}", billIdSeqMap.size(), billDTOS.size(), billIdSeqMap);
        return billDTOS;
    }

    /**
     * Scheduled form: no order-number filter, and the date filter stays on.
     */
    public static List<BillDTO> getUnmatchedInStockBill(DynamicObject matchRule, Long supplierId, boolean isHandOperate) {
        return getUnmatchedInStockBill(matchRule, supplierId, isHandOperate, null, false);
    }

    /**
     * Drops single lines, not whole bills. Under priority "1" a line needs a non-zero amount;
     * otherwise it needs a non-zero quantity. Because queryBill turns zero quantity into null, a
     * zero line fails either way. Example: with quantity priority, lines of quantity 5 and 0 on
     * one bill keep only the first line.
     */
    private static List<BillDTO> filterBillDTOList(List<BillDTO> billDTOList, DynamicObject matchRule) {
        String priorityRule = getPriorityRule(matchRule);
        List<BillDTO> billDTOS;
        if (PRIORITY_RULE_AMOUNT.equals(priorityRule)) {
            billDTOS = billDTOList.stream()
                .filter(t -> t.getAmount() != null && t.getAmount().compareTo(BigDecimal.ZERO) != 0)
                .collect(Collectors.toList());
        } else {
            billDTOS = billDTOList.stream()
                .filter(t -> t.getQuantity() != null && t.getQuantity().compareTo(BigDecimal.ZERO) != 0)
                .collect(Collectors.toList());
        }
        return billDTOS;
    }

    /**
     * 查询未匹配、未提交的发票
     *
     * @param matchRule
     * @return
     */
    public static InvoiceQueryResult getUnmatchedInvoice(DynamicObject matchRule, Long supplierId,
        List<String> excludeSerialNoList, List<String> inSerialNoList) {
        // Same as the full overload with isApiOperate false, so the rule's invoice date range
        // applies.
        return getUnmatchedInvoice(matchRule, supplierId, excludeSerialNoList, inSerialNoList, false);
    }

    /**
     * 查询未匹配、未提交的发票
     *
     * @param matchRule
     * @return
     */
    public static InvoiceQueryResult getUnmatchedInvoice(DynamicObject matchRule, Long supplierId,
                                                         List<String> excludeSerialNoList, List<String> inSerialNoList,
                                                         boolean isApiOperate) {
        //用户的默认语言
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(supplierId, "bd_supplier");
        // Invoices have no supplier ID to filter on, so they are matched by saler_name. The
        // supplier's name in the system default language is used, falling back to the plain name
        // when that locale has no value.
        String language = getDefaultLanguage();
        // An unknown supplier returns null, the same value as when no invoice is found.
        if (dynamicObject == null) {
            logger.info("查询未匹配发票，按供应商ID：{}找不到对应供应商", supplierId);
            return null;
        }
        String supplierName = dynamicObject.getLocaleString("name").get(language);
        //  供应商名称没有，取默认名称去查
        if (StringUtils.isEmpty(supplierName)) {
            supplierName = dynamicObject.getString("name");
        }
        QFilter salerFilter = new QFilter("saler_name", "=", supplierName);
        // 适用发票日期
        String invoiceDateType = matchRule.getString("invoice_date");
        // 排除以下匹配状态
        List<String> notInStatus = Arrays.asList("2", "3", "4", "6", "7");
        // 去除不是有效状态的
        QFilter qFilter = new QFilter("match_status", "not in", notInStatus);
        // Headers must have check_status 1 or 4 and a match_status outside notInStatus. The same
        // notInStatus list is reused below to filter detail lines by line_match_status.
        QFilter checkStatusFilter = new QFilter("check_status", "in", new String[] {"1", "4"});
        QFilter dateFilter = getDateFilter(invoiceDateType, matchRule, INVOICE);
        // 接口调用时不过滤日期
        if (isApiOperate) {
            dateFilter = null;
        }
        // 仅查询支持三单匹配的发票类型
        Long[] billMatchTypes = InputInvoiceTypeEnum.getBillMatchTypes();
        // Restricts the query to invoice types that InputInvoiceTypeEnum marks as usable for
        // three-way matching.
        QFilter typeFilter = new QFilter("invoice_type", "in", billMatchTypes);
        //非空才过滤
        QFilter excludeSerialFilter = null;
        // A null or empty list adds no condition; the null filter stays in the array passed to the
        // query.
        if (!CollectionUtils.isEmpty(excludeSerialNoList)) {
            excludeSerialFilter = new QFilter("serial_no", "not in", excludeSerialNoList);
        }
        //非空才过滤
        QFilter inSerialFilter = null;
        if (!CollectionUtils.isEmpty(inSerialNoList)) {
            inSerialFilter = new QFilter("serial_no", "in", inSerialNoList);
        }
        // Header fields for the query. When order-number extraction is on, the rule's key field is
        // appended, and its value is read back by name below.
        StringBuilder fieldsBuilder = new StringBuilder("id,serial_no,invoice_type, org, buyer_tax_no, saler_name, "
                                                            + "invoice_no, invoice_code, total_amount,invoice_date");
        boolean getOrdernum = needGetOrdernum(matchRule);
        String field = "";
        String regularExp = "";
        // Both the regex and the field name come from the rule. If extraction is off they stay
        // empty and are not used.
        if (getOrdernum) {
            regularExp = matchRule.getString("regular_expression");
            // 从规则中取此值
            field = matchRule.getString("key");
            fieldsBuilder.append(",").append(field);
        }

        // Header query capped at INVOICE_MAX_SIZE; disabled conditions are passed as null entries.
        DynamicObjectCollection mainCollection = QueryServiceHelper.query("rim_invoice", fieldsBuilder.toString(),
            new QFilter[] {typeFilter, dateFilter, salerFilter, qFilter, checkStatusFilter, excludeSerialFilter,
                inSerialFilter}, null, INVOICE_MAX_SIZE);
        logger.info("三单匹配，开始查询未匹配发票，按供应商ID：{}、名称：{}，\n 查询条件:{}, {}, {}, {}, {}, {}, {}\n查询出发票数量：{}", supplierId,
            supplierName, typeFilter, dateFilter, salerFilter, qFilter, checkStatusFilter, excludeSerialFilter,
            inSerialFilter, mainCollection.size());
        if (CollectionUtils.isEmpty(mainCollection)) {
            return null;
        }
        // Maps serial_no to the order numbers the regex finds in the configured field. It stays
        // empty when extraction is off. A header with a blank field or an invalid regex maps to an
        // empty list.
        Map<String, List<String>> serialOrderNoMap = new HashMap<>();
        if (getOrdernum) {
            for (DynamicObject mainObject : mainCollection) {
                String serialNo = mainObject.getString("serial_no");
                String orderNoStr = mainObject.getString(field);
                // 用规则中的正则表达式提取订单号
                List<String> orderNoList = getOrderNo(regularExp, orderNoStr);
                serialOrderNoMap.put(serialNo, orderNoList);
            }
            logger.info("三单匹配，供应商{},{}, 匹配规则编码{}, 正则表达式：{}, 过滤订单号结果(发票流水号-订单号)：{}", supplierId, supplierName, matchRule.getString("number"),
                regularExp, serialOrderNoMap);
        }

        // Groups serial numbers by invoice type, because each type keeps its lines in its own
        // entity. Rows whose type resolves to 0 are dropped. If no row has a type, the method
        // returns null.
        Map<Long, List<String>> collect = mainCollection
            .stream()
            .filter(dy -> DynamicObjectUtil.getDynamicObjectLongValue(dy.get("invoice_type")) != 0L)
            .collect(
                Collectors.groupingBy(
                    dy -> DynamicObjectUtil.getDynamicObjectLongValue(dy.get("invoice_type")),
                    Collectors.mapping(dy -> dy.getString("serial_no"), Collectors.toList())));
        if (collect.isEmpty()) {
            return null;
        }
        // Header lookup by serial number. If a serial number repeats, the first row wins.
        Map<String, DynamicObject> serialMap = mainCollection.stream().collect(
            Collectors.toMap(k -> k.getString("serial_no"), v -> v, (k1, k2) -> k1));
        Map<String, List<DynamicObject>> serialNoItemsMap = new HashMap<>(8);
        for (Map.Entry<Long, List<String>> entry : collect.entrySet()) {
            Long invoiceType = entry.getKey();
            // A type with no detail entity is skipped without error.
            String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
            if (StringUtils.isEmpty(entity)) {
                continue;
            }
            List<String> serialNoList = entry.getValue();
            QFilter serialFilter = new QFilter("serial_no", "in", serialNoList);
            // Queries IDs by serial number, then loads full objects so the items collection can be
            // read.
            DynamicObjectCollection subCollection =
                QueryServiceHelper.query(entity, "id", serialFilter.toArray());
            if (CollectionUtils.isEmpty(subCollection)) {
                continue;
            }
            Object[] ids = subCollection.stream().map(dy -> dy.get("id")).toArray();
            DynamicObject[] dynamicObjects =
                BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity));
            if (dynamicObjects == null || dynamicObjects.length == 0) {
                continue;
            }
            // 查询明细，过滤出未匹配的明细
            for (DynamicObject subObject : dynamicObjects) {
                DynamicObjectCollection items = subObject.getDynamicObjectCollection("items");
                if (CollectionUtils.isEmpty(items)) {
                    continue;
                }
                // Keeps lines whose line_match_status is not excluded. Invoices with no such line
                // are left out of serialNoItemsMap.
                List<DynamicObject> unmatchedItems =
                    items.stream().filter(dy -> !notInStatus.contains(dy.getString("line_match_status")))
                        .collect(Collectors.toList());
                if (CollectionUtils.isEmpty(unmatchedItems)) {
                    continue;
                }
                String serialNo = subObject.getString("serial_no");
                // A later detail object with the same serial number replaces the earlier entry.
                serialNoItemsMap.put(serialNo, unmatchedItems);
            }
        }
        if (serialNoItemsMap.isEmpty()) {
            return null;
        }
        List<InvoiceDTO> invoiceDTOList = new ArrayList<>();
        for (Map.Entry<String, List<DynamicObject>> entry : serialNoItemsMap.entrySet()) {
            String serialNo = entry.getKey();
            List<DynamicObject> unmatchedItems = entry.getValue();
            // Detail objects without a header in serialMap are skipped, since the header supplies
            // the org, buyer, invoice number and date.
            DynamicObject mainDynamicObject = serialMap.get(serialNo);
            if (mainDynamicObject == null) {
                continue;
            }
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(mainDynamicObject.get("invoice_type"));
            Long org = DynamicObjectUtil.getDynamicObjectLongValue(mainDynamicObject.get("org"));
            String buyerTaxNo = mainDynamicObject.getString("buyer_tax_no");
            String salerName = mainDynamicObject.getString("saler_name");
            String invoiceNo = mainDynamicObject.getString("invoice_no");
            String invoiceCode = mainDynamicObject.getString("invoice_code");
            Date invoiceDate = mainDynamicObject.getDate("invoice_date");
            // A total above zero marks a blue invoice. A zero total counts as not blue, so its
            // negative lines are not checked below.
            boolean isBlue = mainDynamicObject.getBigDecimal("total_amount").compareTo(BigDecimal.ZERO) > 0;

            // preSeq holds the seq of the last kept line, and -1 before any line is kept.
            int preSeq = -1;
            for (DynamicObject item : unmatchedItems) {
                //发票种类是蓝票，且金额是负数,且不是连续的
                if (isBlue && BigDecimal.ZERO.compareTo(item.getBigDecimal("detail_amount")) > 0
                    && (preSeq < 0 || item.getInt("seq") > preSeq + 1)) {
                    // On a blue invoice a negative line is kept only if its seq is at most preSeq
                    // + 1, so it directly follows a kept line. For example, seq 1 at 100 and seq 2
                    // at -10 are both kept, while a negative seq 1 (preSeq -1), or seq 3 at -10
                    // after kept seq 1, is skipped.
                    continue;
                }
                InvoiceDTO invoiceDTO = new InvoiceDTO();
                invoiceDTO.setItemId(serialNo + "_" + item.getInt("seq"));
                invoiceDTO.setSeq(item.getInt("seq"));
                invoiceDTO.setProductName(item.getString("goods_name"));
                invoiceDTO.setSpecificationodel(item.getString("spec_model"));
                invoiceDTO.setUnit(item.getString("unit"));
                // As on the bill side, a zero quantity or unit price becomes null.
                invoiceDTO.setQuantity(item.getBigDecimal("num").compareTo(BigDecimal.ZERO) == 0 ?
                    null : item.getBigDecimal("num"));
                invoiceDTO.setUnitPrice(item.getBigDecimal("unit_price").compareTo(BigDecimal.ZERO) == 0 ?
                    null : item.getBigDecimal("unit_price"));
                invoiceDTO.setAmount(item.getBigDecimal("detail_amount"));
                invoiceDTO.setSerialNo(serialNo);
                invoiceDTO.setOrg(org);
                invoiceDTO.setInvoiceType(invoiceType);
                invoiceDTO.setSalerName(salerName);
                invoiceDTO.setBuyerTaxNo(buyerTaxNo);
                invoiceDTO.setInvoiceNo(invoiceNo);
                invoiceDTO.setInvoiceCode(invoiceCode);
                invoiceDTO.setInvoiceDate(invoiceDate);
                // Updated only for kept lines. A skipped negative line does not move preSeq, so
                // later negative lines are judged against the last kept one.
                preSeq = invoiceDTO.getSeq();
                invoiceDTOList.add(invoiceDTO);
            }
        }
        // The same parameter map goes to both engines, which load by class name through
        // EngineUtil.
        Boolean unitConvert = BillMatchRuleUtil.needUnitConvert(matchRule);
        Map<String, Object> param = new HashMap<>();
        param.put(NEED_UNIT_CONVERT, unitConvert);
        //处理折扣行
        List<InvoiceDTO> newInvoiceDTOList = new ArrayList<>();
        // The discount-line engine runs first, and the unit engine receives its output, so unit
        // conversion sees lines after discount handling.
        newInvoiceDTOList = EngineUtil.invokeImplementationMethod(
            "kd.imc.rim.common.billmatch.engine.impl.DiscountLineEngine", invoiceDTOList, param);
        //进行单位规格转换
        newInvoiceDTOList = EngineUtil.invokeImplementationMethod(
            "kd.imc.rim.common.billmatch.engine.impl.UnitEngine", newInvoiceDTOList, param);
        //按规则过滤数据，过滤掉存在金额或数量为空或为零、商品名称为空明细的发票
        List<InvoiceDTO> invoiceDTOS = filterInvoiceDTOList(newInvoiceDTOList, matchRule);
        // Built only for logging: invoice number to the seq values of its kept lines.
        Map<String, List<Integer>> serialSeqMap = invoiceDTOS.stream().collect(Collectors.groupingBy(InvoiceDTO::getInvoiceNo,
            Collectors.mapping(InvoiceDTO::getSeq, Collectors.toList())));
        logger.info("按供应商ID：{}、名称：{}，查询未匹配发票结果，发票数量：{}，明细数量：{}，详情（发票号码-明细行号）：{}", supplierId, supplierName,
            serialSeqMap.size(), invoiceDTOS.size(), serialSeqMap);
        // serialOrderNoMap covers every queried header, including invoices removed later by line
        // or rule filters.
        InvoiceQueryResult invoiceQueryResult = new InvoiceQueryResult();
        invoiceQueryResult.setInvoiceDTOList(invoiceDTOS);
        invoiceQueryResult.setSerialOrderNoMap(serialOrderNoMap);
        return invoiceQueryResult;
    }

    /**
     * Unlike filterBillDTOList, one failing line removes the whole invoice, meaning every DTO with
     * that serial number. Under amount priority a line fails on a null or zero amount; otherwise
     * on a null or zero quantity. A blank product name fails in both modes. Example: invoice S1
     * with amounts 100 and 0 under amount priority is removed entirely.
     */
    private static List<InvoiceDTO> filterInvoiceDTOList(List<InvoiceDTO> invoiceDTOList, DynamicObject matchRule) {
        String priorityRule = getPriorityRule(matchRule);
        Set<String> serialNoSet = new HashSet<>();
        if (PRIORITY_RULE_AMOUNT.equals(priorityRule)) {
            invoiceDTOList.forEach(t -> {
                //金额为0或为空
                if (t.getAmount() == null || t.getAmount().compareTo(BigDecimal.ZERO) == 0) {
                    serialNoSet.add(t.getSerialNo());
                }
                //商品名称为空
                if (StringUtils.isBlank(t.getProductName())) {
                    serialNoSet.add(t.getSerialNo());
                }
            });
        } else {
            invoiceDTOList.forEach(t -> {
                //数量为0或为空
                if (t.getQuantity() == null || t.getQuantity().compareTo(BigDecimal.ZERO) == 0) {
                    serialNoSet.add(t.getSerialNo());
                }
                //商品名称为空
                if (StringUtils.isBlank(t.getProductName())) {
                    serialNoSet.add(t.getSerialNo());
                }
            });
        }
        // When no line fails, the input list itself is returned.
        List<InvoiceDTO> newInvoiceDTOList = invoiceDTOList;
        if (!serialNoSet.isEmpty()) {
            newInvoiceDTOList = invoiceDTOList.stream()
                .filter(t -> !serialNoSet.contains(t.getSerialNo()))
                .collect(Collectors.toList());
        }
        return newInvoiceDTOList;
    }

    /**
     * 根据适用入库单/发票日期，获取日期过滤条件
     *
     * @param dateType
     * @return
     */
    private static QFilter getDateFilter(String dateType, DynamicObject ruleDynamicObject, String type) {
        // Turns the rule's date-type code into an inclusive range on issue_date (STORE) or
        // invoice_date. Code "1" means no limit and returns null. Unknown codes fall back to the
        // last three months. For code "51" on a day D, the range runs from D minus one month at
        // midnight to the end of day D.
        QFilter qFilter = null;
        Date startDate;
        Date endDate;
        Date date = new Date();
        // Truncating today to midnight makes rolling ranges start at the beginning of a day.
        date = DateUtils.trunc(date);
        //本周
        if ("10".equals(dateType)) {
            startDate = DateUtils.getFirstDayOfWeek();
            endDate = DateUtils.getLastDayOfWeek();
        } else if ("63".equals(dateType)) {
            //本月
            startDate = DateUtils.getFirstDateOfMonth(date);
            endDate = DateUtils.getLastDateOfMonth(date);
        } else if ("92".equals(dateType)) {
            //上月
            startDate = DateUtils.getPrevMonthFirstDate();
            // The end of the previous month is derived from its first day, so the two bounds
            // always fall in the same month.
            endDate = DateUtils.getLastDateOfMonth(startDate);
        } else if ("51".equals(dateType)) {
            //最近一个月
            startDate = DateUtils.addMonth(date, -1);
            endDate = DateUtils.getDayEndTime(date);
        } else if ("7".equals(dateType)) {
            //最近六个月
            startDate = DateUtils.addMonth(date, -6);
            endDate = DateUtils.getDayEndTime(date);
        } else if ("8".equals(dateType)) {
            //自定义
            startDate = ruleDynamicObject.getDate(type + "_start_date");
            // The custom end date is pushed to the end of its day, so invoices dated on the last
            // day are still included.
            endDate = DateUtils.getDayEndTime(ruleDynamicObject.getDate(type + "_end_date"));
        } else {
            //默认最近三个月
            startDate = DateUtils.addMonth(date, -3);
            endDate = DateUtils.getDayEndTime(date);
        }
        //为1时不限制
        if (!"1".equals(dateType)) {
            if (STORE.equals(type)) {
                qFilter = new QFilter("issue_date", ">=", startDate);
                qFilter.and(new QFilter("issue_date", "<=", endDate));
            } else {
                //原始发票日期
                qFilter = new QFilter("invoice_date", ">=", startDate);
                qFilter.and(new QFilter("invoice_date", "<=", endDate));
            }
        }
        return qFilter;
    }

    /**
     * @param regularExp
     * @param orderNoStr 发票主表字段值
     * @return
     */
    private static List<String> getOrderNo(String regularExp, String orderNoStr) {

        // Collects every match of the regex in the header field value, in order of appearance. For
        // example, regex PO\d+ on "PO12,PO34" gives [PO12, PO34]. A blank value or regex gives an
        // empty list. An invalid pattern is logged and also yields an empty list; other failures
        // are logged and return the matches found so far.
        List<String> list = new ArrayList<>();
        if (StringUtils.isBlank(orderNoStr) || StringUtils.isBlank(regularExp)) {
            return list;
        }
        try {
            Pattern r = Pattern.compile(regularExp);
            Matcher m = r.matcher(orderNoStr);
            while (m.find()) {
                list.add(m.group());
            }
        } catch (PatternSyntaxException e) {
            logger.info("无效的正则表达式：{}，{}", regularExp, e);
        } catch (Exception e) {
            logger.info("用正则表达式:{}从发票主表字段提取订单号异常:{}", regularExp, e);
        }
        return list;
    }


    public static String getDefaultLanguage() {
        // Cached lookup of the language flagged isdefault. If no such language exists or its
        // number is empty, zh_CN is used.
        QFilter qFilter = new QFilter("isdefault", "=", "1");
        DynamicObject dynamicObject =
            BusinessDataServiceHelper.loadSingleFromCache(INTE_LANGUAGE, "id,number", qFilter.toArray());
        String number = "";
        if (dynamicObject != null) {
            number = dynamicObject.getString("number");
        }
        if (StringUtils.isEmpty(number)) {
            number = ZH_CN;
        }
        return number;
    }

    /**
     * 是否开启默认单位转换
     *
     * @param matchRule 匹配规则实体
     * @return true or false
     */
    public static boolean needUnitConvert(DynamicObject matchRule) {
        // Reads the rule's num field as text, and true requires both that it contains "1" and that
        // unit_convert is on. For example, "1,2" with unit_convert off gives false.
        String num = matchRule.getString("num");
        // 默认转换规则num包含1,且启用unit convert才需要转换
        if (StringUtils.isNotEmpty(num) && num.contains("1") && matchRule.getBoolean("unit_convert")) {
            return true;
        }
        return false;
    }

    /**
     * 是否根据订单号过滤发票
     *
     * @param matchRule
     * @return
     */
    public static boolean needGetOrdernum(DynamicObject matchRule) {
        // Controls both the extra header field in the invoice query and the building of
        // serialOrderNoMap.
        return matchRule.getBoolean("get_ordernum");
    }

    /**
     * 获取容差
     *
     * @param matchRule
     * @return 返回容差类型 百分比/绝对值， 及对应的容差值
     */
    public static Map<String, Pair<String, BigDecimal>> getTolerance(DynamicObject matchRule) {
        // Adds an entry only for dimensions checked on the rule, so an empty map means no
        // tolerance is configured. Each value pairs the type code with the tolerance. Percent
        // tolerances are divided by 100; for example, 5 becomes 0.05. Absolute tolerances are used
        // as stored.
        Map<String, Pair<String, BigDecimal>> map = new HashMap<>();
        boolean choseInvoiceAmount = matchRule.getBoolean(AMOUNT);
        boolean choseUnitPrice = matchRule.getBoolean(PRICE);
        boolean choseNum = matchRule.getBoolean(NUM);
        BigDecimal amountTolerance;
        if (choseInvoiceAmount) {
            String amountToleType = matchRule.getString("percent_abs_amount");
            if (TOLERANCE_TYPE_PERCENT.equals(amountToleType)) {
                amountTolerance = matchRule.getBigDecimal("percentage_amount").movePointLeft(2);
            } else {
                amountTolerance = matchRule.getBigDecimal("abs_amount");
            }
            map.put(AMOUNT, Pair.of(amountToleType, amountTolerance));
        }
        BigDecimal priceTolerance;
        if (choseUnitPrice) {
            String priceToleType = matchRule.getString("percent_abs_price");
            if (TOLERANCE_TYPE_PERCENT.equals(priceToleType)) {
                priceTolerance = matchRule.getBigDecimal("percentage_price").movePointLeft(2);
            } else {
                priceTolerance = matchRule.getBigDecimal("abs_price");
            }
            map.put(PRICE, Pair.of(priceToleType, priceTolerance));
        }
        BigDecimal numTolerance;
        if (choseNum) {
            String numToleType = matchRule.getString("percent_abs_num");
            if (TOLERANCE_TYPE_PERCENT.equals(numToleType)) {
                numTolerance = matchRule.getBigDecimal("percentage_num").movePointLeft(2);
            } else {
                numTolerance = matchRule.getBigDecimal("abs_num");
            }
            map.put(NUM, Pair.of(numToleType, numTolerance));
        }
        return map;

    }

    /**
     * 获取优先级规则
     *
     * @param matchRule
     * @return
     */
    public static String getPriorityRule(DynamicObject matchRule) {
        // Returns "1" for amount priority; the filter methods treat any other value as quantity
        // priority.
        return matchRule.getString("priority_rule");
    }

    /**
     * 把发票明细是否负数转成序号
     *
     * @param itemCollect
     * @return
     */
    public static Map<Integer, Integer> getShowSeq(DynamicObjectCollection itemCollect) {
        // Maps each line seq to a display row number. If the first line is positive, only positive
        // lines advance the counter, so a negative line shares the row of the positive line before
        // it. Otherwise every line gets its own row. Example: seq 1 at +100, seq 2 at -10, seq 3
        // at +50 give 1→1, 2→1, 3→2. An empty collection gives an empty map.
        Map<Integer, Integer> map = new HashMap<>(itemCollect.size());
        int row = 0;
        boolean isBule =
            itemCollect.size() > 0
                //目前只支持明细全是负数或全是正数
                && BigDecimal.ZERO.compareTo(
                itemCollect.get(0).getBigDecimal("detail_amount")) < 0;
        for (DynamicObject item : itemCollect) {
            if (isBule) {
                if (BigDecimal.ZERO.compareTo(item.getBigDecimal("detail_amount")) < 0) {
                    ++row;
                }
                map.put(item.getInt("seq"), row);
            } else {
                ++row;
                map.put(item.getInt("seq"), row);
            }
        }
        return map;
    }

    /**
     * 把发票明细是否负数转成序号
     *
     * @param itemCollect
     * @return
     */
    public static Map<Integer, Pair<Integer, String>> getShowSeqAndDiscount(DynamicObjectCollection itemCollect) {
        // Numbers rows as getShowSeq does and adds a flag: "0" for an ordinary line, "1" for a
        // negative line, "2" for the line just before a negative one. Example: seq 1 at +100, seq
        // 2 at -10, seq 3 at +50 give 1→(1,"2"), 2→(1,"1"), 3→(2,"0").
        Map<Integer, Pair<Integer, String>> map = new HashMap<>(itemCollect.size());
        int row = 0;
        boolean isBule =
            itemCollect.size() > 0
                //目前只支持明细全是负数或全是正数
                && BigDecimal.ZERO.compareTo(
                itemCollect.get(0).getBigDecimal("detail_amount")) < 0;
        for (int i = 0; i < itemCollect.size(); i++) {
            DynamicObject item = itemCollect.get(i);
            if (isBule) {
                //是全蓝且金额为正数
                if (BigDecimal.ZERO.compareTo(item.getBigDecimal("detail_amount")) < 0) {
                    ++row;
                    map.put(item.getInt("seq"), Pair.of(row, "0"));
                } else {
                    map.put(item.getInt("seq"), Pair.of(row, "1"));
                    // Here i is never 0, because blue handling requires the first line to be
                    // positive. The previous line's entry is overwritten with flag "2", keeping
                    // its row number.
                    item = itemCollect.get(i - 1);
                    map.put(item.getInt("seq"), Pair.of(row, "2"));
                }
            } else {
                //非蓝票时每行单独编号
                ++row;
                map.put(item.getInt("seq"), Pair.of(row, "0"));
            }
        }
        return map;
    }

}
