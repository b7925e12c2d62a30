package kd.imc.rim.common.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.AwsFpyConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.ApiLogHelper;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * Client of the invoice cloud. Base URL, client id/secret and proxy are the settings of group
 * dim_imc_config_fpy (keys dim_imc_config_fpy_url, _clientid, _clientsecret, _proxy, or the short
 * keys url, clientid, clientsecret, proxy); a tax number may have its own client in
 * bdm_invoice_cloud_config (taxno, client_id, client_secret). Paths come from AwsFpyConstant; the
 * access token is fetched with the client id/secret and cached until it expires.
 */
public class AwsFpyService {

    private static final Log LOGGER = LogFactory.getLog(AwsFpyService.class);

    private static final String CONFIG_GROUP = "dim_imc_config_fpy";
    private static final String TOKEN_PATH = "/base/oauth/token";
    private static final String TOKEN_CACHE_PREFIX = "rim_aws_token_";
    private static final String PRIVATE_SUFFIX = "_private";

    public static AwsFpyService newInstance() {
        return new AwsFpyService();
    }

    /** The value under key in a settings map, else the value under fallbackKey; null when both are empty. */
    public static String getValue(Map<String, String> configMap, String key, String fallbackKey) {
        if (configMap == null) {
            return null;
        }
        String value = configMap.get(key);
        return StringUtils.isEmpty(value) ? StringUtils.trimToNull(configMap.get(fallbackKey)) : value;
    }

    private static String getSetting(String name) {
        return getValue(ImcConfigUtil.getValue(CONFIG_GROUP), CONFIG_GROUP + "_" + name, name);
    }

    /** Base URL of the cloud, without a trailing slash; empty when not set. */
    public String getBaseUrl() {
        return StringUtils.removeEnd(StringUtils.trimToEmpty(getSetting("url")), "/");
    }

    /** The proxy "host:port" from the settings, else the bdm_http_proxy entry for the cloud's host. */
    public String getProxy() {
        String proxy = getSetting("proxy");
        if (StringUtils.isNotEmpty(proxy)) {
            return proxy;
        }
        String baseUrl = getBaseUrl();
        return StringUtils.isEmpty(baseUrl) ? null : HttpUtil.getProxy(baseUrl, null);
    }

    /** client_id and client_secret of the settings (values may be null). */
    public JSONObject getGlobalConfig() {
        JSONObject config = new JSONObject();
        config.put("client_id", getSetting("clientid"));
        config.put("client_secret", getSetting("clientsecret"));
        return config;
    }

    /**
     * client_id and client_secret for an org: its tax number's own client when it has one, else the
     * global client; null when neither is configured.
     */
    public JSONObject getAwsConfig(Long orgId) {
        String taxNo = orgId == null || orgId == 0L ? null : TenantUtils.getTaxNoByOrgId(orgId);
        return getAwsConfigByTaxNo(taxNo);
    }

    private JSONObject getAwsConfigByTaxNo(String taxNo) {
        if (StringUtils.isNotEmpty(taxNo)) {
            DynamicObject row = QueryServiceHelper.queryOne("bdm_invoice_cloud_config", "client_id,client_secret",
                    new QFilter("taxno", "=", taxNo).toArray());
            if (row != null && StringUtils.isNotEmpty(row.getString("client_id"))) {
                JSONObject config = new JSONObject();
                config.put("client_id", row.getString("client_id"));
                config.put("client_secret", row.getString("client_secret"));
                return config;
            }
        }
        JSONObject config = getGlobalConfig();
        return StringUtils.isEmpty(config.getString("client_id")) ? null : config;
    }

    /** The access token for the org's client; empty when the client is not configured or the cloud refuses it. */
    public String getAccessToken(Long orgId) {
        return getAccessToken(getAwsConfig(orgId));
    }

