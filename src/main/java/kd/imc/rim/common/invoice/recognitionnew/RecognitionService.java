package kd.imc.rim.common.invoice.recognitionnew;

import java.io.ByteArrayInputStream;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionParam;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionResult;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * A recognition service. The raw answer of the remote service is stored in
 * rim_recognition_result per service type, file hash and page, and reused for the same file
 * within the parameters' cache hours.
 */
public interface RecognitionService {

    String RESULT_ENTITY = "rim_recognition_result";

    RecognitionResult recognitionInvoice(RecognitionParam recognitionParam);

    /** The key the stored answers of this service are kept under. */
    String getServiceType(RecognitionParam recognitionParam);

    /** The raw answer stored for the same file, page and service within the cache hours; "" when none. */
    default String getRecognitionResultFromDb(RecognitionParam recognitionParam, String serviceType) {
        String fileHash = fileHash(recognitionParam);
        if (recognitionParam.getCacheHour() <= 0 || StringUtils.isEmpty(fileHash)) {
            return "";
        }
        QFilter[] filters = new QFilter[] {new QFilter("service_type", "=", serviceType),
                new QFilter("file_hash", "=", fileHash), new QFilter("page_no", "=", recognitionParam.getPageNo()),
                new QFilter("create_time", ">=", DateUtils.addHour(new Date(), -recognitionParam.getCacheHour()))};
        DynamicObjectCollection rows = QueryServiceHelper.query(RESULT_ENTITY, "result", filters, "create_time desc", 1);
        return rows.isEmpty() ? "" : StringUtils.trimToEmpty(rows.get(0).getString("result"));
    }

    /** Stores the raw answer with the time the remote call took. */
    default void saveRecognition(RecognitionParam recognitionParam, String serviceType, String result, long costTime) {
        String fileHash = fileHash(recognitionParam);
        if (StringUtils.isEmpty(fileHash) || StringUtils.isEmpty(result)) {
            return;
        }
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(RESULT_ENTITY);
        row.set("service_type", serviceType);
        row.set("file_hash", fileHash);
        row.set("page_no", recognitionParam.getPageNo());
        row.set("file_name", recognitionParam.getFileName());
        row.set("file_url", StringUtils.isEmpty(recognitionParam.getFileUrl()) ? recognitionParam.getLocalUrl()
                : recognitionParam.getFileUrl());
        row.set("result", result);
        row.set("cost_time", costTime);
        row.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    /** The caller's hash of the file, else the SHA-256 of the whole content (the stream is left at its start). */
    static String fileHash(RecognitionParam recognitionParam) {
        if (StringUtils.isNotEmpty(recognitionParam.getLocalHash())) {
            return recognitionParam.getLocalHash();
        }
        ByteArrayInputStream in = recognitionParam.getFileByteArrayInputStream();
        if (in == null) {
            return null;
        }
        synchronized (in) {
            in.reset();
            byte[] content = in.readAllBytes();
            in.reset();
            return content.length == 0 ? null : FileConvertUtils.getSHA256(content);
        }
    }
}
