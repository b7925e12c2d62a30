package kd.imc.rim.common.utils;

import java.util.function.Predicate;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Repeats a request while its answer asks for it.
 */
public class RimRetryPostUtil {

    private static final Log LOGGER = LogFactory.getLog(RimRetryPostUtil.class);

    /**
     * Calls post once, then again up to retryTimes more times while retryIf holds for the last
     * answer, sleeping sleepMillis before each new call. Returns the last answer.
     */
    public static JSONObject retryPost(Supplier<JSONObject> post, Predicate<JSONObject> retryIf, int retryTimes,
            int sleepMillis) {
        JSONObject result = post.get();
        for (int i = 0; i < retryTimes && retryIf.test(result); i++) {
            if (sleepMillis > 0) {
                try {
                    Thread.sleep(sleepMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return result;
                }
            }
            LOGGER.info("retryPost {} of {}", i + 1, retryTimes);
            result = post.get();
        }
        return result;
    }
}
