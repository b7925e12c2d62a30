/*
 * Guards forms opened by the anonymous user (user id "-1") with short-lived event codes. A caller
 * first runs one of the addEventCode overloads, which stores "rim_event_code:<code>" in the cache
 * and, for the anonymous user, puts the code in the form's custom params under "incode2". When the
 * form later opens, preOpenForm reads the code back and check looks it up in the cache. The open
 * is cancelled if the code is missing or has expired. The entry lives 15 seconds by default, so
 * the form has to open within that window.
 */
package kd.imc.rim.common.license.service;

import java.util.Arrays;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 访问控制
 */
public class FpzsAnonymousUserService  {
    private static Log logger = LogFactory.getLog(FpzsAnonymousUserService.class);
    private static final String eventCodeKey = "eventCode";
    public static final String insideCode = "incode2";

    //预访问超时时间：秒
    private static final int timeout = 15;

    public static boolean isAnonymousUser() {
        RequestContext request = RequestContext.get();
        if ("-1".equals(request.getUserId())) {
            return true;
        }
        return false;
    }

    /**
     * 匿名用户打开表单前校验预访问标记
     */
    public static void preOpenForm(PreOpenFormEventArgs e) {
        // Non-anonymous users pass with no check at all.
        if (isAnonymousUser()) {
            FormShowParameter parameter = e.getFormShowParameter();
            String anonymousForm = RimConfigUtils.getConfig("anonymous_form");
            // A form id listed as a whole entry in the anonymous_form setting skips the
            // event-code check.
            if(anonymousForm!=null && parameter.getFormId()!=null && Arrays.asList(anonymousForm.trim().split("[\\s,;，；|]+")).contains(parameter.getFormId())){
                return;
            }
            Map<String, Object> customParams = parameter.getCustomParams();
            // The key is the same text as insideCode, which addEventCode writes; the legacy
            // "eventCode" param is read only when "incode2" is absent.
            String code = (String) customParams.get("incode2");
            if (code ==null)
                code = (String)customParams.get(eventCodeKey);
            // A result of 0 falls through, so the form opens normally.
            int result = check(code);
            if(result == 1){
                e.setCancel(true);
                logger.info("匿名用户操作错误：非法参数,{},{}", parameter.getFormId(), code);
                e.setCancelMessage(ResManager.loadKDString("匿名用户操作错误：非法参数","FpzsAnonymousUserService_0", "imc-rim-common",new Object[0]));
                return;
            }else if(result == 2) {
                e.setCancel(true);
                logger.info("匿名用户操作错误：参数错误。,{},{}", parameter.getFormId(), code);
                e.setCancelMessage(ResManager.loadKDString("匿名用户操作错误：参数错误。","FpzsAnonymousUserService_1", "imc-rim-common",new Object[0]));
                return;
            }
        }

    }
    /**
     * 匿名用户校验预访问标记
     *
     * @param eventCode 标记码
     * @return 0 校验正常； 1 非法参数 2 参数无效。
     */
    public static int check(String eventCode) {
        // Returns 1 for a null or empty code, 2 when the cache holds no entry (never stored or
        // already expired), and 0 otherwise; the stored value itself is not examined.
        if (StringUtils.isEmpty(eventCode))
            return 1;
        String body = CacheHelper.get("rim_event_code:" + eventCode);
        if (body == null)
            return 2;
        else
            return 0;
    }

    /**
     * 匿名用户时增加标记
     *
     * @param param     参数
     * @param eventCode 标记码
     */
    public static void addEventCode(FormShowParameter param, String eventCode) {
        if (isAnonymousUser()) {
            param.setCustomParam(FpzsAnonymousUserService.insideCode, eventCode);
            // The cache entry and the form param carry the same code, which lets check in
            // preOpenForm find it.
            CacheHelper.put("rim_event_code:" + eventCode, "1", timeout);
        }
    }

    /**
     * 匿名用户时增加标记
     *
     * @param customParams 参数
     * @param eventCode    标记码
     */
    public static Map<String, Object> addEventCode(Map<String, Object> customParams,String eventCode) {
        if (isAnonymousUser()) {
            CacheHelper.put("rim_event_code:" + eventCode, "1", timeout);
            customParams.put(FpzsAnonymousUserService.insideCode, eventCode);
        }
        return customParams;
    }

    /**
     * 增加标记
     *
     * @param eventCode   标记码
     * @param thistimeOut 超时时间：秒
     */
    public static void addEventCode(String eventCode,int thistimeOut) {
            // Unlike the other overloads, this one writes the cache entry even for logged-in
            // users, sets no form param, and takes the lifetime in seconds from the caller.
            CacheHelper.put("rim_event_code:" + eventCode, "1", thistimeOut);
    }
}