    private String getAccessToken(JSONObject config) {
        String baseUrl = getBaseUrl();
        if (config == null || StringUtils.isEmpty(baseUrl)) {
            return "";
        }
        String clientId = config.getString("client_id");
        String cacheKey = TOKEN_CACHE_PREFIX + baseUrl + "_" + clientId;
        String token = CacheHelper.get(cacheKey);
        if (StringUtils.isNotEmpty(token)) {
            return token;
        }
        JSONObject body = new JSONObject();
        body.put("client_id", clientId);
        body.put("client_secret", config.getString("client_secret"));
        body.put("grant_type", "client_credentials");
        try {
            String result = HttpUtil.doPostJson(baseUrl + TOKEN_PATH, getProxy(), null, body.toJSONString());
            JSONObject json = StringUtils.isBlank(result) ? null : JSON.parseObject(result);
            token = json == null ? null : json.getString("access_token");
            if (StringUtils.isEmpty(token)) {
                LOGGER.info("获取发票云token失败:{},{}", clientId, json == null ? null : json.getString("description"));
                return "";
            }
            Integer expiresIn = json.getInteger("expires_in");
            // Cached a minute shorter than its life, so a cached token is never sent expired.
            if (expiresIn != null && expiresIn > 60) {
                CacheHelper.put(cacheKey, token, expiresIn - 60);
            }
            return token;
        } catch (Exception e) {
            LOGGER.info("获取发票云token异常:{},{}", clientId, e.getMessage());
            return "";
        }
    }

    /**
     * Full URL of a message type with the token: base URL + its AwsFpyConstant path (or the event
     * handler path for types that have only an event code) + access_token, and eventType=code for
     * types that have one. Empty when the token, the base URL or the path is missing.
     */
    public String getUrl(String type, String token) {
        String baseUrl = getBaseUrl();
        return StringUtils.isEmpty(token) || StringUtils.isEmpty(baseUrl) ? "" : buildUrl(baseUrl, type, token);
    }

    private static String buildUrl(String baseUrl, String type, String token) {
        String path = AwsFpyConstant.getUrl(type);
        String eventType = AwsFpyConstant.getEventType(type);
        if (path == null) {
            if (eventType == null) {
                return "";
            }
            path = AwsFpyConstant.EVENT_TYPE_URL;
        }
        StringBuilder url = new StringBuilder(baseUrl).append(path);
        char separator = path.indexOf('?') < 0 ? '?' : '&';
        if (StringUtils.isNotEmpty(token)) {
            url.append(separator).append("access_token=").append(token);
            separator = '&';
        }
        if (eventType != null) {
            url.append(separator).append("eventType=").append(eventType);
        }
        return url.toString();
    }

    /** Posts body as JSON to the type's URL for the org's client; the parsed answer, or null on failure. */
    public JSONObject postAppJson(String type, Long orgId, Map<String, Object> body) {
        try {
            return post(type, getAwsConfig(orgId), body, null);
        } catch (Exception e) {
            LOGGER.info("发票云请求失败:{},{}", type, e.getMessage());
            return null;
        }
    }

    /**
     * Posts body as JSON with the given headers for the client of taxNo (else of orgId). Types
     * ending in "_private" go to the private service at rim_bill_match.request_url, without a
     * token. On failure: null, or a MsgException when throwOnFail.
     */
    public JSONObject postAppJsonByTenantNew(String type, Long orgId, JSONObject body, Map<String, Object> headers,
            String taxNo, boolean throwOnFail) {
        Map<String, String> headerMap = new HashMap<>(8);
        if (headers != null) {
            headers.forEach((k, v) -> headerMap.put(k, v == null ? null : String.valueOf(v)));
        }
        try {
            if (type.endsWith(PRIVATE_SUFFIX)) {
                String privateUrl = StringUtils.removeEnd(
                        StringUtils.trimToEmpty(ImcConfigUtil.getValue("rim_bill_match", "request_url")), "/");
                String path = AwsFpyConstant.getUrl(type);
                if (StringUtils.isEmpty(privateUrl) || path == null) {
                    throw new MsgException("0001", "request_url or path is empty: " + type);
                }
                return parse(HttpUtil.doPostJson(privateUrl + path, HttpUtil.getProxy(privateUrl, null), headerMap,
                        body == null ? "{}" : body.toJSONString()));
            }
            JSONObject config = StringUtils.isNotEmpty(taxNo) ? getAwsConfigByTaxNo(taxNo) : getAwsConfig(orgId);
            return post(type, config, body, headerMap);
        } catch (Exception e) {
            LOGGER.info("发票云请求失败:{},{}", type, e.getMessage());
            if (throwOnFail) {
                throw e instanceof MsgException ? (MsgException) e : new MsgException(e, "1021", e.getMessage());
            }
            return null;
        }
    }

