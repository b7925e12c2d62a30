/*
 * Polls a remote deduction channel for the result of an asynchronous invoice selection batch or a
 * recorded-commit batch, and writes the outcome back to the batch log, to the ledger rows loaded
 * for that batch, and to the main invoice data. Both public query methods take a distributed lock
 * keyed by batch number, load the batch's ledger rows, call the remote query, and then take one of
 * three paths: success, still handling or service error, or other failure. In the waiting path
 * nothing changes until a configured number of days have passed since the log was created. In the
 * failure path every ledger row is marked failed. Returned items are matched to ledger rows by the
 * key from getBillNo, with a fallback lookup by electronic number, and items that match neither
 * are skipped.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 乐企异步查询勾选结果
 *
 */
public class LqAsyncDeductSelectService extends AsyncDeductSelectService {

    private static Log LOGGER = LogFactory.getLog(LqAsyncDeductSelectService.class);

    /**
     * Runs one poll for a selection batch log. It builds the query parameters from the log's
     * fields and calls doSelect under a lock. It then updates matched ledger rows from the success
     * and fail arrays, sends update records for the main invoices, and saves everything through
     * save. If the lock is already held elsewhere, the method does nothing and the log is left
     * untouched.
     */
    @Override
    public void querySelectResult(DynamicObject dealSelectLog) {

        String batchNo = dealSelectLog.getString("batch_no");
        LOGGER.info("开始查询异步勾选结果-乐企:{}", batchNo);
        // Stays empty when the log has no tax_period; otherwise it holds the yyyyMM form of that
        // date, which becomes the fallback tax_period for success items that return none.
        String taxPeriod = "";
        if (dealSelectLog.getDate("tax_period") != null) {
            taxPeriod = DateUtils.format(dealSelectLog.getDate("tax_period"), "yyyyMM");
        }
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(dealSelectLog.get("org"));
        JSONObject param = new JSONObject();
        param.put("batchNo", batchNo);

        String taxNo = dealSelectLog.getString("tax_no");
        param.put("taxNo", taxNo);
        String billType = dealSelectLog.getString("bill_type");
        param.put("billType", billType);
        String deductibleMode = dealSelectLog.getString("operate_type");//可抵扣方式:0：非定向抵扣、    1：定向抵扣
        param.put("deductibleMode", deductibleMode);
        // Each batch number gets its own lock key, so two polls of the same batch never process
        // results at the same time, while different batches can run in parallel.
        String key = "rim.lqasyncdeduct-" + batchNo;
        try (DLock lock = DLock.create(key, "LqAsyncDeductSelectService.lock")) {
            if (lock.tryLock()) {
                try {
                    // doSelect is overridden below. For a small-scale taxpayer it returns an error
                    // result without calling the channel, which sends this method into the final
                    // all-fail branch.
                    JSONObject queryResult = doSelect(orgId, param);//调用乐企查询发票勾选结果接口
                    //更新操作时间
                    dealSelectLog.set("update_time", new Date());

                    // The map keys are the same getBillNo keys that are built from each returned
                    // item, so a lookup succeeds only when invoice code, number, bill type and
                    // date all agree.
                    Map<String, DynamicObject> selectAccountMap = getSelectAccount(batchNo, billType);
                    // With no ledger rows there is nothing to match, so the log is closed with
                    // handle_status 2 and the remote result is ignored.
                    if (CollectionUtils.isEmpty(selectAccountMap)) {
                        LOGGER.info("没有查询到勾选台账数据:{}-{}", taxNo, batchNo);
                        dealSelectLog.set("handle_status", "2");
                        dealSelectLog.set("description", ResManager.loadKDString("没有查询到勾选台账数据", "LqAsyncDeductSelectService_0", "imc-rim-common", new Object[0]));//没有查询到勾选台账数据
                        SaveServiceHelper.save(new DynamicObject[]{dealSelectLog});
                        return;
                    }

                    List<DynamicObject> updateAccountList = new ArrayList(8);
                    if (queryResult != null && ResultContant.isSuccess(queryResult)) {
                        JSONObject data = queryResult.getJSONObject("data");
                        // Only the description is saved here and handle_status keeps its previous
                        // value, so the batch is not marked finished.
                        if(data==null){
                            LOGGER.info("没有返回data数据:{}-{}", taxNo,batchNo);
                            dealSelectLog.set("description", ResManager.loadKDString("没有返回data数据", "LqAsyncDeductSelectService_1", "imc-rim-common", new Object[0]));//没有返回data数据
                            SaveServiceHelper.save(new DynamicObject[]{dealSelectLog});
                            return;
                        }
                        String selectType = dealSelectLog.getString("select_type");
                        // The purpose flow applies only to bill type 0 combined with select type 1
                        // or 2; after saving, its updated serial numbers are added to the purpose
                        // list with mode 3.
                        boolean isQueryPurpose = "0".equals(billType) && ("1".equals(selectType) || "2".equals(selectType));

                        // Collects serial numbers of matched success rows here, and of fail rows
                        // whose selectResult is 3 or 19 inside getStatusMap; the purpose-list step
                        // after save uses this list.
                        List<String> updateSerialNos = new ArrayList<>(8);
                        JSONArray successArray = data.getJSONArray("success");
                        JSONArray failArray = data.getJSONArray("fail");
                        JSONArray handlingArray = data.getJSONArray("handling");//乐企勾选特有，查询中,继续查询
                        int successSize = successArray == null ? 0 : successArray.size();
                        int handlingSize = handlingArray == null ? 0 : handlingArray.size();

                        dealSelectLog.set("success_num", successSize);
                        // Anything still handling is kept out of the fail count. For example,
                        // total 10 with 6 successes and 3 handling gives fail_num 1, not 4.
                        dealSelectLog.set("fail_num", dealSelectLog.getInt("total_num") - successSize - handlingSize);// 勾选、取消勾选、认证时不要把处理中的处理成失败的
                        // The log is marked done (status 1) only when no items are still handling;
                        // otherwise its status is left as it was so the remaining items can be
                        // picked up later.
                        if (CollectionUtils.isEmpty(handlingArray)) {
                            dealSelectLog.set("handle_status", "1");
                        }

                        // With neither successes nor failures, for example when everything is
                        // still handling, the method returns before any save in this method.
                        if (CollectionUtils.isEmpty(successArray) && CollectionUtils.isEmpty(failArray)) {
                            return;
                        }
                        JSONArray updateSelectInvoiceArray = new JSONArray();
                        JSONObject success = null;
                        JSONObject example = null;
                        String deductionPurpose = "";
                        if (!CollectionUtils.isEmpty(successArray)) {
                            for (int i = 0; i < successArray.size(); i++) {
                                success = successArray.getJSONObject(i);
                                String invoiceCode = StringUtils.trimToEmpty(success.getString("invoiceCode"));
                                // The invoice code is trimmed to empty first, so a missing code
                                // and a blank code give the same key.
                                String mapKey = getBillNo(invoiceCode, success.getString("invoiceNo"), billType, success.getDate("invoiceDate"));
                                DynamicObject updateAccount = selectAccountMap.get(mapKey);

                                if (updateAccount == null) {
                                    // This is the fallback for items whose composite key does not
                                    // match, such as items whose number is stored differently; the
                                    // row is looked up by electronic number alone.
                                    updateAccount = getAccountByElectronicNo(selectAccountMap, success.getString("invoiceNo"));
                                    //如果根据电票号码也找不到台账数据，跳过
                                    if (updateAccount == null) {
                                        continue;
                                    }
                                }
                                // deductionPurpose is overwritten on every matched item, so
                                // updateInvoiceData after the loop receives the value from the
                                // last matched row.
                                deductionPurpose = updateAccount.getString("deduction_purpose");
                                // The pair is derived from the row's stored purpose: its left side
                                // becomes authenticate_flag, and its right side is the default
                                // deduction_purpose when the item carries none.
                                Pair<String, String> deductionPurposeMap = DeductionConstant.getDeductionPurpose(deductionPurpose);
                                updateAccount.set("handle_status", "1");//处理状态
                                updateAccount.set("select_result", success.getString("selectResult"));
                                updateAccount.set("description", getSelectMsg(success));
                                updateAccount.set("update_time", new Date());
                                updateAccount.set("select_time", success.getDate("selectDate"));
                                updateAccountList.add(updateAccount);

                                String serialNo = updateAccount.getString("serial_no");
                                // Rows without a serial number still get their ledger fields
                                // updated, but they produce no main-invoice update record and do
                                // not enter updateSerialNos.
                                if (StringUtils.isNotEmpty(serialNo)) {
                                    updateSerialNos.add(serialNo);
                                    example = new JSONObject();
                                    example.put("serial_no", serialNo);
                                    example.put("invoice_type", DynamicObjectUtil.getDynamicObjectLongValue(updateAccount.get("invoice_type")));//发票类型
                                    // A purpose returned by the channel takes precedence over the
                                    // one derived from the ledger row.
                                    if (StringUtils.isNotEmpty(success.getString("deductionPurpose"))) {
                                        example.put("deduction_purpose", success.getString("deductionPurpose"));
                                    } else {
                                        example.put("deduction_purpose", deductionPurposeMap.getRight());//抵扣标识，勾选/取消勾选发票更新
                                    }
                                    // Effective tax amount is written only for bill types 1 and 2,
                                    // and only when the row's total_tax_amount is strictly
                                    // positive; zero, negative or null amounts are left out.
                                    if ("1".equals(billType) || "2".equals(billType)) {
                                        BigDecimal effectiveTaxAmount = updateAccount.getBigDecimal("total_tax_amount");
                                        if (effectiveTaxAmount != null && effectiveTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                                            example.put("effective_tax_amount", effectiveTaxAmount);//有效税额  勾选或取消勾选时，不为转出发票，有效税额=税额
                                        }
                                    }
                                    // The tax period comes from the returned item first and from
                                    // the log's yyyyMM value otherwise.
                                    String skssq = success.getString("taxPeriod");
                                    if (StringUtils.isNotEmpty(skssq)) {
                                        example.put("tax_period", skssq);//勾选成功回写税款所属期
                                    } else {
                                        example.put("tax_period", taxPeriod);
                                    }
                                    // When the item has no selectDate, the tax period set just
                                    // above is dropped, so the main invoice keeps its current
                                    // period.
                                    if (StringUtils.isEmpty(success.getString("selectDate"))) {
                                        example.remove("tax_period");//未获取到勾选成功时间-不更新所属期
                                    }
                                    example.put("authenticate_flag", deductionPurposeMap.getLeft());
                                    example.put("select_time", success.getString("selectDate"));//勾选时间
                                    example.put("cancel_select_type", updateAccount.getString("select_opera_type"));
                                    example.put("not_deductible_type", updateAccount.getString("not_deductible_type"));

                                    // setUpdateInvoiceData receives the returned item, the row and
                                    // the row's purpose so it can add further fields to this
                                    // update record before it is queued.
                                    setUpdateInvoiceData(example, updateAccount, success, deductionPurpose);
                                    updateSelectInvoiceArray.add(example);
                                }
                            }
                            // The update call is made once per poll with every queued record, and
                            // it runs even when no success item matched.
                            updateInvoiceData(taxNo, updateSelectInvoiceArray, deductionPurpose);
                        }
                        // Fail items update their ledger rows and collect the main-invoice status
                        // changes that save applies. If there are no fail items and no success
                        // item matched, every row is marked failed instead (see getStatusMap).
                        Map<String, String> serialNoStatusMap = getStatusMap(failArray, selectAccountMap, updateAccountList, "", billType, updateSerialNos);

                        // The description is cleared so that a message from an earlier waiting
                        // poll does not stay on a log that now has results.
                        dealSelectLog.set("description", null);
                        save(serialNoStatusMap, dealSelectLog, updateAccountList);
                        //查询用途时，将已更新的发票加入乐企用途列表
                        if (isQueryPurpose && !CollectionUtils.isEmpty(updateSerialNos)) {
                            QFilter qFilter = new QFilter("serial_no", "in", updateSerialNos);
                            DeductStatisticsService.addInvoiceToLqPurposeList(qFilter, orgId, taxNo, "3");
                        }
                    } else if (queryResult != null && CommonUtils.isMatchErrcodes(queryResult, ErrorType.STATUS_HANDLING.getCode(),
                            ErrorType.STATUS_TIMEOUT.getCode(), ErrorType.LQ_SERVICE_ERROR.getCode(), ErrorType.LQ_SERVICE_ERROR_6099.getCode())) {
                        //仍在处理中或服务异常时继续等待，超过配置的处理天数后把台账数据置为失败
                        Date createTime = dealSelectLog.getDate("create_time");
                        // Only the STATUS_HANDLING code can time out. The timeout and
                        // service-error codes matched above always keep waiting and only save the
                        // current description.
                        if (!checkHandleTimeOut(queryResult, createTime)) {
                            dealSelectLog.set("description", queryResult.getString("description"));
                            SaveServiceHelper.save(new DynamicObject[]{dealSelectLog});
                            return;
                        }
                        // The channel's message is replaced with the HANDLE_TIMEOUT description,
                        // which then becomes the failure text on the log and on every row.
                        queryResult = ResultContant.createJSONObject(ErrorType.HANDLE_TIMEOUT);
                        saveAllFailResult(dealSelectLog, billType, queryResult, selectAccountMap, updateAccountList);
                    } else if (queryResult != null) {
                        // Any other non-null result marks all rows failed with the channel's
                        // description; a null result leaves everything unsaved.
                        saveAllFailResult(dealSelectLog, billType, queryResult, selectAccountMap, updateAccountList);
                    }
                } catch (Exception e) {
                    // Exceptions are logged and not rethrown, and the lock is still released in
                    // the finally block.
                    LOGGER.error("乐企异步查询勾选结果失败:" + batchNo, e);
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Returns true only for a STATUS_HANDLING result whose creation time plus the configured day
     * count is already in the past. For example, with 10 days configured, a log created 11 days
     * ago times out and one created 9 days ago does not.
     */
    private boolean checkHandleTimeOut(JSONObject queryResult, Date createTime) {
        if (queryResult == null) {
            return false;
        }
        String errcode = queryResult.getString("errcode");
        if (!ErrorType.STATUS_HANDLING.getCode().equals(errcode)) {
            return false;
        }
        // The day count is read from the leqi_async_handle_days config entry, with 10 passed as
        // the default argument.
        int maxDays = InvoiceDownloadConstant.getPageSizeFromConfig(10, "leqi_async_handle_days");//处理天数
        Date date = DateUtils.addDay(createTime, maxDays);
        Date now = new Date();
        return now.compareTo(date) > 0;
    }


    /**
     * Callers pass an empty updateAccountList and no fail array, so getStatusMap marks every
     * ledger row in the map as failed with select_result 31 and this description; the log counts
     * all rows as failed and closes with status 2.
     */
    private void saveAllFailResult(DynamicObject dealSelectLog, String billType, JSONObject queryResult, Map<String, DynamicObject> selectAccountMap, List<DynamicObject> updateAccountList) {
        Map<String, String> serialNoStatusMap = getStatusMap(null, selectAccountMap, updateAccountList, queryResult.getString("description"), billType, Lists.newArrayList());
        dealSelectLog.set("success_num", 0);
        dealSelectLog.set("fail_num", selectAccountMap.size());
        dealSelectLog.set("description", queryResult.getString("description"));
        dealSelectLog.set("handle_status", "2");
        save(serialNoStatusMap, dealSelectLog, updateAccountList);
    }


    /**
     * Restores main-invoice status for failed serial numbers, then saves the log and the ledger
     * rows, all in one required transaction. Any error marks the transaction for rollback and is
     * rethrown, so a partial write of only the log or only the rows is undone.
     */
    public void save(Map<String, String> serialNoStatusMap, DynamicObject dealSelectLog, List<DynamicObject> updateAccountList) {
        try (TXHandle txHandle = TX.required()) {
            try {
                //更新主表发票状态
                recoverMainInvoiceStatus(serialNoStatusMap);
                SaveServiceHelper.save(new DynamicObject[]{dealSelectLog});
                SaveServiceHelper.save(updateAccountList.toArray(new DynamicObject[updateAccountList.size()]));
            } catch (Throwable e) {
                LOGGER.error("勾选日志/台账失败", e);
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * Runs one poll for a recorded-commit batch in the same way as querySelectResult. The service
     * is chosen from the tax number's channel type, success rows are marked select_result 1 with
     * their recorded info, and failed rows go through getFailRecordedAccount and
     * saveAccountRecorded.
     */
    @Override
    public void queryRecordedCommitResult(DynamicObject dealSelectLog) {

        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(dealSelectLog.get("org"));
        String batchNo = dealSelectLog.getString("batch_no");
        String taxNo = dealSelectLog.getString("tax_no");
        String billType = dealSelectLog.getString("bill_type");
        String operateType = dealSelectLog.getString("operate_type");
        String key = "rim.lq-recorded-commit-" + batchNo;
        // The channel type from the tax number selects the service. Channels without
        // recorded-commit support return a null service, and the method returns before taking the
        // lock.
        String dktype = DeductionConstant.getDkType(taxNo);

        DeductService deductService = DeductServiceFactory.newInstanceForRecordedHandle(dktype);
        if (deductService == null) {
            LOGGER.info("该组织的收票通道不支持入账提交结果查询, 税号：{}", taxNo);
            return;
        }
        try (DLock lock = DLock.create(key, "lq-recorded-query")) {
            if (lock.tryLock()) {
                try {
                    Map<String, Object> selectLogMap = DynamicObjectUtil.dynamicObject2Map(dealSelectLog);
                    Map<String, DynamicObject> selectAccountMap = getSelectAccount(batchNo, billType);
                    if (CollectionUtils.isEmpty(selectAccountMap)) {
                        LOGGER.info("乐企-没有查询到勾选台账数据:{}-{}", taxNo, batchNo);
                        dealSelectLog.set("description", ResManager.loadKDString("没有查询到勾选台账数据", "LqAsyncDeductSelectService_0", "imc-rim-common", new Object[0]));//没有查询到勾选台账数据
                        SaveServiceHelper.save(new DynamicObject[]{dealSelectLog});
                        return;
                    }
                    JSONObject param = new JSONObject();
                    param.put("batchNo", batchNo);
                    param.put("taxNo", taxNo);
                    param.put("billType", billType);
                    param.put("operateType", operateType);
                    // The remote call is made only after ledger rows are confirmed to exist, so an
                    // empty batch never reaches the channel.
                    JSONObject queryResult = deductService.queryRecordedCommitResult(param);
                    List<DynamicObject> updateAccountList = new ArrayList(8);
                    List<JSONObject> updateInvoiceList = new ArrayList(8);

                    LOGGER.info("乐企-返回结果:{}-{}", taxNo, queryResult);
                    if (queryResult != null && ResultContant.isSuccess(queryResult)) {
                        JSONObject data = queryResult.getJSONObject("data");
                        if (data == null) {
                            LOGGER.info("乐企-没有返回data数据:{}-{}", taxNo, batchNo);
                            dealSelectLog.set("description", ResManager.loadKDString("没有返回data数据", "LqAsyncDeductSelectService_1", "imc-rim-common", new Object[0]));//没有返回data数据
                            SaveServiceHelper.save(new DynamicObject[]{dealSelectLog});
                            return;
                        }

                        JSONArray successArray = data.getJSONArray("success");
                        JSONArray failArray = data.getJSONArray("fail");
                        dealSelectLog.set("success_num", CollectionUtils.isEmpty(successArray) ? 0 : successArray.size());
                        dealSelectLog.set("fail_num", CollectionUtils.isEmpty(failArray) ? "0" : failArray.size());

                        // Nothing is saved when both arrays are empty, even though the counts were
                        // just set on the log.
                        if (CollectionUtils.isEmpty(successArray) && CollectionUtils.isEmpty(failArray)) {
                            return;
                        }
                        JSONArray updateSelectInvoiceArray = new JSONArray();
                        JSONObject success = null;
                        JSONObject example = null;
                        String deductionPurpose = "";
                        if (!CollectionUtils.isEmpty(successArray)) {
                            LOGGER.info("乐企-税局入账，存在成功数据，size: {}", successArray.size());
                            for (int i = 0; i < successArray.size(); i++) {
                                success = successArray.getJSONObject(i);
                                // A null invoice code is treated as empty before trimming,
                                // matching the trimToEmpty handling in querySelectResult.
                                String invoiceCode = success.getString("invoiceCode");
                                if (invoiceCode == null) {
                                    invoiceCode = "";
                                }
                                String mapKey = getBillNo(invoiceCode.trim(), success.getString("invoiceNo"), billType, success.getDate("invoiceDate"));
                                DynamicObject updateAccount = selectAccountMap.get(mapKey);

                                if (updateAccount == null) {
                                    updateAccount = getAccountByElectronicNo(selectAccountMap, success.getString("invoiceNo"));
                                    //如果根据电票号码也找不到台账数据，跳过
                                    if (updateAccount == null) {
                                        continue;
                                    }
                                }
                                deductionPurpose = updateAccount.getString("deduction_purpose");
                                updateAccount.set("handle_status", "1");//处理状态
                                // Every matched success item is marked select_result 1 whatever
                                // its content, and its description comes straight from the item.
                                updateAccount.set("select_result", "1");
                                updateAccount.set("description", success.getString("description"));
                                updateAccount.set("update_time", new Date());
                                updateAccountList.add(updateAccount);

                                if (StringUtils.isNotEmpty(updateAccount.getString("serial_no"))) {
                                    example = new JSONObject();
                                    example.put("dktype", dktype);
                                    example.put("serial_no", updateAccount.getString("serial_no"));//流水号
                                    example.put("select_time", updateAccount.getDate("select_time"));
                                    // The recorded status sent to the main invoice is the ledger
                                    // row's deduction_purpose value, where 1 means recorded and 0
                                    // means not recorded.
                                    example.put("tax_recorded_status", deductionPurpose);//value=1已入账；0未入账

                                    // The recorded time is passed on only when it is non-blank, so
                                    // an empty value cannot overwrite an existing time.
                                    if (org.apache.commons.lang.StringUtils.isNotBlank(success.getString("lqTaxRecordedTime"))) {
                                        example.put("lqTaxRecordedTime", success.getString("lqTaxRecordedTime"));//税局入账时间
                                    }
                                    updateInvoiceList.add(example);
                                }
                            }
                            // All success records are sent in one call after the loop, which runs
                            // even if none of them matched a ledger row.
                            updateSuccessRecordedInfo(updateInvoiceList);
                        }
                        Map<String, String> failRecordedAccount = null;
                        if (!CollectionUtils.isEmpty(failArray)) {
                            LOGGER.info("乐企-税局入账，存在失败数据，size: {}", failArray.size());
                            // Stays null when there are no fail items, and saveAccountRecorded
                            // receives that null.
                            failRecordedAccount = getFailRecordedAccount(failArray, selectAccountMap, updateAccountList, "", billType);
                        }


                        dealSelectLog.set("description", null);
                        dealSelectLog.set("update_time", new Date());
                        // The batch counts as done (1) when at least one success came back; a
                        // fail-only response closes it with status 2.
                        dealSelectLog.set("handle_status", !CollectionUtils.isEmpty(successArray) ? "1" : "2");
                        LOGGER.info("handle_status {}", dealSelectLog.getString("handle_status"));
                        saveAccountRecorded(failRecordedAccount, dealSelectLog, updateAccountList);
                    } else if (queryResult != null && CommonUtils.isMatchErrcodes(queryResult, ErrorType.STATUS_HANDLING.getCode(),
                            ErrorType.STATUS_TIMEOUT.getCode(), ErrorType.LQ_SERVICE_ERROR.getCode(), ErrorType.LQ_SERVICE_ERROR_6099.getCode())) {
                        //仍在处理中或服务异常时继续等待，超过配置的处理天数后把台账数据置为失败
                        Date createTime = dealSelectLog.getDate("create_time");
                        // This follows the same waiting rule as the selection poll, but it also
                        // refreshes update_time on every waiting pass.
                        if (!checkHandleTimeOut(queryResult, createTime)) {
                            dealSelectLog.set("description", queryResult.getString("description"));
                            dealSelectLog.set("update_time", new Date());
                            SaveServiceHelper.save(new DynamicObject[]{dealSelectLog});
                            return;
                        }
                        queryResult = ResultContant.createJSONObject(ErrorType.HANDLE_TIMEOUT);
                        saveAllFailRecorded(dealSelectLog, billType, selectAccountMap, queryResult, updateAccountList);
                    } else if (queryResult != null) {
                        saveAllFailRecorded(dealSelectLog, billType, selectAccountMap, queryResult, updateAccountList);
                    }
                } catch (Exception e) {
                    LOGGER.error("查询发票入账提交结果,结果失败:" + batchNo, e);
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Marks every ledger row failed through getFailRecordedAccount with no fail array, sets the
     * log to zero successes, all rows failed and status 2, and saves through saveAccountRecorded.
     */
    private void saveAllFailRecorded(DynamicObject dealSelectLog, String billType, Map<String, DynamicObject> selectAccountMap, JSONObject queryResult, List<DynamicObject> updateAccountList) {
        Map<String, String> failRecordedAccount = getFailRecordedAccount(null, selectAccountMap, updateAccountList, queryResult.getString("description"), billType);
        dealSelectLog.set("success_num", 0);
        dealSelectLog.set("fail_num", selectAccountMap.size());
        dealSelectLog.set("description", queryResult.getString("description"));
        dealSelectLog.set("handle_status", "2");
        dealSelectLog.set("update_time", new Date());
        saveAccountRecorded(failRecordedAccount, dealSelectLog, updateAccountList);
    }

    /**
     * Applies fail results to ledger rows and returns the main-invoice status changes keyed by
     * serial number. It has two modes: per-item updates when failArray has entries, or a blanket
     * failure of every row when failArray is empty and no row has been updated yet.
     */
    public Map<String, String> getStatusMap(JSONArray failArray, Map<String, DynamicObject> selectAccountMap, List<DynamicObject> updateAccountList, String description,
                                            String billType, List<String> updateSerialNos) {
        Map<String, String> serialNoStatusMap = Maps.newHashMap();

        // If failArray is empty but success items already filled updateAccountList, neither branch
        // runs and an empty map is returned.
        if (!CollectionUtils.isEmpty(failArray)) {
            for (int i = 0; i < failArray.size(); i++) {
                JSONObject fail = failArray.getJSONObject(i);
                String mapKey = getBillNo(fail.getString("invoiceCode"), fail.getString("invoiceNo"), billType, fail.getDate("invoiceDate"));
                DynamicObject updateAccount = selectAccountMap.get(mapKey);
                if (updateAccount == null) {
                    updateAccount = getAccountByElectronicNo(selectAccountMap, fail.getString("invoiceNo"));
                    //如果根据电票号码也找不到台账数据，跳过
                    if (updateAccount == null) {
                        continue;
                    }
                }
                updateAccount.set("handle_status", "1");//处理状态
                updateAccount.set("select_result", fail.getString("selectResult"));
                String serialNo = updateAccount.getString("serial_no");

                // Only fail results with code 3 or 19 add the row's serial number to
                // updateSerialNos, and only when that serial number is not blank.
                if (("3".equals(fail.getString("selectResult"))
                        || "19".equals(fail.getString("selectResult")))
                        && StringUtils.isNotBlank(serialNo)) {
                    updateSerialNos.add(serialNo);
                }
                updateAccount.set("description", getSelectMsg(fail));
                updateAccount.set("update_time", new Date());
                updateAccountList.add(updateAccount);
                // setFailInvoiceStatus records the row's main-invoice status change in the map
                // that save later hands to recoverMainInvoiceStatus.
                setFailInvoiceStatus(serialNoStatusMap, updateAccount);
            }
        } else if (updateAccountList.isEmpty()) {
            //没有失败明细且没有已处理台账时，全部台账置为失败
            for (Map.Entry<String, DynamicObject> entry : selectAccountMap.entrySet()) {
                DynamicObject failAccount = entry.getValue();
                failAccount.set("handle_status", "1");//处理状态
                // Code 31 is the select_result written to every row in the blanket-failure mode,
                // together with the caller's description.
                failAccount.set("select_result", "31");
                failAccount.set("description", description);
                failAccount.set("update_time", new Date());
                updateAccountList.add(failAccount);
                setFailInvoiceStatus(serialNoStatusMap, failAccount);
            }
        }
        return serialNoStatusMap;
    }

    /**
     * 调用乐企接口查询勾选结果，小规模纳税人直接返回不支持抵扣
     */
    @Override
    protected JSONObject doSelect(Long orgId, JSONObject param) {
        // Small-scale taxpayers get a ready-made SMALL_SCALE_TAXPAYER_DEDUCT error without a
        // remote call. That result is not a success and does not match the waiting codes, so the
        // caller treats it as a failure for all rows.
        String taxNo = param.getString("taxNo");
        if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.SMALL_SCALE_TAXPAYER_DEDUCT);
        }
        // A new LqDeductService is built for the organisation on each call and then queried with
        // the batch parameters.
        DeductService deductService = new LqDeductService(orgId);
        return deductService.gxInvoicesQuery(param);
    }
}
