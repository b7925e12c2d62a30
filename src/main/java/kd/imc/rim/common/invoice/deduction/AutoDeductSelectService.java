/*
 * Runs one automatic deduction-selection pass for a single tax number and organisation.
 * autoDeductSelect first checks the inputs and the taxpayer type, then asks the deduct service for
 * the current tax period. queryInvoiceByConfig turns the selection config into a shared list of
 * QFilters and runs up to four invoice queries; in estimated-tax mode it then trims the result
 * against a remaining tax budget. The invoices are grouped by kind and deduction purpose and
 * submitted in batches through DeductSelectService, while passenger-transport invoices go to a
 * separate transport deduction call. Early failures are written to rim_select_log through
 * setErrorMessage, and every other exception is caught and only logged.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.compress.utils.Sets;

/**
 * The class keeps no per-run state; everything it needs is passed in as arguments or built locally
 * inside each call.
 */
public class AutoDeductSelectService {

    private static Log LOGGER = LogFactory.getLog(AutoDeductSelectService.class);

    /**
     * Every exit is silent to the caller. It returns early on bad input, on an empty candidate
     * list or when no select service is found, and logs any exception instead of rethrowing it.
     * Only the small-scale-taxpayer and tax-period failures leave a rim_select_log record.
     */
    public void autoDeductSelect(DynamicObject config, Long orgId, String taxNo) {
        // dkType is derived from the tax number alone and picks the implementation behind both
        // factory calls below, so the period query and the batch selection go through the same
        // channel.
        String dkType = DeductionConstant.getDkType(taxNo);
        try {

            // An empty tax number, or an org id equal to 0, ends the run with only a log line and
            // no selection-log record.
            if (StringUtils.isEmpty(taxNo) || Objects.equals(orgId, Long.valueOf("0"))) {
                LOGGER.info("税号或者组织id为空,{}-{}", taxNo, orgId);
                return;
            }

            // 是否支持自动勾选
            if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
                // Small-scale taxpayers cannot use selection at all, so a log record carrying the
                // localized error name is written before returning.
                LOGGER.info("税号:{},orgid:{}-企业性质为小规模纳税人,不支持勾选功能", taxNo, orgId);
                setErrorMessage(taxNo, orgId, ErrorType.SMALL_SCALE_TAXPAYER_DEDUCT.getName());
                return;
            }

            // 查询当前属期
            DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType,orgId,null);
            JSONObject taxperiodJson = deductService.queryTaxperiod(taxNo);
            Date taxperiod = null;
            // On failure the message includes the response's description when a response came back
            // at all. Otherwise the generic message is saved, and no invoices are queried.
            if (!ResultContant.isSuccess(taxperiodJson)) {
                LOGGER.info("获取当前属期错误{}", taxNo);
                String msg = String.format(ResManager.loadKDString("获取当前属期失败", "AutoDeductSelectService_1", "imc-rim-common"));
                if (taxperiodJson != null) {
                    msg = String.format(ResManager.loadKDString("获取当前属期失败:%s", "AutoDeductSelectService_2", "imc-rim-common"),
                            taxperiodJson.getString("description"));
                }
                setErrorMessage(taxNo, orgId, msg);
                return;
            } else {
                // 税款所属期，格式yyyyMM
                JSONObject data = taxperiodJson.getJSONObject("data");
                // The period string is read from data under the names taxPeriod and skssq and
                // parsed as yyyyMM, so a value such as 202403 becomes a date in March 2024.
                String skssq = CommonUtils.getJsonValue(data, String.class, true, "taxPeriod", "skssq");
                taxperiod = DateUtils.stringToDate(skssq, "yyyyMM");
            }

