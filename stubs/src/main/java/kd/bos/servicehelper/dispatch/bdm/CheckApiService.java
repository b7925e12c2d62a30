/* Stand-in for the tax-channel check service of the bdm application, reached through DispatchServiceHelper: answers from the invoices of outside.server.TaxAuthority. */
package kd.bos.servicehelper.dispatch.bdm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import outside.server.TaxAuthority;

public class CheckApiService {

    /** Standard invoice keys and the channel's names for them. */
    private static final Map<String, String> HEAD_NAMES = new LinkedHashMap<>();
    /** Standard goods-line keys and the channel's names for them. */
    private static final Map<String, String> ITEM_NAMES = new LinkedHashMap<>();

    static {
        String[] head = {"invoiceCode", "fpdm", "invoiceNo", "fphm", "invoiceDate", "kprq", "buyerName", "gmfmc",
                "buyerTaxNo", "gmfnsrsbh", "buyerAddress", "gmfdzdh", "buyerAccount", "gmfyhzh", "salerName", "xsfmc",
                "salerTaxNo", "xsfnsrsbh", "salerAddress", "xsfdzdh", "salerAccount", "xsfyhzh", "invoiceAmount",
                "hjje", "totalTaxAmount", "hjse", "totalAmount", "jshj", "checkCode", "jym", "remark", "bz",
                "invoiceStatus", "fpzt"};
        for (int i = 0; i < head.length; i += 2) {
            HEAD_NAMES.put(head[i], head[i + 1]);
        }
        String[] item = {"goodsName", "hwhyslwfwmc", "goodsCode", "sphfwssflhbbm", "specModel", "ggxh", "unit", "dw",
                "num", "sl", "unitPrice", "dj", "detailAmount", "je", "taxRate", "slv", "taxAmount", "se",
                "zeroTaxRateFlag", "lslbs", "placeOfDeparture", "sfz", "destination", "mdz", "flightSegment", "hd",
                "carrier", "cyr", "flightNum", "hbh", "seatGrade", "zwdj", "carrierDate", "cyrq", "airTime", "qfsj",
                "fareBasis", "kpjbkplb", "effectiveDate", "kpsxrq", "expirationDate", "yxjzrq",
                "freeBaggageAllowance", "mfxle"};
        for (int i = 0; i < item.length; i += 2) {
            ITEM_NAMES.put(item[i], item[i + 1]);
        }
    }

    /**
     * Checks {fplx, fpdm, fphm, jym, kpje, kprq, nsrsbh} against TaxAuthority: a known invoice gives
     * returncode "00" with the invoice in the channel's names as Base64 of its GZip JSON in cyjgxx;
     * an unknown one returncode "01", an amount (kpje), check code (jym) or date (kprq) that disagrees
     * returncode "02".
     */
    public JSONObject send(JSONObject param) {
        JSONObject invoice = TaxAuthority.find(param.getString("fpdm"), param.getString("fphm"));
        if (invoice == null) {
            return answer("01", "no invoice with this code and number", new JSONObject());
        }
        if (!TaxAuthority.amountMatches(invoice, param.get("kpje"), param.get("kpje"))) {
            return answer("02", "the amount does not agree with the invoice", new JSONObject());
        }
        if (!TaxAuthority.codeAndDateMatch(invoice, param.get("jym"), param.get("kprq"))) {
            return answer("02", "the check code or the date does not agree with the invoice", new JSONObject());
        }
        JSONObject data = new JSONObject();
        data.put("cyjgxx", gzipBase64(channelInvoice(invoice, param.getString("fplx")).toJSONString()));
        return answer("00", "success", data);
    }

    /**
     * The invoice in the channel's names: fplx, the fields of HEAD_NAMES, cjhj (used car) or cjfy
     * (motor vehicle) for the checked amount, tdyslxDm "08" for a toll invoice, goods lines under
     * hwxx; other standard keys as they are.
     */
    private static JSONObject channelInvoice(JSONObject invoice, String sentType) {
        Long type = invoice.getLong("invoiceType");
        JSONObject result = new JSONObject(true);
        String lqType = InputInvoiceTypeEnum.getLqInvoiceType(type);
        result.put("fplx", lqType == null ? sentType : lqType);
        for (Map.Entry<String, Object> entry : invoice.entrySet()) {
            if (!"items".equals(entry.getKey()) && !"invoiceType".equals(entry.getKey())) {
                result.put(HEAD_NAMES.getOrDefault(entry.getKey(), entry.getKey()), entry.getValue());
            }
        }
        if (!result.containsKey("hjse") && invoice.containsKey("taxAmount")) {
            result.put("hjse", invoice.get("taxAmount"));
        }
        if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(type)) {
            result.put("cjhj", invoice.get("totalAmount"));
        }
        if (InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(type)) {
            result.put("cjfy", invoice.get("invoiceAmount"));
        }
        if (InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode().equals(type)) {
            result.put("tdyslxDm", "08");
        }
        JSONArray items = invoice.getJSONArray("items");
        JSONArray lines = new JSONArray();
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject line = new JSONObject(true);
            for (Map.Entry<String, Object> entry : items.getJSONObject(i).entrySet()) {
                line.put(ITEM_NAMES.getOrDefault(entry.getKey(), entry.getKey()), entry.getValue());
            }
            lines.add(line);
        }
        result.put("hwxx", lines);
        return result;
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
