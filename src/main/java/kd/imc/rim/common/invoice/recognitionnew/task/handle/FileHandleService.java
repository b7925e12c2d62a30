/*
 * Drives a retry queue of file-handling jobs stored as rim_invoice_file_aws rows. Each row carries
 * a down_type, which newInstance maps to a subclass. operate locks one row, runs that subclass's
 * doBusiness, then deletes the row on success, or saves a raised deal_times and marks status 2
 * once the configured limit is reached. startDownAwsFile and startDownAwsFileSyn page through
 * pending rows by create_time and call operate on each, the first on a pool thread and the second
 * on the caller's thread. Subclasses supply insert to enqueue rows and may override the success
 * and fail hooks.
 */
package kd.imc.rim.common.invoice.recognitionnew.task.handle;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.impl.FileHandleAttachDownService;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.impl.FileHandleCoverDownService;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.impl.FileHandleCreateImgService;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.impl.FileHandleDownAndCreateImgService;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.impl.FileHandleGenPdfService;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.impl.FileHandleInvoiceDownService;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.impl.FileHandleMultiTenantDownService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.collections.CollectionUtils;

/**
 * 文件插入服务  需要统一的插入服务
 */
public abstract class FileHandleService {

    private static final Log logger = LogFactory.getLog(FileHandleService.class);

    /**
     * 下载类型
     */
    public static String DOWN_TYPE_ATT = "att";
    /**
     * Each code is stored in a row's down_type column and resolved by newInstance; gen and img
     * rows are processed only by the scanner started with number 0.
     */
    public static String DOWN_TYPE_COV = "cov";
    public static String DOWN_TYPE_GEN = "gen";
    public static String DOWN_TYPE_IMG = "img";
    public static String DOWN_TYPE_IMG2 = "img2";
    public static String DOWN_TYPE_DOWN = "down";
    public static String DOWN_TYPE_TENANT = "tenant";

    /**
     * Computed once when the class loads and appended to the scanner lock name, so two scanners
     * for the same number contend only when they see the same value here.
     */
    private static final String lockId=UUID.randomUUIDZero();

    /**
     * 由子类实现具体操作
     * @param fileId
     * @param object
     */
    public abstract void insert(String fileId, JSONObject object);

    /**
     * Does the job for one loaded row; true makes operate delete the row, while false or a thrown
     * exception counts as a failed attempt.
     */
    public abstract boolean doBusiness(DynamicObject dynamicObject);

    /**
     * 处理完成后 处理成功，会删除 记录
     * @param dynamicObject
     */
    public void success(DynamicObject dynamicObject){

    }

    /**
     * 处理完成后，处理失败，会记录
     * @param dynamicObject
     */
    public void fail(DynamicObject dynamicObject){

    }

    /**
     * Each call returns a new instance; the type down, and also any unknown, empty or null type,
     * falls through to FileHandleInvoiceDownService.
     */
    public static FileHandleService newInstance(String type){

        if (FileHandleService.DOWN_TYPE_ATT.equals(type)) {
            return new FileHandleAttachDownService();
        }
        if (FileHandleService.DOWN_TYPE_COV.equals(type)) {
            return new FileHandleCoverDownService();
        }
        if (FileHandleService.DOWN_TYPE_GEN.equals(type)) {
            return new FileHandleGenPdfService();
        }
        if (FileHandleService.DOWN_TYPE_IMG.equals(type)) {
            return new FileHandleCreateImgService();
        }
        if (FileHandleService.DOWN_TYPE_IMG2.equals(type)) {
            return new FileHandleDownAndCreateImgService();
        }
        if (FileHandleService.DOWN_TYPE_DOWN.equals(type)) {
            return new FileHandleInvoiceDownService();
        }
        if (FileHandleService.DOWN_TYPE_TENANT.equals(type)) {
            return new FileHandleMultiTenantDownService();
        }

        return new FileHandleInvoiceDownService();
    }


