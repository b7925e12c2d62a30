/*
 * Logs in once to the tax service for the given organisation, using the first entry's account and
 * tax number, and writes the outcome onto every account JSON in the list. It runs as a Callable on
 * a worker thread, so it installs the caller's request context before doing any work. It returns
 * how many accounts were marked as logged in, which is either the list size or 0.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;

import org.apache.commons.collections.CollectionUtils;

public class NewTaxLoginTask implements Callable<Integer> {

    private static Log LOGGER = LogFactory.getLog(BatchSelectTask.class);

    private List<JSONObject> inputAccounts;

    private Long currentOrgId;

    private RequestContext rc;

    /**
     * The list is stored as given and is not copied, so the caller sees the status fields that
     * call() writes into these same JSON objects.
     */
    public NewTaxLoginTask(List<JSONObject> inputAccounts, Long currentOrgId,RequestContext rc) {
        this.inputAccounts = inputAccounts;
        this.rc = rc;
        this.currentOrgId = currentOrgId;
    }

    /**
     * Writes the same outcome onto every entry. call() passes "1" for logged in and "0" otherwise,
     * and authtype is always set to "4".
     */
    private void updateLoginStatus(String loginStatus, String checkMsg) {
        for (JSONObject inputAccount : inputAccounts) {
            inputAccount.put("login_status", loginStatus);
            inputAccount.put("check_result", loginStatus);
            inputAccount.put("check_msg", checkMsg);
            inputAccount.put("authtype","4");
        }
    }

    @Override
    public Integer call() throws Exception {
        // Installs the submitting thread's context on this worker thread, so the login service
        // below runs under the caller's context.
        RequestContext.copyAndSet(rc);
        Integer result = 0;

        // A null or empty list returns 0 without attempting a login or changing any entry.
        if (CollectionUtils.isEmpty(inputAccounts)) {
            return result;
        }

        // Only the first entry supplies the credentials, but the single result is applied to every
        // entry.
        String account = inputAccounts.get(0).getString("account");
        String taxNo = inputAccounts.get(0).getString("taxNo");
        NewEtaxDeductService deductService = new NewEtaxDeductService(currentOrgId);

        JSONObject loginParam = new JSONObject();
        loginParam.put("taxNo",taxNo);
        loginParam.put("account",account);

        JSONObject login = deductService.login(loginParam);

        // There are three outcomes. Success with no login page needed gives "1". Success that
        // still needs the login page gives "0" with the localized not-logged-in message. Failure
        // gives "0" with the response's description.
        if (ResultContant.isSuccess(login)) {
            if (deductService.needOpenLoginPage(login.getJSONObject("data"))) {
                updateLoginStatus("0", ResManager.loadKDString("默认账号未登录", "DeductOperateService_79", "imc-rim-formplugin"));
            } else {
                updateLoginStatus("1", "");
                // For example, with three entries a successful login returns 3.
                result = inputAccounts.size();
            }
        } else {
            updateLoginStatus("0", login.getString("description"));
        }

        return result;
    }
}
