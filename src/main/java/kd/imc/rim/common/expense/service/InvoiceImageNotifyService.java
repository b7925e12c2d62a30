/*
 * Notifies an external image system that an expense bill's cover (image) numbers are ready, and
 * keeps a notification log per bill in rim_image_notify_log with detail rows in
 * rim_notify_log_detail. The DTO entry point checks a config flag, builds one JSON parameter per
 * cover number, and hands each to excute on a pool thread. For each parameter, excute ensures a
 * log header exists, takes a non-blocking distributed lock keyed on expense id plus type, and
 * checks the cover snapshot. It then either posts a signed JSON request or records an "unlock"
 * placeholder row, which later runs deduplicate and delete. The static helpers read or create
 * image numbers through the platform image service.
 */
package kd.imc.rim.common.expense.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.invoice.recognitionnew.task.SnapshotService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.MD5;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;

/**
 * 报销单推送影像系统通知服务
 */
public class InvoiceImageNotifyService {

    private static Log LOGGER = LogFactory.getLog(InvoiceImageNotifyService.class);

    /**
     * Returns at once unless rim_config need_notify is exactly "1". The work runs on a pool thread
     * that carries the request context, so the RequestContext.get() calls in buildParam and
     * createInfoLog still see the caller's user.
     */
    public static void imageNotify(ExpenseDTO billExpense) {
        String needNotify = ImcConfigUtil.getValue("rim_config", "need_notify");
        if (!StringUtils.equals(needNotify, "1")) {
            return;
        }
        // Parameters are handled one after another inside a single task, so the covers of one bill
        // never race each other here.
        ThreadPools.executeOnceIncludeRequestContext("InvoiceImageNotifyService", () -> {
            InvoiceImageNotifyService service = new InvoiceImageNotifyService();
            List<JSONObject> params = service.buildParams(billExpense);
            for (JSONObject param : params) {
                service.excute(param);
            }
        });
    }

    /**
     * Unlike the DTO overload, this skips the need_notify check and runs on the calling thread;
     * each string is parsed as one JSON parameter.
     */
    @SdkDeprecated
    public static void imageNotify(List<String> params) {
        InvoiceImageNotifyService service = new InvoiceImageNotifyService();
        for (String param : params) {
            service.excute(JSONObject.parseObject(param));
        }
    }

    private void excute(JSONObject param) {
        try {
            if (param == null) {
                return;
            }
            String fexpenseId = param.getString("fexpenseId");
            String fscanBillNo = param.getString("fscanBillNo");
            // An empty cover number stops here, before any log header is written, so nothing later
            // is recorded for it.
            if (StringUtils.isEmpty(fscanBillNo)) {
                LOGGER.info("【影像通知】影像编码为空：{}", fexpenseId);
                return;
            }
            // The header must exist before any result row, because createResultLog silently
            // returns when query finds no header.
            createInfoLog(param);
            String expenseType = param.getString("expense_type");
            // Null parts concatenate as the text "null", so id "1001" with a null type gives the
            // key "1001null".
            String lockKey = fexpenseId + expenseType;
            try (DLock lock = DLock.create("InvoiceImageNotifyService_imageNotify" + lockKey, "InvoiceImageNotifyService_imageNotify")) {
                // tryLock does not wait: when another thread holds the same bill's lock, this call
                // only records an "unlock" placeholder.
                if (lock.tryLock()) {
                    SnapshotService service = new SnapshotService();
                    boolean flag = service.checkAndUpdateCoverSnapshot(param.getString("fscanBillNo"));
                    if (flag) {
                        notify(param);
                        // Runs after notify whether the post succeeded or logged an error, so
                        // earlier placeholders are cleared once a real attempt exists.
                        deleteResultLog(param);
                    } else {
                        LOGGER.info("InvoiceImageNotifyService_imageNotify未生成快照:{}", param.getString("fscanBillNo"));
                        unlockNotify(param);
                    }
                } else {
                    LOGGER.info("InvoiceImageNotifyService_imageNotify_unlock:{}", lockKey);
                    unlockNotify(param);
                }
            }
        } catch (Exception e) {
            // Also catches the rethrow from deleteResultLog and failures from createInfoLog or the
            // snapshot check; these are stored as error rows with an empty url.
            LOGGER.info("【影像通知】执行通知过程出现错误：{}", e);
            createResultLog("", param, e.getMessage(), true);
        }
    }

    /**
     * 影像未上传影像系统或者影像系统处理中时，暂时无需通知，记录日志
     *
     * @param param 通知参数
     */
    private void unlockNotify(JSONObject param) {
        // A placeholder is written only when an enabled FPY config with a non-blank image url
        // exists. createResultLog keeps at most one such row per header.
        String url = getImageNotifyUrl();
        if (StringUtils.isNotEmpty(url)) {
            //创建通知日志，不调用影像系统
            createResultLog(url, param, "unlock", true);
        }
    }

