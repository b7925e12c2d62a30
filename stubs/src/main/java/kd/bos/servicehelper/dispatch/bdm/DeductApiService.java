/* Stand-in for the deduction service of the bdm application, reached through DispatchServiceHelper: marks what was sent and answers success. */
package kd.bos.servicehelper.dispatch.bdm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class DeductApiService {

    /** Submitted requests by their batch serial number (pclsh). */
    private static final Map<String, JSONObject> SUBMITTED = new ConcurrentHashMap<>();

    /**
     * The current-period query (HQDQSKSSQYDQSKSSQTJZT) answers this month as skssq, unlocked (zt
     * "0"). A result query (api_type starting with "CX") answers the rows sent under its pclsh,
     * each marked processed (cljg "01") with gxsj and skssq. Any other request is a submission: it is
     * kept under a new pclsh and answered with its rows marked accepted (sczt "00").
     */
    public JSONObject send(JSONObject param) {
        // the api types of the deduction channel are answered by its stand-in, per tax number
        JSONObject channel = outside.server.LeqiDeduct.send(param);
        if (channel != null) {
            return channel;
        }
        String apiType = param.getString("api_type");
        String period = new SimpleDateFormat("yyyyMM").format(new Date());
        JSONObject data = new JSONObject();
        if ("HQDQSKSSQYDQSKSSQTJZT".equals(apiType)) {
            data.put("nsrsbh", param.getString("nsrsbh"));
            data.put("skssq", period);
            data.put("zt", "0");
            return CheckApiService.answer("00", "success", data);
        }
        if (apiType != null && apiType.startsWith("CX") && param.getString("pclsh") != null) {
            JSONObject submitted = SUBMITTED.get(param.getString("pclsh"));
            if (submitted == null) {
                return CheckApiService.answer("01", "unknown pclsh " + param.getString("pclsh"), data);
            }
            data.put("pclsh", param.getString("pclsh"));
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            for (Map.Entry<String, Object> entry : submitted.entrySet()) {
                if (entry.getValue() instanceof JSONArray) {
                    JSONArray rows = new JSONArray();
                    for (Object row : (JSONArray) entry.getValue()) {
                        JSONObject marked = ((JSONObject) row).clone();
                        marked.put("cljg", "01");
                        marked.put("gxsj", now);
                        marked.put("skssq", period);
                        rows.add(marked);
                    }
                    data.put(entry.getKey(), rows);
                }
            }
            return CheckApiService.answer("00", "success", data);
        }
        String pclsh = UUID.randomUUID().toString().replace("-", "");
        SUBMITTED.put(pclsh, param.clone());
        for (Map.Entry<String, Object> entry : param.entrySet()) {
            if (entry.getValue() instanceof JSONArray) {
                JSONArray rows = new JSONArray();
                for (Object row : (JSONArray) entry.getValue()) {
                    JSONObject marked = ((JSONObject) row).clone();
                    marked.put("sczt", "00");
                    rows.add(marked);
                }
                data.put(entry.getKey(), rows);
            }
        }
        data.put("pclsh", pclsh);
        data.put("lsh", pclsh);
        return CheckApiService.answer("00", "success", data);
    }
}
