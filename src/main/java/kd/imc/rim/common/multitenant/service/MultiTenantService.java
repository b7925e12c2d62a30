package kd.imc.rim.common.multitenant.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;

/**
 * The remote tenant that does the work for this one when the application runs multi-tenant:
 * settings group rim_multitenant (enable "1", url of the remote tenant's open API, access_token).
 * Files are copied to it and its open-API services are called with the org and user of the
 * request.
 */
public class MultiTenantService {

    private static final Log logger = LogFactory.getLog(MultiTenantService.class);
    private static final String GROUP = "rim_multitenant";
    private static final int connectionTimeout = 3000;
    private static final int readTimeout = 120000;

    public boolean isMultiTenant() {
        return "1".equals(ImcConfigUtil.getValue(GROUP, "enable")) && StringUtils.isNotEmpty(getBaseUrl());
    }

    /** Copies the local file to the remote tenant as newFileName; the remote url, "" when it failed. */
    public String getRemoteUrl(String url, String newFileName) {
        byte[] content = FileUtils.getAttachmentByte(url);
        if (content == null || !isMultiTenant()) {
            return "";
        }
        try {
            String result = HttpUtil.postFormData(getBaseUrl() + "/file/upload" + tokenQuery(), null, new HashMap<>(),
                    new ByteArrayInputStream(content), newFileName, new HashMap<>(), connectionTimeout, readTimeout);
            JSONObject answer = StringUtils.isEmpty(result) ? null : JSON.parseObject(result);
            if (answer != null && "0000".equals(answer.getString("errcode")) && answer.getJSONObject("data") != null) {
                return StringUtils.trimToEmpty(answer.getJSONObject("data").getString("url"));
            }
            logger.info("文件上传远端租户失败：{}", result);
        } catch (Exception e) {
            logger.info("文件上传远端租户异常：{}", e.getMessage());
        }
        return "";
    }

    /**
     * Calls the remote tenant's open-API service apiName with the parameters, for the org and the
     * user; its answer as JSON. A failed call throws.
     */
    public Object doPost(String apiName, Map<String, String> headers, Map<String, Object> param, long orgId, Long userId) {
        if (!isMultiTenant()) {
            throw new KDBizException("multi-tenant is not configured");
        }
        JSONObject body = new JSONObject();
        body.put("apiName", apiName);
        body.put("orgId", orgId);
        body.put("userId", userId);
        body.put("param", param);
        try {
            String result = HttpUtil.doPostJson(getBaseUrl() + "/" + apiName + tokenQuery(), null, headers,
                    body.toJSONString(), connectionTimeout, readTimeout);
            if (StringUtils.isEmpty(result)) {
                throw new KDBizException("no answer from " + apiName);
            }
            return JSON.parseObject(result);
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            throw new KDBizException(apiName + ": " + e.getMessage());
        }
    }

    private static String getBaseUrl() {
        return org.apache.commons.lang3.StringUtils.removeEnd(StringUtils.trimToEmpty(ImcConfigUtil.getValue(GROUP, "url")), "/");
    }

    private static String tokenQuery() {
        String token = ImcConfigUtil.getValue(GROUP, "access_token");
        return StringUtils.isEmpty(token) ? "" : "?access_token=" + token;
    }
}
