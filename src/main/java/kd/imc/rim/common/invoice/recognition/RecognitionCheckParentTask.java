/*
 * Runs an invoice recognition and duplicate check as a Callable, then records per-page results in
 * a shared cache guarded by distributed locks. call() hands off to the subclass's execute(), and
 * dealSuccess turns the returned JSON into cache entries. A status map under "scaner_"+pageId maps
 * each file url to waiting, success or fail, and failure causes sit under "scaner_cause_"+pageId.
 * Invoices whose type needs classing are tagged telecom ("9") and/or kindergarten ("11") on their
 * rim_invoice record. If the status lock cannot be taken, the status goes to the fpzs list store
 * in the database, and later queries merge it back into the cache.
 */
package kd.imc.rim.common.invoice.recognition;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckRemoteTask;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Concrete work comes from a subclass's execute(); newInstance picks the subclass.
 */
public abstract class RecognitionCheckParentTask implements Callable<JSONObject> {

    protected static final Log logger = LogFactory.getLog(RecognitionCheckParentTask.class);

    /**
     * Expiry passed to every CacheHelper.put in this class (30 * 60 = 1800), shared by status,
     * cause, result, failure and refresh entries.
     */
    protected static final int cache_time_out = 30 * 60;

    // business para
    protected JSONObject businessParam;

    // custom para
    protected Map<String, Object> customParam;

    /**
     * Key of this file's entry in the status and cause maps; its MD5 hex is also the key of the
     * cached invoice array.
     */
    protected String url;

    protected String fileName;

    protected String pageId;

    protected String source;

    protected RequestContext ctx;

    // 判重状态--等待
    public final static String waiting = "waiting";
    // 判重状态--成功
    public final static String success = "success";
    // 判重状态--失败
    public final static String fail = "fail";

    /**
     * Substrings matched against each item's goodsName in telType; a match on any one of the 11
     * entries marks the invoice as telecom.
     */
    protected static final List<String> telGoodNames = new ArrayList<String>(12) {
        protected static final long serialVersionUID = 2608083843312492007L;

        {
            // 商品名称对应的分类
            add("电信服务");
            add("基础电信服务");
            add("语音通话服务");
            add("出租或出售网络元素");
            add("增值电信服务");
            add("短信和彩信服务");
            add("电子数据和信息的传输及应用服务");
            add("互联网接入服务");
            add("广播电视信号传输服务");
            add("卫星电视信号落地转接服务");
            add("其他增值电信服务");
        }
    };

    /**
     * Stores the references as given; later setters change what execute() and dealSuccess read.
     */
    public RecognitionCheckParentTask(RequestContext ctx, String source, String pageId, JSONObject businessParam,
                                      Map<String, Object> customParam, String url, String fileName) {
        this.businessParam = businessParam;
        this.customParam = customParam;
        this.url = url;
        this.fileName = fileName;
        this.pageId = pageId;
        this.source = source;
        this.ctx = ctx;
    }

    // 按是否多租户创建对应的判重任务
    public RecognitionCheckParentTask newInstance(boolean isMultiTenant) {
        // Builds a fresh task from this one's fields, so the current instance is only a carrier of
        // parameters.
        if (isMultiTenant) {
            return new RecognitionCheckRemoteTask(ctx, source, pageId, businessParam, customParam, url, fileName);
        }
        return new RecognitionCheckTask(ctx, source, pageId, businessParam, customParam, url, fileName);
    }

    public abstract JSONObject execute();

