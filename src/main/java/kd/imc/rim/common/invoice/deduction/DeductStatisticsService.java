/*
 * Builds the statistics of a tax period from the invoices in the store and writes channel results
 * back onto stored invoices; every method is static and every query is limited to the current
 * tenant. createStatistics groups the selected or authenticated invoices (flag "1" or "2") of a
 * buyer tax number and period into the rows of StatisticService; queryTaxPeriodInvoices and
 * getLqStatisticsInfo wrap those rows in a success reply. updateDeduction moves the flag of the
 * period's selected invoices after a table is confirmed or cancelled. updateInvoiceStatus and
 * addInvoiceToLqPurposeList save a reported status per invoice, or queue invoices as new
 * rim_leqi_purpose rows.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.StatisticsStatusEnum;
import kd.imc.rim.common.invoice.deduction.impl.LqDeductService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * The statistics of a tax period computed from the invoices in the store, and the invoice updates
 * that follow a statistics table's confirmation.
 */
public class DeductStatisticsService {

    /**
     * Columns read from each invoice by createStatistics; a field read there has to be listed here
     * for the query to return it.
     */
    private static final String STATISTIC_FIELDS = "serial_no,invoice_type,invoice_amount,effective_tax_amount,"
            + "deduction_purpose,special_type_mark,electronic_no,purchase_ticket,agric_handle_status";

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private DeductStatisticsService() {
    }

    /** Confirmed ("2") or cancelled ("1") statistics: the selected invoices of the period follow. */
    public static void updateDeduction(String taxNo, String authenticateFlag, String skssq, Date operateTime) {
        // With no skssq, the period is the one DeductionConstant.getSkssq reports for the tax
        // number; otherwise skssq must have at least six characters, and a longer value is cut to
        // its yyyyMM part.
        String period = StringUtils.isEmpty(skssq) ? DeductionConstant.getSkssq(taxNo) : skssq.substring(0, 6);
        // Only invoices whose flag is "1" or "2" in that period are moved to authenticateFlag;
        // operateTime may be null, as the two-argument form passes.
        new DeductInvoiceOperateService().updateAuthenticateFlag(authenticateFlag, taxNo,
                DateUtils.stringToDate(period, "yyyyMM"), operateTime, new String[] {"1", "2"});
    }

    public static void updateDeduction(String taxNo, String authenticateFlag) {
        // Uses the tax number's period from getSkssq and no operate time.
        updateDeduction(taxNo, authenticateFlag, null, null);
    }

    /** {data{taxPeriod, tjxx}}: one row per type of the invoices selected for the period. */
    public static JSONObject queryTaxPeriodInvoices(String taxNo, String taxPeriod) {
        JSONObject data = new JSONObject();
        data.put("taxPeriod", taxPeriod);
        // createStatistics takes the period first and the tax number second, the reverse of this
        // method.
        data.put("tjxx", createStatistics(taxPeriod, taxNo));
        return ResultContant.createSuccessJSONObject(data);
    }

    /** Rows of StatisticService for the invoices of the tax number selected or authenticated in the period. */
    public static JSONArray createStatistics(String taxPeriod, String taxNo) {
        // Starts from the map StatisticService builds; an empty period or tax number skips the
        // query, so the result then holds only the rows the map starts with.
        Map<String, JSONObject> statisticMap = StatisticService.initStatisticMap();
        if (StringUtils.isNotEmpty(taxPeriod) && StringUtils.isNotEmpty(taxNo)) {
            // tax_period is compared with the date parsed from the first six characters of
            // taxPeriod, so a longer period string matches the same month.
            QFilter[] filters = {new QFilter("tenant_no", "=", TenantUtils.getTenantNo()),
                    new QFilter("buyer_tax_no", "=", taxNo),
                    new QFilter("authenticate_flag", "in", new String[] {"1", "2"}),
                    new QFilter("tax_period", "=", DateUtils.stringToDate(taxPeriod.substring(0, 6), "yyyyMM"))};
            for (DynamicObject row : QueryServiceHelper.query("rim_invoice", STATISTIC_FIELDS, filters)) {
                // The stored type is turned into a Long and mapped to the channel's type code,
                // which picks the bucket that getStatictMapData adds the invoice to.
                Long type = DynamicObjectUtil.getDynamicObjectLongValue(row.get("invoice_type"));
                JSONObject item = new JSONObject();
                item.put("specialTypeMark", row.getString("special_type_mark"));
                item.put("etaxInvoiceNo", row.getString("electronic_no"));
                item.put("purchaseTicket", row.getString("purchase_ticket"));
                item.put("agricHandleStatus", row.getString("agric_handle_status"));
                item.put("deductionPurpose", row.getString("deduction_purpose"));
                item.put("invoiceAmount", row.get("invoice_amount"));
                item.put("effectiveTaxAmount", row.get("effective_tax_amount"));
                StatisticService.getStatictMapData(statisticMap, item, InputInvoiceTypeEnum.getAwsType(type));
            }
        }
        // The buckets are copied into a new list, so the reply does not share the map's value
        // view.
        return new JSONArray(new ArrayList<>(statisticMap.values()));
    }

