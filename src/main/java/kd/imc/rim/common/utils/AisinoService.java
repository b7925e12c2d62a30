package kd.imc.rim.common.utils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Client of the tax-disk channel. Every operation is one POST to the channel's entry path, naming
 * the method and the tax number and carrying the operation's parameters as data. Base URL, app key,
 * app secret and proxy are the settings of group rim_aisino (keys url, appkey, appsecret, proxy).
 */
public class AisinoService {

    private static final Log LOGGER = LogFactory.getLog(AisinoService.class);

    private static final String CONFIG_GROUP = "rim_aisino";
    private static final String ENTRY_PATH = "/taxdisk/entry";

    public static AisinoService newInstance() {
        return new AisinoService();
    }

    /**
     * Calls method for taxNo with body as its data and returns the answer {errcode, description,
     * data}; null when the channel is not configured, not reachable or answers nothing.
     */
    public JSONObject postAppJson(String method, Long orgId, String taxNo, Map<String, Object> body) {
        Map<String, String> config = ImcConfigUtil.getValue(CONFIG_GROUP);
        String baseUrl = StringUtils.removeEnd(StringUtils.trimToEmpty(config.get("url")), "/");
        if (StringUtils.isEmpty(baseUrl)) {
            LOGGER.info("税盘通道未配置地址:{}", method);
            return null;
        }
        String appKey = config.get("appkey");
        long timestamp = System.currentTimeMillis();
        JSONObject request = new JSONObject();
        request.put("method", method);
        request.put("taxNo", taxNo);
        request.put("appKey", appKey);
        request.put("timestamp", timestamp);
        // The signature is the MD5 hex of app key, secret and the millisecond timestamp.
        request.put("sign", MD5.md5Hex(StringUtils.defaultString(appKey) + StringUtils.defaultString(config.get("appsecret")) + timestamp));
        request.put("data", body == null ? new JSONObject() : body);
        String url = baseUrl + ENTRY_PATH;
        try {
            String result = HttpUtil.doPostJson(url, HttpUtil.getProxy(url, config.get("proxy")), null,
                    JSON.toJSONString(request));
            return StringUtils.isBlank(result) ? null : JSON.parseObject(result);
        } catch (Exception e) {
            LOGGER.info("税盘通道请求失败:{},{},{}", method, taxNo, e.getMessage());
            return null;
        }
    }
}
