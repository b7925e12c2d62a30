/*
 * Queues and performs the download of an attachment whose file sits at remote urls. insert adds
 * one rim_invoice_file_aws row with status 0, deal_times 0 and DOWN_TYPE_ATT for each new fileId.
 * doBusiness later takes such a row and loads the rim_attach whose id is the row's serial_no. It
 * copies the remote file and snapshot into local storage and points the attachment's links at
 * them. It returns false, leaving the attachment unchanged, when the attachment is missing or the
 * main file cannot be stored.
 */
package kd.imc.rim.common.invoice.recognitionnew.task.handle.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MD5;

/**
 * Attachment download: an attachment (rim_attach, its id in the row's serial_no) whose file sits
 * elsewhere (download_url, snapshot_url) is stored here and its attach_url and snapshot_url point
 * at the stored files.
 */
public class FileHandleAttachDownService extends FileHandleService {

    @Override
    public void insert(String fileId, JSONObject object) {
        // A row with the same id is left as it is, so queuing the same file twice has no effect.
        DynamicObject exist = QueryServiceHelper.queryOne("rim_invoice_file_aws", "id", new QFilter[] {new QFilter("id", "=", fileId)});
        if (exist != null) {
            return;
        }
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file_aws");
        obj.set("id", fileId);
        obj.set("serial_no", object.getString("attachId"));
        obj.set("download_url", object.getString("attachUrl"));
        obj.set("snapshot_url", object.getString("snapshotUrl"));
        obj.set("original_file_name", object.getString("fileName"));
        obj.set("file_type", object.getString("fileType"));
        obj.set("deal_times", 0);
        obj.set("status", "0");
        obj.set("create_time", new Date());
        obj.set("update_time", new Date());
        obj.set("down_type", DOWN_TYPE_ATT);
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    @Override
    public boolean doBusiness(DynamicObject object) {
        // serial_no holds the attachment id as text; Long.valueOf throws on a null or non-numeric
        // value instead of returning false.
        DynamicObject attach = BusinessDataServiceHelper.loadSingle("rim_attach", "id,attach_url,snapshot_url,icon_url,update_time",
                new QFilter[] {new QFilter("id", "=", Long.valueOf(object.getString("serial_no")))});
        if (attach == null) {
            return false;
        }
        String attachUrl = object.getString("download_url");
        String snapshotUrl = object.getString("snapshot_url");
        // The main file is required: without a stored copy the job fails and nothing is saved.
        String localAttachUrl = FileUtils.downLoadAndUpload(attachUrl, MD5.md5Hex(attachUrl));
        if (StringUtils.isEmpty(localAttachUrl)) {
            return false;
        }
        // A missing or failed snapshot does not fail the job. attach_url is still updated, and the
        // old snapshot and icon links are kept.
        String localSnapshotUrl = StringUtils.isEmpty(snapshotUrl) ? "" : FileUtils.downLoadAndUpload(snapshotUrl, MD5.md5Hex(snapshotUrl));
        attach.set("attach_url", localAttachUrl);
        if (StringUtils.isNotEmpty(localSnapshotUrl)) {
            // The one stored snapshot serves as both the snapshot and the icon.
            attach.set("snapshot_url", localSnapshotUrl);
            attach.set("icon_url", localSnapshotUrl);
        }
        attach.set("update_time", new Date());
        SaveServiceHelper.save(new DynamicObject[] {attach});
        return true;
    }
}
