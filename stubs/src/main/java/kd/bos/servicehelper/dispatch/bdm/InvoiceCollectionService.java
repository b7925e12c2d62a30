/* Stand-in for the invoice collection service of the bdm application, reached through DispatchServiceHelper: answers from the invoices given to CheckApiService. */
package kd.bos.servicehelper.dispatch.bdm;

import com.alibaba.fastjson.JSONObject;

public class InvoiceCollectionService {

    /**
     * Invoice status query (api_type FPZTXXCX, {fpdm, fphm, kprq, fplx, nsrsbh}): the held invoice's
     * fpzt (default "0"), hzsdbs (default "N") and fpyt/rzzt when it has them; an unknown invoice or
     * another api_type gives returncode "01".
     */
    public JSONObject send(JSONObject param) {
        if (!"FPZTXXCX".equals(param.getString("api_type"))) {
            return CheckApiService.answer("01", "unsupported api_type " + param.getString("api_type"), new JSONObject());
        }
        JSONObject invoice = CheckApiService.findInvoice(param.getString("fpdm"), param.getString("fphm"));
        if (invoice == null) {
            return CheckApiService.answer("01", "no invoice with this code and number", new JSONObject());
        }
        JSONObject data = new JSONObject();
        data.put("fpdm", param.getString("fpdm"));
        data.put("fphm", param.getString("fphm"));
        data.put("fpzt", invoice.getString("fpzt") == null ? "0" : invoice.getString("fpzt"));
        data.put("hzsdbs", invoice.getString("hzsdbs") == null ? "N" : invoice.getString("hzsdbs"));
        data.put("fpyt", invoice.getString("fpyt"));
        data.put("rzzt", invoice.getString("rzzt"));
        return CheckApiService.answer("00", "success", data);
    }
}
