/*
 * Turns JSON objects into rim_select_account rows, copying every key as a field and stamping the
 * tax period and times, then saves all rows in one call. The async form hands the same work to a
 * pool thread that carries the request context.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * The select accounts (rim_select_account): one row per invoice and select batch, with the
 * batch's outcome for that invoice.
 */
public class SelectAccountService {

    /** Saves the accounts (keys are the field names) on another thread. */
    public void asyncSaveSelectAccount(JSONArray accounts, Date taxPeriod) {
        if (accounts == null || accounts.isEmpty()) {
            return;
        }
        // The empty check above keeps an empty array from costing a pool submission.
        ThreadPools.executeOnceIncludeRequestContext("SelectAccountService.save", () -> saveSelectAccount(accounts, taxPeriod));
    }

    void saveSelectAccount(JSONArray accounts, Date taxPeriod) {
        if (accounts == null || accounts.isEmpty()) {
            return;
        }
        // One timestamp for the whole array, so every row's create_time and update_time are equal.
        Date now = new Date();
        DynamicObject[] rows = new DynamicObject[accounts.size()];
        for (int i = 0; i < accounts.size(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("rim_select_account");
            for (String key : account.keySet()) {
                row.set(key, account.get(key));
            }
            // Set after the key copy, so these three fields override any same-named keys in the
            // account JSON.
            row.set("tax_period", taxPeriod);
            row.set("create_time", now);
            row.set("update_time", now);
            rows[i] = row;
        }
        SaveServiceHelper.save(rows);
    }
}
