/* Stand-in for the invoice collection service of the bdm application, reached through DispatchServiceHelper: answers from the invoices of outside.server.TaxAuthority. */
package kd.bos.servicehelper.dispatch.bdm;

import com.alibaba.fastjson.JSONObject;

import outside.server.TaxAuthority;

public class InvoiceCollectionService {

    /**
     * Invoice status query (api_type FPZTXXCX, {fpdm, fphm, kprq, fplx, nsrsbh}) against
     * TaxAuthority: fpzt (the invoice's invoiceStatus, default "0"), hzsdbs "N", fpyt (use: "1"
     * deducted, "2" refund purpose 3, "4" not deducted, "0" none, from authenticateFlag and
     * deductionPurpose), rzzt (from taxRecordedStatus 01/02/06) and skssq (the taxPeriod of a
     * deducted invoice). An unknown invoice or another api_type gives returncode "01".
     */
    public JSONObject send(JSONObject param) {
        if (!"FPZTXXCX".equals(param.getString("api_type"))) {
            return CheckApiService.answer("01", "unsupported api_type " + param.getString("api_type"), new JSONObject());
        }
        JSONObject invoice = TaxAuthority.find(param.getString("fpdm"), param.getString("fphm"));
        if (invoice == null) {
            return CheckApiService.answer("01", "no invoice with this code and number", new JSONObject());
        }
        JSONObject data = new JSONObject();
        data.put("fpdm", param.getString("fpdm"));
        data.put("fphm", param.getString("fphm"));
        data.put("fpzt", invoice.getString("invoiceStatus") == null ? "0" : invoice.getString("invoiceStatus"));
        data.put("hzsdbs", "N");
        String flag = invoice.getString("authenticateFlag");
        String fpyt = "0";
        if ("2".equals(flag)) {
            fpyt = "4";
        } else if ("1".equals(flag)) {
            fpyt = "3".equals(invoice.getString("deductionPurpose")) ? "2" : "1";
            data.put("skssq", invoice.getString("taxPeriod"));
        }
        data.put("fpyt", fpyt);
        String recorded = invoice.getString("taxRecordedStatus");
        data.put("rzzt", "06".equals(recorded) ? "03" : "01".equals(recorded) || "02".equals(recorded) ? recorded : null);
        return CheckApiService.answer("00", "success", data);
    }
}
