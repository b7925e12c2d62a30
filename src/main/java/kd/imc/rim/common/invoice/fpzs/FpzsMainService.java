package kd.imc.rim.common.invoice.fpzs;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * The invoice-collection page's state: the invoices pushed for a bill not saved yet (cache), the
 * scanner's invoice list per page (cache, backed by rim_fpzs_list_cache rows), and event codes.
 */
public class FpzsMainService {

    private static final String PUSH_INVOICE_PREFIX = "rim_push_invoice:";
    private static final String INVOICE_LIST_PREFIX = "rim_fpzs_list:";
    private static final String LIST_ENTITY = "rim_fpzs_list_cache";
    private static final String EVENT_CODE_PREFIX = "rim_event_code:";
    /** The cache time of page data, in seconds. */
    private static final int CACHE_SECONDS = 3600;

    private FpzsMainService() {
    }

    /** The cache key of the invoice serial numbers pushed for a bill (a JSON array). */
    public static String getPushInvoiceKey(String expenseId, String entityId, String resource) {
        return PUSH_INVOICE_PREFIX + expenseId + '_' + StringUtils.trimToEmpty(entityId) + '_'
                + StringUtils.trimToEmpty(resource);
    }

    /** Holds the serial numbers pushed for a bill, or drops them when serialNos is null (the bill saved them). */
    public static void cacheFpzsPushInvoices(String expenseId, String entityId, String resource, List<String> serialNos) {
        String key = getPushInvoiceKey(expenseId, entityId, resource);
        if (serialNos == null) {
            CacheHelper.remove(key);
        } else {
            CacheHelper.put(key, JSON.toJSONString(serialNos), CACHE_SECONDS);
        }
    }

    /**
     * Adds a scanner's invoices and attachments to the page's list {invoice: [...], attach: [...]};
     * an invoice whose serialNo is listed already is not added again. Returns the list and whether
     * any invoice was such a repeat.
     */
    public static Pair<JSONObject, Boolean> cacheInvoiceList(String pageId, Map<String, Object> customParam,
            JSONArray invoices, JSONArray attachs) {
        String key = INVOICE_LIST_PREFIX + pageId;
        String cached = CacheHelper.get(key);
        JSONObject list = StringUtils.isEmpty(cached) ? new JSONObject() : JSON.parseObject(cached);
        JSONArray invoiceList = list.getJSONArray("invoice") == null ? new JSONArray() : list.getJSONArray("invoice");
        JSONArray attachList = list.getJSONArray("attach") == null ? new JSONArray() : list.getJSONArray("attach");
        Set<String> serials = new HashSet<>();
        for (int i = 0; i < invoiceList.size(); i++) {
            serials.add(invoiceList.getJSONObject(i).getString("serialNo"));
        }
        boolean repeat = false;
        if (invoices != null) {
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                String serialNo = invoice.getString("serialNo");
                if (StringUtils.isNotEmpty(serialNo) && !serials.add(serialNo)) {
                    repeat = true;
                    continue;
                }
                invoiceList.add(invoice);
            }
        }
        if (attachs != null) {
            attachList.addAll(attachs);
        }
        list.put("invoice", invoiceList);
        list.put("attach", attachList);
        if (customParam != null) {
            list.put("customParam", customParam);
        }
        CacheHelper.put(key, list.toJSONString(), CACHE_SECONDS);
        return Pair.of(list, repeat);
    }

    /** The page's list entries of a type kept in the store, oldest first; each is a JSON object. */
    public static JSONArray getListJsonCacheByDb(String pageId, String type) {
        JSONArray result = new JSONArray();
        for (DynamicObject row : QueryServiceHelper.query(LIST_ENTITY, "json", new QFilter("page_id", "=", pageId)
                .and("type", "=", type).toArray(), "create_time")) {
            String json = row.getString("json");
            if (StringUtils.isNotEmpty(json)) {
                result.add(JSON.parseObject(json));
            }
        }
        return result;
    }

    /** Keeps one list entry of a type for the page in the store. */
    public static void setListCacheToDb(String pageId, String type, String json) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(LIST_ENTITY);
        row.set("page_id", pageId);
        row.set("type", type);
        row.set("json", json);
        row.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    /** A new event code that lets an anonymous user open the collection page; it holds the parameters a while. */
    public static String createEventCode(JSONObject param) {
        String code = UUID.randomUUID();
        CacheHelper.put(EVENT_CODE_PREFIX + code, param == null ? "{}" : param.toJSONString(), CACHE_SECONDS);
        return code;
    }

    /** The attachments of each invoice, by serial number. */
    public static Map<String, List<Map<String, Object>>> queryAttachBySerialNos(List<String> serialNos) {
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        if (serialNos == null) {
            return result;
        }
        AttachQueryService attachQueryService = new AttachQueryService();
        for (String serialNo : serialNos) {
            JSONArray attachs = attachQueryService.getAttachsMapByInvoiceSerialNo(serialNo);
            if (!attachs.isEmpty()) {
                List<Map<String, Object>> list = new ArrayList<>(attachs.size());
                for (int i = 0; i < attachs.size(); i++) {
                    list.add(attachs.getJSONObject(i));
                }
                result.put(serialNo, list);
            }
        }
        return result;
    }
}
