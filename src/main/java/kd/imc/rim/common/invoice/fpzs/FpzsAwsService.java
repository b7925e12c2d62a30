package kd.imc.rim.common.invoice.fpzs;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.AwsFpyConstant;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AwsFpyService;

/**
 * Invoices the invoice cloud holds for the invoice assistant (pushed there from the mini-program).
 */
public class FpzsAwsService {

    /**
     * Takes the invoices with these cloud serial numbers from the invoice cloud (message msg_polling:
     * {serialNos} to data [standard invoice JSON with serialNo]) and saves them for the org, with the
     * business parameters (org_id, rim_user, ...) and the cloud's serial number kept where it is free.
     * The save results by cloud serial number; an invoice of a type that cannot be saved is left out.
     * No answer from the cloud throws IOException, a refusal MsgException.
     */
    public Map<String, InvoiceSaveResult> syncInvoiceFromAws(Long orgId, List<String> serials, JSONObject businessParam)
            throws IOException {
        Map<String, InvoiceSaveResult> result = new LinkedHashMap<>();
        if (serials == null || serials.isEmpty()) {
            return result;
        }
        Map<String, Object> body = new HashMap<>(2);
        body.put("serialNos", serials);
        JSONObject answer = AwsFpyService.newInstance().postAppJson(AwsFpyConstant.MSG_POLLING, orgId, body);
        if (answer == null) {
            throw new IOException("no answer from the invoice cloud");
        }
        if (!"0000".equals(answer.getString("errcode"))) {
            throw new MsgException(answer.getString("errcode"), answer.getString("description"));
        }
        JSONArray invoices = answer.getJSONArray("data");
        for (int i = 0; invoices != null && i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            String cloudSerialNo = invoice.getString("serialNo");
            InvoiceSaveService service = InvoiceSaveService.newInstance(invoice.getString("invoiceType"));
            if (service == null) {
                continue;
            }
            if (businessParam != null) {
                invoice.putAll(businessParam);
            }
            invoice.put("orgId", orgId);
            invoice.put("oldSerialNo", cloudSerialNo);
            invoice.remove("serialNo");
            result.put(cloudSerialNo, service.save(invoice));
        }
        return result;
    }
}
