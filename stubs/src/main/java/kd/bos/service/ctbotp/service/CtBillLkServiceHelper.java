/*
 * Stand-in for the kd.bos platform: the bill-link (push/pull) trace service. It answers from link
 * rows in the store: entity ctbotp_billlink with s_entity, s_billid (the source bill) and t_entity,
 * t_billid (the bill made from it). Tenant and account are those of the store, so they are not read.
 */
package kd.bos.service.ctbotp.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CtBillLkServiceHelper {

    public static final String LINK_ENTITY = "ctbotp_billlink";

    /** {billId: {"tnodes": {targetBillId: {"rowId": {billId, mainEntityKey}}}}} for the bills made from these. */
    public static Map<String, Object> loadBillLinkDownNodes(String tenantId, String accountId, String entityId, Long[] ids,
            boolean includeSelf) {
        return nodes(entityId, ids, "s_", "t_", "tnodes");
    }

    /** {billId: {"snodes": {sourceBillId: {"rowId": {billId, mainEntityKey}}}}} for the bills these were made from. */
    public static Map<String, Object> loadBillLinkUpNodes(String tenantId, String accountId, String entityId, Long[] ids,
            boolean includeSelf) {
        return nodes(entityId, ids, "t_", "s_", "snodes");
    }

    private static Map<String, Object> nodes(String entityId, Long[] ids, String from, String to, String key) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (DynamicObject link : QueryServiceHelper.query(LINK_ENTITY, "s_entity,s_billid,t_entity,t_billid",
                new QFilter(from + "entity", "=", entityId).and(from + "billid", "in", new ArrayList<>(Arrays.asList(ids))).toArray())) {
            @SuppressWarnings("unchecked")
            Map<String, Object> bill = (Map<String, Object>) result.computeIfAbsent(link.getString(from + "billid"),
                    k -> new LinkedHashMap<>());
            @SuppressWarnings("unchecked")
            Map<String, Object> nodes = (Map<String, Object>) bill.computeIfAbsent(key, k -> new LinkedHashMap<>());
            Map<String, Object> rowId = new LinkedHashMap<>();
            rowId.put("billId", link.getString(to + "billid"));
            rowId.put("mainEntityKey", link.getString(to + "entity"));
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("rowId", rowId);
            nodes.put(link.getString(to + "billid"), node);
        }
        return result;
    }
}
