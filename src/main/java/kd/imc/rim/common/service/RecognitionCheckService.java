package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.recognition.listener.IRecognitionListener;
import kd.imc.rim.common.invoice.recognition.listener.RecognitionListenerResult;
import kd.imc.rim.common.invoice.recognitionnew.task.SnapshotService;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * Recognises an uploaded file, checks what was found, saves the invoices and binds the sale-list
 * pages: {errcode, description, data (saved invoices), failData (not saved, with the reason),
 * attach (sale-list attachments)}.
 */
public class RecognitionCheckService {

    private static final Log logger = LogFactory.getLog(RecognitionCheckService.class);
    private static final RecognitionCheckService INSTANCE = new RecognitionCheckService();
    private static final ThreadPool SNAPSHOT_POOL = ThreadPools.newFixedThreadPool("RecognitionSnapshot", 4);
    /** Seconds the recognition waits for an OFD page's PDF before it looks in the snapshot table. */
    private static final int UPLOAD_WAIT_SECONDS = 30;

    public static RecognitionCheckService getInstance() {
        return INSTANCE;
    }

    public JSONObject recognitionCheckInvoice(String url, String fileName, IRecognitionListener recognitionListener,
            JSONObject businessParam) {
        JSONObject result = new JSONObject();
        JSONArray data = new JSONArray();
        JSONArray failData = new JSONArray();
        JSONArray attach = new JSONArray();
        try {
            byte[] fileByte = FileUtils.getAttachmentByte(url);
            if (fileByte == null) {
                throw new MsgException("0001", ResManager.loadKDString("文件读取失败", "RecognitionCheckService_0", "imc-rim-common"));
            }
            RecognitionCheckHelper helper = new RecognitionCheckHelper();
            Map<String, Object> extMap = helper.getRecognitionCheckExtMap(businessParam);
            if (businessParam != null) {
                extMap.put("originalStateDefault", businessParam.getString("originalStateDefault"));
            }
            FormFileEntity fileEntity = helper.getFormFileEntity(url, fileName, fileByte, extMap.get("recogType"));
            String fileHash = StringUtils.isEmpty(fileEntity.getFileHash()) ? FileConvertUtils.getSHA256(fileByte)
                    : fileEntity.getFileHash();
            extMap.put("fileHash", fileHash);
            Map<Integer, Object> subFileFutureMap = new HashMap<>(2);
            if (FileUtils.checkFileType(fileName, "ofd")) {
                subFileFutureMap.put(1, startSnapshot(url, fileName, fileHash, "ofd"));
            }

            List<JSONObject> recognised = helper.recognitionInvoiceFile(fileEntity, extMap);
            JSONArray salePages = new JSONArray();
            Map<String, Long> invoiceTypeMap = new HashMap<>();
            for (JSONObject invoice : recognised) {
                if (RecognitionCheckHelper.isSalePage(invoice)) {
                    salePages.add(invoice);
                    continue;
                }
                putFileUrl(invoice, url, fileName);
                List<JSONObject> checked = helper.checkInvoiceByRecognitionInfo(Collections.singletonList(invoice),
                        extMap, subFileFutureMap);
                JSONObject checkedInvoice = checked == null || checked.isEmpty() ? null : checked.get(0);
                if (checkedInvoice == null) {
                    invoice.put("description", ResManager.loadKDString("发票查验要素不全", "RecognitionCheckService_1", "imc-rim-common"));
                    failData.add(invoice);
                    continue;
                }
                putFileUrl(checkedInvoice, url, fileName);
                checkedInvoice.putIfAbsent("fileHash", fileHash);
                if (saveInvoice(checkedInvoice, extMap, businessParam, failData)) {
                    data.add(checkedInvoice);
                    invoiceTypeMap.put(CommonUtils.getInvoiceCodeNoGroup(checkedInvoice.getString("invoiceCode"),
                            checkedInvoice.getString("invoiceNo")), checkedInvoice.getLong("invoiceType"));
                }
            }
            if (!salePages.isEmpty()) {
                attach = helper.bindAttachInvoice(salePages, businessParam, invoiceTypeMap);
            }
            for (Object saved : data) {
                if ("1".equals(((JSONObject) saved).getString("isSaleListInvoice"))) {
                    helper.dealInvoiceAttachRelation((JSONObject) saved);
                }
            }
            result.put("errcode", "0000");
            result.put("description", ResManager.loadKDString("操作成功", "RecognitionCheckService_2", "imc-rim-common"));
        } catch (MsgException e) {
            logger.info("识别查验失败：{}", e.getErrorMsg());
            result.put("errcode", e.getErrorCode());
            result.put("description", e.getErrorMsg());
        } catch (Exception e) {
            logger.error("识别查验异常：", e);
            result.put("errcode", "0001");
            result.put("description", String.format(ResManager.loadKDString("识别查验失败：%1$s", "RecognitionCheckService_3",
                    "imc-rim-common"), e.getMessage()));
        }
        result.put("data", data);
        result.put("failData", failData);
        result.put("attach", attach);
        notifyListener(recognitionListener, url, fileName, data, failData);
        return result;
    }

