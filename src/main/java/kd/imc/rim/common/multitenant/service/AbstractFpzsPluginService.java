package kd.imc.rim.common.multitenant.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The invoice assistant's services for the application's own pages (the local plugin): invoices
 * pushed from the mini-program, attachments, settings and verification.
 */
public abstract class AbstractFpzsPluginService {

    /** Saves invoices pushed with their data (invoiceData) or by serial number (fids); the ids of the saved invoices. */
    public abstract List<Long> dealWxPushInvoiceData(JSONArray invoiceData, JSONArray fids, JSONObject businessParam);

    /** Saves attachments pushed from the invoice cloud for the user; their ids. */
    public abstract List<Long> saveAwsAttach(JSONArray attachmentDatas, Long rimUser);

    /** The assistant's settings and the invoice cloud's settings of the org. */
    public abstract JSONObject getFpzsConfig(Long orgId);

    /** The attachments with these ids, each with its category name and the invoice it belongs to. */
    public abstract JSONArray getFpzsAttachList(List<Long> attachIds, Set<String> invoiceSerialNos);

    public abstract JSONArray verifyByMainIds(Map<String, Object> customParam, List<Long> invoiceIds,
            List<Long> uncheckInvoiceIds);

    public abstract Map<String, List<Map<String, Object>>> queryAttachBySerialNosCondition(List<String> serialList);

    public abstract JSONObject verifySequenceNoCondition(Map<String, Object> customParam, JSONObject dataJson);

    /** Stores uploaded files as attachments, linked to the invoice when serialNo is given. */
    public abstract JSONArray afterCloseAttachUpload(JSONArray uploadUrls, Map<String, Object> customParam,
            String serialNo);

    public abstract JSONObject loadAttachById(Long attachId);

    /** The ids of a bill's invoices and attachments: {invoiceIds, attachIds}. */
    public abstract JSONObject getBillInvoiceIdAndAttachId(Map<String, Object> param);

    public abstract List<Long> getMainIdBySerialNo(List<String> serialNos);
}
