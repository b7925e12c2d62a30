package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Accounts of the tax authority's fully-digital (all-electronic) invoice service, kept per tax
 * number in bdm_etax_account (tax_no, account, city). The first account of a tax number (by id)
 * is the one used.
 */
public class AllEleAuthUtil {

    private static final String ACCOUNT_ENTITY = "bdm_etax_account";

    /** The account of a tax number; empty when it has none. */
    public static String getAllEaccount(String taxNo) {
        if (StringUtils.isEmpty(taxNo)) {
            return "";
        }
        List<JSONObject> accounts = getInputAccounts(Collections.singletonList(taxNo));
        return accounts.isEmpty() ? "" : accounts.get(0).getString("account");
    }

    /** {taxNo, account, city} of every listed tax number that has an account. */
    public static List<JSONObject> getInputAccounts(List<String> taxNos) {
        return getInputAccounts(taxNos, false);
    }

    /**
     * {taxNo, account, city} of every listed tax number that has an account; with
     * withUnconfigured, also {taxNo, account ""} for each one that has none.
     */
    public static List<JSONObject> getInputAccounts(List<String> taxNos, boolean withUnconfigured) {
        List<JSONObject> result = new ArrayList<>(8);
        if (taxNos == null || taxNos.isEmpty()) {
            return result;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ACCOUNT_ENTITY, "id,tax_no,account,city",
                new QFilter[] {new QFilter("tax_no", "in", taxNos)}, "id");
        Map<String, JSONObject> byTaxNo = new LinkedHashMap<>(taxNos.size());
        for (DynamicObject row : rows) {
            String taxNo = row.getString("tax_no");
            String account = row.getString("account");
            if (StringUtils.isEmpty(account) || byTaxNo.containsKey(taxNo)) {
                continue;
            }
            JSONObject json = new JSONObject();
            json.put("taxNo", taxNo);
            json.put("account", account);
            json.put("city", row.getString("city"));
            byTaxNo.put(taxNo, json);
        }
        for (String taxNo : taxNos) {
            JSONObject json = byTaxNo.get(taxNo);
            if (json != null) {
                result.add(json);
            } else if (withUnconfigured) {
                json = new JSONObject();
                json.put("taxNo", taxNo);
                json.put("account", "");
                result.add(json);
            }
        }
        return result;
    }
}
