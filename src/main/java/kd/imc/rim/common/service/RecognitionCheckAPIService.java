package kd.imc.rim.common.service;

import java.io.ByteArrayInputStream;

import org.apache.commons.lang3.tuple.Pair;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * Recognition and check of a file a business system names by its URL: the file is downloaded and
 * stored, then recognised, checked and saved by {@link RecognitionCheckService}.
 */
public class RecognitionCheckAPIService {

    private static final RecognitionCheckAPIService INSTANCE = new RecognitionCheckAPIService();

    public static RecognitionCheckAPIService getInstance() {
        return INSTANCE;
    }

    /**
     * param: fileDownUrl, fileType (the extension), fileName (optional) and the business parameters
     * of the save (orgId, collect_type, resource, ...). The saved invoices; a file that cannot be
     * downloaded or a failed recognition throws MsgException.
     */
    public JSONArray execute(JSONObject param) {
        String url = param.getString("fileDownUrl");
        String fileType = StringUtils.trimToEmpty(param.getString("fileType")).toLowerCase();
        byte[] content;
        try {
            Pair<String, byte[]> file = FileUtils.getFileContent(url);
            content = file == null ? null : file.getRight();
        } catch (Exception e) {
            content = null;
        }
        if (content == null || content.length == 0) {
            throw new MsgException("0001", ResManager.loadKDString("文件下载失败。", "RecognitionCheckAPIService_0", "imc-rim-common"));
        }
        String name = StringUtils.isNotBlank(param.getString("fileName")) ? param.getString("fileName")
                : UUID.randomUUIDZero();
        String fileName = name.toLowerCase().endsWith('.' + fileType) ? name : name + '.' + fileType;
        String storedUrl = FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("recog") + UUID.randomUUIDZero() + '.' + fileType,
                fileName, new ByteArrayInputStream(content));
        if (StringUtils.isEmpty(storedUrl)) {
            throw new MsgException("0001", ResManager.loadKDString("文件保存失败。", "RecognitionCheckAPIService_1", "imc-rim-common"));
        }
        param.put("org_id", param.get("orgId"));
        JSONObject result = RecognitionCheckService.getInstance().recognitionCheckInvoice(storedUrl, fileName, null, param);
        if (!"0000".equals(result.getString("errcode"))) {
            throw new MsgException(result.getString("errcode"), result.getString("description"));
        }
        return result.getJSONArray("data");
    }
}