    /**
     * Runs in its own new transaction, so removing placeholders commits or rolls back
     * independently of the caller. On failure it marks rollback and rethrows into excute's catch.
     */
    private void deleteResultLog(JSONObject param) {
        try (TXHandle h = TX.requiresNew()) {
            try {
                String fexpenseId = param.getString("fexpenseId");
                String expenseType = param.getString("expense_type");
                // With a non-blank type, the lookup matches expense_id and expense_type only; the
                // null cover number is ignored.
                DynamicObject infoLog = query(fexpenseId, expenseType, null);
                if (infoLog != null) {
                    DynamicObjectCollection detailLogColl = infoLog.getDynamicObjectCollection("rim_notify_log_detail");
                    if (!CollectionUtils.isEmpty(detailLogColl)) {
                        // Iterates from the end so that removing an index does not shift rows that
                        // have not yet been visited.
                        for (int index = detailLogColl.size() - 1; index >= 0; index--) {
                            DynamicObject detail = detailLogColl.get(index);
                            if ("unlock".equals(detail.getString("error_info"))) {
                                detailLogColl.remove(index);
                            }
                        }
                    }
                    // Saves the header even when no row was removed.
                    SaveServiceHelper.save(new DynamicObject[]{infoLog});
                }
            } catch (Exception e1) {
                LOGGER.error("deleteResultLog fail", e1);
                h.markRollback();
                throw e1;
            }
        }
    }

    /**
     * Builds the same endpoint as notify but returns "" instead of logging when config is missing.
     * For example, a base of "abc" becomes "abc/imgsys/outside/match/fpzs/inform", and "abc/"
     * gains no second slash.
     */
    private String getImageNotifyUrl() {
        DynamicObject notifyUrlInfo = getNotifyUrl();
        if (notifyUrlInfo == null) {
            return "";
        }
        String notifyUrl = notifyUrlInfo.getString("imageurl");
        if (StringUtils.isBlank(notifyUrl)) {
            return "";
        }
        //影像系统中影像url统一使用加一个斜杠的形式
        if (!notifyUrl.endsWith("/")) {
            notifyUrl = notifyUrl + "/";
        }
        String url = notifyUrl + "imgsys/outside/match/fpzs/inform";
        return url;
    }

    /**
     * With no covers, reuses the scan_bill_no of an existing header for this bill. If no header
     * exists, the list stays empty and nothing is notified.
     */
    private List<JSONObject> buildParams(ExpenseDTO billExpense) {
        List<JSONObject> params = Lists.newArrayList();
        if (billExpense.getCoverDTOList() == null || billExpense.getCoverDTOList().isEmpty()) {
            //没获取到封面信息时，只通知一条已有的通知日志
            DynamicObject query = query(billExpense.getExpenseId(), billExpense.getExpenseType(), "");
            if (query != null) {
                params.add(buildParam(billExpense, query.getString("scan_bill_no")));
            }
        } else {
            for (int i = 0; i < billExpense.getCoverDTOList().size(); i++) {
                params.add(buildParam(billExpense, billExpense.getCoverDTOList().get(i).getCoverNo()));
            }
        }

        return params;
    }