    /**
     * Checks an invoice through the cloud. Never null: a failure gives {errcode, description}.
     * The token is the one of checkParam's extMap orgId (else the global client's).
     */
    public JSONObject postCheckInvoice(String type, CheckParam checkParam) {
        JSONObject body = new JSONObject();
        body.put("invoiceCode", checkParam.getInvoiceCode());
        body.put("invoiceNo", checkParam.getInvoiceNo());
        body.put("etaxInvoiceNo", checkParam.getEtaxInvoiceNo());
        body.put("invoiceDate", checkParam.getInvoiceDate());
        body.put("invoiceMoney", checkParam.getInvoiceMoney());
        body.put("totalAmount", checkParam.getTotalAmount());
        body.put("checkCode", checkParam.getCheckCode());
        if (checkParam.getInvoiceType() != null) {
            body.put("invoiceType", InputInvoiceTypeEnum.getAwsType(checkParam.getInvoiceType()));
        }
        Long orgId = null;
        Map<String, Object> extMap = checkParam.getExtMap();
        if (extMap != null && extMap.get("orgId") != null && StringUtils.isNumeric(String.valueOf(extMap.get("orgId")))) {
            orgId = Long.valueOf(String.valueOf(extMap.get("orgId")));
        }
        try {
            JSONObject result = post(type, getAwsConfig(orgId), body, null);
            if (result == null) {
                return ResultContant.createJSONObject("9999", ResManager.loadKDString("查验接口无返回", "AwsFpyService_3", "imc-rim-common"));
            }
            return result;
        } catch (MsgException e) {
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        } catch (Exception e) {
            return ResultContant.createJSONObject("1021", e.getMessage());
        }
    }

    /**
     * Posts param to the fully-digital tax channel (its request_path says which operation) for the
     * org's client, with taxNo added when param has none; the parsed answer, or null on failure.
     */
    public JSONObject allEPostAppJson(Long orgId, String taxNo, JSONObject param) {
        try {
            JSONObject config = StringUtils.isNotEmpty(taxNo) ? getAwsConfigByTaxNo(taxNo) : getAwsConfig(orgId);
            String token = getAccessToken(config);
            String baseUrl = getBaseUrl();
            if (StringUtils.isEmpty(token)) {
                return null;
            }
            JSONObject body = param == null ? new JSONObject() : param.clone();
            body.putIfAbsent("taxNo", taxNo);
            String url = baseUrl + AwsFpyConstant.ALL_E_INVOICE_URL + "?access_token=" + token;
            return parse(HttpUtil.doPostJson(url, getProxy(), null, body.toJSONString()));
        } catch (Exception e) {
            LOGGER.info("数电通道请求失败:{},{}", taxNo, e.getMessage());
            return null;
        }
    }

    /** The fully-digital tax account of a tax number; empty when it has none. */
    public String getAllEaccount(String taxNo) {
        return AllEleAuthUtil.getAllEaccount(taxNo);
    }

    private JSONObject post(String type, JSONObject config, Object body, Map<String, String> headers)
            throws java.io.IOException {
        if (config == null) {
            throw new MsgException("0001", ResManager.loadKDString("当前组织未配置发票云接口参数，请先配置发票云接口参数",
                    "AwsFpyService_2", "imc-rim-common", new Object[0]));
        }
        String token = getAccessToken(config);
        String url = getUrl(type, token);
        if (StringUtils.isEmpty(url)) {
            throw new MsgException("0001", String.format(ResManager.loadKDString("获取发票云地址失败:%1$s",
                    "AwsFpyService_4", "imc-rim-common"), type));
        }
        String requestBody = body == null ? "{}" : JSON.toJSONString(body);
        long startTime = System.currentTimeMillis();
        String response = HttpUtil.doPostJson(url, getProxy(), headers, requestBody);
        ApiLogHelper.asyncSaveLog(type, url, requestBody, response, startTime, type);
        return parse(response);
    }

    private static JSONObject parse(String result) {
        return StringUtils.isBlank(result) ? null : JSON.parseObject(result);
    }
}