    /**
     * 单文件处理，先加锁拿到文件主键，根据主键处理
     * @param fileId
     */
    public static void operate(String fileId){

        // One lock per file id. tryLock does not wait: if another holder has it, the call does
        // nothing and the record is not loaded.
        try(DLock idlock = DLock.create(FileHandleService.class.getSimpleName()+fileId)) {
            // getFileDynamicObject returns null on load errors, so a missing or unloadable row
            // also leads to no work here.
            DynamicObject object = idlock.tryLock() ? getFileDynamicObject(fileId) : null;
            if(object!=null) {
                int deal_times = object.getBigDecimal("deal_times").intValue();
                String serialNo = object.getString("serial_no");
                String downType = object.getString("down_type");

                FileHandleService service = FileHandleService.newInstance(downType);

                // The counter is raised before the attempt, so it counts this attempt whether it
                // succeeds, returns false or throws. Example: a row at 4 with a limit of 5 becomes
                // 5 and, on failure, gets status 2.
                deal_times ++;
                boolean result = false;
                try {
                    result = service.doBusiness(object);
                } catch (Exception e) {
                    logger.error("文件处理失败" + serialNo, e);
                    result = false;
                }

                // These values reach the database only on the failure branch; on success the row
                // is deleted instead of saved.
                object.set("update_time", new Date());
                object.set("deal_times", deal_times);
                if (result) {
                    logger.info("文件处理:{}-{}成功", fileId, serialNo);
                    // The row is deleted before the success hook runs, so the hook receives an
                    // in-memory object whose row is already gone.
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("rim_invoice_file_aws"), new Object[]{object.get("id")});
                    service.success(object);
                } else {
                    // The limit comes from config key handle_aws_file_xnum, with 5 passed
                    // alongside it. The scan below picks rows with deal_times under the same limit.
                    int max_time=RimConfigUtils.getPageSizeFromConfig(5,"handle_aws_file_xnum");
                    if (deal_times >= max_time) {
                        // Status 2 takes the row out of the scan, which only selects status 0.
                        object.set("status", "2");
                    }
                    // Saved on every failure so the raised count persists; the fail hook runs only
                    // after this save, once the count has reached the limit.
                    SaveServiceHelper.save(new DynamicObject[]{object});
                    if (deal_times >= max_time) {
                        service.fail(object);
                    }
                }
            }
        }
    }

    /**
     * Returns null instead of throwing when loading fails, so operate treats an unloadable id as
     * nothing to do.
     */
    private static DynamicObject getFileDynamicObject(String fileId) {
        try {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(fileId, "rim_invoice_file_aws");
            return object;
        }catch (Exception e){
            return null;
        }
    }

    /**
     * 不抢占 优先级启动下载任务
     * 0发票文件
     * @param number
     */
    public static void startDownAwsFile(final String number){
        // executeOnce takes a task name built from number; the body then also takes a distributed
        // lock and, if that is held, only logs that the download is running.
        ThreadPools.executeOnce("FileGenerate_downAws"+number, () -> {
            try (DLock lock=DLock.create("downAws"+number+lockId)) {
                if(lock.tryLock()) {
                    int emptyTime = 0;
                    // Config downaws set to 0 turns the scan off; any other value leaves it on.
                    boolean openTask=!"0".equals(RimConfigUtils.getConfig("downaws"));
                    if(!openTask){
                        logger.info("下载发票文件不启动"+number);
                        return;
                    }
                    logger.info("下载发票文件开始"+number);
                    // At most 5000 pages of up to 200 rows. Rows that fail below the limit, or
                    // whose lock is held elsewhere, stay at status 0, so a later page can return
                    // them again.
                    for (int i = 0; i < 5000; i++) {
                        QFilter filter = new QFilter("status", "=", "0");//未处理完成
                        QFilter filter1 = new QFilter("deal_times", "<", RimConfigUtils.getPageSizeFromConfig(5,"handle_aws_file_xnum"));//处理次数小于上限
                        QFilter filter2=null;
                        // Number "0" leaves this filter null and so also picks rows of type "gen" and "img".
                        if(!"0".equals(number)){
                            filter2= new QFilter("down_type", "not in", new String[]{FileHandleService.DOWN_TYPE_GEN, FileHandleService.DOWN_TYPE_IMG});
                        }
                        // Oldest rows come first by create_time; only id, serial_no and down_type
                        // are read because operate reloads the full row by id.
                        DynamicObjectCollection pklist = QueryServiceHelper.query("rim_invoice_file_aws", "id,serial_no,down_type", new QFilter[]{filter, filter1,filter2}, "create_time", 200);

                        if (!CollectionUtils.isEmpty(pklist)) {
                            emptyTime = 0;
                            Iterator iterator = pklist.iterator();
                            while (iterator.hasNext()) {
                                DynamicObject object = (DynamicObject) iterator.next();
                                // The stop flag is checked before each row, so a non-empty cache
                                // value ends the scan mid-page and releases the lock.
                                String stopFlag = CacheHelper.get("stop-downAwsFile");
                                if (!StringUtils.isEmpty(stopFlag)) {
                                    logger.info("下载发票文件停止"+number);
                                    return;
                                }
                                String down_type = object.getString("down_type");
                                // && binds tighter than ||, so number "0" processes every type.
                                // Other numbers skip "gen" and "img", which their query leaves out.
                                if(!FileHandleService.DOWN_TYPE_GEN.equals(down_type)&&!FileHandleService.DOWN_TYPE_IMG.equals(down_type)||"0".equals(number)) {
                                    operate(object.getString("id"));
                                }
                            }
                            // A non-empty page resets emptyTime and goes straight to the next
                            // query.
                            continue;
                        }
                        // The scan ends only after two empty pages in a row: the first sets
                        // emptyTime to 1 and the second breaks. Example: results of 200, 0, 0 rows
                        // mean three queries.
                        if (emptyTime > 0) {
                            break;
                        }
                        emptyTime++;
                    }
                    logger.info("下载发票文件结束"+number);
                }else{
                    logger.info("下载发票文件运行中"+number);
                }
            }
        });
    }


    /**
     * 不抢占 优先级启动下载任务
     * 0发票文件
     * @param number
     */
    public static void startDownAwsFileSyn(final String number){
        // The same scan as startDownAwsFile but run on the calling thread. It uses the same lock
        // name, so it and the pooled task for one number do not run together while both see the
        // same lockId.
        try (DLock lock=DLock.create("downAws"+number+lockId)) {
            if(lock.tryLock()) {
                int emptyTime = 0;
                boolean openTask=!"0".equals(RimConfigUtils.getConfig("downaws"));
                if(!openTask){
                    logger.info("下载发票文件不启动"+number);
                    return;
                }
                logger.info("下载发票文件开始"+number);
                for (int i = 0; i < 5000; i++) {
                    QFilter filter = new QFilter("status", "=", "0");//未处理完成
                    QFilter filter1 = new QFilter("deal_times", "<", RimConfigUtils.getPageSizeFromConfig(5,"handle_aws_file_xnum"));//处理次数小于上限
                    QFilter filter2=null;
                    if(!"0".equals(number)){
                        filter2= new QFilter("down_type", "not in", new String[]{FileHandleService.DOWN_TYPE_GEN, FileHandleService.DOWN_TYPE_IMG});
                    }
                    DynamicObjectCollection pklist = QueryServiceHelper.query("rim_invoice_file_aws", "id,serial_no,down_type", new QFilter[]{filter, filter1,filter2}, "create_time", 200);

                    if (!CollectionUtils.isEmpty(pklist)) {
                        emptyTime = 0;
                        Iterator iterator = pklist.iterator();
                        while (iterator.hasNext()) {
                            DynamicObject object = (DynamicObject) iterator.next();
                            String stopFlag = CacheHelper.get("stop-downAwsFile");
                            if (!StringUtils.isEmpty(stopFlag)) {
                                logger.info("下载发票文件停止"+number);
                                return;
                            }
                            String down_type = object.getString("down_type");
                            if(!FileHandleService.DOWN_TYPE_GEN.equals(down_type)&&!FileHandleService.DOWN_TYPE_IMG.equals(down_type)||"0".equals(number)) {
                                operate(object.getString("id"));
                            }
                        }
                        continue;
                    }
                    // As in the pooled scan, a single empty page only arms the exit, and a second
                    // consecutive empty page ends the loop.
                    if (emptyTime > 0) {
                        break;
                    }
                    emptyTime++;
                }
                logger.info("下载发票文件结束"+number);
            }else{
                logger.info("下载发票文件运行中"+number);
            }
        }
    }

}