    /**
     * fsource is fixed at "4". A missing bill user falls back to the current user and is written
     * back into the DTO. A non-numeric user id makes Long.parseLong throw.
     */
    private JSONObject buildParam(ExpenseDTO billExpense, String coverNo) {
        JSONObject param = new JSONObject();
        param.put("fexpenseId", billExpense.getExpenseId());
        param.put("fexpenseNum", billExpense.getExpenseNum());
        param.put("expense_type", billExpense.getExpenseType());
        param.put("fscanBillNo", coverNo);
        param.put("fsource", "4");
        if (billExpense.getBillUser() == null) {
            billExpense.setBillUser(RequestContext.get().getUserId());
        }
        param.put("fcreatorId", billExpense.getBillUser());
        // The name, phone and email keys are added only when the user map holds non-null values
        // for them.
        Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(billExpense.getBillUser()));
        if (userInfo != null) {
            if (userInfo.get("name") != null) {
                param.put("fcreatorName", userInfo.get("name"));
            }
            if (userInfo.get("phone") != null) {
                param.put("fcreatorPhone", userInfo.get("phone"));
            }
            if (userInfo.get("email") != null) {
                param.put("fcreatorEmail", userInfo.get("email"));
            }
        }
        return param;
    }

    /**
     * url starts as "" so that an exception before the endpoint is built logs an empty url. Every
     * outcome, including a missing config, ends in exactly one result row.
     */
    private void notify(JSONObject param) {
        String url = "";
        try {
            DynamicObject notifyUrlInfo = getNotifyUrl();
            if (notifyUrlInfo == null) {
                String result = ResManager.loadKDString("未启用FPY影像系统", "InvoiceImageNotifyService_0", "imc-rim-common", new Object[0]);
                createResultLog("", param, result, true);
                return;
            }
            String notifyUrl = notifyUrlInfo.getString("imageurl");
            if (StringUtils.isBlank(notifyUrl)) {
                String result = ResManager.loadKDString("未配置影像系统url", "InvoiceImageNotifyService_1", "imc-rim-common", new Object[0]);
                createResultLog("", param, result, true);
                return;
            }
            //影像系统中影像url统一使用加一个斜杠的形式
            if (!notifyUrl.endsWith("/")) {
                notifyUrl = notifyUrl + "/";
            }
            url = notifyUrl + "imgsys/outside/match/fpzs/inform";
            String clientId = notifyUrlInfo.getString("clientid");
            String clientSecret = notifyUrlInfo.getString("clientsecret");
            if (StringUtils.isBlank(clientId)) {
                // When the config has no client id, both id and secret come from the global
                // config, and the config's own secret is discarded.
                JSONObject globalConfig = AwsFpyService.newInstance().getGlobalConfig();
                clientId = globalConfig.getString("client_id");
                clientSecret = globalConfig.getString("client_secret");
            }
            // 时间戳
            Long timestamp = new Date().getTime();
            // The signature is the MD5 hex of id, secret and the millisecond timestamp
            // concatenated in that order. The receiver must recompute it from fclientId and
            // timestamp.
            String sign = MD5.md5Hex(clientId + clientSecret + timestamp);
            param.put("fclientId", clientId);
            param.put("sign", sign);
            param.put("timestamp", timestamp);
            // Masks fclientId, sign and fcreatorPhone for logging only; the request body and the
            // stored param keep the real values.
            String logParam = CommonUtils.replaceSensitiveData(param.toJSONString(), "fclientId", "sign", "fcreatorPhone");
            LOGGER.info("通知影像url：{}，参数：{}", CommonUtils.getUrlLog(url), logParam);
            String str = HttpUtil.doPostJson(url, null, null, param.toJSONString());
            // Any HTTP response string is stored in the result column, not as an error, whatever
            // its content.
            createResultLog(url, param, str, false);
        } catch (Exception e) {
            LOGGER.info("通知影像过程中出现问题：{}", e);
            createResultLog(url, param, e.getMessage(), true);
        }

    }

    /**
     * One header exists per expense id and type (or per cover number when the type is blank). An
     * existing header is changed only when its scan_bill_no is empty, so with several covers the
     * first stored number stays. creater_id is the request user, not fcreatorId.
     */
    private void createInfoLog(JSONObject param) {
        String fexpenseId = param.getString("fexpenseId");
        String expenseType = param.getString("expense_type");
        String fscanBillNo = param.getString("fscanBillNo");
        long fcreatorId = Long.parseLong(RequestContext.get().getUserId());
        DynamicObject infoLog = query(fexpenseId, expenseType, fscanBillNo);
        Date date = new Date(System.currentTimeMillis());
        if (infoLog == null) {
            infoLog = BusinessDataServiceHelper.newDynamicObject("rim_image_notify_log");
            infoLog.set("expense_type", expenseType);
            infoLog.set("expense_id", fexpenseId);
            infoLog.set("scan_bill_no", fscanBillNo);
            infoLog.set("json", param.toJSONString());
            infoLog.set("creater_id", fcreatorId);
            infoLog.set("createdate", date);
            infoLog.set("modifydate", date);
            SaveServiceHelper.save(new DynamicObject[]{infoLog});
        } else {
            String scanBillNo = infoLog.getString("scan_bill_no");
            //已有日志缺少影像编码时，补全影像编码
            if (StringUtils.isEmpty(scanBillNo)) {
                infoLog.set("scan_bill_no", fscanBillNo);
                infoLog.set("json", param.toJSONString());
                infoLog.set("modifydate", date);
                SaveServiceHelper.save(new DynamicObject[]{infoLog});
            }
        }
    }

    /**
     * Filters on expense_id plus either expense_type, when non-blank, or scan_bill_no, never both.
     * The cached load fetches only the id, and loadSingle then loads the full object including its
     * detail collection.
     */
    private DynamicObject query(String fexpenseId, String fexpenseType, String fscanBillNo) {
        QFilter expenseIdQf = new QFilter("expense_id", "=", fexpenseId);
        if (StringUtils.isNotBlank(fexpenseType)) {
            expenseIdQf.and(new QFilter("expense_type", "=", fexpenseType));
        } else if (StringUtils.isNotBlank(fscanBillNo)) {
            expenseIdQf.and(new QFilter("scan_bill_no", "=", fscanBillNo));
        }
        String selectProperties = "id";
        DynamicObject loadSingleFromCache = BusinessDataServiceHelper
            .loadSingleFromCache("rim_image_notify_log", selectProperties, new QFilter[]{expenseIdQf});
        if (loadSingleFromCache == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(loadSingleFromCache.get("id"),
            BusinessDataServiceHelper.newDynamicObject("rim_image_notify_log").getDynamicObjectType());
    }

    /**
     * Writes a detail row on the header found by query and saves the whole header; with no header
     * it only logs.
     */
    private void createResultLog(String url, JSONObject param, String result, boolean isError) {
        String fexpenseId = param.getString("fexpenseId");
        String expenseType = param.getString("expense_type");
        String fscanBillNo = param.getString("fscanBillNo");
        DynamicObject infoLog = query(fexpenseId, expenseType, fscanBillNo);
        if (infoLog == null) {
            LOGGER.info("【影像通知】数据错误。请求后未查询到对应的数据日志");
            return;
        }
        DynamicObjectCollection detailLogColl = infoLog.getDynamicObjectCollection("rim_notify_log_detail");
        //如果是需要解锁的，需要判断之前是否已经有解锁的数据了
        if ("unlock".equals(result) && !CollectionUtils.isEmpty(detailLogColl)){
            List<DynamicObject> unlockList = detailLogColl.stream().filter(f -> "unlock".equals(f.getString("error_info"))).collect(Collectors.toList());
            if (unlockList.size() > 0){
                return;
            }
        }
        Date updateDate = new Date(System.currentTimeMillis());
        infoLog.set("modifydate", updateDate);
        DynamicObject newLog = detailLogColl.addNew();
        // Truncates the url to 300 characters and the result to 500; a 650-character response is
        // stored as its first 500.
        if (StringUtils.isNotBlank(url) && url.length() > 300) {
            url = url.substring(0, 300);
        }
        newLog.set("url", url);
        newLog.set("param", param.toJSONString());
        newLog.set("post_data", updateDate);
        newLog.set("user_id", Long.parseLong(RequestContext.get().getUserId()));
        if (StringUtils.isNotBlank(result) && result.length() > 500) {
            result = result.substring(0, 500);
        }
        // isError decides the column: error_info holds failures and "unlock" markers, and result
        // holds HTTP responses.
        if (isError) {
            newLog.set("error_info", result);
        } else {
            newLog.set("result", result);
        }
        SaveServiceHelper.save(new DynamicObject[]{infoLog});
    }

    /**
     * Returns the first enabled ("A") bas_imageconfig record numbered FPY, or null when there is
     * none.
     */
    private DynamicObject getNotifyUrl() {
        QFilter enableFilter = new QFilter("enable", "=", "A");
        enableFilter.and(new QFilter("number", "=", "FPY"));
        return QueryServiceHelper.queryOne("bas_imageconfig", "imageurl,clientid,clientsecret", new QFilter[]{enableFilter});
    }

    /**
     * Returns "" when the image service finds no image info for the bill type and id.
     */
    public static String getImageNumber(String billType, String billId) {
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(billId);
        imageInfo.setBilltype(billType);
        LOGGER.info("getImageNumber param: " + billType + ", " + billId);
        ImageInfo result = ImageServiceHelper.getImageInfoInside(imageInfo);
        if (result == null) {
            LOGGER.info("【发票云服务】保存服务，影像编码未查询到");
            return "";
        }
        LOGGER.info("【发票云服务】保存服务，影像编码: {}", result.getImageNo());
        return result.getImageNo();
    }

    /**
     * Exceptions are logged and swallowed, so a failed creation returns "".
     */
    public static String createImageNumber(String billId, String billNo, String userId, String orgId, String billType) {
        String imageNum = "";
        try {
            ImageInfo imageInfo = new ImageInfo();
            imageInfo.setBillId(billId);
            imageInfo.setBillNo(billNo);
            imageInfo.setCreator(userId);
            imageInfo.setBilltype(billType);
            imageInfo.setOrgId(orgId);
            imageNum = ImageServiceHelper.createImageInfo(imageInfo);
            LOGGER.info("【发票云服务】保存服务，推送发票影像数据前创建影像编码成功：{}", imageNum);
        } catch (Exception e) {
            LOGGER.info("【发票云服务】保存服务，推送发票影像数据前创建影像编码失败,异常类型：{}", e);
        }
        return imageNum;
    }
}
