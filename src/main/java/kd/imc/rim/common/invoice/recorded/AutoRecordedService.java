/*
 * Selects invoices that match an auto-recording configuration for one buyer tax number and submits
 * them to a tax-bureau deduction service, either to record them or to revoke recording.
 * AutoRecorded resolves the service and the current tax period. startRecord then loops:
 * queryInvoiceByConfig turns the config into query filters and fetches one page, ordered by
 * createtime. invokeRecord keeps the invoices that pass the service's parameter check and passes
 * them to batchRecordedInvoices, which splits them by the service's batch limit and hands
 * successful results to RecordedConstant. The query has no offset, so each pass fetches the oldest
 * invoices that still match the filters, and configured limits bound the number of passes.
 */
package kd.imc.rim.common.invoice.recorded;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.RecordedConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.invoice.deduction.AutoDeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.compress.utils.Sets;

/**
 * Holds no per-instance state; each call resolves its service from the tax number and reads its
 * limits from configuration.
 */
public class AutoRecordedService {

    private static Log LOGGER = LogFactory.getLog(AutoRecordedService.class);


    /**
     * Period config values that filter on the current tax period and therefore need one; the
     * meaning of each code is listed above the date filters in queryInvoiceByConfig.
     */
    private static Set<String> needTaxPeriodSet = Sets.newHashSet("1","2","3","12","23");
    /**
     * Page size used when the rim_recorded query_invoice_size setting is missing or not positive.
     */
    private static final int DEFAULT_SIZE = 500;

    /**
     * Entry point for one org and tax number; it validates the input, finds the service and tax
     * period, then runs the paging loop.
     */
    public void AutoRecorded(DynamicObject config, Long orgId, String taxNo) {
        String dkType = DeductionConstant.getDkType(taxNo);
        try {
            // A null orgId is not rejected here because Objects.equals(null, 0L) is false;
            // queryInvoiceByConfig then just skips adding it to the org list.
            if (StringUtils.isEmpty(taxNo) || Objects.equals(orgId, 0L)) {
                LOGGER.info("税号或者组织id为空,{}-{}", taxNo, orgId);
                return;
            }
            // A null service means no recording handler exists for this dkType, so nothing is
            // attempted.
            DeductService deductService = DeductServiceFactory.newInstanceForRecordedHandle(dkType);
            if (deductService == null) {
                LOGGER.info("税局接口配置错误");
                return;
            }
            //获取当前属期
            String taxperiodStr = deductService.syncGetTaxperiod(taxNo);
            // If the period lookup returns nothing, taxperiod stays null and the run still
            // continues; configs whose period needs it then get null from queryInvoiceByConfig,
            // while other configs are queried without a date-period filter.
            Date taxperiod = null;
            if (StringUtils.isNotEmpty(taxperiodStr)) {
                // The date filters in queryInvoiceByConfig use this value as the start of the
                // period month, with addMonth(taxperiod, 1) as the start of the next month.
                taxperiod = DateUtils.stringToDate(taxperiodStr, "yyyyMM");
            }else{
                LOGGER.info("获取当前属期错误{}", taxNo);
            }
            // Non-positive configured sizes fall back to 500, so the loop's full-page test in
            // startRecord never compares against zero.
            int queryInvoiceSize = RimConfigUtils.getPageSizeFromConfig(DEFAULT_SIZE, "rim_recorded", "query_invoice_size");
            if (queryInvoiceSize <= 0) {
                queryInvoiceSize = DEFAULT_SIZE;
            }
            startRecord(config,taxperiod,orgId,taxNo,queryInvoiceSize);
        } catch (Exception e) {
            LOGGER.info("autoDeductSelectError" + taxNo, e);
        }
    }

