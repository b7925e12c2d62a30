package kd.imc.rim.common.invoice.recognitionnew.task.handle.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.recognitionnew.task.FileSaveTask;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * Invoice file download: the files of an invoice that sit elsewhere (the invoice cloud, another
 * tenant) are stored in this application's file service and linked in rim_invoice_file. The queue
 * row holds the invoice's serial_no, download_url (its main file, of file_type), pdf_url, ofd_url,
 * xml_url and snapshot_url.
 */
public class FileHandleInvoiceDownService extends FileHandleService {

    protected static final String QUEUE_ENTITY = "rim_invoice_file_aws";

    @Override
    public void insert(String fileId, JSONObject object) {
        insert(fileId, object, DOWN_TYPE_DOWN);
    }

    /** Queues the files of the invoice (serialNo, downloadUrl, fileType, pdfUrl, ofdUrl, xmlUrl, snapshotUrl, fileName) once per id. */
    protected void insert(String fileId, JSONObject object, String downType) {
        DynamicObject exist = QueryServiceHelper.queryOne(QUEUE_ENTITY, "id", new QFilter[] {new QFilter("id", "=", fileId)});
        if (exist != null) {
            return;
        }
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(QUEUE_ENTITY);
        obj.set("id", fileId);
        obj.set("serial_no", object.getString("serialNo"));
        obj.set("download_url", object.getString("downloadUrl"));
        obj.set("file_type", object.getString("fileType"));
        obj.set("pdf_url", object.getString("pdfUrl"));
        obj.set("ofd_url", object.getString("ofdUrl"));
        obj.set("xml_url", object.getString("xmlUrl"));
        obj.set("snapshot_url", object.getString("snapshotUrl"));
        obj.set("original_file_name", object.getString("fileName"));
        obj.set("deal_times", 0);
        obj.set("status", "0");
        obj.set("create_time", new Date());
        obj.set("update_time", new Date());
        obj.set("down_type", downType);
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    @Override
    public boolean doBusiness(DynamicObject object) {
        Map<String, String> links = downloadLinks(object);
        if (links == null) {
            return false;
        }
        updateInvoiceFile(object.getString("serial_no"), links);
        return true;
    }

    /**
     * Stores each file of the row here: the rim_invoice_file links (pdf_url, ofd_url, xml_url,
     * image_url, snapshot_url) to set. Null when a file could not be fetched or stored.
     */
    protected Map<String, String> downloadLinks(DynamicObject object) {
        Map<String, String> sources = new LinkedHashMap<>();
        String downloadUrl = object.getString("download_url");
        if (StringUtils.isNotEmpty(downloadUrl)) {
            String fileType = StringUtils.isEmpty(object.getString("file_type")) ? FileUtils.getFileType(downloadUrl)
                    : object.getString("file_type");
            sources.put("ofd".equalsIgnoreCase(fileType) ? "ofd_url"
                    : "xml".equalsIgnoreCase(fileType) ? "xml_url"
                    : "pdf".equalsIgnoreCase(fileType) ? "pdf_url" : "image_url", downloadUrl);
        }
        for (String field : new String[] {"pdf_url", "ofd_url", "xml_url", "snapshot_url"}) {
            if (StringUtils.isNotEmpty(object.getString(field))) {
                sources.put(field, object.getString(field));
            }
        }
        Map<String, String> links = new LinkedHashMap<>();
        for (Map.Entry<String, String> source : sources.entrySet()) {
            String localUrl = FileUtils.downLoadAndUpload(source.getValue(), MD5.md5Hex(source.getValue()));
            if (StringUtils.isEmpty(localUrl)) {
                return null;
            }
            links.put(source.getKey(), localUrl);
        }
        if (links.containsKey("image_url")) {
            links.putIfAbsent("snapshot_url", links.get("image_url"));
        }
        return links;
    }

    /** Sets the links on the invoice's rim_invoice_file record (made when missing) and keeps the change in the history. */
    protected static void updateInvoiceFile(String serialNo, Map<String, String> links) {
        if (StringUtils.isEmpty(serialNo) || links.isEmpty()) {
            return;
        }
        String tenantNo = TenantUtils.getTenantNo();
        DynamicObject file = BusinessDataServiceHelper.loadSingle("rim_invoice_file",
                "id,tenant_no,serial_no,pdf_url,ofd_url,xml_url,image_url,snapshot_url,update_time",
                new QFilter[] {new QFilter("tenant_no", "=", tenantNo), new QFilter("serial_no", "=", serialNo)});
        if (file == null) {
            file = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
            file.set("tenant_no", tenantNo);
            file.set("serial_no", serialNo);
            file.set("create_time", new Date());
        }
        Map<String, Object> oldMap = DynamicObjectUtil.dynamicObject2Map(file);
        links.forEach(file::set);
        file.set("update_time", new Date());
        SaveServiceHelper.save(new DynamicObject[] {file});
        FileSaveTask.saveHis(oldMap, DynamicObjectUtil.dynamicObject2Map(file));
    }
}
