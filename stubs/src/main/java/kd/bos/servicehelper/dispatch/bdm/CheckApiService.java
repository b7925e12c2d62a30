/* Stand-in for the tax-channel check service of the bdm application, reached through DispatchServiceHelper: answers from the invoices it was given. */
package kd.bos.servicehelper.dispatch.bdm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import com.alibaba.fastjson.JSONObject;

public class CheckApiService {

    private static final Map<String, JSONObject> INVOICES = new ConcurrentHashMap<>();

    /** Gives the stand-in an invoice as the tax authority holds it, keyed by its fpdm (may be empty) and fphm. */
    public static void addInvoice(JSONObject invoice) {
        INVOICES.put(key(invoice.getString("fpdm"), invoice.getString("fphm")), invoice);
    }

    static JSONObject findInvoice(String fpdm, String fphm) {
        return INVOICES.get(key(fpdm, fphm));
    }

    private static String key(String fpdm, String fphm) {
        return (fpdm == null ? "" : fpdm) + "|" + (fphm == null ? "" : fphm);
    }

    /**
     * Checks {fplx, fpdm, fphm, jym, kpje, kprq, nsrsbh}: a held invoice gives returncode "00" with
     * the invoice as Base64 of its GZip JSON in cyjgxx; an unknown one gives returncode "01".
     */
    public JSONObject send(JSONObject param) {
        JSONObject invoice = findInvoice(param.getString("fpdm"), param.getString("fphm"));
        if (invoice == null) {
            return answer("01", "no invoice with this code and number", new JSONObject());
        }
        JSONObject data = new JSONObject();
        data.put("cyjgxx", gzipBase64(invoice.toJSONString()));
        return answer("00", "success", data);
    }

    /** {errcode, description, data{returncode, returnmsg, ...}}; errcode "0000" for returncode "00", else "69" + returncode. */
    static JSONObject answer(String returncode, String returnmsg, JSONObject data) {
        data.put("returncode", returncode);
        data.put("returnmsg", returnmsg);
        JSONObject result = new JSONObject();
        result.put("errcode", "00".equals(returncode) ? "0000" : "69" + returncode);
        result.put("description", returnmsg);
        result.put("data", data);
        return result;
    }

    private static String gzipBase64(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
