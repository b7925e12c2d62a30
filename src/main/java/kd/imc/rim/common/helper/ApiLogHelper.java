/*
 * Records outbound API calls as "bdm_api_log" business objects, written on a background thread so
 * the caller does not wait for the save. Each asyncSaveLog overload reads the trace id on the
 * calling thread and then submits a task to the thread pool. The overload that takes a message
 * type filters through isSaveLog inside that task, while the other overload always logs. saveLog
 * builds the record, masks any URL token, computes the elapsed time and saves synchronously, so it
 * can also be called directly when the trace id is already known.
 */
package kd.imc.rim.common.helper;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.lang3.StringUtils;

public class ApiLogHelper {

    // message types whose calls are always logged; more can be added via the "save_log_msg_types" config
    private static final String[] MSG_TYPES = {
                    "msg_new_agric_invoice_handle_apply",
                    "msg_new_agric_invoice_handle_query",
                    "msg_new_agric_invoice_down_query",
                    "msg_new_agric_invoice_down_apply",
                    "msg_new_fprz_recorded_commit",
                    "msg_new_fprz_recorded_commit_query",
                    "msg_shuipan",
                    "new_fpdk_inputDownloadFileApply",
                    "fpdk_getTaxPeriod",
                    "fpdk_queryInvoices",
                    "fpdk_getStatisticTable",
                    "fpdk_createStatisticTable",
                    "fpdk_cancelStatisticTable",
                    "fpdk_confirmStatisticTable",
                    "fpdk_selectInvoices",
                    "fpdk_downloadInvoicesApply",
                    "fpdk_downloadInvoicesQuery",
                    "fpdk_drawbackStatisticQuery",
                    "fpdk_drawbackConfirmStatistic",
                    "new_fpdk_inputDownloadFileQuery",
                    "msg_etax_duduct_apply",
                    "msg_etax_duduct_query",
                    "msg_etax_customs_duduct_apply",
                    "msg_etax_customs_duduct_query",
                    "msg_etax_withholding_duduct_apply",
                    "msg_etax_withholding_duduct_query",
                    "new_fpdk_fullInvoiceDownloadApply",
                    "new_fpdk_fullInvoiceDownloadQuery",
                    "new_etax_invoice_full_apply",
                    "new_etax_invoice_full_query",
                    "new_etax_customs_full_apply",
                    "new_etax_customs_full_query",
                    "new_etax_ele_filedown_apply",
                    "msg_new_fprz_recorded_update",
                    "msg_new_fprz_recorded_update_query",
                    "msg_new_header_down_unconfirmed",
                    "msg_new_header_down_unconfirmed_query",
                    "msg_new_header_down_confirmed",
                    "msg_new_header_down_confirmed_query",
                    "msg_new_customs_header_down_unconfirmed",
                    "msg_new_customs_header_down_unconfirmed_query",
                    "msg_new_customs_header_down_confirmed",
                    "msg_new_customs_header_down_confirmed_query",
                    "msg_new_withholding_header_unconfirmed",
                    "msg_new_withholding_header_unconfirmed_query",
                    "msg_new_withholding_header_confirmed",
                    "msg_new_withholding_header_confirmed_query",
                    "new_etax_discard_tasks",
                    "batch_query_input_async_task",
                    "msg_etax_create_statistics_apply",
                    "msg_etax_create_statistics_query",
                    "msg_etax_confirm_statistics_apply",
                    "msg_etax_confirm_statistics_query",
                    "new_etax_ele_filedown_query"
    };

    public static void asyncSaveLog(String request, String requestUrl,
                                    String requestBody, String response, long startTime, String msgType) {
        // The trace id is read here, before the hand-off, so the stored log carries the trace id
        // of the request that made the call.
        String traceId = RequestContext.get().getTraceId();
        ThreadPools.executeOnceIncludeRequestContext("ApiLogHelperSaveRun",
                () -> {
                    // The filter runs inside the task, so the config lookup in isSaveLog adds no
                    // work to the caller's thread.
                    if (isSaveLog(msgType)) {
                        saveLog(request, requestUrl, requestBody, response, startTime, traceId);
                    }
                });
    }

    private static boolean isSaveLog(String msgType) {
        // A null or empty message type is never logged, even if the config lists an empty entry.
        if (StringUtils.isEmpty(msgType)) {
            return false;
        }
        // The set is rebuilt and the config is read on every call; a capacity of 8 only sets the
        // starting size and grows as the constant list is added.
        Set<String> set = new HashSet<>(8);
        set.addAll(Arrays.asList(MSG_TYPES));
        String retryErrcode = RimConfigUtils.getConfig("save_log_msg_types");
        // Config entries only add message types to the built-in list and can never remove one from
        // it.
        if (StringUtils.isNotEmpty(retryErrcode)) {
            List<String> multiValues = CommonUtils.getMultiValues(retryErrcode);
            set.addAll(multiValues);
        }
        return set.contains(msgType);
    }

    public static void asyncSaveLog(String request, String requestUrl,
                                    String requestBody, String response, long startTime) {
        String traceId = RequestContext.get().getTraceId();
        ThreadPools.executeOnceIncludeRequestContext("ApiLogHelperSaveRun",
                () -> {
                    // This overload has no filter, so every call is logged.
                    saveLog(request, requestUrl, requestBody, response, startTime, traceId);
                });
    }

    public static void saveLog(String request, String requestUrl,
                               String requestBody, String response, long startTime, String traceId) {
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("bdm_api_log");
        apiLog.set("createdate", new Date());
        apiLog.set("traceid", traceId);
        apiLog.set("response", response);
        // The response is stored in both fields. The request fields differ: "request" gets the
        // request argument and "request_tag" gets the body.
        apiLog.set("response_tag", response);
        apiLog.set("request", request);
        apiLog.set("request_tag", requestBody);
        // trimToEmpty turns a null URL into "", so the token lookup and the stored value never see
        // null.
        requestUrl = StringUtils.trimToEmpty(requestUrl);
        // mask the token carried in the URL before it is stored
        String token = CommonUtils.extractUrlToken(requestUrl);
        if (StringUtils.isNotEmpty(token)) {
            // StringUtils.replace swaps every occurrence of the token text in the URL, not just
            // the first.
            requestUrl = StringUtils.replace(requestUrl, token, "***");
        }
        apiLog.set("requesturl", requestUrl);
        // Elapsed time is measured when the worker runs, so it includes any queue wait; for
        // example, startTime 1000 and a save at 1250 give 250 ms.
        apiLog.set("taketime", System.currentTimeMillis() - startTime);
        // The single record is wrapped in a one-element array, the form the save call takes.
        SaveServiceHelper.save(new DynamicObject[]{apiLog});
    }
}