    /** Tells the listener, when there is one, the saved and the failed invoices of the one file. */
    static void notifyListener(IRecognitionListener recognitionListener, String url, String fileName, JSONArray data,
            JSONArray failData) {
        if (recognitionListener != null) {
            RecognitionListenerResult listenerResult = new RecognitionListenerResult();
            listenerResult.setFileUrl(url);
            listenerResult.setFileName(fileName);
            listenerResult.setRecognitionSize(1);
            listenerResult.setRecognitionIndex(1);
            listenerResult.setRecognitionInvoice(data);
            listenerResult.setImportFailInvoice(failData);
            recognitionListener.handle(listenerResult);
        }
    }

    /**
     * The result of a page's upload future ({pdfUrl, snapshotUrl}), waiting for it a while; a
     * JSONObject is taken as it is. Null when there is none yet.
     */
    public static JSONObject getUploadResult(Object future) {
        if (future instanceof JSONObject) {
            return (JSONObject) future;
        }
        if (future instanceof Future) {
            try {
                Object value = ((Future<?>) future).get(UPLOAD_WAIT_SECONDS, TimeUnit.SECONDS);
                return value instanceof JSONObject ? (JSONObject) value : null;
            } catch (Exception e) {
                logger.info("getUploadResult exception:{}", e.getMessage());
            }
        }
        return null;
    }

    /**
     * Puts the file into the snapshot table (once per hash) and converts it there, in the
     * background: the future gives the row's {pdfUrl, snapshotUrl}.
     */
    private static Future<JSONObject> startSnapshot(String url, String fileName, String fileHash, String fileType) {
        return SNAPSHOT_POOL.submit(() -> {
            DynamicObject row = QueryServiceHelper.queryOne(SnapshotService.tabId, "id",
                    new QFilter[] {new QFilter("file_hash", "=", fileHash)});
            Object pk;
            if (row == null) {
                DynamicObject snapshot = BusinessDataServiceHelper.newDynamicObject(SnapshotService.tabId);
                snapshot.set("file_hash", fileHash);
                snapshot.set("file_url", url);
                snapshot.set("file_name", fileName);
                snapshot.set("file_type", fileType);
                snapshot.set("status", SnapshotService.STATUS_WAITING);
                snapshot.set("deal_times", 0);
                snapshot.set("create_time", new Date());
                snapshot.set("update_time", new Date());
                pk = ((DynamicObject) SaveServiceHelper.save(new DynamicObject[] {snapshot})[0]).getPkValue();
            } else {
                pk = row.get("id");
            }
            new SnapshotService().createSnapshot(pk);
            DynamicObject done = QueryServiceHelper.queryOne(SnapshotService.tabId, "pdf_url,snapshot_url",
                    new QFilter[] {new QFilter("id", "=", pk)});
            JSONObject uploadResult = new JSONObject();
            uploadResult.put("pdfUrl", done == null ? null : done.getString("pdf_url"));
            uploadResult.put("snapshotUrl", done == null ? null : done.getString("snapshot_url"));
            return uploadResult;
        });
    }

    /** The uploaded file is the invoice's original: its url goes to the link of its kind. */
    private static void putFileUrl(JSONObject invoice, String url, String fileName) {
        String fileType = FileUtils.getFileType(fileName);
        if ("ofd".equalsIgnoreCase(fileType)) {
            invoice.putIfAbsent("ofdUrl", url);
        } else if ("pdf".equalsIgnoreCase(fileType)) {
            invoice.putIfAbsent("pdfUrl", url);
        } else if (FileUtils.isImage(fileName)) {
            invoice.putIfAbsent("imageUrl", url);
            invoice.putIfAbsent("snapshotUrl", url);
        }
    }

    /**
     * Saves a recognised (and checked) invoice; one that failed its check or lacks what a save
     * needs goes to failData with the reason instead. True when saved.
     */
    static boolean saveInvoice(JSONObject invoice, Map<String, Object> extMap, JSONObject businessParam, JSONArray failData) {
        String invoiceType = invoice.getString("invoiceType");
        boolean checkNeeded = InputInvoiceTypeEnum.needCheck(invoice.getLong("invoiceType"));
        if ("2".equals(invoice.getString("checkStatus"))) {
            if (StringUtils.isEmpty(invoice.getString("description"))) {
                invoice.put("description", ResManager.loadKDString("发票查验失败", "RecognitionCheckService_4", "imc-rim-common"));
            }
            failData.add(invoice);
            return false;
        }
        if (!checkNeeded && StringUtils.isEmpty(invoice.getString("serialNo"))) {
            invoice.put("description", ResManager.loadKDString("发票识别信息不完整", "RecognitionCheckService_5", "imc-rim-common"));
            failData.add(invoice);
            return false;
        }
        InvoiceSaveService saveService = InvoiceSaveService.newInstance(invoiceType);
        if (saveService == null) {
            invoice.put("description", ResManager.loadKDString("不支持的发票类型", "RecognitionCheckService_6", "imc-rim-common"));
            failData.add(invoice);
            return false;
        }
        invoice.put("org_id", extMap.get("orgId"));
        if (businessParam != null && businessParam.get("rim_user") != null) {
            invoice.put("rim_user", businessParam.get("rim_user"));
        }
        try {
            InvoiceSaveResult saveResult = saveService.save(invoice);
            invoice.put("serialNo", saveResult.getSerialNo());
            invoice.put("mainId", saveResult.getMainId());
            return true;
        } catch (MsgException e) {
            invoice.put("description", e.getErrorMsg());
            failData.add(invoice);
            return false;
        }
    }
}
