package kd.imc.rim.common.invoice.download.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.AwsFpyConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * Invoice download through the invoice cloud's e-tax channel (message
 * new_fpdk_fullInvoiceDownloadApply): VAT invoices, input or output. The batch is logged in
 * rim_down_log with gov_status "6" (waiting for the tax authority), or "5" when the cloud refused it.
 */
public class EtaxInputOutInvoiceApplyService implements InputOutInvoiceApplyService {

    @Override
    public boolean checkDownCustom(String dataType, String invoiceType, String taxNo) {
        if (!"1".equals(dataType) && !"2".equals(dataType) || StringUtils.isBlank(invoiceType)) {
            return false;
        }
        for (String awsType : invoiceType.split(",")) {
            Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType.trim());
            if (type == null || !InputInvoiceTypeEnum.isVatType(type)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public JSONObject applyInputOutDownInvoice(String batchNo, String requestId, String invoiceType, String dataType,
            Long orgId, String taxNo, Date firstDate, Date endDate) {
        String batch = StringUtils.isBlank(batchNo) ? UUID.getBatchNoByTaxNo(taxNo) : batchNo;
        Map<String, Object> body = new HashMap<>(8);
        body.put("taxNo", taxNo);
        body.put("dataType", dataType);
        body.put("invoiceType", invoiceType);
        body.put("startDate", DateUtils.format(firstDate));
        body.put("endDate", DateUtils.format(endDate));
        body.put("batchNo", batch);
        JSONObject answer = AwsFpyService.newInstance().postAppJson(AwsFpyConstant.MSG_NEW_FPDK_FULL_INVOICE_DOWNLOAD_APPLY,
                orgId, body);
        boolean applied = answer != null && "0000".equals(answer.getString("errcode"));
        String description = answer == null
                ? ResManager.loadKDString("发票云请求失败", "EtaxInputOutInvoiceApplyService_0", "imc-rim-common")
                : answer.getString("description");

        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
        log.set("batch_no", batch);
        log.set("tax_no", taxNo);
        log.set("org", orgId);
        log.set("data_type", dataType);
        log.set("invoice_type", invoiceType);
        log.set("start_date", firstDate);
        log.set("end_date", endDate);
        log.set("gov_status", applied ? "6" : "5");
        log.set("total_num", 0);
        log.set("success_num", 0);
        log.set("description", description);
        log.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[] {log});

        JSONObject result = ResultContant.createJSONObject(applied ? "0000" : (answer == null ? "0001" : answer.getString("errcode")),
                description);
        result.put("batchNo", batch);
        return result;
    }
}