    /**
     * Repeats query-then-record passes until a page comes back short, empty or null, the stop flag
     * is set, or the pass limit is reached.
     */
    public void startRecord(DynamicObject config, Date taxperiod,Long orgId,String taxNo,int queryInvoiceSize){

        // Read once before the loop, so setting force_stop_task to "1" mid-run does not stop a run
        // that has already started.
        String stopTask = ImcConfigUtil.getValue("rim_recorded", "force_stop_task");
        int i = 0;
        // Pass limit, 200 by default; this is what ends the loop if the same invoices keep
        // matching the query.
        int maxTimes = RimConfigUtils.getPageSizeFromConfig(200, "rim_recorded",
                "record_max_query_times");
        DynamicObjectCollection invoiceList ;

        do {
            i++;

            // i is incremented first, so with maxTimes 200 the 201st pass returns before querying;
            // at most 200 queries run.
            if ("1".equals(stopTask)||i>maxTimes) {
                return;
            }
            // No offset is passed, so each pass starts again from the oldest matching createtime.
            invoiceList = queryInvoiceByConfig(config,taxperiod,orgId,taxNo,queryInvoiceSize);

            // Null covers the early returns in queryInvoiceByConfig (no matching bills, or a
            // missing tax period).
            if(CollectionUtils.isEmpty(invoiceList)){
                return;
            }
            invokeRecord(invoiceList,config,taxNo,orgId);

        }while (invoiceList.size()==queryInvoiceSize);
    }

    /**
     * 按税号分组校验发票并调用税局入账或撤销入账
     */
    private void invokeRecord(DynamicObjectCollection invoiceList,DynamicObject config,String taxNo,Long orgId) {
        // Builds per-tax-number request parameters, filters each invoice through the service
        // check, and dispatches by dkType.
        if (CollectionUtils.isEmpty(invoiceList)) {
            return;
        }
        String dkType = DeductionConstant.getDkType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForRecordedHandle(dkType);
        //组装参数
        String opereateType = "recorded_commit";
        // operate_type "2" selects revoke. queryInvoiceByConfig uses the same test to choose
        // between recorded and not-recorded statuses, so the two must stay in step.
        if("2".equals(config.getString("operate_type"))){
            opereateType = "recorded_revoke";
        }
        //生成参数，进去做校验
        JSONObject recordedParam = RecordedConstant.createRecordedParamNew(invoiceList, opereateType
                , "1",config);
        // Null means RecordedConstant built no invoice data from this page; the page is skipped
        // without a call.
        if (recordedParam == null) {
            LOGGER.info("自动入账，组装入账参数，构建的发票数据为空， 税号：{}", taxNo);
            return;
        }
        // The built parameter is keyed by tax number, and each value holds an "invoices" array;
        // blank keys, null values and empty arrays are skipped.
        for (Map.Entry<String, Object> entry : recordedParam.entrySet()) {
            String taxNoPram = entry.getKey();
            if (StringUtils.isBlank(taxNoPram)) {
                continue;
            }
            JSONObject configObj = recordedParam.getJSONObject(taxNoPram);
            if (configObj == null) {
                continue;
            }
            JSONArray invoices = configObj.getJSONArray("invoices");
            if (org.apache.commons.collections.CollectionUtils.isEmpty(invoices)) {
                continue;
            }
            List<JSONObject> invoiceSuccessList = new ArrayList<>(1);
            JSONArray invoiceFailList = new JSONArray();
            for(int i=0; i< invoices.size(); i++){
                JSONObject jsonObject = invoices.getJSONObject(i);
                // Each invoice is checked on its own; invoices that fail are simply left out, so
                // one bad invoice does not block the rest.
                JSONObject checkResult = deductService.checkRecordedInvoiceParam(jsonObject,opereateType);
                if (ResultContant.isSuccess(checkResult)) {
                    invoiceSuccessList.add(jsonObject);
                }
            }
            if (org.apache.commons.collections.CollectionUtils.isEmpty(invoiceSuccessList)) {
                LOGGER.info("必填性校验未通过，不存在需要调用税局入账的发票数据:{}");
                continue;
            }
            // The request carries the method's taxNo and orgId, not the map key, along with the
            // operation type.
            JSONObject param = new JSONObject();
            param.put("taxNo", taxNo);
            param.put("operateType", opereateType);
            param.put("orgId", orgId);
            param.put("selectOperaTypeAuto","2");

            // dkType "5" sends all checked invoices together. dkType "4" sends one request per
            // nextEntryMarkStatus value. Any other dkType sends nothing.
            if ("5".equals(dkType)) {
                param.put("dktype", "5");
                param.put("invoiceSuccessList", invoiceSuccessList);
                try {

                    batchRecordedInvoices(param, opereateType);
                } catch (Exception e) {
                    LOGGER.info("自动入帐错误", e);
                }
            }

            // Example: three checked invoices with statuses A, A and B give two calls, one with
            // two invoices and one with one.
            if ("4".equals(dkType)) {
                //key:nextEntryMarkStatus, values：invoices
                Map<String, List<JSONObject>> taxRecordedPurposeMap = invoiceSuccessList.stream().collect(
                        Collectors.groupingBy(t -> t.getString("nextEntryMarkStatus")));
                //按照nextEntryMarkStatus拆分
                for(Map.Entry<String,List<JSONObject>> etaxEntry: taxRecordedPurposeMap.entrySet()){
                    // A fresh copy per group keeps one group's invoice list and status from being
                    // written into the shared param.
                    JSONObject paramNewEtax = new JSONObject();
                    paramNewEtax.putAll(param);
                    paramNewEtax.put("dktype", "4");
                    paramNewEtax.put("invoiceSuccessList", etaxEntry.getValue());
                    paramNewEtax.put("nextEntryMarkStatus", etaxEntry.getKey());
                    try {
                        // Failures are caught per group, so a failing status group does not stop
                        // the other groups.
                        batchRecordedInvoices(paramNewEtax, opereateType);
                    } catch (Exception e) {
                        LOGGER.info("自动入帐错误", e);
                    }
                }
            }
        }
    }

