/*
 * Applies one invoice record from tax-bureau deduction data to a stored rim_invoice main record
 * and to its type-specific detail record, which is found by serial number. The flow is: enrich the
 * incoming JSON, load the main record, and skip the update if a lower authentication flag would
 * overwrite a higher one. Otherwise it copies deduction fields, status and the deduction flag onto
 * the detail record and then the main record. Both records are saved and a log entry is written in
 * one transaction. It returns false when skipped and true after saving; any failure rolls back and
 * is rethrown to the caller.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.TenantUtils;

public class UpdatePeriodInvoiceTask implements Callable<Boolean> {

    /**
     * Only read for its trace id, which goes into the log entry.
     */
    private RequestContext ctx;

    private Object mainId;

    private Long orgId;

    /**
     * The incoming JSON is changed here before being copied onto the records, for example with
     * collect info and a fallback effective tax amount.
     */
    private JSONObject invoice;

    public UpdatePeriodInvoiceTask(RequestContext ctx, Object mainId, Long orgId, JSONObject invoice) {
        this.ctx = ctx;
        this.mainId = mainId;
        this.orgId = orgId;
        this.invoice = invoice;
    }

    @Override
    public Boolean call() throws Exception {

        /*--设置税局下载采集信息--*/
        DeductionUtils.setTaxDownCollectInfo(invoice);
        DynamicObject mainObject = BusinessDataServiceHelper.loadSingle(
                mainId, EntityMetadataCache.getDataEntityType("rim_invoice"));

        // The type id is compared with enum codes, selects the detail entity and picks the save
        // service as a string.
        Long invoiceType = mainObject.getLong("invoice_type.id");
        String authenticateFlag = invoice.getString("authenticateFlag");
        String preAuthenticateFlag = mainObject.getString("authenticate_flag");
        String lqStatus = invoice.getString("lqStatus");

        // 无lqStatus、本次标记为1且原认证状态为2或3时不更新
        if (StringUtils.isEmpty(lqStatus)
                && "1".equals(authenticateFlag)
                && ("2".equals(preAuthenticateFlag) || "3".equals(preAuthenticateFlag))) {
            // Nothing is changed, saved or logged on this path.
            return false;
        }

        InvoiceSaveService saveService = InvoiceSaveService
                .newInstance(invoiceType + "");

        mainObject.set("modifytime", new Date());

        /*--有效税额为0时取税额合计--*/
        BigDecimal effectiveTaxAmount = mainObject.getBigDecimal("effective_tax_amount");
        // compareTo treats 0.00 as zero. The total is written back into the JSON, so
        // setDeductionFieldValue sees it. For example, an effective tax of 0.00 with a total of
        // 13.00 puts 13.00 into effectiveTaxAmount.
        if (BigDecimal.ZERO.compareTo(effectiveTaxAmount) == 0) {
            effectiveTaxAmount = mainObject.getBigDecimal("total_tax_amount");
            invoice.put("effectiveTaxAmount", effectiveTaxAmount);
        }
        // For these two types the deduction flag is never reset. The detail record also does not
        // receive the status, while the main record still does.
        boolean isHgjks = InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType);
        /*--票据状态--*/
        String invoiceStatus = invoice.getString("invoiceStatus");
        /*--获取子表发票--*/
        String serialNo = mainObject.getString("serial_no");
        // The query takes a list of serial numbers, so one is wrapped here. Only the first
        // matching row is used.
        List<String> serialNos = new ArrayList<>(8);
        serialNos.add(serialNo);
        String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
        DynamicObject[] dynamicObjects = InvoiceQueryService.loadAllBySerialNo(entity, TenantUtils.getTenantNo(), serialNos);
        DynamicObject bodyObject = null;
        // Without a detail row only the main record is updated and saved.
        if (!ObjectUtils.isEmpty(dynamicObjects)) {
            bodyObject = dynamicObjects[0];

            /*--设置字段inputinvoiceitem字段--*/
            DeductionUtils.addInvoiceItems(invoiceType, bodyObject, invoice);

            /*--设置铁路电子客票业务类型--*/
            DeductionUtils.addTrainEleBusinessType(invoiceType, bodyObject, invoice);

            bodyObject.set("modifytime", new Date());
            /*--设置抵扣时的字段值--*/
            saveService.setDeductionFieldValue(invoiceType, bodyObject, invoice);
            /*--设置记账状态--*/
            saveService.setTaxRecordedStatus(bodyObject, invoice);
            if (!isHgjks) {
                if (StringUtils.isNotEmpty(invoiceStatus)) {
                    bodyObject.set("invoice_status", invoiceStatus);

                    // Any status other than "0" or "7" clears the deduction flag. For example, "3"
                    // sets the flag to "0", while "0" leaves it unchanged.
                    if (!"0".equals(invoiceStatus) && !"7".equals(invoiceStatus)) {
                        bodyObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "0");
                    }
                }
            }
        }

        /*--设置抵扣时的字段值--*/
        saveService.setDeductionFieldValue(invoiceType, mainObject, invoice);

        if (StringUtils.isNotEmpty(invoiceStatus)) {

            mainObject.set("invoice_status", invoiceStatus);

            if (!isHgjks) {
                if (!"0".equals(invoiceStatus) && !"7".equals(invoiceStatus)) {
                    mainObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "0");
                    // This mirrors the flag just set, so "0", into the extended info under
                    // EXT_DEDUCTION_FLAG.
                    InvoiceSaveService.setExtInfo(mainObject,
                            InvoiceSaveConstant.EXT_DEDUCTION_FLAG,
                            mainObject.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG));
                }
            }
        }

        // These run after the status handling, so they see the final status and flag on the main
        // record.
        saveService.setSourceAndRiskLevel(invoice,mainObject);
        /*--设置记账状态--*/
        saveService.setTaxRecordedStatus(mainObject, invoice);
        /*--设置主表发票信息--*/
        saveService.setMainInvoiceInfo(mainObject);

        // The main save, the detail save and the log insert share one transaction. Any Throwable
        // marks it for rollback and is rethrown, so neither record is partly saved without a log
        // entry.
        try (TXHandle txHandle = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{mainObject});
                if (bodyObject != null) {
                    SaveServiceHelper.save(new DynamicObject[]{bodyObject});
                }

                JSONObject logInfo = new JSONObject();
                logInfo.put("authenticateFlag", authenticateFlag);
                logInfo.put("invoiceStatus", invoiceStatus);
                logInfo.put("traceId",ctx.getTraceId());
                InvoiceLog.insert("deduct_authenticate", mainObject.getString("serial_no"), logInfo.toJSONString(),
                        orgId, CollectTypeEnum.PC_SHUIPAN.getName(), CollectTypeEnum.PC_SHUIPAN.getCode());
            } catch (Throwable ex) {
                txHandle.markRollback();
                throw ex;
            }
        }
        // This is reached only after both saves and the log insert succeed.
        return true;
    }

}
