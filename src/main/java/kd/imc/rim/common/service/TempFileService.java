/*
 * Keeps a registry of temporary files in the rim_temp_file entity, each row holding a storage
 * path, file name, type and the date after which the file may be removed. insert records a file
 * and returns its generated id. getDownLoadUrl turns that id into a link to the bill-match file
 * endpoint. getFilePathById reads the id, path and file name back. delete purges expired files in
 * bounded batches, removing the stored file before its row.
 */
package kd.imc.rim.common.service;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.ImcConfigUtil;

import org.apache.commons.lang.StringUtils;

public class TempFileService {
    private static Log LOGGER = LogFactory.getLog(TempFileService.class);

    private static final String tabId = "rim_temp_file";

    public long insert(String path, String fileType, Date deleteDate, String fileName) {
        DynamicObject file = BusinessDataServiceHelper.newDynamicObject(tabId);
        file.set("path", path);
        file.set("type", fileType);
        file.set("filename", fileName);
        file.set("deletedate", deleteDate);
        file.set("createdate", new Date());
        SaveServiceHelper.save(new DynamicObject[] {file});
        // The id is read after the save, which assigns the new row's primary key.
        return file.getLong("id");
    }

    public String getDownLoadUrl(Long id) {
        Map<String, String> map = ImcConfigUtil.getValue("rim_bill_match");
        String openApiSign = map.get("openApiSign");
        String baseUrl = map.get("baseUrl");
        // A missing baseUrl falls back to the current request's client context path.
        if (StringUtils.isEmpty(baseUrl)) {
            baseUrl = RequestContext.get().getClientFullContextPath();
        }
        // A slash is added only when absent, so a base with or without one gives a single slash
        // before kapi.
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }
        return baseUrl + "kapi/v2/rim/billmatch/getfileinfo?fileId=" + id + "&openApiSign=" + openApiSign;
    }

    public DynamicObject getFilePathById(Long id) {
        // Non-positive ids return null without querying.
        if (id > 0) {
            QFilter filter = new QFilter("id", "=", id);
            DynamicObject obj = QueryServiceHelper.queryOne(tabId, "id,path,filename", filter.toArray());
            if (obj != null) {
                return obj;
            }
        }
        return null;
    }

    // 删除已过期文件，每次最多200条
    public void delete() {
        QFilter filter = new QFilter("deletedate", "<", new Date());
        // At most 200 expired rows per call, so a large backlog is cleared over several calls.
        DynamicObjectCollection collect = QueryServiceHelper.query(tabId, "id,path", filter.toArray(), "", 200);
        FileService service = FileServiceFactory.getAttachmentFileService();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(tabId);
        for (DynamicObject obj : collect) {
            try {
                // The file is removed before its row; if either step throws, the error is logged
                // and the loop moves to the next row, and a row whose file removal failed remains
                // to be picked up by a later call.
                service.delete(obj.getString("path"));
                DeleteServiceHelper.delete(mainEntityType, new Long[] {obj.getLong("id")});
            } catch (Exception e) {
                LOGGER.info("刪除文件失败{}", obj.getString("path"));
            }
        }
    }

}