    /**
     * The Leqi statistics state in the shape of getStatisticTable: the period's state zt ("0" not
     * made, "1" made, "2" confirmed) and the period's rows.
     */
    public static JSONObject getLqStatisticsInfo(String taxNo, Long orgId) {
        // The Leqi period reply carries both the period and its table state zt.
        JSONObject period = new LqDeductService(orgId).queryTaxperiod(taxNo);
        if (!ResultContant.isSuccess(period) || period.getJSONObject("data") == null) {
            // A null reply becomes error 0202, while a failure reply is passed on unchanged; a
            // success reply without data is also returned as it stands.
            return period == null ? ResultContant.createJSONObject("0202",
                    ResManager.loadKDString("获取统计表失败", "DeductStatisticsService_0", "imc-rim-common")) : period;
        }
        JSONObject periodData = period.getJSONObject("data");
        String zt = periodData.getString("zt");
        // Any zt other than "1" or "2", including a missing one, counts as not yet made.
        String status = "2".equals(zt) ? StatisticsStatusEnum.CONFIRMED.getCode()
                : "1".equals(zt) ? StatisticsStatusEnum.CREATED_CONFIRM.getCode() : StatisticsStatusEnum.UN_CREATE.getCode();
        String taxPeriod = periodData.getString("taxPeriod");
        JSONObject data = new JSONObject();
        data.put("taxPeriod", taxPeriod);
        data.put("createTjbbStatus", status);
        // Selection is allowed only before a table is made; cancelling and confirming only while a
        // table is made but not confirmed.
        data.put("isAllowGxInvoice", StatisticsStatusEnum.UN_CREATE.getCode().equals(status));
        data.put("isAllowQxTj", StatisticsStatusEnum.CREATED_CONFIRM.getCode().equals(status));
        data.put("isAllowQrtj", StatisticsStatusEnum.CREATED_CONFIRM.getCode().equals(status));
        // The rows are counted from the store, not taken from the Leqi reply.
        data.put("tjxx", createStatistics(taxPeriod, taxNo));
        return ResultContant.createSuccessJSONObject(data);
    }

    /** Stores the status and risk level the channel reports for invoices of the org (standard keys). */
    public static void updateInvoiceStatus(JSONArray invoices, String resource, Long orgId) {
        if (invoices == null) {
            return;
        }
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            // A channel type with no known invoice type gives null, and that invoice is skipped
            // without a query.
            Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
            // A missing or empty invoiceCode is matched against an empty string, so invoices sent
            // without a code can still be found by type and number.
            DynamicObject stored = type == null ? null : BusinessDataServiceHelper.loadSingle("rim_invoice",
                    "id,serial_no,invoice_status,invoice_risk_level,resource,modifytime,org,tax_org,invoice_type,buyer_tax_no", new QFilter[] {
                            new QFilter("tenant_no", "=", TenantUtils.getTenantNo()), new QFilter("invoice_type", "=", type),
                            new QFilter("invoice_code", "=", StringUtils.isEmpty(invoice.getString("invoiceCode")) ? "" : invoice.getString("invoiceCode")),
                            new QFilter("invoice_no", "=", invoice.getString("invoiceNo"))});
            // Invoices not found in the store are skipped; nothing is created for them.
            if (stored == null) {
                continue;
            }
            // A blank status or risk level leaves the stored value in place, so a partial report
            // never clears a field.
            if (StringUtils.isNotEmpty(invoice.getString("invoiceStatus"))) {
                stored.set("invoice_status", invoice.getString("invoiceStatus"));
            }
            if (StringUtils.isNotEmpty(invoice.getString("invoiceRiskLevel"))) {
                stored.set("invoice_risk_level", invoice.getString("invoiceRiskLevel"));
            }
            if (StringUtils.isNotEmpty(resource)) {
                stored.set("resource", resource);
            }
            // Each matched invoice goes through setMainInvoiceInfo and is then saved on its own,
            // one save per row.
            new InvoiceSaveService().setMainInvoiceInfo(stored);
            SaveServiceHelper.save(new DynamicObject[] {stored});
        }
    }

    /**
     * Queues the invoices the filter finds for the Leqi purpose refresh (rim_leqi_purpose rows
     * handled by LeqiPurposeServiceTask) with the operate type.
     */
    public static void addInvoiceToLqPurposeList(QFilter filter, Long orgId, String taxNo, String operateType) {
        // The caller's filter is combined with the tenant filter, so it needs to select only
        // rim_invoice fields.
        List<DynamicObject> rows = QueryServiceHelper.query("rim_invoice",
                "serial_no,invoice_type,buyer_tax_no,invoice_code,invoice_no,electronic_no,invoice_date",
                new QFilter[] {new QFilter("tenant_no", "=", TenantUtils.getTenantNo()), filter});
        List<DynamicObject> purposes = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            DynamicObject purpose = BusinessDataServiceHelper.newDynamicObject("rim_leqi_purpose");
            // These fields are copied unchanged from the invoice to the queued row.
            for (String field : new String[] {"serial_no", "buyer_tax_no", "invoice_code", "invoice_no", "electronic_no", "invoice_date"}) {
                purpose.set(field, row.get(field));
            }
            // invoice_type is stored as a Long whatever form the query returned it in.
            purpose.set("invoice_type", DynamicObjectUtil.getDynamicObjectLongValue(row.get("invoice_type")));
            purpose.set("org", orgId);
            purpose.set("operate_type", operateType);
            // A new row starts unhandled ("0") with zero attempts.
            purpose.set("handle_status", "0");
            purpose.set("handle_num", 0);
            purpose.set("modifytime", new Date());
            purposes.add(purpose);
        }
        // When the filter finds no invoices, nothing is saved.
        if (!purposes.isEmpty()) {
            SaveServiceHelper.save(purposes.toArray(new DynamicObject[0]));
        }
    }
}