    /**
     * 发票查重结果处理
     *
     * @param invoiceResult
     * @param pageId
     */
    public void dealSuccess(JSONObject invoiceResult, String pageId) {
        // Classification runs first and only writes to the database. The failure cache, refresh
        // flag and result list are then written, and the status comes last.
        if (ResultContant.isSuccess(invoiceResult)) {
            JSONArray invoiceArray = invoiceResult.getJSONArray("data");
            classOfInvoice(invoiceArray);
            JSONArray failInvoiceArray = invoiceResult.getJSONArray("failData");
            JSONArray attachArray = invoiceResult.getJSONArray("attach");
            // Per-invoice check failures are kept under pageId+"failResult" even when other
            // invoices succeeded.
            if (!CollectionUtils.isEmpty(failInvoiceArray)) {
                // 查重失败，保存到缓存，用于页面展示！
                CacheHelper.put(pageId + "failResult", failInvoiceArray.toJSONString(), cache_time_out);
            }

            // A success response carrying neither data nor attach is still recorded as fail for
            // this url.
            if (invoiceArray == null && attachArray == null) {
                saveCacheFile(pageId, this.url, fail);
            } else {
                // Flag "1" under pageId+"refresh" tells the page that new results exist.
                CacheHelper.put(pageId + "refresh", "1", cache_time_out);
                // For fpzs, the invoice and attachment lists go to FpzsMainService, and a true
                // right value is stored as the text "true" under pageId+"scannerProcessRepeat".
                if ("fpzs".equals(this.source)) {// 扫描仪来源单独缓存发票列表
                    Pair<JSONObject, Boolean> cachePair = FpzsMainService.cacheInvoiceList(pageId, customParam, invoiceArray, attachArray);
                    if (cachePair.getRight()) {
                        CacheHelper.put(pageId + "scannerProcessRepeat", cachePair.getRight() + "", cache_time_out);
                    }
                } else {
                    saveCacheFileResult(this.url, invoiceArray);
                }
                // Status is set to success only after the results are cached, so a reader seeing
                // success can already fetch them.
                saveCacheFile(pageId, this.url, success);
            }
        } else {
            // 记录失败状态及原因
            saveCacheFile(pageId, this.url, fail);
            // Both the fail status and the description are cached, so the page can show why this
            // url failed.
            saveCacheCause(pageId, this.url, fail, invoiceResult.getString("description"));
        }
    }

    /**
     * Checks each invoice whose type needs classing. Telecom alone gives "9", kindergarten alone
     * gives "11", and both give "11","9"; neither leaves the record untouched.
     */
    public static void classOfInvoice(JSONArray invoiceArray) {
        if (invoiceArray == null) {
            return;
        }
        for (int i = 0; i < invoiceArray.size(); i++) {
            JSONObject invoice = invoiceArray.getJSONObject(i);
            Long invoiceType = invoice.getLong("invoiceType");
            if (InputInvoiceTypeEnum.needClassOfInvoice(invoiceType)) {
                boolean telFlag = telType(invoice);
                boolean childFlag = childType(invoice);
                if (telFlag && childFlag) {
                    setInvoiceClass(invoice, "11", "9");
                } else if (telFlag) {
                    setInvoiceClass(invoice, "9");
                } else if (childFlag) {
                    setInvoiceClass(invoice, "11");
                }
            }

        }
    }

