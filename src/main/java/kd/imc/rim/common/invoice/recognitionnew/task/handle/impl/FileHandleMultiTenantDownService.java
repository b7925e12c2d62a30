package kd.imc.rim.common.invoice.recognitionnew.task.handle.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * Files of invoices that another tenant recognised and saved: its file links (pdfUrl, ofdUrl,
 * snapshotUrl, imageUrl) are fetched into this tenant, like an invoice download.
 */
public class FileHandleMultiTenantDownService extends FileHandleInvoiceDownService {

    @Override
    public void insert(String fileId, JSONObject object) {
        insert(fileId, object, DOWN_TYPE_TENANT);
    }

    /** Queues one row per invoice of the remote answer that carries a serialNo and a file link. */
    public void insert(JSONArray data) {
        if (data == null) {
            return;
        }
        for (int i = 0; i < data.size(); i++) {
            JSONObject invoice = data.getJSONObject(i);
            if (invoice == null || StringUtils.isEmpty(invoice.getString("serialNo"))) {
                continue;
            }
            JSONObject files = new JSONObject();
            files.put("serialNo", invoice.getString("serialNo"));
            files.put("pdfUrl", invoice.getString("pdfUrl"));
            files.put("ofdUrl", invoice.getString("ofdUrl"));
            files.put("xmlUrl", invoice.getString("xmlUrl"));
            files.put("snapshotUrl", invoice.getString("snapshotUrl"));
            files.put("downloadUrl", invoice.getString("imageUrl"));
            files.put("fileName", invoice.getString("fileName"));
            if (StringUtils.isEmpty(files.getString("pdfUrl")) && StringUtils.isEmpty(files.getString("ofdUrl"))
                    && StringUtils.isEmpty(files.getString("xmlUrl")) && StringUtils.isEmpty(files.getString("snapshotUrl"))
                    && StringUtils.isEmpty(files.getString("downloadUrl"))) {
                continue;
            }
            insert(UUID.randomUUIDZero(), files);
        }
    }
}
