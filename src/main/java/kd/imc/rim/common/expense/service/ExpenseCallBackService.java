/*
 * Sends asynchronous callbacks to business systems when files are signed or unsigned and when
 * vouchers are pushed. Each public method hands its work to
 * ThreadPools.executeOnceIncludeRequestContext under a task name, so the caller returns before the
 * callback runs. The task reads a configuration value, splits it on commas, and, when there are at
 * least four parts, passes the first four to DispatchServiceHelper.invokeService along with a
 * single-element argument array. Sign and unsign lookups try the key ending in "_" first and fall
 * back to the key without it.
 */
package kd.imc.rim.common.expense.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class ExpenseCallBackService {

    private static Log LOGGER = LogFactory.getLog(ExpenseCallBackService.class);

    /**
     * Wraps the single serial number in a one-element list and runs the list-based signInvoice on
     * the thread pool.
     */
    public static void signInvoice(String serialNo, String originalState) {
        ThreadPools.executeOnceIncludeRequestContext("ExpenseCallBackService.signFile", () -> {
            LOGGER.info("文件签收异步反写业务单据" + serialNo);
            List<String> list = new ArrayList<>(1);
            list.add(serialNo);
            signInvoice(list);
        });
    }

    /**
     * The map sent under "serialNo" holds the whole list, not one value. For example, a config of
     * "a,b,c,d,e" invokes with a, b, c and d and ignores e; with three parts, no call is made.
     */
    private static void unSignInvoice(List<String> serialNo) {
        String configId = "callback_unSignfile_";
        String config = RimConfigUtils.getConfig(configId);
        // isEmpty is true for both null and "", so either one triggers the fallback key.
        if (StringUtils.isEmpty(config)) {
            config = RimConfigUtils.getConfig("callback_unSignfile");
        }

        LOGGER.info("文件反签收异步反写业务单据config" + config);

        // A config missing under both keys skips the callback; it is logged just above as null.
        if (null != config) {
            String[] configVal = config.split(",");
            if (configVal.length >= 4) {
                Map<String, Object> map = new HashMap<>(1);
                map.put("serialNo", serialNo);
                DispatchServiceHelper.invokeService(configVal[0], configVal[1], configVal[2], configVal[3],
                        new Object[] {map});
            }
        }

    }

    /**
     * Same flow as unSignInvoice but with the "callback_signfile" keys, and the config is logged
     * only when one was found.
     */
    private static void signInvoice(List<String> serialNo) {
        String signFileConfig = "callback_signfile_";
        String config = RimConfigUtils.getConfig(signFileConfig);
        if (StringUtils.isEmpty(config)) {
            config = RimConfigUtils.getConfig("callback_signfile");
        }

        if (null != config) {
            LOGGER.info("文件签收异步反写业务单据config" + config);
            String[] configVal = config.split(",");
            if (configVal.length >= 4) {
                Map<String, Object> map = new HashMap<>(1);
                map.put("serialNo", serialNo);
                DispatchServiceHelper.invokeService(configVal[0], configVal[1], configVal[2], configVal[3],
                        new Object[] {map});
            }
        }
    }

    /**
     * A null or empty list only logs; otherwise unSignInvoice runs asynchronously.
     */
    public static void unSignInvoiceBatch(List<String> serialNo) {

        ThreadPools.executeOnceIncludeRequestContext("ExpenseCallBackService.unSignInvoiceBatch", () -> {
            LOGGER.info("文件反签收异步反写业务单据unSignInvoiceBatch" + serialNo);
            if (!CollectionUtils.isEmpty(serialNo)) {
                unSignInvoice(serialNo);
            }
            else {
                LOGGER.info("文件反签收异步反写业务单据没有关联单据" + serialNo);
            }
        });
    }

    @SdkDeprecated
    public static void signInvoiceBatch(List<String> serialNo, String originalState) {
        ThreadPools.executeOnceIncludeRequestContext("ExpenseCallBackService.signInvoiceBatch", () -> {
            LOGGER.info("文件签收异步反写业务单据signInvoiceBatch" + serialNo);
            if (!CollectionUtils.isEmpty(serialNo)) {
                signInvoice(serialNo);
            }
            else {
                LOGGER.info("文件签收异步反写业务单据没有关联单据" + serialNo);
            }
        });
    }

    /**
     * 推送凭证反写业务系统
     * 
     * @param param 入参
     */
    @SdkDeprecated
    public static void saveVoucher(Map<String, Object> param) {
        // Uses the fixed key "callback_voucher". A null config becomes an empty array, so no call
        // is made, and an empty param map is skipped before any lookup.
        ThreadPools.executeOnceIncludeRequestContext("ExpenseCallBackService.saveVoucher", () -> {
            LOGGER.info("接收外部系统凭证反写业务系统" + param);
            if (!CollectionUtils.isEmpty(param)) {
                String configId = "callback_voucher";
                String config = RimConfigUtils.getConfig(configId);
                String[] configVal = config == null ? new String[0] : config.split(",");
                if (configVal.length >= 4) {
                    DispatchServiceHelper.invokeService(configVal[0], configVal[1], configVal[2], configVal[3],
                            new Object[] {param});
                }
            }
        });

    }
    /**
     * 推送凭证反写业务系统
     *
     * @param param 入参
     * @param configId 回调配置项
     */

    public static void saveVoucher(Map<String, Object> param,String configId) {
        // Same as the other overload, except that the caller supplies the configuration key; both
        // overloads share the same task name.
        ThreadPools.executeOnceIncludeRequestContext("ExpenseCallBackService.saveVoucher", () -> {
            LOGGER.info("接收外部系统凭证反写业务系统" + param);
            if (!CollectionUtils.isEmpty(param)) {
                String config = RimConfigUtils.getConfig(configId);
                String[] configVal = config == null ? new String[0] : config.split(",");
                if (configVal.length >= 4) {
                    DispatchServiceHelper.invokeService(configVal[0], configVal[1], configVal[2], configVal[3],
                            new Object[] {param});
                }
            }
        });
    }


}
