/*
 * Handles cover jobs. insert enqueues one rim_invoice_file_aws row of type cov built from a JSON
 * message. doBusiness, run later through FileHandleService.operate, re-uploads the local and
 * snapshot files and writes the results to a rim_cover record linked to an expense through
 * rim_cover_relation. In the queue row, ofd_url carries the expense id and original_file_name
 * carries the cover number. A new cover and relation are created when the expense has no relation
 * yet; otherwise the cover of the first relation is updated in place.
 */
package kd.imc.rim.common.invoice.recognitionnew.task.handle.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MD5;

public class FileHandleCoverDownService extends FileHandleService {

    private static Log LOGGER = LogFactory.getLog(FileHandleCoverDownService.class);

    @Override
    public void insert(String fileId, JSONObject object) {
        // The file id is used as both the row id and serial_no, so a repeated insert with the same
        // id finds the row and changes nothing.
        QFilter filter = new QFilter("id", "=", fileId);
        DynamicObject obj = QueryServiceHelper.queryOne("rim_invoice_file_aws", "id", new QFilter[]{filter});
        if(obj==null){
            obj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file_aws");
            //报销单关联信息转换
            obj.set("id", fileId);
            obj.set("download_url", object.getString("localUrl"));
            obj.set("snapshot_url", object.getString("snapshotUrl"));
            obj.set("original_file_name", object.getString("coverNo"));
            obj.set("ofd_url", object.getString("expenseId"));
            obj.set("file_type", object.getString("fileType"));
            obj.set("serial_no", fileId);
            obj.set("deal_times", 0);
            obj.set("update_time", new Date());
            // Status 0 with deal_times 0 makes the row eligible for the scanner's query.
            obj.set("status", "0");
            obj.set("create_time", new Date());
            obj.set("down_type", FileHandleService.DOWN_TYPE_COV);
            //先接收下来保存到数据库中再异步处理
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }
    }

    @Override
    public boolean doBusiness(DynamicObject object) {
        String localUrl = object.getString("download_url");
        String snapshotUrl = object.getString("snapshot_url");
        // When both URLs are empty nothing is done and true is returned, so operate deletes the
        // row as handled.
        if (!StringUtils.isEmpty(localUrl) || !StringUtils.isEmpty(snapshotUrl)) {
            // Each URL is passed together with its own MD5 hex; the returned values replace the
            // originals and are what gets stored on the cover.
            localUrl = FileUtils.downLoadAndUpload(localUrl,MD5.md5Hex(localUrl));
            snapshotUrl = FileUtils.downLoadAndUpload(snapshotUrl,MD5.md5Hex(snapshotUrl));

            String expenseId = object.getString("ofd_url");
            QFilter coverFilter = new QFilter("expense_id", "=", expenseId);
            // Relations are matched by expense id only, so an existing cover for the expense is
            // reused rather than duplicated.
            DynamicObjectCollection coverRelationObjs = QueryServiceHelper.query("rim_cover_relation", "cover_id", coverFilter.toArray());
            if (coverRelationObjs == null || coverRelationObjs.isEmpty()) {
                // If both uploads gave empty results, this counts as a failed attempt and the row
                // stays for retry.
                if(StringUtils.isEmpty(localUrl)&&StringUtils.isEmpty(snapshotUrl)){
                        return false;
                    }

                    //初始化对象model
                    DynamicObject needSaveCover = BusinessDataServiceHelper
                            .newDynamicObject("rim_cover");
                    needSaveCover.set("cover_no",
                            object.getString("original_file_name"));
                    needSaveCover.set("cover_type",
                            object.getString("file_type"));
                    //本地地址为空时使用快照地址
                    needSaveCover.set("cover_url",
                            StringUtils.isNotEmpty(localUrl) ? localUrl : snapshotUrl);
                    needSaveCover.set("snapshot_url", snapshotUrl);
                    needSaveCover.set("create_time", new Date());
                    needSaveCover.set("update_time", new Date());
                    needSaveCover.set("snapshot_url", snapshotUrl);
                    needSaveCover.set("resource","4");
                    // The cover is saved before the relation, which takes the cover's primary key
                    // as its cover_id.
                    SaveServiceHelper.save(new DynamicObject[] { needSaveCover });

                    DynamicObject needSaveCoverRelation = BusinessDataServiceHelper
                            .newDynamicObject("rim_cover_relation");
                    needSaveCoverRelation.set("cover_id",
                            needSaveCover.getPkValue());
                    needSaveCoverRelation.set("expense_id", expenseId);
                    needSaveCoverRelation.set("resource","4");
                    needSaveCoverRelation.set("create_time", new Date());
                    SaveServiceHelper.save(new DynamicObject[]{needSaveCoverRelation});
            } else {
                if(StringUtils.isEmpty(localUrl)&&StringUtils.isEmpty(snapshotUrl)){
                    return false;
                }
                // When the expense has several relations, only the first one returned is used.
                DynamicObject coverRelation = coverRelationObjs.get(0);
                if(coverRelation!=null){
                    //已有关联的封面则更新
                    String coverId = coverRelation.getString("cover_id");
                    // Loads the cover by the id held in the relation and overwrites its number,
                    // type, both URLs, resource and update_time; create_time keeps its old value.
                    DynamicObject needSaveCover = BusinessDataServiceHelper.loadSingle("rim_cover", new QFilter[]{new QFilter("id","=",coverId)});
                    needSaveCover.set("cover_no",object.getString("original_file_name"));
                    needSaveCover.set("cover_type",object.getString("file_type"));
                    //本地地址为空时使用快照地址
                    needSaveCover.set("cover_url",
                            StringUtils.isNotEmpty(localUrl)?localUrl:snapshotUrl);
                    needSaveCover.set("snapshot_url", snapshotUrl);
                    needSaveCover.set("update_time", new Date());
                    needSaveCover.set("resource","4");
                    SaveServiceHelper.save(new DynamicObject[]{needSaveCover});
                }
                return true;
            }
        }
        // Reached when both URLs were empty or a new cover and relation were saved; in both cases
        // operate deletes the queue row.
        return true;
    }
}
