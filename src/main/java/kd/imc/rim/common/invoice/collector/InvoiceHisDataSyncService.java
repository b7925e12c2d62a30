package kd.imc.rim.common.invoice.collector;

import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * Keeping the invoice cloud's pool in step with the bills kept here.
 */
public class InvoiceHisDataSyncService {

    private InvoiceHisDataSyncService() {
    }

    /**
     * Takes a bill kept in the invoice cloud for the client (message msg_getInvoiceByExpense_id:
     * {expenseNum, billType, entityId, invoices: standard invoice JSON}), saves its invoices and links
     * them to the bill here with resource "aws"; the number of invoices taken. A bill the cloud does
     * not know gives 0; a failed request throws.
     */
    public static int syncExpenseInfo(Long orgId, String clientId, String expenseId, String entityId) {
        java.util.Map<String, Object> body = new java.util.HashMap<>(4);
        body.put("clientId", clientId);
        body.put("expenseId", expenseId);
        body.put("entityId", entityId);
        com.alibaba.fastjson.JSONObject answer = kd.imc.rim.common.utils.AwsFpyService.newInstance()
                .postAppJson(kd.imc.rim.common.constant.AwsFpyConstant.MSG_GET_INVOICE_BY_EXPENSE_ID, orgId, body);
        if (answer == null || !"0000".equals(answer.getString("errcode"))) {
            throw new kd.imc.rim.common.message.exception.MsgException("0002",
                    answer == null ? "no answer" : answer.getString("description"));
        }
        com.alibaba.fastjson.JSONObject bill = answer.getJSONObject("data");
        com.alibaba.fastjson.JSONArray invoices = bill == null ? null : bill.getJSONArray("invoices");
        if (invoices == null || invoices.isEmpty()) {
            return 0;
        }
        com.alibaba.fastjson.JSONArray invoiceData = new com.alibaba.fastjson.JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            com.alibaba.fastjson.JSONObject invoice = invoices.getJSONObject(i);
            invoice.putIfAbsent("orgId", orgId);
            kd.imc.rim.common.invoice.save.InvoiceSaveService saveService = kd.imc.rim.common.invoice.save.InvoiceSaveService
                    .newInstance(invoice.getString("invoiceType"));
            if (saveService == null) {
                continue;
            }
            String serialNo = saveService.save(invoice).getSerialNo();
            invoiceData.add(new com.alibaba.fastjson.JSONObject().fluentPut("serialNo", serialNo)
                    .fluentPut("amount", invoice.get("totalAmount")));
        }
        com.alibaba.fastjson.JSONObject param = new com.alibaba.fastjson.JSONObject();
        param.put("billId", expenseId);
        param.put("billNo", bill.getString("expenseNum"));
        param.put("billType", bill.getString("billType"));
        param.put("entityId", entityId != null ? entityId : bill.getString("entityId"));
        param.put("resource", "aws");
        param.put("orgId", orgId);
        param.put("invoiceData", invoiceData);
        new kd.imc.rim.common.expense.service.ExpenseService()
                .save(kd.imc.rim.common.invoice.fpzs.FpzsCommonService.getNewExpenseDTO(param));
        return invoiceData.size();
    }

    /** Setting sync_aws_his_data of rim_config: "1" sends the bills' invoice state to the invoice cloud. */
    public static boolean needSync() {
        return "1".equals(RimConfigUtils.getConfig("sync_aws_his_data"));
    }
}
