package kd.imc.rim.common.invoice.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.StringUtils;

/**
 * Attachments (rim_attach) and their links to bills and invoices (rim_attach_relation: relation_type 1
 * the bill's own; 2 an invoice's on a bill and 3 one uploaded to an invoice, relation_id its serial
 * number). Attachments picked for a bill that is not saved yet are held in the cache under the
 * bill's key until the bill saves them.
 */
public class AttachQueryService {

    private static final String CACHE_INVOICE_ATTACH = "CACHE_INVOICE_ATTACH";

    private static final String ATTACH_FIELDS = "id,attach_no,attach_name,attach_type,attach_url,snapshot_url,"
            + "icon_url,original_name,file_extension,attach_category,remark,create_time";

    /**
     * The attachments of a bill: the ones cached for it, else, when queryDbIfNoCache, the ones
     * linked to it; empty when none.
     */
    public JSONArray queryFpzsAttach(String expenseId, String entityId, String resource, boolean queryDbIfNoCache) {
        String cached = CacheHelper.get(cacheKey(expenseId, entityId, resource));
        if (StringUtils.isNotEmpty(cached)) {
            return JSONArray.parseArray(cached);
        }
        if (!queryDbIfNoCache || StringUtils.isEmpty(expenseId)) {
            return new JSONArray();
        }
        DynamicObjectCollection relations = QueryServiceHelper.query("rim_attach_relation", "attach_id,relation_id",
                new QFilter("expense_id", "=", expenseId).toArray(), "id");
        Map<String, String> serialByAttach = new HashMap<>(relations.size());
        List<Long> ids = new ArrayList<>(relations.size());
        for (DynamicObject relation : relations) {
            String attachId = relation.getString("attach_id");
            if (StringUtils.isNotBlank(attachId) && !serialByAttach.containsKey(attachId)) {
                serialByAttach.put(attachId, StringUtils.trimToEmpty(relation.getString("relation_id")));
                ids.add(Long.valueOf(attachId));
            }
        }
        JSONArray result = new JSONArray();
        if (ids.isEmpty()) {
            return result;
        }
        for (DynamicObject attach : QueryServiceHelper.query("rim_attach", ATTACH_FIELDS,
                new QFilter("id", "in", ids).toArray(), "id")) {
            result.add(toJson(attach, serialByAttach.get(attach.getString("id"))));
        }
        return result;
    }

    /** The attachments with these numbers, not tied to a bill or invoice. */
    public JSONArray queryFpzsAttach(List<Object> attachNos) {
        JSONArray result = new JSONArray();
        if (attachNos == null || attachNos.isEmpty()) {
            return result;
        }
        List<String> numbers = new ArrayList<>(attachNos.size());
        attachNos.forEach(no -> numbers.add(String.valueOf(no)));
        for (DynamicObject attach : QueryServiceHelper.query("rim_attach", ATTACH_FIELDS,
                new QFilter("attach_no", "in", numbers).toArray(), "id")) {
            result.add(toJson(attach, ""));
        }
        return result;
    }

    /** Holds a bill's picked attachments in the cache, or drops the cached ones when attachs is null. */
    public void cacheFpzsAttach(String expenseId, String entityId, String resource, JSONArray attachs) {
        String key = cacheKey(expenseId, entityId, resource);
        if (attachs == null) {
            CacheHelper.remove(key);
        } else {
            CacheHelper.put(key, attachs.toJSONString());
        }
    }

    /** rim_attach rows with all fields, ready to change and save. */
    public DynamicObject[] loadByFilterOrderBy(QFilter filter, String orderBy) {
        return BusinessDataServiceHelper.load("rim_attach", MetadataUtil.getFields("rim_attach"),
                filter == null ? null : filter.toArray(), orderBy);
    }

    /** The attachments linked to an invoice on any bill. */
    public JSONArray getAttachsMapByInvoiceSerialNo(String serialNo) {
        JSONArray result = new JSONArray();
        if (StringUtils.isBlank(serialNo)) {
            return result;
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject relation : QueryServiceHelper.query("rim_attach_relation", "attach_id",
                new QFilter("relation_id", "=", serialNo).and("relation_type", "in", new String[] {"2", "3"}).toArray())) {
            Long id = Long.valueOf(relation.getString("attach_id"));
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        if (!ids.isEmpty()) {
            for (DynamicObject attach : QueryServiceHelper.query("rim_attach", ATTACH_FIELDS,
                    new QFilter("id", "in", ids).toArray(), "id")) {
                result.add(toJson(attach, serialNo));
            }
        }
        return result;
    }

    /** Unlinks these attachments (by id) from the bill and drops the bill's cached attachments. */
    public void deleteFpzsAttach(String expenseId, String entityId, String resource, List<String> attachIds) {
        if (attachIds != null && !attachIds.isEmpty()) {
            DeleteServiceHelper.delete("rim_attach_relation", new QFilter("expense_id", "=", expenseId)
                    .and("attach_id", "in", attachIds).toArray());
        }
        cacheFpzsAttach(expenseId, entityId, resource, null);
    }

    private static String cacheKey(String expenseId, String entityId, String resource) {
        return CACHE_INVOICE_ATTACH + expenseId + '_' + StringUtils.trimToEmpty(entityId) + '_'
                + StringUtils.trimToEmpty(resource);
    }

    private static JSONObject toJson(DynamicObject attach, String serialNo) {
        JSONObject json = new JSONObject();
        json.put("attachId", attach.getString("id"));
        json.put("attachNo", attach.getString("attach_no"));
        json.put("serialNo", serialNo);
        json.put("attachType", attach.getString("attach_type"));
        json.put("attachName", attach.getString("attach_name"));
        json.put("attachUrl", attach.getString("attach_url"));
        json.put("snapshotUrl", attach.getString("snapshot_url"));
        json.put("attachIcon", attach.getString("icon_url"));
        json.put("attachCategory", attach.get("attach_category"));
        json.put("remark", attach.getString("remark"));
        json.put("originalFileName", attach.getString("original_name"));
        json.put("fileExtension", attach.getString("file_extension"));
        json.put("createTime", DateUtils.format(attach.getDate("create_time")));
        return json;
    }
}
