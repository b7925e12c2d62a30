/* Stand-in for the invoice collection service of the bdm application, reached through DispatchServiceHelper: answers from the invoices of outside.server.TaxAuthority and what outside.server.LeqiDeduct holds for them. */
package kd.bos.servicehelper.dispatch.bdm;

import com.alibaba.fastjson.JSONObject;

import outside.server.LeqiDeduct;
import outside.server.TaxAuthority;

public class InvoiceCollectionService {

    /**
     * Invoice status query (api_type FPZTXXCX, {fpdm, fphm, kprq, fplx, nsrsbh}): fpzt (the
     * TaxAuthority invoice's invoiceStatus, default "0"), hzsdbs "N", and from what LeqiDeduct
     * holds for the invoice of nsrsbh: fpyt (use: "1" deducted, "2" refund purpose 3, "4" not
     * deducted, "0" not selected), skssq (the period of its selection) and rzzt (from its
     * recording 01/02/06). An invoice unknown to TaxAuthority or another api_type gives
     * returncode "01".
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
        JSONObject held = LeqiDeduct.held(param.getString("nsrsbh"), param.getString("fphm"));
        String hxyt = held.getString("hxyt");
        data.put("fpyt", hxyt == null ? "0" : "6".equals(hxyt) ? "2" : hxyt);
        data.put("skssq", held.getString("skssq"));
        String recorded = held.getString("sqgxlx");
        data.put("rzzt", "06".equals(recorded) ? "03" : "01".equals(recorded) || "02".equals(recorded) ? recorded : null);
        return CheckApiService.answer("00", "success", data);
    }
}