    /**
     * 批量入账
     *
     * @param param
     * @param opereateType
     */
    private void batchRecordedInvoices(JSONObject param, String opereateType) {
        // dktype and the service are resolved again from the tax number instead of being read from
        // param.
        String taxNo = param.getString("taxNo");
        String dktype = DeductionConstant.getDkType(taxNo);
        RecordedConstant recordedConstant = new RecordedConstant();
        DeductService deductService = DeductServiceFactory.newInstanceForRecordedHandle(dktype);
        List<JSONObject> invoiceList = (List<JSONObject>) param.get("invoiceSuccessList");
        // With maxSizeRecorded 100, a list of 100 takes the single-call branch and a list of 101
        // is split, each piece sent as its own recordedCommit call.
        if (invoiceList.size() > deductService.maxSizeRecorded) {
            List<List<JSONObject>> lists = ListUtils.splitList(invoiceList, deductService.maxSizeRecorded);
            for (List<JSONObject> list : lists) {
                // Each piece gets its own copy of param, so one piece's "invoices" and "result" do
                // not overwrite another's.
                JSONObject paramSplit = new JSONObject();
                paramSplit.putAll(param);
                paramSplit.put("invoices", list);
                JSONObject result = deductService.recordedCommit(paramSplit);
                // A null service response is replaced by a PARAM_ERROR-coded object, so the
                // success check below never sees null.
                if (result == null) {
                    result = new JSONObject();
                    result.put("errcode", ErrorType.PARAM_ERROR.getCode());
                    result.put("description", ErrorType.PARAM_ERROR.getName());
                }
                // Only successful responses reach dealInvoiceSuccess, which receives the response
                // under "result" inside the request object; failed pieces get no further handling
                // here.
                if (ResultContant.isSuccess(result)){
                    paramSplit.put("result",result);
                    recordedConstant.dealInvoiceSuccess(paramSplit, opereateType);
                }
            }
        } else {
            // Unlike the split branch, this writes "invoices" and "result" directly into the
            // caller's param.
            param.put("invoices", invoiceList);
            JSONObject result = deductService.recordedCommit(param);
            if (result == null) {
                result = new JSONObject();
                result.put("errcode", ErrorType.PARAM_ERROR.getCode());
                result.put("description", ErrorType.PARAM_ERROR.getName());
            }
            if (ResultContant.isSuccess(result)){
                param.put("result",result);
                recordedConstant.dealInvoiceSuccess(param, opereateType);
            }
        }

    }
    /**
     * Builds the filter list from the config and returns at most queryInvoiceSize invoices ordered
     * by createtime. It returns null when the configured business bills yield no serial numbers,
     * or when the period setting needs a tax period that is missing.
     */
    public DynamicObjectCollection queryInvoiceByConfig(DynamicObject config, Date taxperiod,Long orgId, String taxno,int queryInvoiceSize) {

        // The value "1" turns on logging of the query conditions and result count.
        String startQueryLog = ImcConfigUtil.getValue("rim_recorded", "view_query_condition");

        List<Long> orgList = TenantUtils.queryChildOrgIdList(taxno);
        // orgId is appended only when the child-org list is non-empty. A null or empty list leaves
        // out the org filter entirely (see the isEmpty check before the org filter).
        if (orgList != null && !orgList.isEmpty() && orgId != null) {
            if (!orgList.contains(orgId)) {
                orgList.add(orgId);
            }
        }
        // 抵扣状态，-1为全部
        String deductionFlag = config.getString("deduction_flag");
        List<String> deductionFlagList = null;
        // This pattern repeats for each multi-value setting: empty or containing "-1" means all,
        // so no filter is added; otherwise the values come from CommonUtils.getMultiValues.
        if (StringUtils.isNotEmpty(deductionFlag) && !deductionFlag.contains("-1")) {
            deductionFlagList = CommonUtils.getMultiValues(deductionFlag);
        }

        Set<String> serialNos = Sets.newHashSet();
        DynamicObjectCollection businessbill = config.getDynamicObjectCollection("businessbill");
        List<String> expenseTypeNumbers = Lists.newArrayList();
        // With business bills configured, invoices are limited to the serial numbers of bills
        // under those expense items; finding none returns null, which ends the startRecord loop.
        if (!CollectionUtils.isEmpty(businessbill)) {
            // 费用项目编码集合
            for (DynamicObject dynamicObject : businessbill) {
                DynamicObject fbasedataid = dynamicObject.getDynamicObject("fbasedataid");
                expenseTypeNumbers.add(fbasedataid.getString("number"));
            }

            AutoDeductSelectService autoDeductSelectService = new AutoDeductSelectService();
            // 根据费用项目查询单据序列号
            serialNos = autoDeductSelectService.getExpenseSerialNos(orgList,expenseTypeNumbers,new ArrayList<>());
            if (CollectionUtils.isEmpty(serialNos)) {
                LOGGER.info("没有单据数据,不抵扣{}", taxno);
                return null;
            }
        }
        List<QFilter> filters = Lists.newArrayList();
        if (!CollectionUtils.isEmpty(orgList)) {
            filters.add(new QFilter("org", "in", orgList.toArray()));
        }

        String invoiceresouce = config.getString("invoiceresouce");
        if (StringUtils.isNotEmpty(invoiceresouce) && !invoiceresouce.contains("-1")) {
            filters.add(new QFilter("collect_type", "in", CommonUtils.getMultiValues(invoiceresouce)));
        }

        String invoicetype = config.getString("invoicetype");
        //发票类型list
        List<Long> recordedInvoiceTypes = Lists.newArrayList();
        // "00" is skipped, and only types that InputInvoiceTypeEnum reports as VAT are kept.
        // Without a specific setting, all tax-recorded types are used, so the invoice_type filter
        // is always present.
        if (StringUtils.isNotEmpty(invoicetype) && !invoicetype.contains("-1")) {
            List<String> values = CommonUtils.getMultiValues(invoicetype);
            for (String value : values) {
                if ("00".equals(value)) {
                    continue;
                }
                Long longType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(value);
                //只保留税票
                if (InputInvoiceTypeEnum.isVatType(longType)) {
                    recordedInvoiceTypes.add(longType);
                }
            }
        } else {
            //全部类型
            Collections.addAll(recordedInvoiceTypes, InputInvoiceTypeEnum.getTaxRecordedTypes());
        }
        filters.add(new QFilter("invoice_type", "in", recordedInvoiceTypes.toArray()));

        if (!CollectionUtils.isEmpty(serialNos)) {
            filters.add(new QFilter("serial_no", "in", serialNos.toArray()));
        }

        String receipttype = config.getString("receipttype");
        if (StringUtils.isNotEmpty(receipttype) && !receipttype.contains("-1")) {
            filters.add(new QFilter("original_state", "in", CommonUtils.getMultiValues(receipttype)));
        }

        String authenticateFlag = config.getString("authenticate_flag");
        List<String> authenticateFlagList = null;
        if (StringUtils.isNotEmpty(authenticateFlag) && !authenticateFlag.contains("-1")) {
            authenticateFlagList = CommonUtils.getMultiValues(authenticateFlag);
        }
        if (!CollectionUtils.isEmpty(authenticateFlagList)) {
            filters.add(new QFilter("authenticate_flag", "in", authenticateFlagList.toArray()));
        }

        String invovicestatus = config.getString("invovicestatus");
        if (StringUtils.isNotEmpty(invovicestatus) && !invovicestatus.contains("-1")) {
            filters.add(new QFilter("expense_status", "in", CommonUtils.getMultiValues(invovicestatus)));
        }

        String checkStatus = config.getString("check_status");
        // Without a specific setting, only the check statuses CheckContant reports as successful
        // are queried.
        QFilter checkFilter = new QFilter("check_status", "in", CheckContant.getSuccessStatus());
        if (StringUtils.isNotEmpty(checkStatus) && !checkStatus.contains("-1")) {
            checkFilter = new QFilter("check_status", "in", CommonUtils.getMultiValues(checkStatus));
        }
        filters.add(checkFilter);

        if (!CollectionUtils.isEmpty(deductionFlagList)) {
            filters.add(new QFilter("deduction_flag", "in", deductionFlagList.toArray()));
        }
        // Commas are stripped, so a stored "1,2" becomes "12" and "2,3" becomes "23", matching the
        // combined codes.
        String periodConfig = config.getString("preiod");
        if (StringUtils.isNotEmpty(periodConfig)) {
            periodConfig = periodConfig.replace(",", "").trim();
            //校验是否能查询到属期
            if (needTaxPeriodSet.contains(periodConfig)) {
                // A missing period returns null rather than querying without a period bound.
                if (checkTaxperiod(taxperiod)) {
                    //属期为空，不入账
                    if (StringUtils.equals("1",startQueryLog)) {
                        LOGGER.info("税号：{}， 当前税期为空，不自动入帐", taxno);
                    }
                    return null;
                }
            }
            //1：早于当前属期，2：当前属期，3：之后月份，12：当前属期及之前，23：当前属期及之后
            if ("1".equals(periodConfig)) {
                // With period start P: "1" gives account_date < P; "2" gives P <= date < P+1
                // month; "3" gives date >= P+1 month; "12" gives date < P+1 month; "23" gives date
                // >= P. Other values add no period filter.
                filters.add(new QFilter("account_date", "<", taxperiod));
            } else if ("2".equals(periodConfig)) {
                filters.add(new QFilter("account_date", ">=", taxperiod));
                filters.add(new QFilter("account_date", "<", DateUtils.addMonth(taxperiod, 1)));
            } else if ("3".equals(periodConfig)) {
                filters.add(new QFilter("account_date", ">=", DateUtils.addMonth(taxperiod, 1)));
            } else if ("12".equals(periodConfig)) {
                filters.add(new QFilter("account_date", "<", DateUtils.addMonth(taxperiod, 1)));
            } else if ("23".equals(periodConfig)) {
                filters.add(new QFilter("account_date", ">=", taxperiod));
            }
        }

        QFilter taxnoFilter = new QFilter("buyer_tax_no", "=", taxno);
        filters.add(taxnoFilter);
        filters.add(new QFilter("delete", "=", "1"));

        // Revoking selects invoices already recorded and committing selects ones not yet recorded.
        // This also keeps an invoice from matching both operations.
        boolean isRecordedRevoke = "2".equals(config.getString("operate_type"));
        if (isRecordedRevoke) {
            filters.add(new QFilter("tax_recorded_status", "in", RecordedConstant.getAlreadyRecordedStatus()));
        }else{
            filters.add(new QFilter("tax_recorded_status", "in", RecordedConstant.getNotRecordedStatus()));
        }
        // 二开增加-额外过滤条件
        List<QFilter> ekFilterList = EkServiceFactory.getInvoiceSelectService().getAutoRecordedQFilter(config);
        // Extension filters are appended to the built ones, so they can only narrow the result.
        if (ekFilterList != null && !ekFilterList.isEmpty()) {
            filters.addAll(ekFilterList);
        }

        // 根据发票开具日期设置时间默认过滤条件
        Date now = new Date();
        // 只查询近一年内开具的发票
        filters.add(new QFilter("invoice_date", ">=", DateUtils.addYear(now, -1)));
        // Together with the previous filter, this covers invoices dated from one year before now
        // up to, but not including, one day after now.
        filters.add(new QFilter("invoice_date", "<", DateUtils.addDay(now, 1)));
        String invoicestatus = config.getString("invoice_status");
        // An explicit invoice_status setting always applies; otherwise commit uses "0" and "7",
        // and revoke adds no status filter.
        if (StringUtils.isNotEmpty(invoicestatus) && !StringUtils.contains(invoicestatus, "-1")) {
            filters.add(new QFilter("invoice_status", "in", CommonUtils.getMultiValues(invoicestatus)));
        } else if (!isRecordedRevoke) {
            filters.add(new QFilter("invoice_status", "in", new String[] {"0","7"}));
        }

        String riskLevel = config.getString("risk_level");
        if (StringUtils.isNotEmpty(riskLevel) && !StringUtils.contains(riskLevel, "-1")) {
            List<String> riskLevels = CommonUtils.getMultiValues(riskLevel);
            // A blank value is added to the configured risk levels, so invoices with no risk level
            // still match; commit's default is blank, "0" and "1".
            riskLevels.add(" ");
            filters.add(new QFilter("invoice_risk_level", "in", riskLevels));
        } else if (!isRecordedRevoke) {
            filters.add(new QFilter("invoice_risk_level", "in", new String[] {" ", "0", "1"}));
        }

        //自动入账次数不超过配置上限
        int maxNum = RimConfigUtils.getPageSizeFromConfig(6, "rim_deduction", "auto_rz_nums");
        // Default limit 6, read from rim_deduction; invoices whose auto_recorded_num is above it
        // are no longer picked.
        filters.add(new QFilter("auto_recorded_num", "<=", maxNum));

        //发票数据
        DynamicObjectCollection vatInvoiceCollection = QueryServiceHelper.query("rim_invoice",
                "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount,effective_tax_amount,"
                        + "buyer_tax_no,org,invoice_status,saler_name,saler_tax_no,invoice_risk_level,electronic_no,"
                        + "createtime,account_time,tax_recorded_status,tax_recorded_purpose,tax_recorded_time,"
                        + "tax_recorded_period,account_date", filters.toArray(new QFilter[filters.size()]), "createtime asc", queryInvoiceSize);
        // The query is capped at queryInvoiceSize rows, which is what startRecord compares the
        // page size against to decide whether to loop again.
        if (StringUtils.equals("1", startQueryLog)) {
            LOGGER.info("自动入账查询条件：" + filters.toString());
            LOGGER.info("查询结果条数：{}", CollectionUtils.isEmpty(vatInvoiceCollection)?0:vatInvoiceCollection.size());
        }
        return vatInvoiceCollection;
    }

    /**
     * Returns true when the period is missing, which makes period-dependent configs return null.
     */
    private boolean checkTaxperiod(Date taxperiod) {
        return taxperiod == null;
    }
}
