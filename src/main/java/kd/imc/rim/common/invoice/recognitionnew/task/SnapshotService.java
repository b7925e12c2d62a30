/*
 * Turns stored OFD and PDF invoice files into JPG snapshots, with OFD files also converted to PDF,
 * and tracks each file by hash in the rim_invoice_snapshot table with status waiting "0", success
 * "1" or fail "2". Callers either convert inline or save a waiting record and trigger start(),
 * which drains waiting records in batches under a distributed lock. createSnapshot(Object) claims
 * one record at a time, runs the conversion and records the outcome. After a success it copies the
 * URLs to the matching rim_invoice_file row, or to rim_cover rows when the serial number carries
 * the cover prefix. A serial number given before conversion finishes is kept both on the record
 * and in a short-lived cache keyed by hash, so the later copy step can still find the invoice
 * file.
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.aws.ofd.util.ofd.OfdUtil;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.expense.service.InvoiceImageNotifyService;
import kd.imc.rim.common.invoice.file.FileConvertService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.commons.compress.utils.Lists;

public class SnapshotService {

    private static final Log logger = LogFactory.getLog(SnapshotService.class);
    public final static String tabId = "rim_invoice_snapshot";
    private final static int cacheHour = 72;
    /**
     * Status codes of a snapshot record: a record starts at waiting and moves to success, or to
     * fail once its attempts reach maxtime.
     */
    public static final String STATUS_WAITING = "0";
    public static final String STATUS_SUCCESS = "1";
    public static final String STATUS_FAIL = "2";

    private static final String OFD = "ofd";
    private static final String PDF = "pdf";
    /**
     * A serial number starting with this prefix names a cover rather than an invoice; the rest of
     * the string is the cover_no.
     */
    public static final String COVER_START_STRING = "COVER$%~";
    /**
     * A failed conversion leaves a record waiting until deal_times reaches this value; the fifth
     * failure sets status to fail.
     */
    private static final int maxtime = 5;
    /**
     * Column list loaded whenever a snapshot record is looked up by file hash.
     */
    private static final String fields = "id,file_hash,status,serial_no,update_time,traceid,file_type,file_url,snapshot_url,pdf_url,deal_times";
    /**
     * Set once when the class loads and added to the batch lock key, so the lock excludes only
     * runs that build the same key.
     */
    private static final String id = UUID.randomUUIDZero();

    /**
     * Logs the caller label, then does the same as start().
     */
    public void start(String from) {
        logger.info("快照生成任务开始:{}", from);
        start();
    }

    public void start() {
        // The batch runs on a pool thread, so the caller returns at once.
        ThreadPools.executeOnceIncludeRequestContext("SnapshotServiceThread", new Runnable() {
            @Override
            public void run() {
                try (DLock lock = DLock.create("SnapshotThread" + id, "SnapshotThread")) {
                    // tryLock does not wait: if another run holds the lock, this run logs and
                    // ends.
                    if (lock.tryLock()) {
                        logger.info("快照生成任务开始{}", id);
                        String repushFlag = RimConfigUtils.getConfig("renotify_image");
                        int i = 0;
                        // Look-back window in days, read from configuration. A negative value is
                        // kept as is; zero or a positive value becomes -3. For example, "-7" scans
                        // records created in the last 7 days, and "5" scans the last 3.
                        int lastdate = BigDecimalUtil.transDecimal(RimConfigUtils.getConfig("rim_snapshot", "start_date")).intValue();
                        if (lastdate >= 0) {
                            lastdate = -3;
                        }
                        QFilter filter = new QFilter("create_time", ">=", DateUtils.addDay(new Date(), lastdate));
                        // At most 10 rounds of up to 100 records, so one run handles at most 1000
                        // claims. Each round queries again, so records that failed and are still
                        // waiting can be picked up again in the same run.
                        while (i < 10) {
                            i++;
                            List<String> serialNos = Lists.newArrayList();
                            QFilter filter1 = new QFilter("status", "in", STATUS_WAITING);
                            // Takes the first 100 waiting records in id order within the date
                            // window.
                            DynamicObjectCollection collect = QueryServiceHelper.query(tabId, "id,serial_no", new QFilter[]{filter1, filter}, "id", 100);
                            if (collect.isEmpty()) {
                                logger.info("快照生成任务没有需要处理的记录{}", id);
                                break;
                            }

                            for (DynamicObject obj : collect) {

                                // Each record gets its own lock in createSnapshot. A record held
                                // by another worker, or no longer waiting, returns false and is
                                // left out of the notify list.
                                boolean isSuccess = createSnapshot(obj.get("id"));
                                if(isSuccess){
                                    serialNos.add(obj.getString("serial_no"));
                                }
                            }
                            boolean checkFlag = "1".equals(repushFlag);
                            //重新通知影像
                            if (checkFlag) {
                                // When renotify_image is "1", serial numbers of successful records
                                // are mapped to expense bill ids. The stored notify JSON for those
                                // bills is sent again with duplicates removed, so the image side
                                // gets the new snapshots.
                                List<Object> billIds = ExpenseService.getBillIds(serialNos);
                                if (!billIds.isEmpty()) {
                                    DynamicObject[] notityInfos = BusinessDataServiceHelper.load("rim_image_notify_log", "json",
                                            new QFilter[]{new QFilter("expense_id", "in", billIds)});
                                    List<String> params = Arrays.stream(notityInfos).map(v->v.getString("json")).distinct().collect(Collectors.toList());
                                    InvoiceImageNotifyService.imageNotify(params);
                                    logger.info("快照生成任务重新通知影像..数量：{}", notityInfos.length);
                                }
                            }
                        }
                        logger.info("快照生成任务结束{}", id);
                    } else {
                        logger.info("快照生成任务获取锁失败{}", id);
                    }


                }
            }
        });
    }

    /**
     * 创建快照
     */
    public void createSnapshot(List<Object> pks) {
        String repushFlag = RimConfigUtils.getConfig("renotify_image");
        List<Object> successList = Lists.newArrayList();
        for (Object pk : pks) {
            if(createSnapshot(pk)){
                successList.add(pk);
            }
        }
        boolean checkFlag = "1".equals(repushFlag);
        //重新通知影像
        if (!successList.isEmpty() && checkFlag) {
            QFilter filter1 = new QFilter("id", "in", successList);
            DynamicObjectCollection collect = QueryServiceHelper.query(tabId, "id,serial_no", new QFilter[]{filter1}, "id", 5000);

            if (!CollectionUtils.isEmpty(collect)) {
                List<String> serialNos = collect.stream().map(m -> m.getString("serial_no")).collect(Collectors.toList());
                List<Object> billIds = ExpenseService.getBillIds(serialNos);
                if (!billIds.isEmpty()) {

                    DynamicObject[] notityInfos = BusinessDataServiceHelper.load("rim_image_notify_log", "json",
                            new QFilter[]{new QFilter("expense_id", "in", billIds)});
                    List<String> params = Arrays.stream(notityInfos).map(v->v.getString("json")).distinct().collect(Collectors.toList());
                    InvoiceImageNotifyService.imageNotify(params);
                    logger.info("快照生成任务重新通知影像..数量：{}", notityInfos.length);
                }
            }
        }
    }

    /**
     * Claims one snapshot record under a per-key lock and converts it only if it is still waiting.
     * Every attempt increments deal_times and stamps update_time and the current trace id. Success
     * means the conversion returned a non-empty snapshotUrl. Returns false when the lock is taken,
     * when the record is not waiting, or when the conversion fails.
     */
    public boolean createSnapshot(Object pk) {
        try (DLock lock = DLock.create("createSnapshot" + pk, "createSnapshot")) {
            if (lock.tryLock()) {
                boolean success = false;
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, EntityMetadataCache.getDataEntityType(tabId));
                if (STATUS_WAITING.equals(obj.getString("status"))) {
                    long start = System.currentTimeMillis();
                    obj.set("update_time", new Date());
                    // For example, a record with deal_times 4 becomes 5 here; if this attempt
                    // fails, the check below sets status to fail.
                    int dealTimes = obj.getInt("deal_times") + 1;
                    obj.set("deal_times", dealTimes);
                    String fileUrl = obj.getString("file_url");
                    String traceId = RequestContext.get().getTraceId();
                    obj.set("traceid", traceId);
                    byte[] fileContent = FileUtils.getAttachmentByte(fileUrl);
                    try {
                        // Existing pdf_url and snapshot_url are passed as upload targets, so a
                        // retry writes to the same paths. For PDF input the result has no pdfUrl
                        // key, so pdf_url is set from an absent value.
                        JSONObject result = createSnapshot(fileContent, obj.getString("file_type"), obj.getString("pdf_url"), obj.getString("snapshot_url"));
                        obj.set("snapshot_url", result.getString("snapshotUrl"));
                        obj.set("pdf_url", result.getString("pdfUrl"));
                        success = !StringUtils.isEmpty(result.getString("snapshotUrl"));
                    } catch (Exception e) {

                    }

                    // On failure under maxtime the status stays waiting, so the next batch round
                    // can pick the record up.
                    if (success) {
                        obj.set("status", STATUS_SUCCESS);
                    } else if (dealTimes >= maxtime) {
                        obj.set("status", STATUS_FAIL);
                    }
                    // The record is saved whether or not the attempt succeeded, so the attempt
                    // count and trace id are kept.
                    SaveServiceHelper.update(obj);
                    logger.info("快照生成结束{},耗时{}", obj.getString("file_name"), System.currentTimeMillis() - start);
                    if (success) {
                        // Copies the URLs to the invoice file or cover only after the snapshot
                        // record itself is saved.
                        updateInvoiceFile(obj);
                    }
                }
                return success;
            } else {
                logger.info("快照生成正在处理{}", pk);
            }
        }
        return false;
    }

    /**
     * 更新invoiice_file
     *
     * @param fileHash
     * @param serialNo
     */
    public JSONObject updateInvoiceFile(String fileHash, String serialNo) {
        if (StringUtils.isNotEmpty(fileHash)) {
            String tenantNo = TenantUtils.getTenantNo();
            QFilter tenantFilter = new QFilter("tenant_no", QCP.equals, tenantNo);
            QFilter serialFilter = new QFilter("serial_no", QCP.equals, serialNo);
            DynamicObject fileIdDynamicObject = CommonUtils.loadSingle("rim_invoice_file",
                    new QFilter[]{tenantFilter, serialFilter});
            if (fileIdDynamicObject != null && StringUtils.isEmpty(fileIdDynamicObject.getString("snapshot_url"))) {
                QFilter filter1 = new QFilter("file_hash", QCP.equals, fileHash);
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(tabId, fields, new QFilter[]{filter1});
                return updateInvoiceFile(obj, serialNo, fileHash, fileIdDynamicObject);
            } else {
                return new JSONObject();
            }
        } else {
            return new JSONObject();
        }
    }

    /**
     * Fills missing cover snapshots from snapshot records found by the MD5 of each cover_url.
     * Returns false if any cover with a URL still has no snapshot. Returns true when the cover_no
     * matches no covers or every cover already has one.
     */
    public boolean checkAndUpdateCoverSnapshot(String coverNo) {

        QFilter flter = new QFilter("cover_no", QCP.equals, coverNo);
        DynamicObject[] collect = BusinessDataServiceHelper.load("rim_cover", "id,cover_url,update_time,snapshot_url", flter.toArray());
        boolean hasSnap = true;
        List<DynamicObject> updateList = new ArrayList<>(8);
        for (DynamicObject cover : collect) {
            if (!StringUtils.isEmpty(cover.getString("cover_url"))
                    && StringUtils.isEmpty(cover.getString("snapshot_url"))) {
                QFilter hashFilter = new QFilter("file_hash", QCP.equals, MD5.md5Hex(cover.getString("cover_url")));
                DynamicObject obj = QueryServiceHelper.queryOne(tabId, "snapshot_url", new QFilter[]{hashFilter});
                if (obj != null && StringUtils.isNotEmpty(obj.getString("snapshot_url"))) {
                    cover.set("snapshot_url", obj.get("snapshot_url"));
                    updateList.add(cover);
                } else {
                    hasSnap = false;
                }
            }
        }

        if (!updateList.isEmpty()) {
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
        }
        return hasSnap;
    }

    /**
     * 保存快照历史至invoice_file
     *
     * @param obj
     */
    private JSONObject updateInvoiceFile(DynamicObject obj) {
        String serialNo = obj.getString("serial_no");
        String fileHash = obj.getString("file_hash");
        if (StringUtils.isNotEmpty(serialNo) && serialNo.startsWith(COVER_START_STRING)) {

            // For example, serial "COVER$%~" followed by "A1" looks up covers with cover_no "A1".
            QFilter flter = new QFilter("cover_no", QCP.equals, serialNo.replace(COVER_START_STRING, ""));
            DynamicObject[] collect = BusinessDataServiceHelper.load("rim_cover", "id,cover_url,update_time,snapshot_url", flter.toArray());
            List<DynamicObject> updateList = new ArrayList<>(8);
            for (DynamicObject cover : collect) {
                if (MD5.md5Hex(cover.getString("cover_url")).equals(fileHash)) {
                    cover.set("snapshot_url", obj.get("snapshot_url"));
                    cover.set("update_time", new Date());
                    updateList.add(cover);
                }
            }

            if (!updateList.isEmpty()) {
                SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
            }
            JSONObject result = new JSONObject();
            // For covers the returned pdfUrl is the record's source file_url, not a converted PDF.
            result.put("pdfUrl", obj.get("file_url"));
            result.put("snapshotUrl", obj.getString("snapshot_url"));
            return result;
        } else {
            if (StringUtils.isEmpty(serialNo)) {
                // An empty serial on the record falls back to the value getResultAndUpdateSerial
                // cached under "snapNo" plus the hash. This covers a serial that arrived while the
                // record was being converted.
                serialNo = CacheHelper.get("snapNo" + fileHash);
            }
            if (!StringUtils.isEmpty(serialNo)) {
                //获取文件对应的记录
                //校验租户编号，流水号
                logger.info("快照生成成功,更新发票{}", serialNo);
                String tenantNo = TenantUtils.getTenantNo();
                QFilter tenantFilter = new QFilter("tenant_no", QCP.equals, tenantNo);
                QFilter serialFilter = new QFilter("serial_no", QCP.equals, serialNo);
                DynamicObject fileIdDynamicObject = CommonUtils.loadSingle(
                        "rim_invoice_file", new QFilter[]{tenantFilter, serialFilter});
                return updateInvoiceFile(obj, serialNo, fileHash, fileIdDynamicObject);
            }
        }
        return new JSONObject();
    }

    /**
     * Writes snapshot URLs onto the invoice file only when both records exist and the file's
     * file_hash equals the given hash. A PDF source becomes pdf_url; an OFD source becomes
     * ofd_url, and its converted PDF becomes pdf_url. The snapshot fills both snapshot_url and
     * image_url.
     */
    private JSONObject updateInvoiceFile(DynamicObject obj, String serialNo, String fileHash, DynamicObject fileIdDynamicObject) {
        JSONObject result = new JSONObject();

        if (obj != null && fileIdDynamicObject != null &&
                fileHash.equals(fileIdDynamicObject.getString("file_hash"))) {
            // Maps taken before and after the changes are passed to FileSaveTask.saveHis as the
            // change history.
            Map<String, Object> oldMap = DynamicObjectUtil.dynamicObject2Map(fileIdDynamicObject);
            if (PDF.equals(obj.get("file_type"))) {
                fileIdDynamicObject.set("pdf_url", obj.get("file_url"));
            } else if (OFD.equals(obj.get("file_type"))) {
                fileIdDynamicObject.set("ofd_url", obj.get("file_url"));
                fileIdDynamicObject.set("pdf_url", obj.get("pdf_url"));
            }
            fileIdDynamicObject.set("snapshot_url", obj.get("snapshot_url"));
            fileIdDynamicObject.set("image_url", obj.get("snapshot_url"));
            Map<String, Object> newMap = DynamicObjectUtil.dynamicObject2Map(fileIdDynamicObject);
            SaveServiceHelper.update(fileIdDynamicObject);

            FileSaveTask.saveHis(oldMap, newMap);
            result.put("pdfUrl", fileIdDynamicObject.getString("pdf_url"));
            result.put("ofdUrl", fileIdDynamicObject.getString("ofd_url"));
            result.put("snapshotUrl", fileIdDynamicObject.getString("snapshot_url"));
        } else {
            logger.info("快照生成成功,文件记录不存在不更新发票{}-{}", serialNo, fileHash);
        }
        return result;
    }

    /**
     * 快照生成
     *
     * @param fileContent 文件内容
     * @param fileType    文件类型
     * @param pdfUrl      已存在的pdf地址
     * @param imageUrl    已存在的图片地址
     * @return 快照地址
     */
    public JSONObject createSnapshot(byte[] fileContent, String fileType, String pdfUrl, String imageUrl) {

        JSONObject result = new JSONObject();
        String fileId = UUID.randomUUIDZero();
        String path = FileUploadUtils.getInvoiceDir("snap") + fileId;
        try {
            FileConvertService fileConvertService = new FileConvertService();
            if (OFD.equalsIgnoreCase(fileType)) {
                if (StringUtils.isEmpty(pdfUrl)) {
                    pdfUrl = path + ".pdf";
                }
                if (StringUtils.isEmpty(imageUrl)) {
                    imageUrl = path + ".jpg";
                }
                byte[] pdfByte = OfdUtil.convertToPdfNew(fileContent);
                String pdfResult = FileConvertUtils.upload(pdfByte, null, pdfUrl);
                String imageResult = fileConvertService.pdf2imageByte(pdfByte, imageUrl);
                // Both keys are set only after both steps succeed, so a failed OFD image step
                // leaves the result empty.
                result.put("snapshotUrl", imageResult);
                result.put("pdfUrl", pdfResult);

            } else if (PDF.equalsIgnoreCase(fileType)) {
                if (StringUtils.isEmpty(imageUrl)) {
                    imageUrl = path + ".jpg";
                }
                String image = fileConvertService.pdf2imageByte(fileContent,imageUrl);
                result.put("snapshotUrl", image);
            }
        } catch (Throwable t) {
            logger.info("快照生成失败:{}", t);
        }
        return result;
    }

    /**
     * 生成快照
     */
    public JSONObject createSnapshot(byte[] fileContent, String fileHash, String fileUrl, String fileName, String fileType, boolean sync) {
        logger.info("快照生成是否异步{}", sync);
        JSONObject result = new JSONObject();
        QFilter filter1 = new QFilter("file_hash", QCP.equals, fileHash);
        DynamicObject[] list = BusinessDataServiceHelper.load(tabId, fields, new QFilter[]{filter1});
        Long id = null;
        if (list != null && list.length > 0) {
            DynamicObject obj = list[0];
            if (STATUS_SUCCESS.equals(obj.getString("status"))) {
                result.put("snapshotUrl", obj.get("snapshot_url"));
                result.put("pdfUrl", obj.get("pdf_url"));
                return result;
            }
            id = obj.getLong("id");
        }

        // When sync is true, nothing is converted here. A waiting record with an empty serial
        // number is saved, and start() is triggered to convert it in the background. The result is
        // then empty.
        if (sync) {
            createSnapshotSync(fileHash, fileUrl, fileName, fileType, "", id);
            start();
        } else {
            // When sync is false, conversion runs inline. A new record is created, or an existing
            // one is reset to waiting with deal_times 0. It becomes success only if a snapshot URL
            // came back; otherwise the batch job retries it later.
            JSONObject fileResult = createSnapshot(fileContent, fileType, null, null);
            logger.info("快照生成同步生成结果：{}", fileResult);
            DynamicObject obj = null;
            if (id == null) {
                obj = BusinessDataServiceHelper.newDynamicObject(tabId);
                obj.set("create_time", new Date());
                obj.set("file_hash", fileHash);
                obj.set("file_type", fileType);
                obj.set("file_url", fileUrl);
                obj.set("status", STATUS_WAITING);
            } else {
                obj = BusinessDataServiceHelper.loadSingle(id, EntityMetadataCache.getDataEntityType(tabId));
                obj.set("status", STATUS_WAITING);
                obj.set("deal_times", 0);
            }
            if (!StringUtils.isEmpty(fileResult.getString("snapshotUrl"))) {
                obj.set("status", STATUS_SUCCESS);
                obj.set("snapshot_url", fileResult.getString("snapshotUrl"));
                obj.set("pdf_url", fileResult.getString("pdfUrl"));
                result.put("pdfUrl", fileResult.getString("pdfUrl"));
                result.put("snapshotUrl", fileResult.getString("snapshotUrl"));
            }
            obj.set("file_name", fileName);
            obj.set("update_time", new Date());

            SaveServiceHelper.save(new DynamicObject[]{obj});
        }
        return result;
    }

    /**
     * Creates a record, or overwrites the one with the given id, as waiting with the current trace
     * id. On an existing record deal_times keeps its value, so earlier attempts still count toward
     * maxtime.
     */
    public void createSnapshotSync(String fileHash, String fileUrl, String fileName, String fileType, String serialNo, Long id) {
        DynamicObject obj = null;

        if (id == null) {
            obj = BusinessDataServiceHelper.newDynamicObject(tabId);
            obj.set("create_time", new Date());
        } else {
            obj = BusinessDataServiceHelper.loadSingle(id, EntityMetadataCache.getDataEntityType(tabId));
        }
        String traceId = RequestContext.get().getTraceId();
        obj.set("file_hash", fileHash);
        obj.set("file_name", fileName);
        obj.set("file_type", fileType);
        obj.set("file_url", fileUrl);
        obj.set("status", STATUS_WAITING);
        obj.set("update_time", new Date());
        obj.set("serial_no", serialNo);
        obj.set("traceid", traceId);
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    /**
     * Attaches a serial number to the snapshot for the given hash. It is also cached under
     * "snapNo" plus the hash for 60 * 5, so a conversion still in progress can find it. If a
     * snapshot exists, its URLs are returned; PDF sources report file_url as pdfUrl, and OFD
     * sources report it as ofdUrl along with the converted pdf_url.
     */
    public JSONObject getResultAndUpdateSerial(String fileHash, String serialNo) {
        logger.info("快照生成,更新发票流水号{}-{}", serialNo, fileHash);
        JSONObject result = new JSONObject();
        QFilter filter = new QFilter("file_hash", QCP.equals, fileHash);
        DynamicObject[] list = BusinessDataServiceHelper.load(tabId, fields, new QFilter[]{filter});
        CacheHelper.put("snapNo" + fileHash, serialNo, 60 * 5);
        if (list != null && list.length > 0) {
            DynamicObject obj = list[0];
            obj.set("serial_no", serialNo);
            obj.set("update_time", new Date());
            SaveServiceHelper.save(new DynamicObject[]{obj});
            String snapshot_url = obj.getString("snapshot_url");
            if (!StringUtils.isEmpty(snapshot_url)) {
                result.put("snapshotUrl", obj.get("snapshot_url"));
                if (PDF.equals(obj.get("file_type"))) {
                    result.put("pdfUrl", obj.get("file_url"));
                } else if (OFD.equals(obj.get("file_type"))) {
                    result.put("ofdUrl", obj.get("file_url"));
                    result.put("pdfUrl", obj.get("pdf_url"));
                }
            }

        }
        return result;
    }
}