    /**
     * 是否是子（幼儿园）
     */
    protected static boolean childType(JSONObject invoice) {
        // Financial invoices match when invoicingPartyName contains 幼儿园. The four ordinary types
        // match when any item's goodsName contains 保教费, and every other type returns false.
        boolean flag = false;
        Long invoiceType = invoice.getLong("invoiceType");
        if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
            String invoicingPartyName = invoice.getString("invoicingPartyName");
            if (StringUtils.isNotEmpty(invoicingPartyName) && invoicingPartyName.contains("幼儿园")) {
                flag = true;
            }
        } else if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
            JSONArray items = invoice.getJSONArray("items");
            // Without an items array nothing can match, so the result is false.
            if (items == null) {
                return false;
            }
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                String goodName = item.getString("goodsName");
                if (StringUtils.isNotEmpty(goodName) && goodName.contains("保教费")) {
                    flag = true;
                    break;
                }
            }

        }
        return flag;
    }

    /**
     * 是否是电信
     */
    protected static boolean telType(JSONObject invoice) {
        // Only the eight listed types are examined. The scan stops at the first item whose
        // goodsName contains any telGoodNames entry; for example, "基础电信服务费" matches "电信服务".
        Long invoiceType = invoice.getLong("invoiceType");
        boolean telFlag = false;
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)) {
            JSONArray items = invoice.getJSONArray("items");
            if (items == null) {
                return false;
            }
            // Mirrors telFlag so the outer item loop can stop once the inner loop finds a match.
            boolean flag = false;
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                String goodName = item.getString("goodsName");
                // Items without a name are skipped, and the scan goes on.
                if (StringUtils.isEmpty(goodName)) {
                    continue;
                }
                for (String s : telGoodNames) {
                    if (goodName.contains(s)) {
                        telFlag = true;
                        flag = true;
                        break;
                    }
                }
                if (flag) {
                    break;
                }
            }
        }
        return telFlag;
    }

    protected static void setInvoiceClass(JSONObject invoice, String... classType) {
        // Loads the record whose id equals the invoice's mainId; if no record is found, nothing is
        // written.
        Long mainId = invoice.getLong("mainId");
        DynamicObject invoices = BusinessDataServiceHelper.loadSingle("rim_invoice", "id, mul_class, ext_info",
                new QFilter[]{new QFilter("id", "=", mainId)});
        if (invoices != null) {
            // 在扩展信息中设置系统分类标识
            String mulClassStr = String.join(",", classType);
            String extInfo = invoices.getString("ext_info");
            JSONObject extObject = new JSONObject();
            if (StringUtils.isNotEmpty(extInfo)) {
                // If ext_info is unparsable it is replaced by an empty object, so its earlier keys
                // are lost on save.
                try {
                    extObject = JSONObject.parseObject(extInfo);
                } catch (Exception e) {
                    extObject = new JSONObject();
                }
            }
            // sys_mulclass is overwritten on each call, while other ext_info keys survive when
            // parsing succeeded.
            extObject.put("sys_mulclass", mulClassStr);
            invoices.set("ext_info", extObject.toString());
            // 多选分类为空时补充分类并保存
            DynamicObjectCollection mul_class = invoices.getDynamicObjectCollection("mul_class");
            // The class rows are filled only when the collection has no rows, so existing
            // classifications stay as they are.
            if (CollectionUtils.isEmpty(mul_class)) {
                for (String typeStr : classType) {
                    DynamicObject classInfo = mul_class.addNew();
                    classInfo.set("fbasedataid_id", typeStr);
                }
            }
            // Saves even when mul_class was left alone, because ext_info has always changed.
            SaveServiceHelper.save(new DynamicObject[]{invoices});
        }

    }

    public JSONObject getBusinessParam() {
        return businessParam;
    }

    public void setBusinessParam(JSONObject businessParam) {
        this.businessParam = businessParam;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Key is the MD5 hex of the url; a null result removes any earlier array instead of caching
     * null.
     */
    public static void saveCacheFileResult(String url, JSONArray result) {
        if (result != null) {
            CacheHelper.put(MD5.md5Hex(url), result.toJSONString(), cache_time_out);
        } else {
            CacheHelper.remove(MD5.md5Hex(url));
        }
    }

    /**
     * A missing entry yields an empty array, not null, so callers can iterate directly.
     */
    public static JSONArray queryCacheFileResult(String url) {
        String result = CacheHelper.get(MD5.md5Hex(url));
        if (result != null) {
            return JSONArray.parseArray(result);
        } else {
            return new JSONArray();
        }
    }

    public static void saveCacheFile(String pageId, String url, String operate) {
        cacheFile(pageId, url, operate);
    }

    /**
     * 保存发票查重给单失败的原因
     */
    public void saveCacheCause(String pageId, String url, String operate, String cause) {
        cacheCause(pageId, url, operate, cause);
    }

    /**
     * Returns the url-to-status map, merged with database entries, or null when the lock was not
     * obtained.
     */
    public static JSONObject queryCacheFile(String pageId) {
        return cacheFile(pageId, null, "query");
    }

    /**
     * 查询发票查重给单失败的原因
     */
    public static JSONObject queryCacheCause(String pageId) {
        return cacheCause(pageId, null, "query", null);
    }

    public static void clearCacheFile(String pageId) {
        cacheFile(pageId, null, "remove");
    }

    /**
     * 发票查重给单失败的原因
     */
    protected static JSONObject cacheCause(String pageId, String url, String operate, String cause) {
        // Read-modify-write of the cause map under a lock, for the operations "remove", "query"
        // and write. An empty pageId returns null with no cache access.
        logger.info(pageId + url + operate + cause);
        if (StringUtils.isEmpty(pageId)) {
            return null;
        }
        String cacheKey = "scaner_cause_" + pageId;

        // 以缓存key加分布式锁，最多尝试10次
        try (DLock lock = DLock.create("lock_" + cacheKey,
                kd.bos.dataentity.resource.ResManager.loadKDString("刷新卡片锁", "RecognitionCheckTask_1", "imc-rim-common"))) {
            // Up to 10 tryLock(100) attempts; if all fail, the method returns null without
            // writing.
            for (int times = 0; times < 10; times++) {
                if (lock.tryLock(100)) {
                    try {
                        if ("remove".equals(operate)) {
                            CacheHelper.remove(cacheKey);
                            return null;
                        }
                        String cache = CacheHelper.get(cacheKey);
                        JSONObject obj = null;
                        // An empty cache starts a new map, so the first cause creates the entry.
                        if (StringUtils.isEmpty(cache)) {
                            obj = new JSONObject();
                        } else {
                            obj = JSON.parseObject(cache);
                        }
                        if ("query".equals(operate)) {
                            return obj;
                        }
                        // Writes only when url, operate and cause are all non-empty, e.g.
                        // {"a.pdf": "<description>"}; otherwise it returns the current map
                        // unchanged.
                        if (StringUtils.isNotEmpty(url) && StringUtils.isNotEmpty(operate)
                                && StringUtils.isNotEmpty(cause)) {
                            obj.put(url, cause);

                            CacheHelper.put(cacheKey, obj.toJSONString(), cache_time_out);
                        }
                        return obj;
                    } finally {
                        // Unlocking in finally releases the lock even on the early returns above.
                        lock.unlock();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same lock-guarded pattern as cacheCause, but for url statuses, with a database merge on
     * query and a database fallback on write.
     */
    protected static JSONObject cacheFile(String pageId, String url, String operate) {
        logger.info(pageId + url + operate);
        if (StringUtils.isEmpty(pageId)) {
            return null;
        }
        String cacheKey = "scaner_" + pageId;
        // The attempt count is read through RimConfigUtils from the cache_file_times setting of
        // rim_fpzs, with 10 passed alongside.
        int maxTimes = RimConfigUtils.getPageSizeFromConfig(10, "rim_fpzs", "cache_file_times");
        try (DLock lock = DLock.create("lock_" + cacheKey,
                ResManager.loadKDString("刷新卡片锁", "RecognitionCheckTask_1", "imc-rim-common"))) {
            for (int times = 0; times < maxTimes; times++) {
                if (lock.tryLock(100)) {
                    long starttime = System.currentTimeMillis();
                    try {
                        if ("remove".equals(operate)) {
                            CacheHelper.remove(cacheKey);
                            return null;
                        }
                        String cache = CacheHelper.get(cacheKey);
                        JSONObject obj = null;
                        if (StringUtils.isEmpty(cache)) {
                            obj = new JSONObject();
                        } else {
                            obj = JSON.parseObject(cache);
                        }
                        if ("query".equals(operate)) {
                            // Database entries fill only keys that are missing, empty or still
                            // waiting. For example, cache {a:waiting, b:success} and database
                            // {a:success, b:fail} give {a:success, b:success}. The cache is
                            // rewritten only if a key changed.
                            boolean isSave = false;
                            // 兼容缓存没有了，从扫描仪的表里面去缓存取结果
                            JSONArray jsonArray = FpzsMainService.getListJsonCacheByDb(pageId, "2");
                            if (!CollectionUtils.isEmpty(jsonArray)) {
                                for (int i = 0; i < jsonArray.size(); i++) {
                                    JSONObject json = jsonArray.getJSONObject(i);
                                    for (Map.Entry<String, Object> entry : json.entrySet()) {
                                        String oleValue = obj.getString(entry.getKey());
                                        if (!StringUtils.isEmpty(oleValue) && !waiting.equals(oleValue)) {
                                            continue;
                                        }
                                        isSave = true;
                                        obj.put(entry.getKey(), entry.getValue());
                                    }
                                }
                            }
                            if (isSave) {
                                CacheHelper.put(cacheKey, obj.toJSONString(), cache_time_out);
                            }
                            return obj;
                        }
                        // A later write for the same url replaces the earlier status, e.g. waiting
                        // then success.
                        if (StringUtils.isNotEmpty(url) && StringUtils.isNotEmpty(operate)) {
                            obj.put(url, operate);
                            CacheHelper.put(cacheKey, obj.toJSONString(), cache_time_out);
                        }
                        return obj;
                    } finally {
                        // Logged in finally, so the time is recorded on every path that held the
                        // lock.
                        logger.info("cacheFile总耗时:{}-{}", pageId, System.currentTimeMillis() - starttime);
                        lock.unlock();
                    }
                }
                // 查询只尝试一次加锁
                if ("query".equals(operate)) {
                    return null;
                }
            }
        }
        // 多次未拿到锁，写入扫描仪列表缓存
        if (StringUtils.isNotEmpty(url) && StringUtils.isNotEmpty(operate)) {
            logger.info("cacheFile no get lock to list:{},{}-{}", pageId, url, operate);
            JSONObject json = new JSONObject();
            json.put(url, operate);
            FpzsMainService.setListCacheToDb(pageId, "2", json.toJSONString());
        }
        return null;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    @Override
    public JSONObject call() throws Exception {
        return execute();
    }

}