            // 根据任务参数查询发票
            List<DynamicObject> invoiceList = queryInvoiceByConfig(config, taxperiod, orgId, taxNo);
            if (CollectionUtils.isEmpty(invoiceList)) {
                return;
            }
            List<String> vatDeductSerialNos = Lists.newArrayList();
            List<String> taxDeductSerialNos = Lists.newArrayList();
            Map<String, JSONArray> customMap = Maps.newHashMap();
            Map<String, JSONArray> vatMap = Maps.newHashMap();
            Map<String, JSONArray> dkdjMap = Maps.newHashMap();
            // The order of the branches matters. Withholding and customs types are tested before
            // canDeduction, so they land in their own maps even if canDeduction would also accept
            // them. An invoice matching no branch is dropped. The serial numbers in
            // vatDeductSerialNos are only logged.
            for (DynamicObject dynamicObject : invoiceList) {
                Long invoictType = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("invoice_type"));
                if(InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoictType)){
                    //是代扣代缴类发票
                    getDeductType(dynamicObject, dkdjMap);
                    vatDeductSerialNos.add(dynamicObject.getString("serial_no"));
                    continue;
                }else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoictType)){
                    //是海关进口税收专用缴款书
                    getDeductType(dynamicObject, customMap);
                    vatDeductSerialNos.add(dynamicObject.getString("serial_no"));
                    continue;
                }else if (InputInvoiceTypeEnum.canDeduction(invoictType)){
                    getDeductType(dynamicObject, vatMap);
                    vatDeductSerialNos.add(dynamicObject.getString("serial_no"));
                    continue;
                }else if (InputInvoiceTypeEnum.canTransportDeduction(invoictType)){
                    //旅客运输抵扣
                    taxDeductSerialNos.add(dynamicObject.getString("serial_no"));
                }
            }
            // The same param object is reused for all three batch groups. billType, deductibleMode
            // and invoices are overwritten before each handleDeductSelect call, so each put must
            // stay directly before the call it belongs to.
            JSONObject param = new JSONObject();
            param.put("orgId", orgId);
            param.put("taxNo", taxNo);
            //自动抵扣-税局发票抵扣
            LOGGER.info("自动抵扣-税局发票抵扣:{},{}",taxNo,vatDeductSerialNos);
            param.put("selectOperationType", "2");
            // When the factory yields no service, nothing is submitted, including the transport
            // invoices, and only a log line records it.
            DeductSelectService invoiceDeductService = DeductServiceFactory.newInstanceForDeductSelect(dkType);
            if(invoiceDeductService != null){
                String notDateSplit = DeductionUtils.getNotDateSplit(dkType,taxNo);
                param.put("notDateSplit", notDateSplit);
                // This deductibleMode is only a starting value; handleDeductSelect replaces it for
                // every purpose group it submits.
                param.put("deductibleMode", "1");
                // 代扣代缴发票
                param.put("billType", "2");
                handleDeductSelect(param,dkdjMap,invoiceDeductService);
                //海关进口税收专用缴款书抵扣
                param.put("billType", "1");
                handleDeductSelect(param,customMap,invoiceDeductService);
                param.put("billType", "0");
                handleDeductSelect(param,vatMap,invoiceDeductService);
                // Without transport invoices the run ends after the three batch groups.
                if(CollectionUtils.isEmpty(taxDeductSerialNos)){
                    return;
                }
                // 旅客运输抵扣
                LOGGER.info("自动抵扣-旅客运输抵扣:{},{}",taxNo,taxDeductSerialNos);
                DeductInvoiceOperateService operateService = new DeductInvoiceOperateService();
                // Transport invoices are deducted by serial number against the period parsed
                // above, with fixed operation codes passed straight through.
                operateService.transportDeductBySerialNo(taxDeductSerialNos,"1",taxperiod,"6","2");
            }else{
                LOGGER.info("税局接口配置错误");
            }
        } catch (Exception e) {
            LOGGER.info("autoDeductSelectError" + taxNo, e);
        }
    }

    /**
     * Submits one batch per deduction-purpose key in the map. The key is turned into a deductible
     * mode with "1" as the fallback. For any mode other than "2" or "-2", the group is skipped
     * while DeductionUtils.checkStatisticsStatus reports true for this tax number and org, because
     * the period statistics must be revoked first. The result of each batchSelectInvoices call is
     * only logged. An empty map sends nothing.
     */
    private void handleDeductSelect(JSONObject param,Map<String, JSONArray> map,DeductSelectService invoiceDeductService){
        if(!CollectionUtils.isEmpty(map)){
            Set<Map.Entry<String, JSONArray>> entrySet = map.entrySet();
            for (Map.Entry<String, JSONArray> entry : entrySet) {
                String deductibleMode = DeductionConstant.getDeductibleMode(entry.getKey(), "1");
                Long orgId = param.getLong("orgId");
                String taxNo = param.getString("taxNo");
                if(!"2".equals(deductibleMode) && !"-2".equals(deductibleMode) && DeductionUtils.checkStatisticsStatus(taxNo,orgId)){
                    LOGGER.info("税号:{},orgid:{}-当前税款所属期统计表已生成，请撤销统计再勾选，或使用【当期抵扣勾选统计】查询更新统计",taxNo,orgId);
                    continue;
                }
                // These puts overwrite the previous group's values in the caller's shared param,
                // so each batch carries only its own invoices.
                param.put("deductibleMode", deductibleMode);
                param.put("invoices", entry.getValue());
                JSONObject result = invoiceDeductService.batchSelectInvoices(param);
                LOGGER.info("自动勾选结果:{},{}",param.getString("taxNo"),result);
            }
        }
    }

    /**
     * Groups invoices by deduction_purpose, with an empty purpose counted as "1". For example,
     * purposes "", "1" and "2" give the key "1" holding two select JSONs and the key "2" holding
     * one. The put after getOrDefault stores the new array the first time a key is seen.
     */
    private void getDeductType(DynamicObject invoice,Map<String, JSONArray> map){
        String deductionPurpose = invoice.getString("deduction_purpose");
        if(StringUtils.isEmpty(deductionPurpose)){
            deductionPurpose = "1";
        }
        JSONArray invoiceList = map.getOrDefault(deductionPurpose, new JSONArray());
        invoiceList.add(DeductionConstant.createSelectJson(invoice));
        map.put(deductionPurpose,invoiceList);
    }

    /**
     * 根据选择勾选配置查询发票
     *
     * @param config 勾选配置
     * @param taxperiod 当前属期
     * @param orgId 组织id
     * @param taxno 税号
     * @return 待勾选发票
     **/
    public List<DynamicObject> queryInvoiceByConfig(DynamicObject config, Date taxperiod, Long orgId, String taxno) {
        // 获取财务组织和子公司id
        List<Long> orgList = TenantUtils.queryChildOrgIdList(taxno);
        // The caller's org is added only when the child-org list already has entries and lacks it.
        // A null or empty list is left as it is and is used unchanged in the org filters below.
        if (orgList != null && !orgList.isEmpty() && orgId != null) {
            if (!orgList.contains(orgId)) {
                orgList.add(orgId);
            }
        }
        // deductconfig "1" switches on the estimated-tax mode. input_taxamount is only read in
        // that mode.
        String deductconfig = config.getString("deductconfig");
        BigDecimal input_taxamount = config.getBigDecimal("input_taxamount");

        // This order applies to every query when not in estimated-tax mode. In that mode
        // deductconfigtype "1" keeps createtime, and any other value sorts by invoice_date.
        String orderBy = "createtime asc";

        BigDecimal surplusDeductAmount = BigDecimal.ZERO;
        // 当前抵扣配置
        String deductconfigtype = config.getString("deductconfigtype");
        // 按当期预估税额勾选
        if ("1".equals(deductconfig)) {
            // A missing, zero or negative estimate stops the run with null instead of selecting
            // without a limit.
            if (input_taxamount == null || input_taxamount.compareTo(BigDecimal.ZERO) <= 0) {
                LOGGER.info("当期抵扣税额小于0,不可抵扣,{}", taxno);
                return null;
            }
            if ("1".equals(deductconfigtype)) {
                orderBy = "createtime asc";
            } else {
                orderBy = "invoice_date asc";
            }
            // 当期已抵扣税额
            BigDecimal totalDeductedTaxAmount = getDeductedTaxAmount(orgList, taxno, taxperiod);
            // 剩余可抵扣税额
            surplusDeductAmount = input_taxamount.multiply(new BigDecimal("1000")).subtract(totalDeductedTaxAmount);
            // The budget is the estimate times 1000 minus the tax already deducted this period.
            // For example, 50 becomes 50000, and with 12000 already deducted the budget is 38000.
            // A result of zero or less ends the run with null.
            if (surplusDeductAmount.compareTo(BigDecimal.ZERO) <= 0) {
                LOGGER.info("剩余抵扣税额小于0,{}不再自动抵扣", taxno);
                return null;
            }
        }

        // Stays empty unless business bill types are configured, and an empty set adds no
        // serial-number filter further down.
        Set<String> serialNos = Sets.newHashSet();
        DynamicObjectCollection businessbill = config.getDynamicObjectCollection("businessbill");
        List<String> expenseTypeNumbers = Lists.newArrayList();
        // With business bill types configured, only invoices linked to expenses of those types
        // remain candidates. If no linked serial number is found, the whole run stops with null
        // rather than falling back to all invoices.
        if (!CollectionUtils.isEmpty(businessbill)) {
            for (DynamicObject dynamicObject : businessbill) {
                DynamicObject fbasedataid = dynamicObject.getDynamicObject("fbasedataid");
                expenseTypeNumbers.add(fbasedataid.getString("number"));
            }
            String tick = config.getString("tick");
            List<String> deductionFlagList = null;
            // Across these config fields an empty value, or any value containing "-1", means no
            // restriction for that field. Here it leaves deductionFlagList null.
            if (StringUtils.isNotEmpty(tick) && !tick.contains("-1")){
                deductionFlagList = CommonUtils.getMultiValues(tick);
            }
            serialNos = getExpenseSerialNos(orgList, expenseTypeNumbers,deductionFlagList);
            if (CollectionUtils.isEmpty(serialNos)) {
                LOGGER.info("没有单据数据,不抵扣{}", taxno);
                return null;
            }
        }
        // These base filters are shared by every sub-query. Each query copies them into its own
        // list, so the per-query filters never leak into the next one.
        List<QFilter> filters = Lists.newArrayList();
        filters.add(new QFilter("org", "in", orgList));
        // Commas are stripped, so a multi-select of "1,2" becomes "12" and "2,3" becomes "23". Any
        // other combination adds no date filter.
        String periodConfig = config.getString("preiod");
        if (StringUtils.isNotEmpty(periodConfig)) {
            periodConfig = periodConfig.replace(",", "").trim();
            LOGGER.info("按所属税期{}", periodConfig);
            //1 往期 2 当期 3 后期 12 往期和当期 23 当期和后期
            if ("1".equals(periodConfig)) {
                // taxperiod is treated as the start of the current period. Earlier periods are
                // before it, and later periods start one month after it.
                filters.add(new QFilter("account_date", "<", taxperiod));
            } else if ("2".equals(periodConfig)) {
                // Current period means the half-open range from the period date up to one month
                // later.
                filters.add(new QFilter("account_date", ">=", taxperiod));
                filters.add(new QFilter("account_date", "<", DateUtils.addMonth(taxperiod, 1)));
            } else if ("3".equals(periodConfig)) {
                filters.add(new QFilter("account_date", ">=", DateUtils.addMonth(taxperiod, 1)));
            } else if ("12".equals(periodConfig)) {
                filters.add(new QFilter("account_date", "<", DateUtils.addMonth(taxperiod, 1)));
            }else if ("23".equals(periodConfig)) {
                filters.add(new QFilter("account_date", ">=", taxperiod));
            }
        }
        if (!CollectionUtils.isEmpty(serialNos)) {
            filters.add(new QFilter("serial_no", "in", serialNos));
        }
        //自动勾选次数上限
        int maxNum = RimConfigUtils.getPageSizeFromConfig(6, "rim_deduction", "auto_gx_nums");
        // Invoices already auto-selected more than maxNum times are left out. The limit comes from
        // the rim_deduction config, with 6 passed as the fallback.
        filters.add(new QFilter("auto_select_num", "<=", maxNum));
        String deductionFlag = config.getString("deduction_flag");
        // An unset deduction_flag restricts the query to flag "1", while a value containing "-1"
        // lifts the restriction entirely.
        if (StringUtils.isEmpty(deductionFlag)) {
            filters.add(new QFilter("deduction_flag", "=", "1"));
        } else if (StringUtils.isNotBlank(deductionFlag) && !deductionFlag.contains("-1")) {
            filters.add(new QFilter("deduction_flag", "in", CommonUtils.getMultiValues(deductionFlag)));
        }
        // 不查询后期发票
        filters.add(new QFilter("invoice_date", "<=", DateUtils.getLastDateOfMonth(taxperiod)));
        // 只查本公司的
        QFilter taxnoFilter = new QFilter("buyer_tax_no", "=", taxno);
        // pretick controls two status filters that are not added to the base list:
        // authenticate_flag for VAT-type queries and transport_deduction for transport queries.
        // Empty or "-1" gives 0,4 and 0,2. Otherwise the same values are used for both, with 4
        // mapped to 2 on the transport side, so "0,4" gives authenticate_flag in 0,4 and
        // transport_deduction in 0,2.
        String pretick = config.getString("pretick");
        QFilter selectStatusFilter = null;
        QFilter transportStatusFilter = null;
        if (StringUtils.isNotEmpty(pretick)) {
            if (pretick.contains("-1")) {
                selectStatusFilter = new QFilter("authenticate_flag", "in", new String[] { "0", "4" });
                transportStatusFilter = new QFilter("transport_deduction", "in",
                        new String[] { "0", "2"});
            } else {
                List<String> multiValues = CommonUtils.getMultiValues(pretick);
                //已选择&&已确认配置合并
                selectStatusFilter = new QFilter("authenticate_flag", "in", multiValues);

                List<String> transportStatus = Lists.newArrayList();
                for (String value : multiValues) {
                    if("4".equals(value)){
                        transportStatus.add("2");
                    }else{
                        transportStatus.add(value);
                    }
                }
                transportStatusFilter = new QFilter("transport_deduction", "in", transportStatus);

            }
        }else{
            selectStatusFilter = new QFilter("authenticate_flag", "in", new String[] { "0", "4" });
            transportStatusFilter = new QFilter("transport_deduction", "in",
                    new String[] { "0", "2"});
        }

        // The config field invovicestatus filters on expense_status, not on invoice_status, which
        // is handled separately below.
        String invovicestatus = config.getString("invovicestatus");
        if (StringUtils.isNotEmpty(invovicestatus) && !invovicestatus.contains("-1")) {
            filters.add(new QFilter("expense_status", "in", CommonUtils.getMultiValues(invovicestatus)));
        }
        String receipttype = config.getString("receipttype");
        if (StringUtils.isNotEmpty(receipttype) && !receipttype.contains("-1")) {
            filters.add(new QFilter("original_state", "in", CommonUtils.getMultiValues(receipttype)));
        }

        String invoiceresouce = config.getString("invoiceresouce");
        if (StringUtils.isNotEmpty(invoiceresouce) && !invoiceresouce.contains("-1")) {
            filters.add(new QFilter("collect_type", "in", CommonUtils.getMultiValues(invoiceresouce)));
        }
        String auditStatus = config.getString("audit_result");
        if (StringUtils.isNotEmpty(auditStatus) && !auditStatus.contains("-1")) {
            filters.add(new QFilter("audit_result", "in", CommonUtils.getMultiValues(auditStatus)));
        }

        // These two conditions are applied to every query regardless of the config.
        filters.add(new QFilter("delete", "=", "1"));
        filters.add(new QFilter("cancel_select_type", "!=", "1"));

        //ek查询
        List<QFilter> ekFilterList = EkServiceFactory.getInvoiceSelectService().getAutoDeductQFilter(config);
        // Extra filters from the ek service are appended only when it returns some, so they reach
        // every sub-query.
        if (ekFilterList != null && !ekFilterList.isEmpty()) {
            filters.addAll(ekFilterList);
        }
        // The check filter defaults to the successful statuses from CheckContant. It is used only
        // by the VAT and electronic transport queries.
        String checkStatus = config.getString("check_status");
        QFilter checkFilter = new QFilter("check_status", "in", CheckContant.getSuccessStatus());
        if (StringUtils.isNotEmpty(checkStatus) && !checkStatus.contains("-1")) {
            checkFilter = new QFilter("check_status", "in", CommonUtils.getMultiValues(checkStatus));
        }
        String riskLevel = config.getString("risk_level");
        // The risk filter defaults to " ", "0" and "1". A configured list also gets " " appended,
        // so invoices with a blank risk level are never filtered out. Only the VAT query uses it.
        QFilter riskFilter = new QFilter("invoice_risk_level", "in", new String[] { " ", "0", "1" });
        if (StringUtils.isNotEmpty(riskLevel) && !riskLevel.contains("-1")) {
            List<String> riskLevels = CommonUtils.getMultiValues(riskLevel);
            riskLevels.add(" ");
            riskFilter = new QFilter("invoice_risk_level", "in", riskLevels);
        }

        String taxRecordStatus = config.getString("tax_recorded_status");
        if (StringUtils.isNotEmpty(taxRecordStatus) && !taxRecordStatus.contains("-1")) {
            List<String> taxRecordStatuss = CommonUtils.getMultiValues(taxRecordStatus);
            filters.add(new QFilter("tax_recorded_status", "in", taxRecordStatuss));
        }

        String invoicestatus = config.getString("invoice_status");
        // Defaults to invoice_status 0 or 7. Like the check filter, it is used only by the VAT and
        // electronic transport queries.
        QFilter invoiceStatusFilter = new QFilter("invoice_status", "in", new String[]{"0","7"});
        if (StringUtils.isNotEmpty(invoicestatus) && !invoicestatus.contains("-1")) {
            invoiceStatusFilter = new QFilter("invoice_status", "in", CommonUtils.getMultiValues(invoicestatus));
        }
        
        // With a specific type list, transport types are kept only if the list contains "00". "21"
        // adds customs and "47" adds withholding to the dkdj list. Each other code is mapped to an
        // internal type and kept only if canDeduction accepts it. For example, "01,21" clears
        // transport, puts customs in dkdj and puts the mapped 01 type in vat if it is deductible.
        // With no list, both dkdj types and all VAT deduction types are used.
        String invoicetype = config.getString("invoicetype");
        List<Long> dkdjInvoiceTypes = Lists.newArrayList();
        List<Long> vatInvoiceTypes = Lists.newArrayList();
        List<Long> transportInvoiceTypes = Lists.newArrayList();
        Collections.addAll(transportInvoiceTypes, InputInvoiceTypeEnum.getTransportTypes());
        if (StringUtils.isNotEmpty(invoicetype) && !invoicetype.contains("-1")) {
            if (!invoicetype.contains("00")) {
                transportInvoiceTypes.clear();
            }
            if (invoicetype.contains("21")) {
                dkdjInvoiceTypes.add(InputInvoiceTypeEnum.HGJKS.getCode());
            }

            if (invoicetype.contains("47")) {
                dkdjInvoiceTypes.add(InputInvoiceTypeEnum.WITHHOLDING.getCode());
            }
            List<String> multiValues = CommonUtils.getMultiValues(invoicetype);
            for (String value : multiValues) {
                if ("00".equals(value) || "47".equals(value) || "21".equals(value)) {
                    continue;
                }
                Long longType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(value);
                if (InputInvoiceTypeEnum.canDeduction(longType)) {
                    vatInvoiceTypes.add(longType);
                }
            }
        } else {
            dkdjInvoiceTypes.add(InputInvoiceTypeEnum.WITHHOLDING.getCode());
            dkdjInvoiceTypes.add(InputInvoiceTypeEnum.HGJKS.getCode());
            Collections.addAll(vatInvoiceTypes, InputInvoiceTypeEnum.getVatDeductionTypes());
        }
        List<DynamicObject> invoiceCollectionAll = Lists.newArrayList();
        // Withholding and customs are removed from the VAT list, so they are fetched only by the
        // dkdj query with its narrower filter set and never twice.
        vatInvoiceTypes.remove(InputInvoiceTypeEnum.WITHHOLDING.getCode());
        vatInvoiceTypes.remove(InputInvoiceTypeEnum.HGJKS.getCode());
        String queryFeilds = "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount,authenticate_flag,effective_tax_amount,buyer_tax_no,org,isvoucher,invoice_status,deduction_flag,deduction_purpose,not_deductible_type,saler_name,saler_tax_no,output_type,remark,electronic_no,createtime,purchase_ticket,agric_handle_status,invoice_risk_level";
        // The page size caps each query separately, with 5000 passed as the fallback. The merged
        // list can therefore hold up to four pages.
        int pagesize = RimConfigUtils.getPageSizeFromConfig(5000,"rim_deduction", "auto_select_pagesize");
        // The VAT query adds the type, selection status, check, risk, invoice status and buyer tax
        // number filters to the base list.
        if (!CollectionUtils.isEmpty(vatInvoiceTypes)) {
            List<QFilter> vatFilters = new ArrayList<>(filters);
            // 允许抵扣的发票种类
            vatFilters.add(new QFilter("invoice_type", "in", vatInvoiceTypes));
            vatFilters.add(selectStatusFilter);
            vatFilters.add(checkFilter);
            vatFilters.add(riskFilter);
            vatFilters.add(invoiceStatusFilter);
            vatFilters.add(taxnoFilter);
            LOGGER.info("查询增值税发票条件:{}", vatFilters);
            DynamicObjectCollection vatInvoiceCollection = QueryServiceHelper.query("rim_invoice", queryFeilds,
                    vatFilters.toArray(new QFilter[vatFilters.size()]), orderBy, pagesize);
            invoiceCollectionAll.addAll(vatInvoiceCollection);
        }
        // Customs and withholding records are filtered only by type, selection status and buyer
        // tax number on top of the base list, with no check, risk or invoice-status condition.
        if (!CollectionUtils.isEmpty(dkdjInvoiceTypes)) {
            List<QFilter> dkdjFilters = new ArrayList<>(filters);
            dkdjFilters.add(new QFilter("invoice_type", "in", dkdjInvoiceTypes));
            dkdjFilters.add(selectStatusFilter);
            dkdjFilters.add(taxnoFilter);
            LOGGER.info("查询海关和代扣代缴条件:{}", dkdjFilters);
            DynamicObjectCollection dkdjInvoiceCollection = QueryServiceHelper.query("rim_invoice", queryFeilds,
                    dkdjFilters.toArray(new QFilter[dkdjFilters.size()]), orderBy, pagesize);
            invoiceCollectionAll.addAll(dkdjInvoiceCollection);
        }
        // Transport runs as two queries. The electronic ordinary types also need the check, buyer
        // tax number and invoice status filters. The remaining transport types need only the
        // transport status filter on top of the base list.
        if (!CollectionUtils.isEmpty(transportInvoiceTypes)) {
            // 旅客运输-电子普票查询
            List<QFilter> eTransportFilters = new ArrayList<>(filters);
            eTransportFilters.add(transportStatusFilter);
            QFilter eTypeFiler = new QFilter("invoice_type", "in", new Long[] { InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode(),
                            InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode() });
            eTransportFilters.add(eTypeFiler);
            eTransportFilters.add(checkFilter);
            eTransportFilters.add(taxnoFilter);
            eTransportFilters.add(invoiceStatusFilter);
            LOGGER.info("查询旅客运输-电子普票条件:{}", eTransportFilters);
            DynamicObjectCollection eInvoiceCollection = QueryServiceHelper.query("rim_invoice", queryFeilds,
                    eTransportFilters.toArray(new QFilter[eTransportFilters.size()]), orderBy, pagesize);
            invoiceCollectionAll.addAll(eInvoiceCollection);

            // 其余类型查询
            transportInvoiceTypes.remove(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode());
            transportInvoiceTypes.remove(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode());
            // The two electronic types were removed above, so this query covers only the other
            // transport types and returns no invoice twice.
            List<QFilter> otherTransportFilters = new ArrayList<>(filters);
            otherTransportFilters.add(new QFilter("invoice_type", "in", transportInvoiceTypes));
            otherTransportFilters.add(transportStatusFilter);
            LOGGER.info("查询旅客运输-非增值税发票条件:{}", otherTransportFilters);
            DynamicObjectCollection otherInvoiceCollection = QueryServiceHelper.query("rim_invoice", queryFeilds,
                    otherTransportFilters.toArray(new QFilter[otherTransportFilters.size()]), orderBy, pagesize);
            invoiceCollectionAll.addAll(otherInvoiceCollection);
        }
        //按照税额抵扣方式筛选
        if("1".equals(deductconfig)){
            if("1".equals(deductconfigtype)){
                invoiceCollectionAll.sort((o1, o2) -> o1.getDate("createtime").compareTo(o2.getDate("createtime")));
            }else{
                invoiceCollectionAll.sort((o1, o2) -> o1.getDate("invoice_date").compareTo(o2.getDate("invoice_date")));
            }
            return getCanDeductInvoices(invoiceCollectionAll,surplusDeductAmount);
        }
        return invoiceCollectionAll;
    }


    /**
     * Works in two steps. First it collects the expense ids of the given types in the orgs. Then
     * it reads the serial numbers of the relation rows for those ids and types, filtered by
     * deduction flag when flags are given. If either step finds nothing, an empty set is returned,
     * and collecting into a set drops duplicate serial numbers.
     */
    public Set<String> getExpenseSerialNos(List<Long> orgList, List<String> expenseTypeNumbers,List<String> deductionFlagList) {
        QFilter orgFilter = new QFilter("orgid", "in", orgList);
        QFilter expenseTypeFilter = new QFilter("expense_type", "in", expenseTypeNumbers);
        DynamicObjectCollection queryExpenses = QueryServiceHelper.query("rim_expense", "expense_id", new QFilter[] { orgFilter, expenseTypeFilter },
                "create_time desc");
        if (!CollectionUtils.isEmpty(queryExpenses)) {
            Object[] expenseIds = queryExpenses.stream().map(s -> s.get("expense_id")).toArray();
            QFilter expenseIdFilter = new QFilter("expense_id", "in", expenseIds);
            QFilter deductFilter = null;
            if (!CollectionUtils.isEmpty(deductionFlagList)) {
                deductFilter = new QFilter("deduction_flag", "in", deductionFlagList);
            }
            DynamicObjectCollection queryExpenseRelations = QueryServiceHelper.query("rim_expense_relation", "serial_no",
                    new QFilter[] { expenseIdFilter, expenseTypeFilter,deductFilter }, "create_time desc");
            if (!CollectionUtils.isEmpty(queryExpenseRelations)) {
                return queryExpenseRelations.stream().map(s -> s.getString("serial_no")).collect(Collectors.toSet());
            }
        }
        return Sets.newHashSet();
    }
    /**
     * 查询当期已抵扣的有效税额之和
     *
     * @param orgList   组织id
     * @param taxno     当前计算的要抵扣的组织税号
     * @param taxperiod 当前属期
     * @return 已抵扣税额
     */
    private BigDecimal getDeductedTaxAmount(List<Long> orgList, String taxno, Date taxperiod) {
        // Adds up effective tax for the period from three sums. Deductible types with
        // authenticate_flag 1–3 and purpose "1" are counted for this buyer. Electronic ordinary
        // invoices with transport_deduction "1" are also counted for this buyer. The remaining
        // transport types are counted across the orgs without a buyer filter. For example, 9000 +
        // 2000 + 1000 gives 12000.
        BigDecimal totalDeductAmount = BigDecimal.ZERO;
        // 发票税额之和
        QFilter orgFilter = new QFilter("org", "in", orgList);
        QFilter vatTypeFilter = new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getDeductionTypes());
        QFilter authenticateFlagFilter = new QFilter("authenticate_flag", "in",
                new String[] { "1", "2", "3" });

        QFilter taxnoFilter = new QFilter("buyer_tax_no", "=", taxno);
        QFilter taxperiodFilter = new QFilter("tax_period", "=", taxperiod);
        QFilter deductionPurposeFilter = new QFilter("deduction_purpose", "=", "1");

        QFilter[] vatFilters = { orgFilter, vatTypeFilter, taxnoFilter, taxperiodFilter, authenticateFlagFilter, deductionPurposeFilter };
        totalDeductAmount = totalDeductAmount.add(querySumEffectiveTaxAmount(vatFilters));

        QFilter transportDeductionFilter = new QFilter("transport_deduction", "=", "1");
        QFilter eInvoiceTypeFilter = new QFilter("invoice_type", "=", InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode());
        QFilter[] eInvoiceFilters = { orgFilter, eInvoiceTypeFilter, taxnoFilter, taxperiodFilter, transportDeductionFilter };
        totalDeductAmount = totalDeductAmount.add(querySumEffectiveTaxAmount(eInvoiceFilters));

        List<Long> otherTranportTypes = Lists.newArrayList();
        Collections.addAll(otherTranportTypes, InputInvoiceTypeEnum.getTransportTypes());
        otherTranportTypes.remove(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode());
        QFilter otherTypeFilter = new QFilter("invoice_type", "in", otherTranportTypes);
        QFilter[] otherInvoiceFilters = { orgFilter, otherTypeFilter, taxperiodFilter, transportDeductionFilter };
        totalDeductAmount = totalDeductAmount.add(querySumEffectiveTaxAmount(otherInvoiceFilters));

        return totalDeductAmount;
    }

    /**
     * Runs one aggregate query on rim_invoice and reads the single summed row. The result is
     * passed through BigDecimalUtil.transDecimal, and an empty DataSet gives zero. The
     * try-with-resources closes the DataSet on every path.
     */
    private BigDecimal querySumEffectiveTaxAmount(QFilter[] qFilters) {

        ORM orm = ORM.create();
        try (DataSet vatDataSet = orm.queryDataSet(this.getClass().getName(), "rim_invoice", "sum(effective_tax_amount) as effective_tax_amount", qFilters)) {
            if (!vatDataSet.isEmpty()) {
                Row row = vatDataSet.next();
                return BigDecimalUtil.transDecimal(row.getBigDecimal("effective_tax_amount"));
            }
        }

        return BigDecimal.ZERO;
    }

    /**
     * 按当期预估抵扣税限制发票
     *
     * @param invoiceCollectionAll 候选发票
     * @param surplusDeductAmount 剩余可抵扣税额
     * @return 可抵扣发票
     **/
    private List<DynamicObject> getCanDeductInvoices(List<DynamicObject> invoiceCollectionAll, BigDecimal surplusDeductAmount) {
        // Greedy fill in list order. An invoice that would push the running total over the budget
        // is skipped, but later and smaller ones are still tried, and a total exactly equal to the
        // budget is allowed. For example, with a budget of 1000 and taxes of 600, 500 and 300, it
        // keeps 600, skips 500 (which would make 1100) and keeps 300, ending at 900.
        if (CollectionUtils.isEmpty(invoiceCollectionAll)) {
            return invoiceCollectionAll;
        }
        // 累计抵扣过的金额
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        List<DynamicObject> selectInvoices = Lists.newArrayList();
        for (DynamicObject invoice : invoiceCollectionAll) {
            BigDecimal invoiceTaxAmount = BigDecimalUtil.transDecimal(invoice.get("total_tax_amount"));
            BigDecimal subTotalTaxAmount = totalTaxAmount.add(invoiceTaxAmount);
            if (subTotalTaxAmount.compareTo(surplusDeductAmount) <= 0) {
                selectInvoices.add(invoice);
                totalTaxAmount = totalTaxAmount.add(invoiceTaxAmount);
            }
        }
        return selectInvoices;
    }

    /**
     * Saves a rim_select_log record for a run that stopped before selection. The same random id is
     * used as both task and batch number, the operation codes are fixed, and the message is cut to
     * its first 100 characters.
     */
    private void setErrorMessage(String taxNo, Long orgId, String errorMessage) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_select_log");
        String taskno = UUID.randomUUID();
        dynamicObject.set("tax_no", taxNo);
        dynamicObject.set("org", orgId);
        dynamicObject.set("task_no", taskno);
        dynamicObject.set("batch_no", taskno);
        dynamicObject.set("select_opera_type", "2");
        dynamicObject.set("select_type", "2");
        dynamicObject.set("operate_type", "1");
        dynamicObject.set("description", StringUtils.substring(errorMessage, 0, 100));
        dynamicObject.set("handle_status", "2");
        dynamicObject.set("create_time", new Date());
        dynamicObject.set("update_time", new Date());
        ImcSaveServiceHelper.save(dynamicObject);
    }
}
