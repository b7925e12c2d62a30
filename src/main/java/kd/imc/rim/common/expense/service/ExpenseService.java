/*
 * Takes bills pushed by business systems and keeps three kinds of records in step: the rim_expense
 * header, rim_expense_relation rows linking a bill to invoice serial numbers, and the bill's
 * attachment, cover and voucher links. The public entry points (billCreate, save, saveSingle,
 * billUpdate, statusUpdate, delete, saveInvoiceAndExpenseOfAPI) each rebuild or remove relation
 * rows and then call updateInvoiceMain, which re-derives every touched invoice's status, bill
 * numbers, deduction fields and remaining usable amount from all relation and voucher rows. Before
 * new relations are written, verifyRepeat adds up how much of each invoice other bills already use
 * and rejects overuse; bills linked upstream or downstream count as the same bill. Most write
 * paths run inside TX.requiresNew and mark rollback on any Throwable. The incoming ExpenseDTO is
 * changed along the way (resource defaulted to " ", status, orgId and linked-bill list set), so
 * later steps see those values.
 */
package kd.imc.rim.common.expense.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.constant.BussinSysBillStatusEnum;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ExpenseStatusEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.constant.UpdateInvoiceAndAttachTypeEnum;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceSaveEkService;
import kd.imc.rim.common.expense.domain.ExpenseAttachDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.domain.ExpenseVoucherDTO;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CurrencyUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 接收业务系统的单据信息
 * 
 * 普通单据与费控单据
 *
 */
public class ExpenseService {

    private static Log LOGGER = LogFactory.getLog(ExpenseService.class);

    private static final String CACHE_INVOICE_ATTACH = "CACHE_INVOICE_ATTACH";
    /**
     * Columns read from rim_expense_relation for repeat checking; verifyRepeat,
     * getInvoiceUsedAmount and getTotalExpenseAmount read status, expense_id, entityid, resource,
     * serial_no, use_type, availabilityremainamount and expense_amount from these rows, so any
     * column a new reader needs must be added here too.
     */
    private static final String RELATION_FILEDS = "id,expense_num,expense_id,status,resource,entityid,serial_no,availabilityremainamount,expense_amount,use_type";

    /**
     * 封面逻辑
     */
    private CoverService coverService = new CoverService();

    /**
     * Prefix that getBillIds uses to tell cover numbers from invoice serial numbers; the prefix is
     * stripped and the rest is matched against rim_cover.cover_no.
     */
    public static final String COVER_START_STRING = "COVER$%~";

    /**
     * 建单
     * 
     * @param param 单据数据
     */
    public void billCreate(ExpenseDTO param) {
        // The v2 flag makes saveBillHasInvoice and saveBillNotInvoice also save vouchers and drop
        // voucher links for removed invoices. A blank business status keeps the caller's status;
        // any other value must be a create status and is mapped to the internal expense status
        // before saving.
        param.setV2Flag(true);
        // A null resource becomes a single space, the same default getExpenseRelationQFilter uses,
        // so the equality filters on resource match rows saved this way.
        if (param.getResource() == null) {
            param.setResource(" ");
        }
        String status = param.getStatus();
        String bussinSysBillStatus = param.getBussinSysBillStatus();
        if (StringUtils.isBlank(bussinSysBillStatus)) {
            //为了兼容单据维度需要追加的版本迭代代码
            save(param);
            return;
        }
        if (!BussinSysBillStatusEnum.isBillCreateStatus(bussinSysBillStatus)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("参数“系统单据状态”数据错误。", "ExpenseService_13", "imc-rim-common", new Object[0]));
        }
        // The internal status is always derived from the business status here, so a status the
        // caller sent alongside a non-blank business status is overwritten.
        status = BussinSysBillStatusEnum.convertExpenseStatus(bussinSysBillStatus);
        param.setStatus(status);
        save(param);
    }

    /**
     * 建单更新
     * 
     * @param param {单据信息}
     */
    public void billUpdate(ExpenseDTO param) {
        //校验单据是否存在
        QFilter idfilter = getExpenseRelationQFilter(param, "expense_id", "entityid", "resource");
        // Finds the stored header through getExpenseRelationQFilter, which matches expense_id plus
        // entityid or resource. Up to 5 keys come back and only the first is loaded, so an update
        // needs an existing bill and fails with a parameter error otherwise.
        List<Object> list = QueryServiceHelper.queryPrimaryKeys("rim_expense", new QFilter[] { idfilter }, "id", 5);
        if (CollectionUtils.isEmpty(list)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("单据不存在，请核对后再提交。", "ExpenseService_15", "imc-rim-common", new Object[0]));
        }
        //查询单据信息，设置组织id
        DynamicObject expenseObject = BusinessDataServiceHelper.loadSingle(list.get(0), "rim_expense");
        // Org, status and business status are taken from the stored header and override the DTO,
        // so the repeat check and the new relation rows below use the stored status, not one sent
        // with the update.
        param.setOrgId(DynamicObjectUtil.getDynamicObjectLongValue(expenseObject.get("orgid")));
        param.setStatus(expenseObject.getString("status"));
        param.setBussinSysBillStatus(expenseObject.getString("bussinsysbillstatus"));

        String expenseId = param.getExpenseId();
        // One new transaction covers attachment, relation, voucher and invoice changes; any
        // Throwable marks it for rollback and is rethrown, so a failed repeat check leaves the old
        // relations in place.
        try (TXHandle h = TX.requiresNew()) {
            try {
                //如果前端想覆盖查询的附件，则覆盖
                if (UpdateInvoiceAndAttachTypeEnum.ATTACHMENT_UPDATE_TYPE_COVER.getCode()
                        .equals(param.getAttachmentUpdateType())) {
                    // Attachment relations are replaced only when the attachment update type asks
                    // for cover; any other value leaves them as they are.
                    updateAttachV2(param);
                }

                // Stays null when invoices are not rebuilt, so updateExpenseAmount then falls back
                // to the bill totals in the DTO.
                JSONObject saveRelationRtn = null;
                // 删除原有票据
                if (UpdateInvoiceAndAttachTypeEnum.INVOICE_UPDATE_TYPE_COVER.getCode()
                        .equals(param.getInvoiceUpdateType())) {
                    // In invoice cover mode the request's invoice list fully replaces the bill's
                    // relations; other modes skip straight to saving the header.
                    List<ExpenseInvoiceDTO> invoiceList = param.getInvoiceList();
                    List<String> delteSerialList = null;
                    // An empty list removes every relation, drops voucher links for the removed
                    // serials, saves the header and refreshes those invoices, then returns early,
                    // so the cover relation saving at the end of the method is not reached on this
                    // path.
                    if (CollectionUtils.isEmpty(invoiceList)) {
                        // 发票列表为空时删除原有关联发票
                        delteSerialList = deleteExpense(param, false);
                        if (!CollectionUtils.isEmpty(delteSerialList)) {
                            deleteBillVoucher(param, delteSerialList);
                        }

                        expenseObject.set("billupdatetime", param.getUpdateTime());
                        expenseObject.set("update_time", new Date());
                        updateExpenseAmount(param, expenseObject, saveRelationRtn);
                        SaveServiceHelper.save(new DynamicObject[] { expenseObject });

                        updateInvoiceMain(delteSerialList, null);
                        //保存后回调扩展服务
                        saveCallBack("save", param, null, delteSerialList);
                        InvoiceImageNotifyService.imageNotify(param);
                        return;
                    }
                    // 查询原有关联发票及报销金额
                    DynamicObjectCollection hisCollection =
                            QueryServiceHelper.query("rim_expense_relation", "serial_no,expense_amount",
                                    new QFilter[] { idfilter });
                    // Keyed by serial number so each incoming invoice can be matched to its
                    // previously stored expense amount.
                    Map<String, DynamicObject> hisInvoiceMap = new HashMap<>(8);
                    if (!CollectionUtils.isEmpty(hisCollection)) {
                        hisCollection.forEach(s -> hisInvoiceMap.put(s.getString("serial_no"), s));
                        hisCollection.clear();
                    }

                    List<String> serialList = new ArrayList<>(invoiceList.size());
                    List<String> verifyList = new ArrayList<>(invoiceList.size());
                    Map<String, ExpenseInvoiceDTO> invoiceDtoMap = new HashMap<>(invoiceList.size());
                    Map<String, Boolean> serialRepeatMap = new HashMap<>(invoiceList.size());

                    // 校验是否重复
                    for (ExpenseInvoiceDTO invoiceDto : invoiceList) {
                        String serialNo = invoiceDto.getSerialNo();
                        serialList.add(serialNo);
                        invoiceDtoMap.put(serialNo, invoiceDto);
                        serialRepeatMap.put(serialNo, invoiceDto.isAllowRepeat());

                        DynamicObject retObj = hisInvoiceMap.get(serialNo);
                        if (retObj == null) {
                            verifyList.add(serialNo);
                            continue;
                        }

                        //（新传入invoiceList中的金额==原金额）那么该发票被认为历史 就不需要再进行金额的校验了
                        BigDecimal expenseAmount = BigDecimalUtil.transDecimal(retObj.get("expense_amount"));
                        if (BigDecimalUtil.transDecimal(invoiceDto.getExpenseAmount()).compareTo(expenseAmount) != 0) {
                            verifyList.add(serialNo);
                        }
                    }

                    Map<String, Object> verifyParam = new HashMap<>(4);
                    verifyParam.put("orgId", param.getOrgId());
                    verifyParam.put("billType", param.getExpenseType());
                    // A request-level allow-repeat flag skips the org's verify configuration;
                    // otherwise repeat reimbursement is allowed unless the configured
                    // repeat_expense value is "0".
                    Boolean allowRepeat = Boolean.FALSE;
                    if (param.isAllowRepeat()) {
                        allowRepeat = Boolean.TRUE;
                        //如果发票维度以及设置了允许重复使用，那么单据维度就不在重复校验
                    } else {
                        JSONObject verifyConfig = VerifyService.getVerfifyConfig(verifyParam);
                        allowRepeat = !"0".equals(verifyConfig.getString("repeat_expense"));//是否允许重报销：allowRepeat
                    }

                    List<String> deleteExpenseId = new ArrayList<>(8);
                    // Loads every bill's relations for the serials under check, including this
                    // bill's own, so verifyRepeat can tell its own rows from other bills' rows.
                    QFilter filter = new QFilter("serial_no", QCP.in, verifyList);
                    DynamicObjectCollection collection =
                            QueryServiceHelper.query("rim_expense_relation", RELATION_FILEDS, new QFilter[] { filter });

                    Map<String, Map<String, Object>> invoiceInfoMap = getMainDynamicObjectMap(serialList);
                    List<String> savedSerialNo = Lists.newArrayList();
                    // With no existing relations, or when the stored status is "1" (the draft
                    // status per the code's comments), the old relations are dropped and recreated
                    // without a repeat check; otherwise verifyRepeat may throw before anything is
                    // deleted.
                    if (CollectionUtils.isEmpty(collection) || "1".equals(param.getStatus())) {
                        //原单据全部删除，再新增
                        delteSerialList = deleteExpense(param, false);
                        if (!CollectionUtils.isEmpty(delteSerialList)) {
                            deleteBillVoucher(param, delteSerialList);
                        }
                        saveRelationRtn = newExpenseRelation(param, serialList, invoiceInfoMap);
                    } else {
                        //校验重复后删除原关联，再新增
                        verifyRepeat(param, invoiceList, serialRepeatMap, allowRepeat, deleteExpenseId, collection,
                                invoiceInfoMap);
                        delteSerialList = deleteExpense(param, false);
                        if (!CollectionUtils.isEmpty(delteSerialList)) {
                            deleteBillVoucher(param, delteSerialList);
                        }
                        saveRelationRtn = newExpenseRelation(param, serialList, invoiceInfoMap);
                    }
                    // Sets invoice_count and original_state from invoiceInfoMap, which only holds
                    // serials found in rim_invoice for the current tenant.
                    setOriginalState(invoiceInfoMap, expenseObject);
                    //删除aws来源的单据关联
                    deleteAwsBill(deleteExpenseId);

                    if (saveRelationRtn != null) {
                        // Only serials that newExpenseRelation actually saved are bound to the
                        // bill's existing vouchers below.
                        savedSerialNo = ListUtils.parseList(saveRelationRtn.getJSONArray("savedSerialNos"), String.class);
                    }
                    // Example: new [A,B], removed [B,C]. delSerialList becomes [C] (dropped for
                    // good) and serialList grows to [A,B,B,C], so updateInvoiceMain refreshes both
                    // kept and dropped invoices.
                    List<String> addSerialList = new ArrayList<>(serialList);
                    List<String> delSerialList = null;
                    if (!CollectionUtils.isEmpty(delteSerialList)) {
                        delSerialList = new ArrayList<>(delteSerialList);
                        delSerialList.removeAll(serialList);
                        serialList.addAll(delteSerialList);
                    }
                    // Runs after all relation writes because updateInvoiceMain re-reads
                    // rim_expense_relation to rebuild each invoice's state.
                    updateInvoiceMain(serialList, invoiceDtoMap);
                    if (delSerialList != null) {
                        // What is left are serials no longer on the bill; their attachment
                        // relations for this expense id are removed.
                        delSerialList.removeAll(addSerialList);
                        //删除单据已经不存在的发票的附件关联关系
                        deleteInvoiceAttach(delSerialList, expenseId);
                    }
                    //将新保存的发票绑定到单据已有的凭证
                    bindBillVoucher2NewInvoice(param, savedSerialNo);
                    // The extension callback gets the full current serial list as added and the
                    // dropped serials as removed.
                    saveCallBack("save", param, addSerialList, delSerialList);
                    //更新组织
                    updateInvoiceOrg(param);
                    // Refreshes the cached pushed-invoice data for this bill after its relations
                    // change.
                    FpzsMainService.cacheFpzsPushInvoices(expenseId, param.getEntityId(), param.getResource(), null);
                }
                // Header timestamps and amounts are saved for every invoice update type, including
                // when invoices were not touched.
                expenseObject.set("billupdatetime", param.getUpdateTime());
                expenseObject.set("update_time", new Date());
                updateExpenseAmount(param, expenseObject, saveRelationRtn);
                // Saved after updateExpenseAmount, which prefers the DTO's bill totals and
                // otherwise uses the sums returned by newExpenseRelation.
                SaveServiceHelper.save(new DynamicObject[] { expenseObject });
                // 覆盖处理封面关联表
                coverService.saveCoverRelation(param);

                // 发送消息通知，通知影像同步信息
                InvoiceImageNotifyService.imageNotify(param);
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 【保存】数据单笔保存
     *
     * @param param {单据信息}
     */
    public void saveSingle(ExpenseDTO param) {
        // Same routing as save, but the no-invoice branch runs without opening its own
        // transaction; saveBillHasInvoice always opens one.
        if (param.getResource() == null) {
            param.setResource(" ");
        }

        List<ExpenseInvoiceDTO> invoiceList = param.getInvoiceList();
        if (CollectionUtils.isEmpty(invoiceList)) {
            saveBillNotInvoice(param);
            return;
        }

        saveBillHasInvoice(param, invoiceList);
    }

    /**
     * Replaces every attachment relation of this expense id with one per requested attachment
     * number that exists in rim_attach; repeated numbers keep the first DTO. A relation with a
     * serial number is type 2 (invoice attachment), otherwise type 1. Non-empty DTO name, remark,
     * url and type overwrite the attachment record, and the bill's attachment cache is refreshed
     * at the end.
     */
    private void updateAttachV2(ExpenseDTO param) {
        String expenseId = param.getExpenseId();
        QFilter billFilter = new QFilter("expense_id", QCP.equals, expenseId);
        // The delete filter is expense_id only, so relations of that id are removed whatever their
        // entity or resource.
        delete("rim_attach_relation", billFilter.toArray());

        List<ExpenseAttachDTO> attachDTOList = param.getAttachDTOList();
        if (CollectionUtils.isEmpty(attachDTOList)) {
            return;
        }

        Map<String, ExpenseAttachDTO> attachDTOMap = new HashMap<>(attachDTOList.size());
        List<String> attachNos = new ArrayList<>(attachDTOList.size());
        for (ExpenseAttachDTO expenseAttachDTO : attachDTOList) {
            String attachNo = expenseAttachDTO.getAttachNo();
            if (!CollectionUtils.isEmpty(attachNos) && attachNos.contains(attachNo)) {
                continue;
            }
            attachNos.add(attachNo);
            attachDTOMap.put(attachNo, expenseAttachDTO);
        }

        QFilter attNosFilter = new QFilter("attach_no", QCP.in, attachNos);
        AttachQueryService attachQueryService = new AttachQueryService();
        DynamicObject[] attachObjs = attachQueryService.loadByFilterOrderBy(attNosFilter, null);
        // If none of the numbers exist, the old relations stay deleted and no new ones are made.
        if (ObjectUtils.isEmpty(attachObjs)) {
            return;
        }
        List<DynamicObject> attachRelationList = new ArrayList<>(attachObjs.length);
        List<DynamicObject> updateAttach = new ArrayList<>(attachObjs.length);
        for (DynamicObject attachObj : attachObjs) {
            boolean update = false;
            String attachNo = attachObj.getString("attach_no");
            ExpenseAttachDTO attachDTO = attachDTOMap.get(attachNo);
            if (attachDTO == null) {
                continue;
            }
            DynamicObject item = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
            String serialNo = attachDTO.getSerialNo();
            item.set("relation_type", 1);//票面附件
            if (!StringUtils.isEmpty(serialNo)) {
                item.set("relation_type", 2);//发票附件
            }
            item.set("attach_id", String.valueOf(attachObj.getLong("id")));
            item.set("expense_id", expenseId);
            item.set("relation_id", serialNo);
            attachRelationList.add(item);
            if (StringUtils.isNotEmpty(attachDTO.getAttachName())) {
                attachObj.set("attach_name", attachDTO.getAttachName());
                update = true;
            }
            if (StringUtils.isNotEmpty(attachDTO.getAttachRemark())) {
                attachObj.set("remark", attachDTO.getAttachRemark());
                update = true;
            }
            if (StringUtils.isNotEmpty(attachDTO.getAttachUrl())) {
                attachObj.set("attach_url", attachDTO.getAttachUrl());
                update = true;
            }
            if (StringUtils.isNotEmpty(attachDTO.getAttachType())) {
                attachObj.set("attach_type", attachDTO.getAttachType());
                update = true;
            }
            // Only changed attachment records are saved, each stamped with a new update time.
            if (update) {
                attachObj.set("update_time", new Date());
                updateAttach.add(attachObj);
            }
        }

        if (!CollectionUtils.isEmpty(updateAttach)) {
            SaveServiceHelper.save(updateAttach.toArray(new DynamicObject[updateAttach.size()]));
        }
        if (!CollectionUtils.isEmpty(attachRelationList)) {
            SaveServiceHelper.save(attachRelationList.toArray(new DynamicObject[attachRelationList.size()]));
        }
        attachQueryService.cacheFpzsAttach(param.getExpenseId(), param.getEntityId(), param.getResource(), null);
    }

    /**
     * 删除aws来源的单据关联数据
     *
     * @param deleteExpenseId
     */
    private void deleteAwsBill(List<String> deleteExpenseId) {
        // Removes relation rows from the "aws" resource for bill ids that verifyRepeat found to be
        // the same bill as the current one, so that bill's invoices are not held by two relation
        // sets.
        if (CollectionUtils.isEmpty(deleteExpenseId)) {
            return;
        }
        QFilter expenseIdfilter = new QFilter("expense_id", QCP.in, deleteExpenseId);
        QFilter resourcefilter = new QFilter("resource", QCP.equals, "aws");
        delete("rim_expense_relation", new QFilter[] { expenseIdfilter, resourcefilter });
    }

    /**
     * 状态更新，单据删除状态时删除单据，否则修改expense与expense relation状态
     *
     * @param param {单据信息}
     */
    public void statusUpdate(ExpenseDTO param) {
        // Only business statuses accepted as status updates pass; the value is then mapped to the
        // internal expense status.
        String bussinSysBillStatus = param.getBussinSysBillStatus();
        if (!BussinSysBillStatusEnum.isBillStatusUpdateStatus(bussinSysBillStatus)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("参数“系统单据状态”数据错误。", "ExpenseService_13", "imc-rim-common", new Object[0]));
        }
        String status = BussinSysBillStatusEnum.convertExpenseStatus(bussinSysBillStatus);

        // Posting to accounts needs at least one voucher, since saveBillVoucher below writes them.
        if (BussinSysBillStatusEnum.BILL_POSTED_TO_ACCOUNTS.getCode().equals(bussinSysBillStatus)
                && CollectionUtils.isEmpty(param.getVoucherList())) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("单据入账，“凭证内容”不能为空。", "ExpenseService_16", "imc-rim-common", new Object[0]));
        }
        param.setStatus(status);
        //校验单据是否存在
        QFilter idfilter = getExpenseRelationQFilter(param, "expense_id", "entityid", "resource");
        // The bill must already exist; the same combined expense_id and entity or resource filter
        // is used as in billUpdate.
        List<Object> list = QueryServiceHelper.queryPrimaryKeys("rim_expense", new QFilter[] { idfilter }, "id", 5);
        if (CollectionUtils.isEmpty(list)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("单据不存在，请核对后再提交。", "ExpenseService_15", "imc-rim-common", new Object[0]));
        }
        // Deletion, relation updates, voucher writes and invoice refreshes share one transaction
        // that is rolled back on any Throwable.
        try (TXHandle h = TX.requiresNew()) {
            try {
                //如果是单据删除，不更新单据信息，直接删除单据
                if (BussinSysBillStatusEnum.BILL_DELETED.getCode().equals(bussinSysBillStatus)) {
                    // 删除凭证
                    deleteBillVoucherRelation(param);

                    // 删除单据以及关联关系
                    List<String> delSerialNos = deleteExpense(param, true);
                    updateInvoiceMain(delSerialNos, null);
                    return;
                }
                //查询单据信息，设置组织id
                DynamicObject expenseObject = BusinessDataServiceHelper.loadSingle(list.get(0), "rim_expense");
                // The status stored before this update decides below whether a repeat check is
                // needed.
                String preExpenseStatus = expenseObject.getString("status");
                param.setOrgId(DynamicObjectUtil.getDynamicObjectLongValue(expenseObject.get("orgid")));
                expenseObject.set("billupdatetime", param.getUpdateTime());
                expenseObject.set("status", param.getStatus());
                expenseObject.set("bussinsysbillstatus", bussinSysBillStatus);
                expenseObject.set("update_time", new Date());

                DynamicObjectCollection relations =
                        QueryServiceHelper.query("rim_expense_relation", "id,serial_no", new QFilter[] { idfilter });
                List<ExpenseInvoiceDTO> invoiceList = param.getInvoiceList();
                List<String> serialList = new ArrayList<>(8);
                if (!CollectionUtils.isEmpty(relations)) {
                    Map<String, ExpenseInvoiceDTO> invoiceDTOMap = new HashMap<>(8);
                    Set<String> savedSerialNo = new HashSet<>(8);
                    Map<String, Boolean> serialRepeatMap = new HashMap<>(8);
                    // Request invoices are keyed by serial; a repeated serial keeps its first DTO
                    // and its allow-repeat flag.
                    if (invoiceList != null) {
                        for (ExpenseInvoiceDTO invoiceDto : invoiceList) {
                            if (!CollectionUtils.isEmpty(savedSerialNo)
                                    && savedSerialNo.contains(invoiceDto.getSerialNo())) {
                                continue;
                            }
                            savedSerialNo.add(invoiceDto.getSerialNo());
                            invoiceDTOMap.put(invoiceDto.getSerialNo(), invoiceDto);
                            serialRepeatMap.put(invoiceDto.getSerialNo(), invoiceDto.isAllowRepeat());
                        }
                    }

                    // Relation ids are reloaded as full objects later so status and amounts can be
                    // changed and saved.
                    Object[] ids = relations.stream().map(s -> s.get("id")).toArray();

                    Set<String> serialNos =
                            relations.stream().map(s -> s.getString("serial_no")).collect(Collectors.toSet());

                    Map<String, Object> verifyParam = new HashMap<>(4);
                    verifyParam.put("orgId", param.getOrgId());
                    verifyParam.put("billType", param.getExpenseType());
                    Boolean allowRepeat = Boolean.FALSE;
                    if (param.isAllowRepeat()) {
                        allowRepeat = Boolean.TRUE;
                        //如果发票维度以及设置了允许重复使用，那么单据维度就不在重复校验
                    } else {
                        JSONObject verifyConfig = VerifyService.getVerfifyConfig(verifyParam);
                        allowRepeat = !"0".equals(verifyConfig.getString("repeat_expense"));//是否允许重报销：allowRepeat
                    }
                    List<String> deleteExpenseId = new ArrayList<>(8);
                    QFilter filter = new QFilter("serial_no", QCP.in, serialNos);
                    DynamicObjectCollection collection =
                            QueryServiceHelper.query("rim_expense_relation", RELATION_FILEDS, new QFilter[] { filter });
                    // The repeat check runs over the serials already linked to the bill, not over
                    // the request list; a serial missing from the request gets a placeholder DTO
                    // with only the serial, so calculationUsedAmount compares the invoice total
                    // against what remains.
                    List<ExpenseInvoiceDTO> invoiceListVerify = new ArrayList<>(relations.size());
                    for (String serialNo : serialNos) {
                        ExpenseInvoiceDTO invoiceDTO = invoiceDTOMap.get(serialNo);
                        if (invoiceDTO == null) {
                            invoiceDTO = new ExpenseInvoiceDTO();
                            invoiceDTO.setSerialNo(serialNo);
                        }
                        invoiceListVerify.add(invoiceDTO);
                    }

                    Map<String, Map<String, Object>> invoiceInfoMap = getMainDynamicObjectMap(serialNos);
                    // The repeat check runs only when leaving an empty or "1" status for another
                    // status. Example: "1" to "2" is checked, "2" to "3" is not, "1" to "1" is
                    // not.
                    if (((StringUtils.isEmpty(preExpenseStatus) || "1".equals(preExpenseStatus))
                            && !"1".equals(param.getStatus()))) {
                        verifyRepeat(param, invoiceListVerify, serialRepeatMap, allowRepeat, deleteExpenseId, collection,
                                invoiceInfoMap);
                    }

                    //删除aws来源的单据关联
                    deleteAwsBill(deleteExpenseId);

                    // Relations whose serial has no rim_invoice row for this tenant are left
                    // unchanged in the loop below.
                    Map<String, Map<String, Object>> serialMainMap = getMainDynamicObjectMap(serialNos);
                    DynamicObject[] relationObjs =
                            BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("rim_expense_relation"));
                    for (DynamicObject dynamicObject : relationObjs) {
                        String serialNo = dynamicObject.getString("serial_no");
                        Map<String, Object> mainObj = serialMainMap.get(serialNo);
                        ExpenseInvoiceDTO invoiceDTO = invoiceDTOMap.get(serialNo);
                        // With a request DTO the relation is fully rebuilt, including amount
                        // validation; without one only status, business status and, for full-pay
                        // flag "01", the invoice total as expense amount are set.
                        if (mainObj != null) {
                            if (invoiceDTO != null) {
                                updateReletionBussinValue(param, invoiceDTO, mainObj, dynamicObject);
                            } else {
                                //单据维度没有传递发票上送信息,只更新单据状态信息
                                dynamicObject.set("status", param.getStatus());
                                dynamicObject.set("bussinsysbillstatus", param.getBussinSysBillStatus());
                                if ("01".equals(param.getFullPayFlag())) {
                                    dynamicObject.set("expense_amount", mainObj.get("total_amount"));
                                }
                            }
                            dynamicObject.set("update_time", new Date());
                        }
                    }
                    // 保存报销entry关系
                    saveInvoiceReimEntry(serialNos, param);

                    SaveServiceHelper.save(relationObjs);
                    SaveServiceHelper.save(new DynamicObject[] { expenseObject });
                    serialList = new ArrayList<>(serialNos);
                    // Serials come from the stored relations, so invoices are refreshed even when
                    // the request carried no invoice list.
                    updateInvoiceMain(serialList, null);
                    updateInvoiceOrg(param);
                } else {
                    // A bill with no relations only has its header saved.
                    SaveServiceHelper.save(new DynamicObject[] { expenseObject });
                }

                // 单据入账，保存凭证
                saveBillVoucher(param);
                // 清空原有凭证关联关系
                deleteBillVoucherRelation(param);

                // Passes the relation serials as added and an empty removed list; serialList stays
                // empty when the bill has no relations.
                saveCallBack("save", param, serialList, Lists.newArrayList());
                FpzsMainService.cacheFpzsPushInvoices(param.getExpenseId(), param.getEntityId(), param.getResource(), null);

                // 发送消息通知，通知影像同步信息
                InvoiceImageNotifyService.imageNotify(param);
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 删除单据凭证关联
     */
    private void deleteBillVoucher(ExpenseDTO param, List<String> serialNos) {
        DynamicObjectCollection collect = getBillVouchers(param);
        if (CollectionUtils.isEmpty(collect)) {
            return;
        }

        VoucherService voucherService = new VoucherService();
        Map<String, Object> voucherParam = new HashMap<>(8);
        voucherParam.put("resource", param.getResource());
        voucherParam.put("serialNoArray", serialNos);//for delete voucher
        for (DynamicObject dynamicObject : collect) {
            voucherParam.put("vouchId", dynamicObject.getString("vouchid"));
            voucherService.deleteVoucherContent(voucherParam);
        }
    }

    /**
     * 删除单据凭证关联
     */
    private void deleteBillVoucherRelation(ExpenseDTO param) {
        // Leaves vouchers alone unless the business status is one whose vouchers must be dropped.
        if (!BussinSysBillStatusEnum.isDeleteVoucherStatus(param.getBussinSysBillStatus())) {
            return;
        }
        deleteBillVoucher(param, null);
    }

    /**
     * 将single保存的发票，绑定至已存在的凭证信息
     * 会计核算的单据，绑定合并凭证
     *
     * @param param
     * @param serialNoList
     */
    private void bindBillVoucher2NewInvoice(ExpenseDTO param, List<String> serialNoList) {
        // Only for bills posted to accounts: newly saved serials are attached to each voucher
        // already linked to the bill, re-sending that voucher's id, number, resource, account date
        // (formatted yyyy-MM-dd) and account time.
        if (!BussinSysBillStatusEnum.BILL_POSTED_TO_ACCOUNTS.getCode().equals(param.getBussinSysBillStatus())) {
            return;
        }
        if (CollectionUtils.isEmpty(serialNoList)) {
            return;
        }

        DynamicObjectCollection collect = getBillVouchers(param);
        if (CollectionUtils.isEmpty(collect)) {
            return;
        }

        VoucherService voucherService = new VoucherService();
        for (DynamicObject dynamicObject : collect) {
            Map<String, Object> voucherParam = new HashMap<>(8);
            JSONObject voucherInfo = new JSONObject();
            voucherInfo.put("vouchId", dynamicObject.getString("vouchid"));
            voucherInfo.put("vouchNo", dynamicObject.getString("vouch_no"));
            voucherInfo.put("resource", dynamicObject.getString("resource"));
            voucherInfo.put("accountDate",
                    DynamicObjectUtil.fieldToString(dynamicObject.get("account_date"), "yyyy-MM-dd"));
            voucherInfo.put("accountTime", dynamicObject.getDate("account_time"));
            voucherParam.put("voucherInfo", voucherInfo);
            voucherParam.put("serialNoArray", serialNoList);//for map voucher
            voucherService.saveVoucherContent(voucherParam);
        }
    }

    /**
     * 通过单据id获取单据与凭证关联数据
     *
     * @param param
     * @return
     */
    private DynamicObjectCollection getBillVouchers(ExpenseDTO param) {
        // Bill-level voucher links are those with bill_type "1", matched on bill id and resource.
        QFilter idFilter = new QFilter("billid", QCP.equals, param.getExpenseId()).and("bill_type", QCP.equals, "1");
        QFilter resourceFilter = new QFilter("resource", QCP.equals, param.getResource());
        return QueryServiceHelper.query("rim_vouch_relation",
                "id,bill_type,billid,vouchid,account_time,vouch_no,resource,account_date",
                new QFilter[] { idFilter, resourceFilter });
    }

    /**
     * 单据入账，保存凭证内容至凭证中间表
     *
     * @param param
     */
    private void saveBillVoucher(ExpenseDTO param) {
        // Each voucher DTO is serialized to JSON and saved against a one-element array holding
        // this bill's id; a null voucher list saves nothing.
        if (!BussinSysBillStatusEnum.BILL_POSTED_TO_ACCOUNTS.getCode().equals(param.getBussinSysBillStatus())) {
            return;
        }
        List<ExpenseVoucherDTO> voucherList = param.getVoucherList();
        if (voucherList == null) {
            return;
        }
        VoucherService voucherService = new VoucherService();
        for (ExpenseVoucherDTO voucherDTO : voucherList) {
            Map<String, Object> voucherParam = new HashMap<>(8);
            String json = SerializationUtils.toJsonString(voucherDTO);
            JSONObject voucherInfo = JSONObject.parseObject(json);
            JSONArray expenseIdArray = new JSONArray();
            expenseIdArray.add(param.getExpenseId());
            voucherParam.put("voucherInfo", voucherInfo);
            voucherParam.put("expenseIdArray", expenseIdArray);//for map voucher
            voucherService.saveVoucherContent(voucherParam);
        }
    }

    /**
     * Loads this tenant's invoice heads for the serials into serial-keyed maps used for amount
     * checks and new relations. For invoice types that carry a currency, total and tax amounts are
     * formatted with that currency's amount precision and parsed back, so later comparisons use
     * amounts at that precision. Serials without a head are simply absent from the result.
     */
    public Map<String, Map<String, Object>> getMainDynamicObjectMap(Collection<String> serialNos) {
        QFilter tenantFilter = new QFilter("tenant_no", QCP.equals, TenantUtils.getTenantNo());
        QFilter serialFilter = new QFilter("serial_no", QCP.in, serialNos);

        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice",
                "id,invoice_code,invoice_type.id as invoice_type,invoice_no,check_status,total_amount,total_tax_amount,serial_no,original_state,currencyid",
                new QFilter[] { tenantFilter, serialFilter });
        Map<String, Map<String, Object>> serialMap = new HashMap<>(collection.size());
        for (DynamicObject dynamicObject : collection) {
            Map<String, Object> dynamicObjectMap = DynamicObjectUtil.dynamicObject2Map(dynamicObject);
            serialMap.put(dynamicObject.getString("serial_no"), dynamicObjectMap);
            Long invoiceType = dynamicObject.getLong("invoice_type");
            //如果发票类型含有币别的区分处理
            if (InputInvoiceTypeEnum.containCurrencyId(invoiceType)) {
                long currencyId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("currencyid"));
                int precision = CurrencyUtils.getAmtPrecision(currencyId);
                String format = CurrencyUtils.getFormatByPrecision(precision);
                Object totalAmount = dynamicObjectMap.get("total_amount");
                String totalAmountStr = DynamicObjectUtil.fieldToString(totalAmount, format);
                dynamicObjectMap.put("total_amount", BigDecimalUtil.transDecimal(totalAmountStr));
                Object totalTaxAmount = dynamicObjectMap.get("total_tax_amount");
                String totalTaxAmountStr = DynamicObjectUtil.fieldToString(totalTaxAmount, format);
                dynamicObjectMap.put("total_tax_amount", BigDecimalUtil.transDecimal(totalTaxAmountStr));
            }
        }
        return serialMap;
    }

    /**
     * 保存单据信息
     * 
     * @param param 单据数据
     */
    public void save(ExpenseDTO param) {
        // No invoices means only the header and attachments are saved, inside a new transaction;
        // with invoices, saveBillHasInvoice opens its own transaction.
        if (param.getResource() == null) {
            param.setResource(" ");
        }

        List<ExpenseInvoiceDTO> invoiceList = param.getInvoiceList();
        if (CollectionUtils.isEmpty(invoiceList)) {
            try (TXHandle h = TX.requiresNew()) {
                try {
                    saveBillNotInvoice(param);
                } catch (Throwable e) {
                    h.markRollback();
                    throw e;
                }
            }
            return;
        }

        saveBillHasInvoice(param, invoiceList);
    }

    /**
     * Saves a bill that carries invoices: stamps each DTO, resolves whether repeat reimbursement
     * is allowed, then in one transaction moves the original bill's links, checks repeats,
     * replaces relations, saves attachments and vouchers, refreshes invoices, fires callbacks and
     * optionally notifies the aws side. Any Throwable inside rolls everything back.
     */
    private void saveBillHasInvoice(ExpenseDTO param, List<ExpenseInvoiceDTO> invoiceList) {
        List<String> serialList = new ArrayList<>(invoiceList.size());
        Map<String, ExpenseInvoiceDTO> invoiceDtoMap = new HashMap<>(invoiceList.size());
        Map<String, Boolean> serialRepeatMap = new HashMap<>(invoiceList.size());

        Long outerOrgId = getOuterOrgId(param);

        for (ExpenseInvoiceDTO invoiceDto : invoiceList) {
            // Each DTO carries the outer org, bill id and bill number so getTargetOrgId and
            // saveExpenseDFLog can use them later. A repeated serial stays twice in serialList,
            // while the maps keep its last DTO.
            invoiceDto.setOuterOrgId(outerOrgId);
            invoiceDto.setExpenseId(param.getExpenseId());
            invoiceDto.setExpenseNum(param.getExpenseNum());

            serialList.add(invoiceDto.getSerialNo());
            invoiceDtoMap.put(invoiceDto.getSerialNo(), invoiceDto);
            serialRepeatMap.put(invoiceDto.getSerialNo(), invoiceDto.isAllowRepeat());
        }

        Map<String, Object> verifyParam = new HashMap<>(4);
        verifyParam.put("orgId", param.getOrgId());
        verifyParam.put("billType", param.getExpenseType());

        // A request-level allow-repeat flag wins; otherwise repeat reimbursement is allowed unless
        // the org's repeat_expense setting is "0".
        Boolean allowRepeat = Boolean.FALSE;
        if (param.isAllowRepeat()) {
            allowRepeat = Boolean.TRUE;
            //如果发票维度以及设置了允许重复使用，那么单据维度就不在重复校验
        } else {
            JSONObject verifyConfig = VerifyService.getVerfifyConfig(verifyParam);
            allowRepeat = !"0".equals(verifyConfig.getString("repeat_expense"));//是否允许重报销：allowRepeat
        }

        List<String> deleteSerialList = null;
        List<String> origSerialList = null;
        List<String> deleteExpenseId = new ArrayList<>(8);
        try (TXHandle h = TX.requiresNew()) {
            try {
                //把原单据关联的发票信息改到当前单据
                origSerialList = updateInvoiceByOriginalId(param, serialList);
                QFilter filter = new QFilter("serial_no", QCP.in, serialList);
                DynamicObjectCollection collection =
                        QueryServiceHelper.query("rim_expense_relation", RELATION_FILEDS, new QFilter[] { filter });

                Map<String, Map<String, Object>> invoiceInfoMap = getMainDynamicObjectMap(serialList);
                // All three branches end by dropping this bill's relations and writing new ones;
                // only the last runs verifyRepeat, which throws before anything is deleted when an
                // invoice would be overused. The first branch applies when no bill links any of
                // the serials; the second when the status is "1".
                if (CollectionUtils.isEmpty(collection)) {
                    //直接新增
                    deleteSerialList = deleteExpense(param, false);
                    newExpense(param, serialList, invoiceInfoMap);
                } else if ("1".equals(param.getStatus())) {
                    //原单据全部删除，再新增
                    deleteSerialList = deleteExpense(param, false);
                    newExpense(param, serialList, invoiceInfoMap);
                } else {
                    //校验重复后删除原关联，再新增
                    verifyRepeat(param, invoiceList, serialRepeatMap, allowRepeat, deleteExpenseId, collection,
                            invoiceInfoMap);
                    deleteSerialList = deleteExpense(param, false);
                    newExpense(param, serialList, invoiceInfoMap);
                }
                //删除aws来源的单据关联
                deleteAwsBill(deleteExpenseId);

                //put attachToExpense
                saveAttachmentRelation(param);

                // Example: new [A,B], removed [B,C]: delSerialList is [C] and serialList becomes
                // [A,B,B,C], so updateInvoiceMain refreshes invoices both kept and dropped.
                List<String> addSerialList = new ArrayList<>(serialList);
                List<String> delSerialList = null;
                if (!CollectionUtils.isEmpty(deleteSerialList)) {
                    delSerialList = new ArrayList<>(deleteSerialList);
                    delSerialList.removeAll(serialList);
                    serialList.addAll(deleteSerialList);
                }

                if (!origSerialList.isEmpty()) {
                    serialList.addAll(origSerialList);
                }

                //单据保存后直接入账情况，直接保存凭证信息
                if (param.isV2Flag()) {
                    saveBillVoucher(param);
                }

                //更新票据
                updateInvoiceMain(serialList, invoiceDtoMap);
                // After removing the current serials only dropped ones remain; their attachment
                // links and, for v2 calls, their voucher content are removed.
                if (deleteSerialList != null) {
                    deleteSerialList.removeAll(addSerialList);
                    //删除单据已经不存在的发票的附件关联关系
                    deleteInvoiceAttach(deleteSerialList, param.getExpenseId());

                    //单据保存后直接入账情况，删除凭证与单据的关联
                    if (param.isV2Flag()) {
                        deleteBillVoucher(param, deleteSerialList);
                    }
                }
                saveCallBack("save", param, addSerialList, delSerialList);
                updateInvoiceOrg(param);
                FpzsMainService.cacheFpzsPushInvoices(param.getExpenseId(), param.getEntityId(), param.getResource(), null);
                // 覆盖处理封面关联表
                coverService.saveCoverRelation(param);

                // 发送消息通知，通知影像同步信息
                InvoiceImageNotifyService.imageNotify(param);

                // The aws callback runs only when the callback_aws_status config is "1" (default
                // "0") and the request is not flagged as coming from aws; it gets every non-empty
                // serial in the request.
                String callBackFlag = ImcConfigUtil.getValue("rim_config", "callback_aws_status", "0");
                if ("1".equals(callBackFlag) && !param.isFromAwsFlag()) {
                    List<String> serialLists = new ArrayList<>(invoiceList.size());
                    List<ExpenseInvoiceDTO> invoiceList1 = param.getInvoiceList();
                    if (invoiceList1 != null && !invoiceList1.isEmpty()) {
                        for (ExpenseInvoiceDTO invoiceDto : invoiceList1) {
                            String serialNo = invoiceDto.getSerialNo();
                            if (StringUtils.isNotEmpty(serialNo)) {
                                serialLists.add(serialNo);
                            }
                        }
                    }
                    ExpenseRelationService service = new ExpenseRelationService();
                    service.callBackToAWS(serialLists, param, "save");
                }
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 获取outerOrgId
     *
     * @param param
     * @return
     */
    private Long getOuterOrgId(ExpenseDTO param) {
        // Returns the bill org when the request asks to update invoice orgs or save_update_org is
        // "1" and the org id is positive; otherwise 0, which getTargetOrgId treats as unset.
        String saveUpdateOrg = ImcConfigUtil.getValue("rim_config", "save_update_org");
        if (param.isUpdateInvoiceOrg() || "1".equals(saveUpdateOrg)) {
            Long orgId = param.getOrgId();
            if (orgId != null && orgId > 0) {
                return orgId;
            }
        }
        return 0L;
    }

    /**
     * Saves a bill without invoices: attachments first, then the header with no relations, then
     * drops any relations left from before and refreshes those invoices. With an empty map
     * setOriginalState finds 0 originals out of 0, which equals the size, so the header gets
     * original_state "1", invoice_count 0 and sign_count 0.
     */
    private void saveBillNotInvoice(ExpenseDTO param) {
        Map<String, Map<String, Object>> invoiceInfoMap = new HashMap<>(0);

        //put attachToExpense
        saveAttachmentRelation(param);

        //新增单据
        newExpense(param, null, invoiceInfoMap);

        //传了空的发票列表,删除已有关联的发票信息
        List<String> delteSerialList = deleteExpense(param, false);

        // A null serial list makes the original bill's relations move to this bill rather than be
        // deleted.
        List<String> origSerialList = updateInvoiceByOriginalId(param, null);
        if (delteSerialList != null && !delteSerialList.isEmpty()) {
            origSerialList.addAll(delteSerialList);
        }

        // 删除凭证关联
        if (param.isV2Flag() && !CollectionUtils.isEmpty(delteSerialList)) {
            deleteBillVoucher(param, delteSerialList);
        }
        if (!CollectionUtils.isEmpty(origSerialList)) {
            updateInvoiceMain(origSerialList, null);
        }

        FpzsMainService.cacheFpzsPushInvoices(param.getExpenseId(), param.getEntityId(), param.getResource(), null);
        saveCallBack("save", param, null, delteSerialList);
        // 覆盖处理封面关联表
        coverService.saveCoverRelation(param);

        // 发送消息通知，通知影像同步信息
        InvoiceImageNotifyService.imageNotify(param);

        String callBackFlag = ImcConfigUtil.getValue("rim_config", "callback_aws_status", "0");
        // Same aws callback rule as saveBillHasInvoice: config "1" and not from aws; the serial
        // list is usually empty here.
        if ("1".equals(callBackFlag) && !param.isFromAwsFlag()) {
            List<String> serialLists = new ArrayList<>();
            List<ExpenseInvoiceDTO> invoiceList1 = param.getInvoiceList();
            if (invoiceList1 != null && !invoiceList1.isEmpty()) {
                for (ExpenseInvoiceDTO invoiceDto : invoiceList1) {
                    String serialNo = invoiceDto.getSerialNo();
                    if (StringUtils.isNotEmpty(serialNo)) {
                        serialLists.add(serialNo);
                    }
                }
            }

            ExpenseRelationService service = new ExpenseRelationService();
            service.callBackToAWS(serialLists, param, "save");
        }
    }

    /**
     * Removes from doubleSet every serial whose requested amount fits in what is still available,
     * leaving only overused serials. Example: total 100, available 30; request 20 passes (30 is
     * not below 20), request 40 stays flagged. A null request amount is compared as the full
     * total, and absolute values are used so negative invoices compare by size. Serials with no
     * entry in usedAmountMap stay flagged.
     */
    private void calculationUsedAmount(List<ExpenseInvoiceDTO> invoiceList, Set<String> doubleSet,
            Map<String, Map<String, BigDecimal>> usedAmountMap) {
        Set<String> removeSet = new HashSet<>(8);
        for (ExpenseInvoiceDTO dto : invoiceList) {
            Map<String, BigDecimal> amountMap = usedAmountMap.get(dto.getSerialNo());
            if (amountMap != null) {
                BigDecimal expesneAmount = dto.getExpenseAmount();
                if (expesneAmount == null) {
                    expesneAmount = amountMap.get("totalAmount");
                }
                BigDecimal remainAmount = amountMap.get("availableAmount");
                if (remainAmount != null && remainAmount.abs().compareTo(expesneAmount.abs()) < 0) {
                    continue;
                }
                removeSet.add(dto.getSerialNo());
            }
        }
        if (!removeSet.isEmpty()) {
            doubleSet.removeAll(removeSet);
        }
    }

    /**
     * 计算发票已被其他单据使用的金额
     * 
     * @param existsExpenCollect 相同发票已经存在的报销单据关联
     * @param equalExpenseSet
     * @param invoiceInfoMap
     */
    private Map<String, Map<String, BigDecimal>> getInvoiceUsedAmount(DynamicObjectCollection existsExpenCollect,
            Set<String> equalExpenseSet, Map<String, Map<String, Object>> invoiceInfoMap) {
        // Builds a serial-keyed map of totalAmount, usedAmount and availableAmount: each known
        // invoice starts with nothing used, then rows of other bills add their usage through
        // getTotalExpenseAmount. Rows with status "1" are ignored, rows of the current bill (keys
        // in equalExpenseSet) are skipped, and bills found in each other's link lists add a
        // serial's usage only once.
        Map<String, Map<String, BigDecimal>> useAmountMap = new HashMap<>(8);
        for (Entry<String, Map<String, Object>> invoice : invoiceInfoMap.entrySet()) {
            Map<String, Object> invoiceInfo = invoice.getValue();
            Map<String, BigDecimal> useAmount = new HashMap<String, BigDecimal>(4);
            useAmount.put("totalAmount", BigDecimalUtil.transDecimal(invoiceInfo.get("total_amount")));
            useAmount.put("usedAmount", BigDecimal.ZERO);
            useAmount.put("availableAmount", useAmount.get("totalAmount"));
            useAmountMap.put(invoice.getKey(), useAmount);
        }
        Map<String, List<Map<String, String>>> linkBillMap = new HashMap<String, List<Map<String, String>>>(8);
        //单据关系梳理
        Map<String, List<DynamicObject>> serialNoGroupMap =
                (Map) existsExpenCollect.stream().collect(Collectors.groupingBy(t -> t.getString("serial_no")));
        Set<String> serialNoSet = new HashSet<>(8);
        for (Entry<String, List<DynamicObject>> entry : serialNoGroupMap.entrySet()) {
            List<DynamicObject> list = entry.getValue();
            if (CollectionUtils.isEmpty(list)) {
                continue;
            }
            list.removeIf(obj -> {
                return "1".equals(obj.getString("status"));
            });
            if (CollectionUtils.isEmpty(list)) {
                continue;
            }

            // A single other bill counts in full unless it is the current bill.
            if (list.size() == 1) {
                DynamicObject obj = list.get(0);
                if ("1".equals(obj.getString("status"))) {
                    continue;
                }
                String expenseId = obj.getString("expense_id");
                String entityid = obj.getString("entityid");
                String uKey = entityid + expenseId + obj.getString("resource");
                if (equalExpenseSet.contains(uKey)) {
                    continue;
                }
                String serialNo = obj.getString("serial_no");
                getTotalExpenseAmount(invoiceInfoMap, useAmountMap, obj, serialNo);
                serialNoSet.add(serialNo);
                continue;
            }

            for (DynamicObject obj : list) {
                String expenseId = obj.getString("expense_id");
                String entityid = obj.getString("entityid");
                String serialNo = obj.getString("serial_no");
                String uKey = entityid + expenseId + obj.getString("resource");
                if (equalExpenseSet.contains(uKey)) {//当前单据
                    continue;
                }
                // Linked bills are loaded once per entity+bill key and cached in linkBillMap for
                // the whole call, across serials.
                List<Map<String, String>> linkBills = linkBillMap.get(entityid + expenseId);
                if (linkBills == null) {
                    linkBills = loadBillLinkByMainTenant(entityid, expenseId);
                    linkBillMap.put(entityid + expenseId, linkBills);
                }

                if (!CollectionUtils.isEmpty(linkBills)) {
                    boolean linkBillsContains = false;
                    for (List<Map<String, String>> botpBills : linkBillMap.values()) {
                        for (Map<String, String> botpBill : botpBills) {
                            // The add inside the condition also marks the serial as counted on
                            // first sight, so a row is skipped only when some cached link list
                            // names this bill and the serial was already counted.
                            if (StringUtils.equals(entityid + expenseId,
                                    botpBill.get("entityId") + botpBill.get("billId"))
                                    && !serialNoSet.add(serialNo)) {
                                linkBillsContains = true;
                                break;
                            }
                        }
                        if (linkBillsContains) {
                            break;
                        }
                    }

                    if (linkBillsContains) {
                        continue;
                    }
                }

                //累加发票已使用金额
                getTotalExpenseAmount(invoiceInfoMap, useAmountMap, obj, serialNo);
                serialNoSet.add(serialNo);
            }
        }
        return useAmountMap;
    }

    /**
     * Adds one relation row's usage to a serial's running total. A row with use_type 1 and
     * availabilityremainamount not "0" adds its own expense_amount; any other row uses up the
     * whole invoice. The sum is capped at the total by absolute value. Example: total 100, used
     * 60, row adds 50: 110 is capped to 100, leaving 0; for total -100 the same case caps to -100.
     */
    private void getTotalExpenseAmount(Map<String, Map<String, Object>> invoiceInfoMap,
            Map<String, Map<String, BigDecimal>> useAmountMap, DynamicObject obj, String serialNo) {
        Map<String, Object> invoiceInfo = invoiceInfoMap.get(serialNo);
        Map<String, BigDecimal> useAmount = useAmountMap.get(serialNo);
        // A serial missing from the seeded map starts from zero used, with the invoice total or
        // zero if rim_invoice has no head for it.
        if (useAmount == null) {
            useAmount = new HashMap<String, BigDecimal>(2);
            useAmount.put("usedAmount", BigDecimal.ZERO);
            if (invoiceInfo != null) {
                useAmount.put("totalAmount", BigDecimalUtil.transDecimal(invoiceInfo.get("total_amount")));
            } else {
                useAmount.put("totalAmount", BigDecimal.ZERO);
            }
        }
        BigDecimal amount = useAmount.get("usedAmount");
        if (1 == obj.getInt("use_type") && !"0".equals(obj.getString("availabilityremainamount"))) {
            amount = amount.add(obj.getBigDecimal("expense_amount"));
        } else {
            amount = amount.add(useAmount.get("totalAmount"));
        }
        if (amount.abs().compareTo(useAmount.get("totalAmount").abs()) > 0) {
            amount = useAmount.get("totalAmount");
        }
        useAmount.put("usedAmount", amount);
        useAmount.put("availableAmount", useAmount.get("totalAmount").subtract(amount));
        useAmountMap.put(serialNo, useAmount);
    }

    /**
     * Throws PART_REPEAT when an invoice would be used beyond what other bills have left. Rows are
     * the current bill's when isEqual matches directly or through a linked bill; those keys go
     * into equalExpenseSet and matching aws rows are queued for deletion. Other bills' rows with a
     * non-empty status other than "1" flag their serial unless the request allows repeats for that
     * invoice.
     */
    private void verifyRepeat(ExpenseDTO param, List<ExpenseInvoiceDTO> invoiceList,
            Map<String, Boolean> serialRepeatMap, Boolean allowRepeat, List<String> deleteExpenseId,
            DynamicObjectCollection collection, Map<String, Map<String, Object>> invoiceInfoMap) {
        // The linked-bill list is stored on the DTO so isEqual can treat linked bills as the same
        // bill.
        Set<String> doubleSet = new HashSet<>();

        //将本单据关联的上下游单据查询出来设置到当前参数，然后比较
        loadBillLinkByMainTenant(param);

        Set<String> equalExpenseSet = new HashSet<>(8);//存储当前已有的expense
        for (DynamicObject obj : collection) {
            String status = obj.getString("status");
            String serialNo = obj.getString("serial_no");

            boolean idEqual = isEqual(param.getEntityId(), param.getExpenseId(), param.getResource(),
                    obj.getString("entityid"), obj.getString("expense_id"), obj.getString("resource"),
                    param.getBotpBillList());//判断param和原单据是否是同一个

            if (idEqual) {
                equalExpenseSet
                        .add(obj.getString("entityid") + obj.getString("expense_id") + obj.getString("resource"));
            }

            if (idEqual && "aws".equals(obj.getString("resource"))) {
                deleteExpenseId.add(obj.getString("expense_id"));
            }
            //其他单据，状态存在并且不为暂存
            if (idEqual || StringUtils.isEmpty(status) || "1".equals(obj.getString("status"))) {
                continue;
            }
            //判断发票重复标识
            Boolean isAllowRepeat = serialRepeatMap.get(serialNo);
            if (isAllowRepeat != null && isAllowRepeat) {
                continue;
            }
            doubleSet.add(serialNo);
        }

        //不允许重复报销,开始计算发串的发票金额是否重复
        if (!allowRepeat) {
            //获取发串已经使用的金额
            Map<String, Map<String, BigDecimal>> usedAmountMap =
                    getInvoiceUsedAmount(collection, equalExpenseSet, invoiceInfoMap);
            //开始计算和对比金额
            calculationUsedAmount(invoiceList, doubleSet, usedAmountMap);
            //最终剩余的发串就是重复的金额
            if (doubleSet.size() > 0) {
                // Only the first remaining serial is reported; the message carries its invoice
                // number and available amount, and the data carries code, number and serial.
                Iterator<String> iterator = doubleSet.iterator();
                if (iterator.hasNext()) {
                    String serialNo = iterator.next();
                    Map<String, Object> mainMap = invoiceInfoMap.get(serialNo);

                    String partRepeatStr = String.format(
                            ResManager.loadKDString("保存失败，发票“%1$s”使用金额大于剩余可用金额%2$s元。", "ExpenseService_8", "imc-rim-common", new Object[0]),
                            mainMap.get("invoice_no"),
                            DynamicObjectUtil.fieldToString(usedAmountMap.get(serialNo).get("availableAmount")));
                    JSONObject data = new JSONObject();
                    data.put("invoiceCode", mainMap.get("invoice_code"));
                    data.put("invoiceNo", mainMap.get("invoice_no"));
                    data.put("serialNo", mainMap.get("serial_no"));
                    throw new MsgException(ErrorType.PART_REPEAT.getCode(), partRepeatStr, data);
                }
            }
        }
    }

    /**
     * Tries a direct match first; failing that, each linked bill's entity and bill id are tried
     * with the current resource, so a relation owned by a linked bill counts as the current bill.
     */
    private boolean isEqual(String entityId1, String expenseId1, String resource1, String entityId2, String expenseId2,
            String resource2, List<Map<String, String>> botpBillList) {
        boolean equalResult = isEqual(entityId1, expenseId1, resource1, entityId2, expenseId2, resource2);
        if (!equalResult) {
            if (botpBillList == null || botpBillList.isEmpty()) {
                return equalResult;
            }

            for (Map<String, String> botpBill : botpBillList) {
                if (isEqual(botpBill.get("entityId"), botpBill.get("billId"), resource1, entityId2, expenseId2,
                        resource2)) {
                    return true;
                }
            }
            return false;
        }
        return equalResult;
    }

    /**
     * Null values are trimmed to empty first. Same bill id plus same resource matches; same id
     * with both entities present matches on entity. Otherwise each id is prefixed with its entity
     * and "_" unless it already starts with the entity. Example: ("E","100") against stored
     * ("E","E_100") becomes "E_100" on both sides and matches.
     */
    private boolean isEqual(String entityId1, String expenseId1, String resource1, String entityId2, String expenseId2,
            String resource2) {
        entityId1 = StringUtils.trimToEmpty(entityId1);
        expenseId1 = StringUtils.trimToEmpty(expenseId1);
        resource1 = StringUtils.trimToEmpty(resource1);

        entityId2 = StringUtils.trimToEmpty(entityId2);
        expenseId2 = StringUtils.trimToEmpty(expenseId2);
        resource2 = StringUtils.trimToEmpty(resource2);

        // A stored "aws" resource that has an entity is compared as "4", so it matches a caller
        // whose resource is "4".
        if ("aws".equals(resource2) && !StringUtils.isEmpty(entityId2)) {
            resource2 = "4";
        }
        if (expenseId1.equals(expenseId2)) {
            if (resource1.equals(resource2)) {
                return true;
            }
            if (!StringUtils.isEmpty(entityId1) && !StringUtils.isEmpty(entityId2)) {
                return entityId1.equals(entityId2);
            }
        }

        if (!StringUtils.isEmpty(entityId1)) {
            if (!expenseId1.startsWith(entityId1)) {
                expenseId1 = entityId1 + '_' + expenseId1;
            }
        }
        if (!StringUtils.isEmpty(entityId2)) {
            if (!expenseId2.startsWith(entityId2)) {
                expenseId2 = entityId2 + '_' + expenseId2;
            }
        }
        return expenseId1.equals(expenseId2);
    }

    /**
     * 将原单据的发票关联转到当前单据，返回涉及的发票流水号
     *
     * @param param      参数
     * @param serialList 发票流水号列表
     */
    private List<String> updateInvoiceByOriginalId(ExpenseDTO param, List<String> serialList) {
        // Returns an empty list when the request names no original bill.
        List<String> updateSerialList = new ArrayList<>(16);
        if (!StringUtils.isNotEmpty(param.getOriginalId())) {
            return updateSerialList;
        }
        QFilter expenseIdfilter = new QFilter("expense_id", QCP.equals, param.getOriginalId());
        QFilter entityfilter = null;
        // The original bill is matched by expense_id plus originalType, else the request's entity;
        // resource is used only when no entity is known.
        if (StringUtils.isNotEmpty(param.getOriginalType())) {
            entityfilter = new QFilter("entityid", QCP.equals, param.getOriginalType());
        }
        if (entityfilter == null && StringUtils.isNotEmpty(param.getEntityId())) {
            entityfilter = new QFilter("entityid", QCP.equals, param.getEntityId());
        }

        QFilter resourcefilter = null;
        if (entityfilter == null && StringUtils.isNotEmpty(param.getResource())) {
            resourcefilter = new QFilter("resource", QCP.equals, param.getResource());
        }
        DynamicObjectCollection collect = QueryServiceHelper.query("rim_expense_relation", "id,serial_no",
                new QFilter[] { expenseIdfilter, entityfilter, resourcefilter });

        List<Long> updateList = new ArrayList<>(16);
        List<Long> deleteList = new ArrayList<>(16);
        // With no new serials the original bill's relations are moved onto this bill; with new
        // serials they are deleted. Either way their serials are returned so the callers refresh
        // those invoices.
        for (DynamicObject object : collect) {
            if (serialList == null || serialList.isEmpty()) {
                updateList.add(object.getLong("id"));
            } else {
                deleteList.add(object.getLong("id"));
            }
            updateSerialList.add(object.getString("serial_no"));
        }

        if (!deleteList.isEmpty()) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_expense_relation");
            DeleteServiceHelper.delete(mainEntityType, deleteList.toArray());
        }

        if (!updateList.isEmpty()) {

            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_expense_relation");
            DynamicObject[] objects = BusinessDataServiceHelper.load(updateList.toArray(), mainEntityType);
            for (DynamicObject obj : objects) {
                obj.set("expense_num", param.getExpenseNum());
                obj.set("expense_id", param.getExpenseId());
                obj.set("entityid", param.getEntityId());
                obj.set("view_page", param.getViewPage());
                obj.set("expense_type", param.getExpenseType());
                obj.set("status", param.getStatus());
                obj.set("resource", param.getResource());
            }
            SaveServiceHelper.save(objects);
        }
        return updateSerialList;
    }

    /**
     * 只添加报销单的附件和封面
     *
     * @param param 参数
     */
    public void saveCoverAndAttachmentRelation(ExpenseDTO param) {
        if (param.getResource() == null) {
            param.setResource(" ");
        }
        // Saves only attachment and cover relations, in one transaction that is rolled back on any
        // Throwable.
        try (TXHandle h = TX.requiresNew()) {
            try {
                // 保存附件关联
                saveAttachmentRelation(param);

                coverService.saveCoverRelation(param);
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * Hands the bill's id, number, entity, resource and status to the invoice-save extension
     * service; "delete" calls afterDelExpense with the removed serials, any other operation calls
     * afterSaveExpense with added and removed serials.
     */
    private void saveCallBack(String operate, ExpenseDTO param, List<String> addSerialList, List<String> delSerialList) {
        InvoiceSaveEkService ekService = EkServiceFactory.getInvoiceSaveEkService();
        Map<String, Object> expenseInfo = new HashMap<>(8);
        expenseInfo.put("billId", param.getExpenseId());
        expenseInfo.put("billNo", param.getExpenseNum());
        expenseInfo.put("entityId", param.getEntityId());
        expenseInfo.put("resource", param.getResource());
        expenseInfo.put("status", param.getStatus());
        if ("delete".equals(operate)) {
            ekService.afterDelExpense(expenseInfo, delSerialList);
        } else {
            ekService.afterSaveExpense(expenseInfo, addSerialList, delSerialList);
        }
    }

    /**
     * 根据接口参数， 保存当前发票流水号对应的一张发票和多张单据
     *
     * @param expenseList     报销单据，包含选中的发票和受影响的发票
     * @param invoiceSerialNo 发票流水号
     */
    public void saveInvoiceAndExpenseOfAPI(List<ExpenseDTO> expenseList, String invoiceSerialNo) {
        // Links one invoice to several bills at once. First every "api" relation of that serial is
        // deleted whatever bill owns it; then each bill gets its reimbursement entries cleared and
        // a header plus relations written.
        List<String> serialList = Lists.newArrayList(invoiceSerialNo);
        QFilter filter = new QFilter("serial_no", QCP.in, serialList);
        filter.and(new QFilter("resource", QCP.in, "api"));

        //保存之前先删除所有的旧关联关系
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation",
                "id,expense_num,expense_id,status,resource,serial_no", new QFilter[] { filter });
        Map<String, Map<String, Object>> invoiceInfoMap = getMainDynamicObjectMap(serialList);

        try (TXHandle h = TX.requiresNew()) {
            try {
                if (collection != null && !collection.isEmpty()) {
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("rim_expense_relation"),
                            collection.stream().map(v -> v.get("id")).toArray());
                }

                for (ExpenseDTO param : expenseList) {
                    // 清空原有报销entry信息
                    deleteInvoiceReimEntry(serialList, param);

                    // newExpenseRelation iterates the DTO's own invoice list, but only serials in
                    // invoiceInfoMap get rows, and that map holds just this serial, so each bill
                    // gets at most one relation.
                    newExpense(param, serialList, invoiceInfoMap);
                }

                //更新发票状态信息
                ExpenseInvoiceDTO invoiceDto = new ExpenseInvoiceDTO();
                // A placeholder DTO with only the serial keeps the org, original-state and
                // ext-info steps in updateMainExpense from changing anything.
                invoiceDto.setSerialNo(invoiceSerialNo);
                Map<String, ExpenseInvoiceDTO> invoiceDtoMap = Maps.newHashMapWithExpectedSize(1);
                invoiceDtoMap.put(invoiceSerialNo, invoiceDto);
                updateInvoiceMain(serialList, invoiceDtoMap);
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * Removes attachment relations of this bill whose relation id is one of the given non-blank
     * serials; nothing happens without serials or a bill id.
     */
    private void deleteInvoiceAttach(List<String> deletedSerials, String expenseId) {
        if (CollectionUtils.isEmpty(deletedSerials) || StringUtils.isEmpty(expenseId)) {
            return;
        }
        List<String> notNullList = new ArrayList<>(deletedSerials.size());
        for (String serialNo : deletedSerials) {
            if (!StringUtils.isEmpty(serialNo)) {
                notNullList.add(serialNo);
            }
        }
        QFilter filter = new QFilter("relation_id", QCP.in, notNullList).and("expense_id", QCP.equals, expenseId);
        delete("rim_attach_relation", filter.toArray());
    }

    /**
     * 更新发票组织
     *
     * @param param
     */
    public void updateInvoiceOrg(ExpenseDTO param) {
        // Runs only when the request or the save_update_org config asks for it, the request has
        // invoices and the org id is positive.
        String saveUpdateOrg = ImcConfigUtil.getValue("rim_config", "save_update_org");
        if (!param.isUpdateInvoiceOrg() && !"1".equals(saveUpdateOrg)) {
            return;
        }

        List<ExpenseInvoiceDTO> invoiceList = param.getInvoiceList();
        if (invoiceList == null || invoiceList.isEmpty()) {
            return;
        }

        Long orgId = param.getOrgId();
        if (orgId == null || orgId <= 0) {
            return;
        }

        List<String> serialList = invoiceList.stream().map(ExpenseInvoiceDTO::getSerialNo).collect(Collectors.toList());

        // Sets org_id and tax_org on the shared invoice heads, then collects serial to tax org per
        // type entity so the type-specific heads get the same tax org below.
        DynamicObject[] mainInvoiceArr = InvoiceQueryService.queryInvoiceHead("rim_invoice",TenantUtils.getTenantNo(), serialList);
        int mapSize = Math.min(InputInvoiceTypeEnum.values().length, serialList.size());
        Map<String, Map<String, Long>> map = new HashMap<>(mapSize);
        for (DynamicObject mainInvoice : mainInvoiceArr) {
            mainInvoice.set("org_id", orgId);
            String serialNo = mainInvoice.getString("serial_no");
            Long invoiceType = mainInvoice.getLong("invoice_type.id");
            String entityName = InputInvoiceTypeEnum.getEntity(invoiceType);
            Map<String, Long> temp = map.getOrDefault(entityName, new HashMap<>(1));
            Long taxOrgId = 0L;
            // Types that need checking take the tax org matching the buyer tax number within the
            // org; other types take the org's default tax org.
            if (InputInvoiceTypeEnum.needCheck(invoiceType)) {
                taxOrgId = TenantUtils.getTaxOrgId(orgId, mainInvoice.getString("buyer_tax_no"));
            } else {
                taxOrgId = TenantUtils.getTaxOrgId(orgId);
            }
            mainInvoice.set("tax_org", taxOrgId);
            temp.put(serialNo, taxOrgId);
            map.put(entityName, temp);
        }
        SaveServiceHelper.save(mainInvoiceArr);

        for (Entry<String, Map<String, Long>> entry : map.entrySet()) {
            String entityName = entry.getKey();
            Map<String, Long> entryValue = entry.getValue();
            List<String> serialNos = new ArrayList<>(entryValue.keySet());
            DynamicObject[] invoiceObjects = InvoiceQueryService.queryInvoiceHead(entityName, TenantUtils.getTenantNo(), serialNos);
            for (DynamicObject invoiceObject : invoiceObjects) {
                String serialNo = invoiceObject.getString("serial_no");
                invoiceObject.set("tax_org", entryValue.getOrDefault(serialNo, 0L));
            }
            SaveServiceHelper.save(invoiceObjects);
        }

    }

    /**
     * 更新发票主表
     *
     * @param serialList    发票号码列表
     * @param invoiceDtoMap
     */
    public void updateInvoiceMain(List<String> serialList, Map<String, ExpenseInvoiceDTO> invoiceDtoMap) {
        // An empty source keeps updateMainExpense from preserving the invoice's own delete value.
        updateInvoiceMain(serialList, invoiceDtoMap, "");
    }

    /**
     * 更新发票主表
     * 
     * @param serialList    发票号码列表
     * @param invoiceDtoMap
     * @param from
     */
    public void updateInvoiceMain(List<String> serialList, Map<String, ExpenseInvoiceDTO> invoiceDtoMap, String from) {

        // Rebuilds per-invoice summary state from every relation row and voucher link of the
        // serials, then writes it onto the invoice heads and detail records and onto matching rows
        // in rim_invoice_uncheck.
        QFilter tenantFilter = new QFilter("tenant_no", QCP.equals, TenantUtils.getTenantNo());
        QFilter serialFilter = new QFilter("serial_no", QCP.in, serialList);

        DynamicObjectCollection relationList = QueryServiceHelper.query("rim_expense_relation",
                "id,serial_no,status,expense_num,preset_deduction_purpose,create_time,deduction_flag,deduction_amount,output_reason,output_amount,effective_tax_amount"
                        + ", not_deductible_type,availabilityremainamount,expense_amount,use_type,expense_id,entityid,resource",
                new QFilter[] { serialFilter }, "status desc,create_time");
        Map<String, Map<String, Object>> statusMap = new HashMap<>(serialList.size());
        //rim_expense_relation 单据关联表 获取 发票状态 create_time 有效抵减值
        VoucherService voucherService = new VoucherService();
        // Voucher links are keyed by their billid and looked up by serial below; each link adds
        // its voucher number, keeps the latest account date with its account time, and sets status
        // 65.
        DynamicObjectCollection vouchCollection = voucherService.queryVouchRelationBySerialNos(serialList);
        if (!CollectionUtils.isEmpty(vouchCollection)) {
            for (DynamicObject obj : vouchCollection) {
                String billid = obj.getString("billid");
                Map<String, Object> statusValueMap = statusMap.get(billid);
                if (statusValueMap == null) {
                    statusValueMap = new HashMap<>(8);
                    statusValueMap.put("deduction_amount", BigDecimal.ZERO);
                    statusValueMap.put("output_amount", BigDecimal.ZERO);
                    statusValueMap.put("output_reason", "");
                }
                String vouch_no = obj.getString("vouch_no");
                Set<String> set = (Set<String>) statusValueMap.get("vouchNo");
                if (set == null) {
                    set = new HashSet<>(4);
                }
                set.add(vouch_no);
                statusValueMap.put("vouchNo", set);
                Date accountDate1 = (Date) statusValueMap.get("accountDate");
                Date accountDate2 = obj.getDate("account_date");
                // Example: links dated the 1st and the 10th keep the 10th; a null date never
                // replaces a stored one.
                if (accountDate1 == null || (accountDate2 != null && accountDate2.compareTo(accountDate1) > 0)) {
                    statusValueMap.put("accountDate", accountDate2);
                    statusValueMap.put("accountTime", obj.getDate("account_time"));
                }
                statusValueMap.put("status", 65);
                statusMap.put(billid, statusValueMap);
            }
        }
        Map<String, Set<String>> expenNoMap = new HashMap<>(serialList.size());
        // Rows come ordered by status descending then create time; the highest status wins, so a
        // voucher's 65 stays unless a relation status is higher. Example: "1", "3", "2" gives 3; a
        // blank status counts as 1.
        for (DynamicObject obj : relationList) {
            Integer status = getStausInteger(obj.getString("status"));
            String serailNo = obj.getString("serial_no");
            Map<String, Object> statusValueMap = statusMap.get(serailNo);
            if (statusValueMap == null) {
                statusValueMap = new HashMap<>(8);
                statusValueMap.put("deduction_amount", BigDecimal.ZERO);
                statusValueMap.put("output_amount", BigDecimal.ZERO);
                statusValueMap.put("output_reason", "");
            }
            Integer status2 = (Integer) statusValueMap.get("status");
            if (status2 == null || status > status2) {
                statusValueMap.put("status", status); //取最大的状态 1 2 3 status 1表示暂存
            }
            // Only non-"1" rows become usage records, which calcAvailableamount uses for the
            // remaining amount.
            if (status != null && !"1".equals(obj.getString("status"))) {
                List<Map<String, Object>> usedAmountList = (List<Map<String, Object>>) statusValueMap.get("usedAmountList");
                if (usedAmountList == null) {
                    usedAmountList = new ArrayList<>(8);
                }
                Map<String, Object> usedAmountMap = new HashMap<>(8);
                usedAmountMap.put("expense_amount", obj.getBigDecimal("expense_amount"));
                usedAmountMap.put("use_type", obj.getString("use_type"));
                usedAmountMap.put("availabilityremainamount", obj.getString("availabilityremainamount"));
                usedAmountMap.put("expense_id", obj.getString("expense_id"));
                usedAmountMap.put("entityid", obj.getString("entityid"));
                usedAmountMap.put("resource", obj.getString("resource"));
                usedAmountList.add(usedAmountMap);
                statusValueMap.put("usedAmountList", usedAmountList);
            }

            Set<String> set = expenNoMap.get(serailNo);
            if (set == null) {
                set = new HashSet<String>();
            }
            String expense_num = obj.getString("expense_num");
            if (StringUtils.isNotEmpty(expense_num)) {
                set.add(obj.getString("expense_num"));
            }
            expenNoMap.put(serailNo, set);

            String deductionFlag = obj.getString("deduction_flag");
            BigDecimal deductionAmount = obj.getBigDecimal("deduction_amount");
            BigDecimal effectiveTaxAmount = obj.getBigDecimal("effective_tax_amount");
            String outputReason = obj.getString("output_reason");
            BigDecimal outputAmount = obj.getBigDecimal("output_amount");
            // A non-empty relation flag is applied unless the row's status is the not-reimbursed
            // code. Once "0" is stored it stays. Example: rows "1" then "0" then "1" end as "0".
            if (StringUtils.isNotEmpty(deductionFlag)
                    && !ExpenseStatusEnum.NOT_REIMBURSED.getCode().equals(status + "")) {   //已有抵扣标志为"0"时不覆盖
                String flag = (String) statusValueMap.get("deduction_flag");
                if (StringUtils.isEmpty(flag)) {
                    statusValueMap.put("deduction_flag", deductionFlag);
                } else if (!"0".equals(flag)) {
                    statusValueMap.put("deduction_flag", deductionFlag);
                }
            }
            // Positive deduction, effective-tax and output amounts overwrite earlier ones, so the
            // last positive row in query order wins; a zero keeps the earlier value.
            if (deductionAmount != null && deductionAmount.compareTo(BigDecimal.ZERO) > 0) {
                statusValueMap.put("deduction_amount", deductionAmount);
            }
            if (effectiveTaxAmount != null && effectiveTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                statusValueMap.put("effective_tax_amount", effectiveTaxAmount);
            }
            String preset_deduction_purpose = obj.getString("preset_deduction_purpose");
            if (!StringUtils.isEmpty(preset_deduction_purpose)) {
                statusValueMap.put("preset_deduction_purpose", preset_deduction_purpose);
            }

            String notDeductibleType = obj.getString("not_deductible_type");
            if (StringUtils.isNotBlank(notDeductibleType)) {
                statusValueMap.put("not_deductible_type", notDeductibleType);
            }

            if (outputAmount != null && outputAmount.compareTo(BigDecimal.ZERO) > 0) {
                statusValueMap.put("output_amount", outputAmount);
                statusValueMap.put("output_reason", outputReason);
            }

            // Keeps the latest create time, which becomes the invoice's expense_time.
            Date createDate = obj.getDate("create_time");
            if (null != createDate) {
                Date time = (Date) statusValueMap.get("create_time");
                if (time == null || createDate.compareTo(time) > 0) {
                    statusValueMap.put("create_time", createDate);
                }
            }
            statusMap.put(serailNo, statusValueMap);
        }
        if (!CollectionUtils.isEmpty(serialList)) {
            updateMainExpense(invoiceDtoMap, statusMap, expenNoMap, serialList, from);
        }

        // The same summary is applied to the unchecked-invoice table for this tenant's rows with
        // these serials.
        DynamicObjectCollection uncheckList = QueryServiceHelper.query("rim_invoice_uncheck",
                "id,serial_no,expense_status,expense_num", new QFilter[] { tenantFilter, serialFilter });
        List<Object> uncheckPkList = new ArrayList<>(uncheckList.size());
        for (DynamicObject obj : uncheckList) {
            uncheckPkList.add(obj.get("id"));
        }

        if (!CollectionUtils.isEmpty(uncheckPkList)) {
            updateUncheckExpense(invoiceDtoMap, statusMap, expenNoMap, uncheckPkList);
        }
    }

    /**
     * Writes status and bill numbers onto unchecked-invoice rows. Rows with status "65" keep it;
     * others take the summary status or the not-reimbursed code. Bill numbers are comma-joined and
     * cut to 450 characters, and a positive DTO org replaces the row's org.
     */
    private void updateUncheckExpense(Map<String, ExpenseInvoiceDTO> invoiceDtoMap,
            Map<String, Map<String, Object>> statusMap, Map<String, Set<String>> expenNoMap, List<Object> pkList) {
        DynamicObject[] mainDynamicObjectsTemp = BusinessDataServiceHelper.load(pkList.toArray(),
                EntityMetadataCache.getDataEntityType("rim_invoice_uncheck"));
        for (DynamicObject obj : mainDynamicObjectsTemp) {
            String serailNo = obj.getString("serial_no");
            String expense_status = obj.getString("expense_status");
            if (!"65".equals(expense_status)) {//状态不是65
                Integer status2 = (Integer) statusMap.getOrDefault(serailNo, new HashMap<>(1)).get("status");
                if (status2 != null) {
                    obj.set("expense_status", status2.toString());
                } else {
                    obj.set("expense_status", ExpenseStatusEnum.NOT_REIMBURSED.getCode());
                }
            }
            Set<String> set = expenNoMap.get(serailNo);

            if (set == null || set.isEmpty()) {
                obj.set("expense_num", "");
            } else {
                String num = String.join(",", set);
                if (num.length() > 450) {
                    obj.set("expense_num", num.substring(0, 450));
                } else {
                    obj.set("expense_num", String.join(",", set));
                }
            }
            //更新组织
            if (invoiceDtoMap != null) {
                ExpenseInvoiceDTO dto = invoiceDtoMap.get(serailNo);
                if (dto != null) {
                    if (dto.getOrgId() != null && dto.getOrgId() > 0) {
                        obj.set("org", dto.getOrgId());
                    }
                }
            }

            obj.set("expense_time", new Date());
            obj.set("update_time", new Date());
        }
        SaveServiceHelper.save(mainDynamicObjectsTemp);
    }

    /**
     * 关联信息同步到发票表主字段
     *
     * @param invoiceDtoMap
     * @param statusMap
     * @param expenNoMap
     * @param serialList
     */
    private void updateMainExpense(Map<String, ExpenseInvoiceDTO> invoiceDtoMap,
            Map<String, Map<String, Object>> statusMap, Map<String, Set<String>> expenNoMap, List<String> serialList,
            String from) {
        // Applies the status summary to invoice heads and their type-specific detail records.
        // Heads are grouped by type entity; transport-deduction types whose ext_info lacks the
        // deduction marker load full details and are saved, the rest load head fields only and are
        // updated. deleteUnused and unused_fields come from RIM config.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_invoice");
        Map<String, IDataEntityProperty> fields = mainEntityType.getFields();
        DynamicObject[] mainDynamicObjectsTemp =
                InvoiceQueryService.queryInvoiceHead("rim_invoice",TenantUtils.getTenantNo(), serialList);

        Boolean deleteUnused = "1".equals(RimConfigUtils.getConfig("delete_unused"));
        String unusedUpdateFields = RimConfigUtils.getConfig("unused_fields");
        InvoiceSaveService service = new InvoiceSaveService();
        //所有,并且是明细实体发票根据类型存放
        Map<String, List<String>> typeMap = new HashMap<>(8);
        Set<String> loadDetailSet = new HashSet<>(4);
        Map<String, Long> invoiceOrgMap = new HashMap<>(8);

        for (DynamicObject obj : mainDynamicObjectsTemp) {
            String serailNo = obj.getString("serial_no");
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("invoice_type"));
            String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
            if (InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
                String extInfo = obj.getString("ext_info");
                if (extInfo == null || extInfo.indexOf(InvoiceSaveConstant.EXT_DEDUCTION_FLAG) < 0) {
                    loadDetailSet.add(entity);
                }
            }
            List<String> invoiceList = typeMap.get(entity);
            if (invoiceList == null) {
                invoiceList = new ArrayList<>(4);
            }

            invoiceList.add(serailNo);
            typeMap.put(entity, invoiceList);

            invoiceOrgMap.put(serailNo, obj.getLong("org_id"));
        }

        Map<String, DynamicObject> detailMap = new HashMap<>(serialList.size());
        
        for (Entry<String, List<String>> entry : typeMap.entrySet()) {
            DynamicObject[] invoiceBodys = null;
            // Full loading keeps every detail field when saved, so earlier transport-deduction
            // state is not lost.
            if (loadDetailSet.contains(entry.getKey())) {
                //转抵扣需要加处理保存历史转抵扣状态 加载所有明细字段
                invoiceBodys = InvoiceQueryService.loadBySerialNo(entry.getKey(), " ", entry.getValue());
            } else {
                invoiceBodys = InvoiceQueryService.queryInvoiceHead(entry.getKey(), " ", entry.getValue());
            }
            for (DynamicObject obj : invoiceBodys) {
                detailMap.put(obj.getString("serial_no"), obj);
            }
        }

        // 更新发票明细表的单据会计属期
        updateInvoiceDetailAccountDate(detailMap, statusMap);

        for (DynamicObject obj : mainDynamicObjectsTemp) {
            String serailNo = obj.getString("serial_no");
            String original_state = obj.getString("original_state");
            Map<String, Object> statusValueMap = statusMap.get(serailNo);
            if (statusValueMap == null) {
                statusValueMap = new HashMap<>(4);
            }
            // An invoice with no relations or vouchers is set to status 1.
            Integer expenseStatus = (Integer) statusValueMap.get("status");
            if (expenseStatus == null) {
                expenseStatus = 1;
                statusValueMap.put("status", expenseStatus);//默认暂存
            }
            obj.set("expense_status", expenseStatus.toString());
            // Below 65 the voucher number and account dates are cleared; from 65 up they are
            // filled from the voucher summary, with numbers joined and cut to 450 characters.
            if (expenseStatus < 65) {//状态小于65时，相关账务信息清空
                obj.set("vouch_no", "");
                obj.set("account_time", null);
                obj.set("account_date", null);
            } else {
                Set<String> vouchNoSet = (Set<String>) statusValueMap.get("vouchNo");
                obj.set("vouch_no", getString(vouchNoSet));
                obj.set("account_time", statusValueMap.get("accountTime"));
                obj.set("account_date", statusValueMap.get("accountDate"));
            }

            // Effective and deduction amounts are capped at the head's total tax. Example: tax 13,
            // effective 15 becomes 13.
            BigDecimal totalTaxAmount = BigDecimalUtil.transDecimal(obj.get("total_tax_amount"));
            //抵扣标志按照单据关联表的优先
            String deductionFlag = (String) statusValueMap.get("deduction_flag");
            String fpyDeductionFlag = DeductionConstant.getDeductionFlag(obj, detailMap.get(serailNo));
            BigDecimal deductionAmount = (BigDecimal) statusValueMap.get("deduction_amount");
            BigDecimal outputAmount = (BigDecimal) statusValueMap.get("output_amount");
            BigDecimal effectiveTaxAmount = (BigDecimal) statusValueMap.get("effective_tax_amount");
            //有效抵减值不能大于总税额
            if (effectiveTaxAmount != null && effectiveTaxAmount.compareTo(totalTaxAmount) > 0) {
                effectiveTaxAmount = totalTaxAmount;
            }
            //抵扣值不能大于总税额
            if (deductionAmount != null && deductionAmount.compareTo(totalTaxAmount) > 0) {
                deductionAmount = totalTaxAmount;
            }

            //设置可以抵扣值
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("invoice_type"));
            String authenticateFlag = obj.getString("authenticate_flag");
            String transportDeduction1 = obj.getString("transport_deduction");
            boolean isTransportTypes = Arrays.asList(InputInvoiceTypeEnum.getTransportTypes()).contains(invoiceType);
            boolean modifyDeductionFlag = true;//是否可以修改抵扣标志true 可以
            // Transport types with a non-"0" transport_deduction, or invoices with a non-"0"
            // authenticate_flag, keep their deduction flag; the refusal is logged only for serials
            // present in the request.
            if (isTransportTypes && StringUtils.isNotEmpty(transportDeduction1) && !"0".equals(transportDeduction1)) {
                modifyDeductionFlag = false;//抵扣状态
            } else if (StringUtils.isNotEmpty(authenticateFlag) && !"0".equals(authenticateFlag)) {
                modifyDeductionFlag = false;//勾选、抵扣、预勾选
            }

            if (!modifyDeductionFlag) {
                String failReason = ResManager.loadKDString("已勾选、已抵扣、预勾选发票不变更抵扣标志", "ExpenseServiceDF_0",
                        "imc-rim-common", new Object[0]);
                saveExpenseDFLog(invoiceDtoMap, fpyDeductionFlag, deductionFlag, failReason, serailNo);
            } else {//可以直接更新抵扣标志
                // Otherwise the flag follows the target org's bill_modify_deduct rule; a non-empty
                // reason means the bill's flag was not fully applied and is logged.
                Long targetOrg = getTargetOrgId(invoiceDtoMap, invoiceOrgMap, serailNo);
                String failReason = setInvoiceDeductionFlagByBill(targetOrg, deductionFlag, fpyDeductionFlag, obj);
                if (StringUtils.isNotEmpty(failReason)) {
                    saveExpenseDFLog(invoiceDtoMap, fpyDeductionFlag, deductionFlag, failReason, serailNo);
                }
                if (isTransportTypes && "0".equals(obj.getString("deduction_flag"))) {//同步税额,预勾选不抵扣的发票
                    obj.set("effective_tax_amount", BigDecimal.ZERO);
                }
                // An invoice left deductible with zero effective tax gets that amount recalculated
                // from head and detail; transport types also reset transport_deduction, or
                // authenticate_flag for agricultural invoices, and take a positive effective
                // amount from the relations.
                if ("1".equals(obj.getString("deduction_flag"))
                        && BigDecimalUtil.transDecimal(obj.get("effective_tax_amount")).compareTo(BigDecimal.ZERO) == 0) {
                    //将可抵扣的发票重新设置有效抵扣额
                    BigDecimal amount = DeductionUtils.recalculateEffectiveTaxAmount(obj,
                            detailMap.get(obj.getString("serial_no")));
                    if (amount != null) {
                        obj.set("effective_tax_amount", amount);
                    }
                    if (isTransportTypes) {
                        boolean isAgric = false;//是否是农产品，
                        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                                || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
                            isAgric = StringUtils.isNotEmpty(obj.getString("agric_handle_status"));
                        }
                        if (!isAgric) {
                            obj.set("transport_deduction", "0");
                        } else {//农产品 转入可以变为可以抵扣  勾选 变为不可以抵扣
                            obj.set("authenticate_flag", "0");
                        }
                        if (effectiveTaxAmount != null && effectiveTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                            obj.set("effective_tax_amount", effectiveTaxAmount);
                        }
                    }
                }
            }
            if (deductionAmount != null) {
                obj.set("entry_amount", deductionAmount);
            }
            // Output amount and reason are kept only for invoices deductible by their own flag and
            // with a positive relation amount; otherwise they are zeroed.
            if (outputAmount != null && "1".equals(fpyDeductionFlag) && outputAmount.compareTo(BigDecimal.ZERO) > 0) {
                obj.set("output_amount", outputAmount);
                obj.set("output_reason", statusValueMap.get("output_reason"));
            } else {
                obj.set("output_amount", BigDecimal.ZERO);
                obj.set("output_reason", "");
            }
            Date create_time = (Date) statusValueMap.get("create_time");
            obj.set("expense_time", create_time);

            Set<String> set = expenNoMap.get(serailNo);
            // 来自发票保存时保留发票原有的delete值，否则置为1
            String delete = InvoiceSaveConstant.INVOICE_SAVE_FROM_VALUE.equals(from) ? obj.getString("delete") : "1";
            // Without bill numbers the invoice may be marked delete "3" when deleteUnused is on,
            // status is at most 1 and resource is empty; otherwise delete stays as chosen on the
            // line above ("1" unless called from invoice save).
            if (set == null || set.isEmpty()) {
                obj.set("expense_num", "");
                //是否删除未使用发票，并且发票最新状态为暂存。
                // 并且报销单据关联表内数据为空，此时需要更新delete字段为3，删除发票
                if (deleteUnused && expenseStatus <= 1 && StringUtils.isEmpty(obj.getString("resource"))) {
                    delete = "3";
                }
            } else {
                obj.set("expense_num", getString(set));
            }
            // Sets amount_use_status and expense_amount (the remaining amount) from the usage
            // records.
            List<Map<String, Object>> usedAmountList = (List<Map<String, Object>>) statusValueMap.get("usedAmountList");
            //可用完发票金额标志和可用剩余金额的数据维护
            calcAvailableamount(obj, usedAmountList);
            obj.set("delete", delete);
            statusValueMap.put("delete", delete);

            if (invoiceDtoMap != null) {
                ExpenseInvoiceDTO dto = invoiceDtoMap.get(serailNo);
                if (dto != null) {
                    // original_state is only raised to "1" with a timestamp, never lowered by a
                    // request.
                    if ("1".equals(original_state)) {
                        //如果已经存在原件，不覆盖了
                    } else if (!"1".equals(original_state) && "1".equals(dto.getOriginalState())) {
                        //原来不是原件的改为原件了
                        obj.set("original_state", "1");
                        obj.set("original_time", new Date());
                    }
                    if (StringUtils.isNotEmpty(dto.getInvoiceResource())) {
                        InvoiceSaveService.setExtInfo(obj, InvoiceSaveConstant.EXT_INVOICE_RESOURCE,
                                dto.getInvoiceResource());
                    }
                    //更新组织
                    Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("org"));
                    if (dto.getOrgId() != null && dto.getOrgId() > 0 && !dto.getOrgId().equals(orgId)) {
                        obj.set("org", dto.getOrgId());
                        statusValueMap.put("org", dto.getOrgId());
                        if (!InputInvoiceTypeEnum.needCheck(invoiceType)) { //不需要查验的票，跟随单据变化默认税组织
                            Long taxOrg = TenantUtils.getTaxOrgId(dto.getOrgId());
                            statusValueMap.put("tax_org", taxOrg);
                            obj.set("tax_org", taxOrg);
                        }
                    }

                    JSONObject extInfo = dto.getExtInfo();
                    setExtInfo(fields, obj, extInfo);

                }
            }

            String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
            List<String> invoiceList = typeMap.get(entity);
            if (invoiceList == null) {
                invoiceList = new ArrayList<>(4);
            }
            invoiceList.add(serailNo);
            typeMap.put(entity, invoiceList);

            //预抵说明
            if ("1".equals(fpyDeductionFlag)) {
                //针对勾选、抵扣  更新预抵说明 和转入是否抵扣，因为这些值都是暂存勾选置灰不可编辑的
                String authenticate_flag = obj.getString("authenticate_flag");
                // For invoices deductible by their own flag, the preset purpose is copied;
                // deduction_purpose and not_deductible_type (only for purpose "2") are copied only
                // while authenticate_flag is "0".
                String preset_deduction_purpose = (String) statusValueMap.get("preset_deduction_purpose");
                if (preset_deduction_purpose == null) {
                    preset_deduction_purpose = "";
                }

                String transportDeduction = obj.getString("transport_deduction");
                if (isTransportTypes && "0".equals(transportDeduction)) {//针对预勾选 不抵扣
                    if (effectiveTaxAmount != null && effectiveTaxAmount.compareTo(BigDecimal.ZERO) > 0
                            && isTransportTypes) {
                        obj.set("effective_tax_amount", effectiveTaxAmount);
                    }
                } else if ("0".equals(authenticate_flag)) {//除预勾选不抵扣外
                    obj.set("deduction_purpose", preset_deduction_purpose);
                    if (effectiveTaxAmount != null && effectiveTaxAmount.compareTo(BigDecimal.ZERO) > 0
                            && isTransportTypes) {
                        obj.set("effective_tax_amount", effectiveTaxAmount);
                    }
                    if ("2".equals(preset_deduction_purpose) && statusValueMap.containsKey("not_deductible_type")) {
                        obj.set("not_deductible_type", (String) statusValueMap.get("not_deductible_type"));
                    }
                }
                obj.set("preset_deduction_purpose", preset_deduction_purpose);
            }
            // The updated summary, including delete, org and tax_org, is stored back for the
            // detail loop.
            statusMap.put(serailNo, statusValueMap);
            //更新发票更新时间
            obj.set("modifytime", new Date());
            //暂存状态的发票按配置清空字段
            setUnusedField(unusedUpdateFields, expenseStatus.toString(), obj);

            //更新发票信息
            service.setMainInvoiceInfo(obj);
        }

        // Heads are indexed by serial, keeping the first on duplicates, so details can copy their
        // deduction fields.
        Map<String, DynamicObject> mainMap = Arrays.stream(mainDynamicObjectsTemp)
                .collect(Collectors.toMap(dy -> dy.getString("serial_no"), Function.identity(), (a, b) -> a));

        for (Entry<String, List<String>> entry : typeMap.entrySet()) {
            List<String> bodySerials = entry.getValue();
            List<DynamicObject> invoiceBodys = new ArrayList<>(bodySerials.size());
            Map<String, IDataEntityProperty> bodyFields = null;
            for (String serailNo : bodySerials) {
                DynamicObject body = detailMap.get(serailNo);
                if (body == null) {
                    continue;
                }
                if (bodyFields == null) {
                    bodyFields = new HashMap<>(16);
                    DataEntityPropertyCollection mainPros = body.getDataEntityType().getProperties();
                    for (IDataEntityProperty property : mainPros) {
                        bodyFields.put(property.getName(), property);
                    }
                }

                //更新发票组织、发票状态、扩展字段
                Map<String, Object> statusValueMap = statusMap.get(serailNo);
                // Details take org, tax org, delete, ext info, status and modify time from the
                // summary, and deduction fields from the head according to whether the type can
                // deduct or transport-deduct.
                Object org = statusValueMap.get("org");
                if (org != null) {
                    body.set("org", statusValueMap.get("org"));
                }
                Object taxOrg = statusValueMap.get("tax_org");
                if (taxOrg != null) {
                    body.set("tax_org", taxOrg);
                }
                body.set("delete", statusValueMap.get("delete"));
                if (invoiceDtoMap != null) {
                    ExpenseInvoiceDTO dto = invoiceDtoMap.get(serailNo);
                    if (dto != null) {
                        setExtInfo(bodyFields, body, dto.getExtInfo());
                    }
                }
                //更新发票更新时间
                body.set("modifytime", new Date());
                Object status = statusValueMap.get("status");
                if (status != null) {
                    body.set("expense_status", status);
                    //暂存状态的发票按配置清空字段
                    setUnusedField(unusedUpdateFields, status.toString(), body);
                }

                //更新预抵信息，针对可抵费类型发票
                DynamicObject main = mainMap.get(serailNo);
                if (main != null) {
                    long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(body.get("invoice_type"));
                    BigDecimal effectiveTaxAmount = main.getBigDecimal("effective_tax_amount");
                    String notDeductibleType = main.getString("not_deductible_type");
                    String deductionFlag = main.getString("deduction_flag");
                    if (InputInvoiceTypeEnum.canDeduction(invoiceType)) {
                        body.set("effective_tax_amount", effectiveTaxAmount);
                        body.set("not_deductible_type", notDeductibleType);
                        body.set("deduction_flag", deductionFlag);
                    } else if (InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
                        body.set("effective_tax_amount", effectiveTaxAmount);
                        body.set("deduction_flag", deductionFlag);
                    }
                }

                invoiceBodys.add(body);
            }
            //保存明细表
            if (invoiceBodys.size() > 0) {
                // Fully loaded details are saved; head-only details are updated.
                if (loadDetailSet.contains(entry.getKey())) {
                    SaveServiceHelper.save(invoiceBodys.toArray(new DynamicObject[0]));
                } else {
                    SaveServiceHelper.update(invoiceBodys.toArray(new DynamicObject[0]));
                }
            }
        }

        //更新发票主表
        SaveServiceHelper.update(mainDynamicObjectsTemp);
    }

    /**
     * Records one deduction-flag outcome for a serial present in the request, using the bill id
     * and number stamped on its DTO.
     */
    private void saveExpenseDFLog(Map<String, ExpenseInvoiceDTO> invoiceDtoMap, String fpyDeductionFlag,
            String expenseDeductionFlag, String failReason, String serialNo) {
        if (StringUtils.isEmpty(serialNo) || invoiceDtoMap == null) {
            return;
        }

        ExpenseInvoiceDTO dto = invoiceDtoMap.get(serialNo);
        if (dto == null) {
            return;
        }

        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("rim_expense_df_log");
        object.set("expense_id", dto.getExpenseId());
        object.set("expense_num", dto.getExpenseNum());
        object.set("create_time", new Date());
        object.set("fpy_deduction_flag", fpyDeductionFlag);
        object.set("expense_deduction_flag", expenseDeductionFlag);
        object.set("fail_reason", failReason);
        object.set("serial_no", serialNo);

        SaveServiceHelper.save(new DynamicObject[] { object });
    }

    /**
     * 更新发票明细表的单据会计属期
     *
     * @param detailMap
     * @param statusMap
     */
    private void updateInvoiceDetailAccountDate(Map<String, DynamicObject> detailMap,
            Map<String, Map<String, Object>> statusMap) {
        // Writes status and account date onto each detail, defaulting missing status to 1 and
        // clearing the date below 65. A failure is logged and only that detail is skipped; each
        // detail is saved on its own.
        for (Entry<String, DynamicObject> entry : detailMap.entrySet()) {
            Map<String, Object> statusValueMap = statusMap.get(entry.getKey());
            DynamicObject invoiceObj = entry.getValue();
            if (statusValueMap == null) {
                statusValueMap = new HashMap<>(4);
            }
            try {
                Integer expenseStatus = (Integer) statusValueMap.get("status");
                if (expenseStatus == null) {
                    expenseStatus = 1;
                    statusValueMap.put("status", expenseStatus);//默认暂存
                }
                invoiceObj.set("expense_status", expenseStatus.toString());
                if (expenseStatus < 65) {//状态小于65时，会计属期清空
                    invoiceObj.set("account_date", null);
                } else {
                    invoiceObj.set("account_date", statusValueMap.get("accountDate"));
                }
            } catch (Exception ignore) {
                LOGGER.info("更新发票子表会计属期字段失败,{}", ignore);
                continue;
            }
            SaveServiceHelper.save(new DynamicObject[] { invoiceObj });
        }
    }

    /**
     * 获取修改抵扣标志的目标组织id
     *
     * @param invoiceDtoMap
     * @param invoiceOrgMap
     * @param serailNo
     */
    private Long getTargetOrgId(Map<String, ExpenseInvoiceDTO> invoiceDtoMap, Map<String, Long> invoiceOrgMap,
            String serailNo) {
        // Picks the org whose settings govern the deduction flag: DTO outer org, then DTO org,
        // then the invoice's org_id, then the request context org. Example: outer org 0 and DTO
        // org 12 gives 12.
        Long targetOrgId = 0L;
        if (invoiceDtoMap != null) {
            ExpenseInvoiceDTO dto = invoiceDtoMap.get(serailNo);
            if (dto != null) {
                if (dto.getOuterOrgId() != null && dto.getOuterOrgId() > 0) {
                    targetOrgId = dto.getOuterOrgId();
                } else if (dto.getOrgId() != null && dto.getOrgId() > 0) {
                    targetOrgId = dto.getOrgId();
                }
            }
        }
        //如果目标组织没有取到值，从发票取值
        if (!invoiceOrgMap.isEmpty() && targetOrgId == 0L) {
            targetOrgId = invoiceOrgMap.get(serailNo);
        }
        //如果还是取不到,取登录组织
        if (targetOrgId == 0L) {
            LOGGER.info("上下文组织..");
            targetOrgId = RequestContext.get().getOrgId();
        }
        return targetOrgId;
    }

    /**
     * 更新发票抵扣标志
     *
     * @param targetOrgId
     * @param deductionFlag    单据抵扣标志
     * @param fpyDeductionFlag 发票抵扣标志
     * @return 未按单据修改时的原因
     */
    private String setInvoiceDeductionFlagByBill(Long targetOrgId, String deductionFlag,
            String fpyDeductionFlag, DynamicObject obj) {
        //小规模纳税人判断逻辑
        boolean smallScaleTaxpayer = TenantUtils.isSmallScaleTaxpayer(TenantUtils.getTaxNoByOrgId(targetOrgId));
        // Small-scale taxpayers keep whatever flag the invoice already has; only a reason is
        // returned.
        if (smallScaleTaxpayer) {
            LOGGER.info("小规模纳税人不允许修改抵扣标志..");
            return String
                    .format(ResManager.loadKDString("小规模纳税人不允许修改抵扣标志:%1$s", "ExpenseServiceDF_1", "imc-rim-common", new Object[0]), targetOrgId);
        }

        // bill_modify_deduct "0" keeps the invoice's own flag; "2" takes the bill's flag whenever
        // it is non-empty; any other value takes the bill's flag only when the invoice's flag is
        // "1". Example: invoice "0", bill "1" under that last rule stays "0" with a reason.
        String billModifyDeduct = SysParamUtil.getParamValue(targetOrgId, "bill_modify_deduct") + "";
        //判断目标组织userparam 如果不允许修改抵扣标志
        if ("0".equals(billModifyDeduct)) {
            obj.set("deduction_flag", fpyDeductionFlag);
            return String
                    .format(ResManager.loadKDString("目标组织不允许修改抵扣标志:%1$s", "ExpenseServiceDF_2", "imc-rim-common", new Object[0]), targetOrgId);
        }

        if ("2".equals(billModifyDeduct)) {//都允许修改
            if (StringUtils.isNotEmpty(deductionFlag)) {
                obj.set("deduction_flag", deductionFlag);
                InvoiceSaveService.setExtInfo(obj, InvoiceSaveConstant.EXT_BILL_DEDUCTION_FLAG, deductionFlag);
            } else {//单据抵扣标志为空，更新为发票抵扣标志
                obj.set("deduction_flag", fpyDeductionFlag);
            }
        } else if ("1".equals(fpyDeductionFlag) && StringUtils.isNotEmpty(deductionFlag)) {   //发票为可抵扣时才按单据更新
            obj.set("deduction_flag", deductionFlag);
            InvoiceSaveService.setExtInfo(obj, InvoiceSaveConstant.EXT_BILL_DEDUCTION_FLAG, deductionFlag);
        } else {
            obj.set("deduction_flag", fpyDeductionFlag);
            return String.format(ResManager.loadKDString("目标组织部分允许修改抵扣标志,不可将发票云的不可抵扣改成可抵扣:%1$s",
                    "ExpenseServiceDF_3", "imc-rim-common", new Object[0]), targetOrgId);
        }
        return "";
    }

    /**
     * 发票状态为暂存时，按配置将不使用发票的相关字段置为配置值
     *
     * @param fieldsConfig
     * @param expenseStatus
     * @param obj
     */
    private void setUnusedField(String fieldsConfig, String expenseStatus, DynamicObject obj) {
        // fieldsConfig空、obj空或者发票状态不是暂存时返回
        if (StringUtils.isEmpty(fieldsConfig) || obj == null || !"1".equals(expenseStatus)) {
            // The config is a JSON map of field to value applied only to status "1" invoices,
            // converted by property type; blank or "null" values become empty, and a failing field
            // is skipped without stopping the rest.
            return;
        }
        JSONObject json = JSONObject.parseObject(fieldsConfig);
        DynamicObjectType type = obj.getDynamicObjectType();
        for (Entry<String, Object> entry : json.entrySet()) {
            try {
                String field = entry.getKey();
                String val = json.getString(field);
                if (val == null || "null".equals(val)) {
                    val = "";
                }
                DynamicProperty property = type.getProperty(field);
                if (property instanceof DecimalProp) {
                    obj.set(field, BigDecimalUtil.transDecimal(val));
                } else if (property instanceof ComboProp) {
                    obj.set(field, val);
                } else if (property instanceof BooleanProp) {
                    if (Boolean.TRUE.toString().equals(val)) {
                        obj.set(field, true);
                    } else {
                        obj.set(field, false);
                    }
                } else if (property instanceof BasedataProp) {
                    obj.set(field, BigDecimalUtil.transDecimal(val).longValue());
                } else if (property instanceof DateTimeProp) {
                    if (StringUtils.isEmpty(val)) {
                        obj.set(field, null);
                    } else {
                        Date date = json.getDate(field);
                        obj.set(field, date);
                    }
                } else {
                    obj.set(field, val);
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Copies only ext-info keys that are properties of the target, converted to long, decimal,
     * date or string by property type.
     */
    private void setExtInfo(Map<String, IDataEntityProperty> fields, DynamicObject obj, JSONObject extInfo) {
        if (extInfo == null) {
            return;
        }

        Set<String> keySet = extInfo.keySet();
        Iterator<String> it = keySet.iterator();

        while (it.hasNext()) {
            String key = it.next();
            IDataEntityProperty property = fields.get(key);
            if (property != null) {
                if (property instanceof BasedataProp) {
                    obj.set(key, extInfo.getLong(key));
                } else if (property instanceof DecimalProp) {
                    obj.set(key, extInfo.getBigDecimal(key));
                } else if (property instanceof DateTimeProp) {
                    obj.set(key, extInfo.getDate(key));
                } else {
                    obj.set(key, extInfo.getString(key));
                }
            }
        }
    }

    /**
     * Joins values with commas and cuts the result to 450 characters; set order is not fixed, so
     * the order of numbers may change between calls.
     */
    private String getString(Set<String> set) {
        if (set == null) {
            return "";
        }
        String num = String.join(",", set);
        if (num.length() > 450) {
            return num.substring(0, 450);
        } else {
            return num;
        }
    }

    public void delete(ExpenseDTO param) {
        //删除关联关系
        List<String> delteSerialList = deleteExpense(param, true);
        // Removes relations plus header, attachment and cover links, refreshes the freed invoices,
        // then fires the delete callback even when nothing was linked.
        if (!CollectionUtils.isEmpty(delteSerialList)) {
            //更新票据
            updateInvoiceMain(delteSerialList, null);
        }
        saveCallBack("delete", param, null, delteSerialList);
    }

    /**
     * Blank becomes 1; any other text must be an integer or parsing throws.
     */
    private Integer getStausInteger(String status) {
        if (status == null || "".equals(status.trim())) {
            return Integer.parseInt("1");
        }
        return Integer.parseInt(status.trim());
    }

    /**
     * 存入新的报销单据信息 如果报销单据信息存在，更新,不存在就新建
     * 
     * @param param
     * @param serialList
     * @param invoiceInfoMap 发票相关信息
     */
    private void newExpense(ExpenseDTO param, List<String> serialList,
            Map<String, Map<String, Object>> invoiceInfoMap) {
        // Finds the header by expense_id plus entityid, or plus resource when no entity is given.
        // When several match, all but the first are deleted before the first is updated; otherwise
        // a new header is created.
        QFilter idfilter = new QFilter("expense_id", QCP.equals, param.getExpenseId());
        if (!StringUtils.isEmpty(param.getEntityId())) {
            idfilter = idfilter.and(new QFilter("entityid", QCP.equals, param.getEntityId()));
        } else if (!StringUtils.isEmpty(param.getResource())) {
            idfilter = idfilter.and(new QFilter("resource", QCP.equals, param.getResource()));
        }

        List<Object> list = QueryServiceHelper.queryPrimaryKeys("rim_expense", new QFilter[] { idfilter }, "id", 5);

        DynamicObject expenseObject = null;
        if (!CollectionUtils.isEmpty(list)) {
            Object pk = list.get(0);
            if (list.size() > 1) {
                QFilter pkfilter = new QFilter("id", QCP.not_equals, pk);
                delete("rim_expense", new QFilter[] { idfilter, pkfilter });
            }
            expenseObject = BusinessDataServiceHelper.loadSingle(pk, "rim_expense");
            expenseObject.set("update_time", new Date());
        } else {
            expenseObject = BusinessDataServiceHelper.newDynamicObject("rim_expense");
            expenseObject.set("create_time", new Date());
            expenseObject.set("update_time", new Date());
        }
        expenseObject.set("expense_num", param.getExpenseNum());
        expenseObject.set("expense_id", param.getExpenseId());
        expenseObject.set("expense_type", param.getExpenseType());
        expenseObject.set("status", param.getStatus());
        expenseObject.set("resource", param.getResource());
        expenseObject.set("entityid", param.getEntityId());
        expenseObject.set("view_page", param.getViewPage());
        expenseObject.set("creator_id", param.getBillUser());
        expenseObject.set("creator_name", param.getCreatorName());
        expenseObject.set("remark", param.getRemark());
        expenseObject.set("expense_time", param.getExpenseTime());
        expenseObject.set("orgid", param.getOrgId());
        expenseObject.set("batch", param.getBatch());
        expenseObject.set("bussinsysbillstatus", param.getBussinSysBillStatus());
        expenseObject.set("applyorgid", param.getApplyOrgId());
        expenseObject.set("bussinsysorgcode", param.getBussinSysOrgCode());
        expenseObject.set("bussinsysbillorgcode", param.getBussinSysBillOrgCode());
        expenseObject.set("country", param.getCountry());
        expenseObject.set("paymentterms", param.getPaymentTerms());
        expenseObject.set("paymentmethod", param.getPaymentMethod());
        expenseObject.set("duedate", param.getDueDate());
        expenseObject.set("bussinsysuserid", param.getBussinSysUserId());
        expenseObject.set("userloginid", param.getUserLoginId());
        expenseObject.set("billupdatetime", param.getUpdateTime());
        expenseObject.set("currencyid", param.getCurrencyId());

        JSONObject saveRelationRtn = null;
        // Relations are written only for a non-empty serial list; their totals feed the header
        // amounts when the DTO gives none.
        if (serialList != null && serialList.size() > 0) {
            saveRelationRtn = newExpenseRelation(param, serialList, invoiceInfoMap);
        }
        updateExpenseAmount(param, expenseObject, saveRelationRtn);

        setOriginalState(invoiceInfoMap, expenseObject);
        SaveServiceHelper.save(new DynamicObject[] { expenseObject });
    }

    /**
     * Example: 3 invoices with 2 originals gives original_state "2" and sign_count 2; 3 of 3 gives
     * "1"; 0 of 3 gives "0".
     */
    private void setOriginalState(Map<String, Map<String, Object>> invoiceInfoMap, DynamicObject expenseObject) {
        expenseObject.set("invoice_count", invoiceInfoMap.size());
        int sign_count = 0; //签章数量
        for (Entry<String, Map<String, Object>> entry : invoiceInfoMap.entrySet()) {
            Map<String, Object> val = entry.getValue();
            if (val != null && "1".equals(val.get("original_state"))) {
                sign_count += 1;
            }
        }
        if (sign_count == invoiceInfoMap.size()) {
            expenseObject.set("original_state", "1"); //全部原件
        } else if (sign_count > 0 && sign_count < invoiceInfoMap.size()) {
            expenseObject.set("original_state", "2"); //部分原件
        } else {
            expenseObject.set("original_state", "0"); //非原件
        }
        expenseObject.set("sign_count", sign_count); //签章数量
    }

    /**
     * DTO bill totals win; without a relation result they are stored even when null. Example: DTO
     * amount null and relation sum 250 stores 250.
     */
    private void updateExpenseAmount(ExpenseDTO param, DynamicObject expenseObject, JSONObject saveRelationRtn) {
        if (saveRelationRtn == null) {
            expenseObject.set("expense_amount", param.getBillTotalAmount());
            expenseObject.set("billtotaltaxamount", param.getBillTotalTaxAmount());
        } else {
            if (param.getBillTotalAmount() != null) {
                expenseObject.set("expense_amount", param.getBillTotalAmount());
            } else {
                expenseObject.set("expense_amount", saveRelationRtn.getBigDecimal("totalExpenseAmount"));
            }
            if (param.getBillTotalTaxAmount() != null) {
                expenseObject.set("billtotaltaxamount", param.getBillTotalTaxAmount());
            } else {
                expenseObject.set("billtotaltaxamount", saveRelationRtn.getBigDecimal("totalTaxAmount"));
            }
        }
    }

    /**
     * 存入新的报销单据关联信息
     * 
     * @param param
     * @param serialList
     * @param invoiceInfoMap 发票相关信息
     * @return
     */
    private JSONObject newExpenseRelation(ExpenseDTO param, List<String> serialList,
            Map<String, Map<String, Object>> invoiceInfoMap) {
        // Builds one relation per distinct serial of the DTO's invoice list that has a rim_invoice
        // head, all saved in one batch. It returns the saved serials and the summed expense and
        // tax amounts, which billUpdate and updateExpenseAmount read.
        JSONObject result = new JSONObject();
        BigDecimal totalExpenseAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;

        List<ExpenseInvoiceDTO> invoiceList = param.getInvoiceList();

        List<DynamicObject> relaitonList = new ArrayList<>(invoiceList.size());
        Set<String> savedSerialNo = new HashSet<>(invoiceList.size());
        for (ExpenseInvoiceDTO invoiceDto : invoiceList) {
            if (!CollectionUtils.isEmpty(savedSerialNo) && savedSerialNo.contains(invoiceDto.getSerialNo())) {
                continue;
            }
            Map<String, Object> dynamicObject = invoiceInfoMap.get(invoiceDto.getSerialNo());
            if (dynamicObject != null) {

                DynamicObject relationObject = BusinessDataServiceHelper.newDynamicObject("rim_expense_relation");
                relationObject.set("serial_no", invoiceDto.getSerialNo());
                relationObject.set("expense_num", param.getExpenseNum());
                relationObject.set("expense_id", param.getExpenseId());
                relationObject.set("entityid", param.getEntityId());
                relationObject.set("view_page", param.getViewPage());
                relationObject.set("expense_type", param.getExpenseType());
                relationObject.set("resource", param.getResource());
                relationObject.set("create_time", new Date());
                relationObject.set("use_type", 1);
                updateReletionBussinValue(param, invoiceDto, dynamicObject, relationObject);
                relaitonList.add(relationObject);
                savedSerialNo.add(invoiceDto.getSerialNo());

                totalExpenseAmount = totalExpenseAmount.add(relationObject.getBigDecimal("expense_amount"));
                totalTaxAmount = totalTaxAmount.add(relationObject.getBigDecimal("billtaxamount"));
            }
        }

        // 保存报销entry关系
        saveInvoiceReimEntry(savedSerialNo, param);
        // Reimbursement entries are written just before the relation rows are saved.
        SaveServiceHelper.save(relaitonList.toArray(new DynamicObject[relaitonList.size()]));
        result.put("savedSerialNos", savedSerialNo);
        result.put("totalExpenseAmount", totalExpenseAmount);
        result.put("totalTaxAmount", totalTaxAmount);
        return result;
    }

    /**
     * 更新关联对象业务值
     * 
     * @param param
     * @param invoiceDto
     * @param mainObj
     * @param relationObject
     */
    private void updateReletionBussinValue(ExpenseDTO param, ExpenseInvoiceDTO invoiceDto, Map<String, Object> mainObj,
            DynamicObject relationObject) {
        // Copies request fields onto a relation. Deduction, expense and tax amounts default to the
        // invoice head's values, and the expense amount is then validated against the invoice
        // total.
        String status = param.getStatus();
        relationObject.set("status", status);
        relationObject.set("entry_id", invoiceDto.getEntryId());
        relationObject.set("output_amount", invoiceDto.getOutputAmount());
        relationObject.set("output_reason", invoiceDto.getRemark());
        relationObject.set("deduction_flag", invoiceDto.getDeductionFlag());//抵扣标志
        relationObject.set("deduction_amount", BigDecimal.ZERO);
        relationObject.set("effective_tax_amount", BigDecimal.ZERO);
        relationObject.set("reimbursingid", param.getReimbursingId());
        relationObject.set("preset_deduction_purpose", invoiceDto.getDeductionPurpose());
        relationObject.set("not_deductible_type", invoiceDto.getNotDeductibleType());

        if (invoiceDto.getDeductionAmount() != null) {
            relationObject.set("deduction_amount", invoiceDto.getDeductionAmount());
        } else {
            relationObject.set("deduction_amount", mainObj.get("total_tax_amount"));
        }

        if (invoiceDto.getEffectiveTaxAmount() != null) {
            //有效抵扣值
            relationObject.set("effective_tax_amount", invoiceDto.getEffectiveTaxAmount());
        }

        if (invoiceDto.getExpenseAmount() != null) {
            relationObject.set("expense_amount", invoiceDto.getExpenseAmount());
        } else {
            relationObject.set("expense_amount", mainObj.get("total_amount"));
        }

        if (invoiceDto.getBillTaxAmount() != null) {
            relationObject.set("billtaxamount", invoiceDto.getBillTaxAmount());
        } else {
            relationObject.set("billtaxamount", mainObj.get("total_tax_amount"));
        }
        BigDecimal expenseAmount = null;
        BigDecimal totalAmount = BigDecimalUtil.transDecimal(mainObj.get("total_amount"));
        // Full-pay flag "01" always uses the invoice total, ignoring the requested amount.
        if ("01".equals(param.getFullPayFlag())) {
            expenseAmount = totalAmount;
        } else {
            if (invoiceDto.getExpenseAmount() != null) {
                boolean expenseAmountRight = false;
                // The requested amount must lie between 0 and the total, on the total's side of
                // zero. Example: total 100: 120 fails as over the invoice, -5 fails as negative.
                // Total -50: 10 fails, -60 fails as over, -20 passes.
                if (totalAmount.compareTo(BigDecimal.ZERO) < 0) {
                    if (invoiceDto.getExpenseAmount().compareTo(BigDecimal.ZERO) <= 0
                            && invoiceDto.getExpenseAmount().compareTo(totalAmount) >= 0) {
                        expenseAmountRight = true;
                    } else if (invoiceDto.getExpenseAmount().compareTo(BigDecimal.ZERO) > 0) {
                        throw new MsgException(ErrorType.ALL_REPEAT.getCode(),
                                String.format(ResManager.loadKDString("负数发票“%1$s”使用金额小于等于0，保存失败。", "ExpenseService_10",
                                        "imc-rim-common", new Object[0]), mainObj.get("invoice_no")));
                    }
                } else {
                    if (invoiceDto.getExpenseAmount().compareTo(BigDecimal.ZERO) >= 0
                            && invoiceDto.getExpenseAmount().compareTo(totalAmount) <= 0) {
                        expenseAmountRight = true;
                    } else if (invoiceDto.getExpenseAmount().compareTo(BigDecimal.ZERO) < 0) {
                        throw new MsgException(ErrorType.ALL_REPEAT.getCode(),
                                String.format(ResManager.loadKDString("正数发票“%1$s”使用金额需大于等于0，保存失败。", "ExpenseService_11",
                                        "imc-rim-common", new Object[0]), mainObj.get("invoice_no")));
                    }
                }
                if (!expenseAmountRight) {
                    throw new MsgException(ErrorType.ALL_REPEAT.getCode(),
                            String.format(
                                    ResManager.loadKDString("发票%1$s使用金额超出发票金额%2$s元，保存失败。", "ExpenseService_9",
                                            "imc-rim-common", new Object[0]),
                                    mainObj.get("invoice_no"), DynamicObjectUtil.fieldToString(totalAmount)));
                }
                expenseAmount = invoiceDto.getExpenseAmount();
            }
        }

        // A null requested amount, without full pay, stores the invoice total.
        if (expenseAmount != null) {
            relationObject.set("expense_amount", expenseAmount);
        } else {
            relationObject.set("expense_amount", totalAmount);
        }
        relationObject.set("bussinsysbillstatus", param.getBussinSysBillStatus());//发票单据状态

        // 可用完发票金额相关字段
        relationObject.set("invfolderno", invoiceDto.getInvFolderNo());
        relationObject.set("initialinvamount", invoiceDto.getInitialInvAmount());
        relationObject.set("finalinvamount", invoiceDto.getFinalInvAmount());
        // The remaining-amount flag stored here decides later whether this relation uses only its
        // expense amount or the whole invoice.
        relationObject.set("availabilityremainamount", invoiceDto.getAvailabilityRemainAmount());
        relationObject.set("rollouttaxamount", invoiceDto.getRolloutTaxAmount());
        relationObject.set("rolloutreason", invoiceDto.getRolloutReason());
        relationObject.set("accountitemcode", invoiceDto.getAccountItemCode());
        relationObject.set("accountitemdescript", invoiceDto.getAccountItemDescript());
        relationObject.set("check_status", mainObj.get("check_status"));//验真查验状态
        relationObject.set("use_type", 1);
    }

    /**
     * 删除报销单据关联发票关系
     *
     * @param param     单据信息
     * @param deleteAll 是否同时删除单据、附件与封面关系
     */
    public List<String> deleteExpense(ExpenseDTO param, boolean deleteAll) {
        // Returns the serials of the bill's deleted relations, an empty list when there were none.
        QFilter idfilter = getExpenseRelationQFilter(param, "expense_id", "entityid", "resource");
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation",
                "id,expense_num,expense_id,status,resource,serial_no", new QFilter[] { idfilter });

        List<String> delteSerialList = new ArrayList<>(collection.size());

        List<Object> pkList = new ArrayList<>(collection.size());
        for (DynamicObject obj : collection) {
            String serialNo = obj.getString("serial_no");
            pkList.add(obj.get("id"));
            delteSerialList.add(serialNo);
        }
        String expenseId = param.getExpenseId();
        if (pkList != null && !pkList.isEmpty()) {
            DynamicObject[] mainObjects = BusinessDataServiceHelper.load("rim_invoice", "ext_info",
                    new QFilter[] { new QFilter("serial_no", QCP.in, delteSerialList) });
            if (mainObjects.length > 0) {
                // The bill deduction marker is cleared in ext_info on these invoices before the
                // relations go.
                for (DynamicObject main : mainObjects) {
                    InvoiceSaveService.setExtInfo(main, InvoiceSaveConstant.EXT_BILL_DEDUCTION_FLAG, "");
                }
                SaveServiceHelper.update(mainObjects);
            }
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("rim_expense_relation"), pkList.toArray());
            // 清空发票报销entry关系
            deleteInvoiceReimEntry(delteSerialList, param);
        }
        // Full deletion also removes the header, every attachment relation of the bill id, its
        // cover records and cover relations, refreshes the attachment cache, and may call back
        // aws.
        if (deleteAll) {
            deleteInvoiceAttach(delteSerialList, expenseId);
            delete("rim_expense", idfilter.toArray());
            LOGGER.info("开始删除原有单据所有附件关系。[{}]", expenseId);
            QFilter billFilter = new QFilter("expense_id", QCP.equals, expenseId);
            delete("rim_attach_relation", billFilter.toArray());
            AttachQueryService attachQueryService = new AttachQueryService();
            attachQueryService.cacheFpzsAttach(expenseId, param.getEntityId(), param.getResource(), null);

            LOGGER.info("开始删除单据所有封面关系。[{}]", expenseId);
            QFilter coverFilter = new QFilter("expense_id", QCP.equals, expenseId);
            DynamicObjectCollection coverRelationObjs =
                    QueryServiceHelper.query("rim_cover_relation", "cover_id", coverFilter.toArray());
            if (!CollectionUtils.isEmpty(coverRelationObjs)) {
                List<Long> coverIds = new ArrayList<>();
                for (DynamicObject dynamicObject : coverRelationObjs) {
                    if (ObjectUtils.isEmpty(dynamicObject)) {
                        continue;
                    }
                    coverIds.add(dynamicObject.getLong("cover_id"));
                }
                if (!CollectionUtils.isEmpty(coverIds)) {
                    coverService.deleteCover(coverIds);
                }
                coverService.deleteCoverRelation(expenseId);
            }

            // The aws delete callback follows the callback_aws_status config and is skipped for
            // requests from aws.
            String callBackFlag = ImcConfigUtil.getValue("rim_config", "callback_aws_status", "0");
            if ("1".equals(callBackFlag) && !param.isFromAwsFlag()) {
                LOGGER.info("开始调用aws回写单据删除");
                ExpenseRelationService service = new ExpenseRelationService();
                service.callBackToAWS(param, "delete");
            }
        }
        return delteSerialList;
    }

    /**
     * 保存附件关联关系
     *
     * @param param
     */
    private void saveAttachmentRelation(ExpenseDTO param) {
        // 先查询单据对应的附件信息，如果此时删除关系，再查询则为空
        AttachQueryService attachQueryService = new AttachQueryService();
        // 参数为空，直接返回
        if (null == param) {
            // A null request is only logged.
            LOGGER.info("请求参数param为空");
            return;
        }
        // 保留附件情况，则覆盖附件
        if (org.apache.commons.lang.StringUtils.equals(param.isUpdateAttachRelation(), "2")) {
            // Update mode "2" replaces attachment relations from the request; "1" keeps only
            // cached ones still named in the request; any other value takes the cached-attachment
            // path below.
            updateAttachmentRelationCover(param);
            return;
        } else if (org.apache.commons.lang.StringUtils.equals(param.isUpdateAttachRelation(), "1")) { //如果需要更新附件关联关系，则使用原来的附件方式
            updateAttachmentRelation(param);
            return;
        }
        //业务关联附件缓存
        String expenseId = param.getExpenseId();
        // Uses attachments cached for this bill, falling back to the original bill's cache when
        // this one is empty, and logs what was found.
        JSONArray invoiceAttachObj =
                attachQueryService.queryFpzsAttach(param.getExpenseId(), param.getEntityId(), param.getResource(), false);
        boolean useOriginal = false;
        if (!StringUtils.isEmpty(param.getOriginalId()) && (invoiceAttachObj == null || invoiceAttachObj.isEmpty())) {
            invoiceAttachObj = attachQueryService.queryFpzsAttach(param.getOriginalId(), param.getOriginalType(),
                    param.getResource(), false);
            useOriginal = true;
        }
        if (invoiceAttachObj != null) {
            InvoiceLog.insertExpenseLog(
                    ResManager.loadKDString("附件缓存", "ExpenseService_3", "imc-rim-common", new Object[0]),
                    param.getExpenseId(), param.getExpenseNum(), invoiceAttachObj.toJSONString());
        }

        // 删除原有关联关系
        if (param.isDeleteAttachRelation()) {
            // Optionally drops every attachment relation of the bill first.
            LOGGER.info("开始删除原有单据所有附件关系。[{}]", expenseId);
            QFilter billFilter = new QFilter("expense_id", QCP.equals, expenseId);
            delete("rim_attach_relation", billFilter.toArray());
        }

        //如果之前没有发票附件
        if (invoiceAttachObj == null || invoiceAttachObj.isEmpty()) {
            // With nothing cached, relations come from the request list, creating missing
            // attachment records.
            List<ExpenseAttachDTO> attachDTOList = param.getAttachDTOList();
            invoiceAttachObj = dealAttachParam(attachDTOList);
            if (invoiceAttachObj == null || invoiceAttachObj.isEmpty()) {
                return;
            }
        }

        LOGGER.info("开始删除报销单和附件的关联关系...,报销单id" + expenseId);

        List<DynamicObject> dynamicObjects = new ArrayList<>(8);
        List<String> attachIdList = new ArrayList<>(8);
        for (int i = 0; i < invoiceAttachObj.size(); i++) {
            JSONObject attach = invoiceAttachObj.getJSONObject(i);
            DynamicObject item = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
            String serialNo = attach.getString("serialNo");
            String attachId = attach.getString("attachId");
            attachIdList.add(attachId);
            item.set("relation_type", 1);//票面附件
            if (!StringUtils.isEmpty(serialNo)) {
                item.set("relation_type", 2);//发票附件
            }
            item.set("attach_id", attachId);
            item.set("expense_id", expenseId);
            item.set("relation_id", serialNo);
            dynamicObjects.add(item);
        }
        // Relations for exactly these attachment ids are deleted and recreated, so a repeated save
        // does not duplicate them.
        QFilter billFilter = new QFilter("expense_id", QCP.equals, expenseId);
        QFilter idFilter = new QFilter("attach_id", QCP.in, attachIdList);
        delete("rim_attach_relation", new QFilter[] { billFilter, idFilter });

        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
        }

        LOGGER.info("保存成功开始删除附件数据缓存：CACHE_INVOICE_ATTACH" + expenseId);
        attachQueryService.cacheFpzsAttach(param.getExpenseId(), param.getEntityId(), param.getResource(), null);
        // Clears the original bill's cache too when its attachments were used.
        if (useOriginal) {
            attachQueryService.cacheFpzsAttach(param.getOriginalId(), param.getOriginalType(), param.getResource(),
                    null);
        }
    }

    /**
     * 覆盖附件关联信息
     *
     * @param param 单据信息
     * @return void
     */
    private void updateAttachmentRelationCover(ExpenseDTO param) {
        // 参数为空，直接返回
        if (null == param || StringUtils.isBlank(param.getExpenseId())) {
            // Needs a bill id; all its attachment relations are replaced by those built from the
            // request list.
            return;
        }
        String expenseId = param.getExpenseId();
        // 删除原有关联关系
        LOGGER.info("开始删除原有单据所有附件关系。[{}]", expenseId);
        QFilter billFilter = new QFilter("expense_id", QCP.equals, expenseId);
        delete("rim_attach_relation", billFilter.toArray());

        List<ExpenseAttachDTO> attachDTOList = param.getAttachDTOList();
        if (CollectionUtils.isEmpty(attachDTOList)) {
            return;
        }
        JSONArray invoiceAttachObj = dealAttachParam(attachDTOList);
        if (CollectionUtils.isEmpty(invoiceAttachObj)) {
            return;
        }
        List<DynamicObject> dynamicObjects = new ArrayList<>(8);
        for (int i = 0; i < invoiceAttachObj.size(); i++) {
            JSONObject attach = invoiceAttachObj.getJSONObject(i);
            DynamicObject item = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
            String serialNo = attach.getString("serialNo");
            String attachId = attach.getString("attachId");
            item.set("relation_type", 1);//票面附件
            if (!StringUtils.isEmpty(serialNo)) {
                item.set("relation_type", 2);//发票附件
            }
            item.set("attach_id", attachId);
            item.set("expense_id", expenseId);
            item.set("relation_id", serialNo);
            dynamicObjects.add(item);
        }
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
        }
        AttachQueryService attachQueryService = new AttachQueryService();
        attachQueryService.cacheFpzsAttach(param.getExpenseId(), param.getEntityId(), param.getResource(), null);
    }

    /**
     * 处理附件参数信息
     *
     * @param attachDTOList
     * @return com.alibaba.fastjson.JSONArray
     */
    private JSONArray dealAttachParam(List<ExpenseAttachDTO> attachDTOList) {
        // Creates rim_attach records for request numbers not yet stored, once per number, with the
        // category defaulting to the other category when not positive. Then it builds one JSON
        // entry per DTO whose number resolves to a stored record, writing the found id back to the
        // DTO.
        JSONArray invoiceAttachObj = new JSONArray();
        if (CollectionUtils.isEmpty(attachDTOList)) {
            return invoiceAttachObj;
        }
        Set<String> attachNoList = new HashSet<>(8);
        for (ExpenseAttachDTO attDto : attachDTOList) {
            attachNoList.add(attDto.getAttachNo());
        }

        if (!attachNoList.isEmpty()) {
            DynamicObjectCollection collect = QueryServiceHelper.query("rim_attach", "id, attach_no",
                    new QFilter("attach_no", QCP.in, attachNoList).toArray());
            Set<String> existsAttachNos = new HashSet<>(collect.size());
            for (DynamicObject obj : collect) {
                existsAttachNos.add(obj.getString("attach_no"));
            }

            List<DynamicObject> newAttachList = new ArrayList<>(attachNoList.size());

            for (ExpenseAttachDTO attachDTO : attachDTOList) {
                String attachNo = attachDTO.getAttachNo();
                DynamicObject needSaveAttach = null;
                if (StringUtils.isNotEmpty(attachNo) && existsAttachNos.add(attachNo)) {
                    needSaveAttach = BusinessDataServiceHelper.newDynamicObject("rim_attach");
                }
                if (needSaveAttach != null) {
                    needSaveAttach.set("attach_no", attachNo);
                    needSaveAttach.set("attach_url", attachDTO.getAttachUrl());
                    needSaveAttach.set("attach_name", attachDTO.getAttachName());
                    needSaveAttach.set("attach_type", FileUtils.getFileTypeByExtension(attachDTO.getAttachType()));
                    needSaveAttach.set("remark", attachDTO.getAttachRemark());
                    needSaveAttach.set("snapshot_url", attachDTO.getSnapshotUrl());
                    needSaveAttach.set("original_name", attachDTO.getOriginalFileName());

                    String fileExtension = attachDTO.getFileExtension();
                    if (StringUtils.isEmpty(fileExtension)) {
                        fileExtension = FileUtils.getExtensionByFileType(attachDTO.getAttachType());
                    }
                    needSaveAttach.set("file_extension", fileExtension);
                    Long category = BigDecimalUtil.transDecimal(attachDTO.getAttachCategory()).longValue();
                    if (category <= 0) {
                        category = AttachConstant.ATTACH_OTHER_CATEGORY_ID;
                    }
                    needSaveAttach.set("attach_category", category);
                    needSaveAttach.set("create_time", new Date());
                    needSaveAttach.set("update_time", new Date());
                    newAttachList.add(needSaveAttach);
                }
            }
            if (!newAttachList.isEmpty()) {
                SaveServiceHelper.save(newAttachList.toArray(new DynamicObject[0]));
            }
        }

        for (ExpenseAttachDTO dto : attachDTOList) {
            if (StringUtils.isEmpty(dto.getAttachId()) && StringUtils.isEmpty(dto.getAttachNo())) {
                continue;
            }
            // One lookup per DTO; a DTO whose number has no record is left out.
            QFilter filter = new QFilter("attach_no", QCP.equals, dto.getAttachNo());
            DynamicObject dy = QueryServiceHelper.queryOne("rim_attach", "id", new QFilter[] { filter });
            if (dy == null) {
                continue;
            }
            dto.setAttachId(dy.get("id") + "");
            JSONObject dataJson = new JSONObject();
            dataJson.put("attachId", dto.getAttachId());
            dataJson.put("attachUrl", dto.getAttachUrl());
            dataJson.put("attachType", dto.getAttachType());
            dataJson.put("attachNo", dto.getAttachNo());
            dataJson.put("attachName", dto.getAttachName());
            dataJson.put("remark", dto.getAttachRemark());
            dataJson.put("serialNo", dto.getSerialNo());
            invoiceAttachObj.add(dataJson);
        }
        return invoiceAttachObj;
    }

    /**
     * 更新附件关联信息
     *
     * @param param 单据信息
     * @return void
     */
    private void updateAttachmentRelation(ExpenseDTO param) {
        // A null request list leaves relations untouched; an empty list removes them all.
        if (param.getAttachDTOList() == null) {
            LOGGER.info("附件信息为空");
            return;
        }
        String expenseId = param.getExpenseId();
        //附件缓存
        AttachQueryService attachQueryService = new AttachQueryService();
        JSONArray attachRelationArray =
                attachQueryService.queryFpzsAttach(param.getExpenseId(), param.getEntityId(), param.getResource(), true);
        if (attachRelationArray != null) {
            InvoiceLog.insertExpenseLog(
                    ResManager.loadKDString("附件缓存", "ExpenseService_3", "imc-rim-common", new Object[0]),
                    param.getExpenseId(), param.getExpenseNum(), attachRelationArray.toJSONString());
        }

        // 删除原有关联关系
        QFilter billFilter = new QFilter("expense_id", QCP.equals, expenseId);
        delete("rim_attach_relation", billFilter.toArray());

        Set<String> attachNoList = param.getAttachDTOList().stream().map(ExpenseAttachDTO::getAttachNo)
                .collect(Collectors.toSet());
        List<DynamicObject> attachRelationList = new ArrayList<>(8);

        if (attachRelationArray == null) {
            attachRelationArray = new JSONArray();
        }

        for (int i = 0; i < attachRelationArray.size(); i++) {
            JSONObject attach = attachRelationArray.getJSONObject(i);
            // The cached number is read from attachNo_1 first, then attachNo; only cached
            // attachments still named in the request are relinked.
            String attachNo = attach.getString("attachNo_1");
            if (StringUtils.isBlank(attachNo)) {
                attachNo = attach.getString("attachNo");
            }
            String attachId = attach.getString("attachId");

            if (attachNoList.contains(attachNo)) {
                DynamicObject item = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
                String serialNo = attach.getString("serialNo");
                item.set("relation_type", 1);//票面附件
                if (!StringUtils.isEmpty(serialNo)) {
                    item.set("relation_type", 2);//发票附件
                }
                item.set("attach_id", attachId);
                item.set("expense_id", expenseId);
                item.set("relation_id", serialNo);
                attachRelationList.add(item);
            }
        }

        if (!CollectionUtils.isEmpty(attachRelationList)) {
            SaveServiceHelper.save(attachRelationList.toArray(new DynamicObject[attachRelationList.size()]));
        }
        attachQueryService.cacheFpzsAttach(param.getExpenseId(), param.getEntityId(), param.getResource(), null);
    }

    /**
     * Plain query on rim_expense with the given fields and filter.
     */
    public DynamicObjectCollection findByFilter(String mainFields, QFilter qFilter) {
        return QueryServiceHelper.query("rim_expense", mainFields, new QFilter[] { qFilter });
    }

    /**
     * True when any relation row matches the filter.
     */
    public boolean isExitst(QFilter qFilter) {
        return QueryServiceHelper.exists("rim_expense_relation", new QFilter[] { qFilter });
    }

    /**
     * 删除原有报销entry关系
     * 
     * @param deletedSerials
     */
    private void deleteInvoiceReimEntry(List<String> deletedSerials, ExpenseDTO param) {
        if (CollectionUtils.isEmpty(deletedSerials)) {
            return;
        }
        if (!dealReimEntry()) {
            return;
        }

        // Removes this bill's reimbursement entries on the given invoices, keeping entries that
        // already have a voucher id; it does nothing unless the config is on.
        String selectClumn = "id,reim_expense_id,vouch_vouchid";
        QFilter invoiceFilter = new QFilter("serial_no", QCP.in, deletedSerials);

        QFilter reimFilter = getExpenseRelationQFilter(param, "reimvouchrelation.reim_expense_id",
                "reimvouchrelation.reim_entityid", "reimvouchrelation.reim_resource");
        DynamicObject[] invoiceArr = BusinessDataServiceHelper.load("rim_invoice", selectClumn,
                new QFilter[] { invoiceFilter, reimFilter });
        for (DynamicObject invoice : invoiceArr) {
            // 删除当前单据未关联凭证的报销关系
            DynamicObjectCollection relationEntry = invoice.getDynamicObjectCollection("reimvouchrelation");
            relationEntry.removeIf(
                    v -> StringUtils.isBlank(v.getString("vouch_vouchid")) && StringUtils.equals(param.getExpenseId(), v.getString("reim_expense_id")));
        }
        SaveServiceHelper.save(invoiceArr);
    }

    public static boolean dealReimEntry() {
        // 开启此配置则维护发票与报销关系，否则不维护
        String config = RimConfigUtils.getConfig("rim_relation", "vouch_reim_invoice");
        // Reimbursement entries are kept only when vouch_reim_invoice in rim_relation is "1".
        return StringUtils.equals(config, "1");
    }

    /**
     * 根据发票流水号维护发票报销关系
     * 
     * @param savedSerialNo
     */
    private void saveInvoiceReimEntry(Set<String> savedSerialNo, ExpenseDTO param) {
        if (CollectionUtils.isEmpty(savedSerialNo)) {
            return;
        }
        // 开启此配置则维护发票与报销关系，否则不维护
        if (!dealReimEntry()) {
            return;
        }
        // For each invoice, an entry belonging to this bill gets the new status; otherwise a fresh
        // entry is added.
        List<String> listClumn = Lists.newArrayList(new String[] { "id", "reimvouchrelation.reim_resource",
                "reimvouchrelation.reim_entityid", "reimvouchrelation.reim_expense_id",
                "reimvouchrelation.reim_expense_num", "reimvouchrelation.reim_create_time",
                "reimvouchrelation.reim_status", "reimvouchrelation.reim_expense_type",
                "reimvouchrelation.vouch_vouchid", "reimvouchrelation.vouch_vouch_no",
                "reimvouchrelation.vouch_resource", "reimvouchrelation.vouch_account_date",
                "reimvouchrelation.vouch_account_time" });
        String selectClumn = listClumn.stream().collect(Collectors.joining(","));
        QFilter invoiceFilter = new QFilter("serial_no", QCP.in, savedSerialNo);

        DynamicObject[] invoiceArr = BusinessDataServiceHelper.load("rim_invoice", selectClumn,
                new QFilter[] { invoiceFilter });
        for (DynamicObject invoice : invoiceArr) {
            // 已有当前单据的关系则更新状态，否则新增
            DynamicObjectCollection relationEntry = invoice.getDynamicObjectCollection("reimvouchrelation");
            boolean isCurrentExpenseId = false;
            for (DynamicObject relation : relationEntry) {
                if (isCurrentExpenseId(param, relation)) {
                    relation.set("reim_status", param.getStatus());
                    isCurrentExpenseId = true;
                    break;
                }
            }
            if (!isCurrentExpenseId) {
                DynamicObject newRelation = getRelation(relationEntry, param);
                relationEntry.add(newRelation);
            }
        }
        SaveServiceHelper.save(invoiceArr);
    }

    private DynamicObject getRelation(DynamicObjectCollection relation, ExpenseDTO param) {
        // Blank values are stored as a single space and voucher fields start empty, to be filled
        // once a voucher is linked.
        DynamicObject newRelation = new DynamicObject(relation.getDynamicObjectType());
        newRelation.set("reim_expense_id", StringUtils.defaultIfBlank(param.getExpenseId(), " "));
        newRelation.set("reim_resource", StringUtils.defaultIfBlank(param.getResource(), " "));
        newRelation.set("reim_entityid", StringUtils.defaultIfBlank(param.getEntityId(), " "));
        newRelation.set("reim_expense_num", StringUtils.defaultIfBlank(param.getExpenseNum(), " "));
        newRelation.set("reim_create_time", new Date());
        newRelation.set("reim_status", StringUtils.defaultIfBlank(param.getStatus(), " "));
        newRelation.set("reim_expense_type", StringUtils.defaultIfBlank(param.getExpenseType(), " "));
        newRelation.set("vouch_vouchid", " ");
        newRelation.set("vouch_vouch_no", " ");
        newRelation.set("vouch_resource", " ");
        newRelation.set("vouch_account_date", null);
        newRelation.set("vouch_account_time", null);
        return newRelation;
    }

    /**
     * Builds the bill filter with caller-chosen field names. Example: entity "E", resource "api"
     * gives expense_id=X and (entityid=E or resource=api); entity only gives expense_id=X and
     * entityid=E; no entity sets a null resource on the DTO to " " and filters on resource.
     */
    public QFilter getExpenseRelationQFilter(ExpenseDTO param, String expense_idKey, String entityidKey,
            String resourceKey) {
        QFilter idfilter = new QFilter(expense_idKey, QCP.equals, param.getExpenseId());

        // 根据expenseId + entityId | expenseId + resource
        // 根据条件判断单据关联表内是否存在需要删除的报销单据entry
        if (StringUtils.isNotEmpty(param.getEntityId()) && param.getResource() != null) {
            idfilter = idfilter.and(new QFilter(entityidKey, QCP.equals, param.getEntityId()).or(resourceKey,
                    QCP.equals, param.getResource()));
            return idfilter;
        }
        if (StringUtils.isNotEmpty(param.getEntityId())) {
            idfilter = idfilter.and(new QFilter(entityidKey, QCP.equals, param.getEntityId()));
            if (param.getResource() != null) {
                idfilter = idfilter.and(new QFilter(resourceKey, QCP.equals, param.getResource()));
            }
        } else {
            if (param.getResource() == null) {
                param.setResource(" ");
            }
            idfilter = idfilter.and(new QFilter(resourceKey, QCP.equals, param.getResource()));
        }
        return idfilter;
    }

    /** 
    *    判断报销关系是否属于当前单据
    *    按expenseId匹配，再按entityId与resource匹配
    * @param param 
    */
    private boolean isCurrentExpenseId(ExpenseDTO param, DynamicObject relation) {
        // Matches an entry by bill id, then by entity and resource as in getExpenseRelationQFilter
        // but needing both; two blank resources count as equal.
        String expenseId = relation.getString("reim_expense_id");
        String entityId = relation.getString("reim_entityid");
        String resource = relation.getString("reim_resource");
        if (StringUtils.equals(param.getExpenseId(), expenseId)) {
            if (StringUtils.isNotEmpty(param.getEntityId())) {
                if (param.getResource() != null) {
                    return StringUtils.equals(param.getEntityId(), entityId)
                            && ((StringUtils.isBlank(param.getResource()) && StringUtils.isBlank(resource))
                                    || StringUtils.equals(param.getResource(), resource));
                }
                return StringUtils.equals(param.getEntityId(), entityId);
            } else {
                if (param.getResource() == null) {
                    param.setResource(" ");
                }
                return StringUtils.equals(param.getResource(), resource);
            }
        }
        return false;
    }

    /**
     * 根据serailno 获取关联的单据
     * 
     * @param serialNos
     * @return
     */
    public static List<Object> getBillIds(List<String> serialNos) {

        // Serials with the cover prefix are looked up as cover numbers and mapped to bills through
        // cover relations; the rest map to bills through relations. Each source is distinct, but a
        // bill found by both appears twice.
        List<Object> billIds = Lists.newArrayList();
        if (serialNos == null || serialNos.size() == 0) {
            return billIds;
        }

        List<String> coverNos = Lists.newArrayList();
        List<String> nos = Lists.newArrayList();
        for (String serialNo : serialNos) {
            if (StringUtils.isEmpty(serialNo)) {
                continue;
            }
            if (serialNo.startsWith(COVER_START_STRING)) {
                coverNos.add(serialNo.replace(COVER_START_STRING, ""));
            } else {
                nos.add(serialNo);
            }
        }

        if (!nos.isEmpty()) {
            DynamicObjectCollection idCollect = QueryServiceHelper.query("rim_expense_relation", "expense_id",
                    new QFilter[] { new QFilter("serial_no", QCP.in, nos) });

            billIds.addAll(
                    idCollect.stream().map(o -> o.get("expense_id")).distinct().collect(Collectors.toList()));
        }

        if (!coverNos.isEmpty()) {
            DynamicObjectCollection idCollect = QueryServiceHelper.query("rim_cover", "id",
                    new QFilter[] { new QFilter("cover_no", QCP.in, coverNos) });
            if (!CollectionUtils.isEmpty(idCollect)) {
                List<String> coverIds =
                        idCollect.stream().map(o -> o.getString("id")).distinct().collect(Collectors.toList());

                DynamicObjectCollection billIdCollect = QueryServiceHelper.query("rim_cover_relation", "expense_id",
                        new QFilter[] { new QFilter("cover_id", QCP.in, coverIds) });

                if (!CollectionUtils.isEmpty(billIdCollect)) {
                    billIds.addAll(billIdCollect.stream().map(o -> o.get("expense_id")).distinct()
                            .collect(Collectors.toList()));
                }
            }
        }
        return billIds;
    }

    private void loadBillLinkByMainTenant(ExpenseDTO param) {
        // A linked-bill list already on the DTO is kept; otherwise it is loaded once.
        if (param.getBotpBillList() != null && param.getBotpBillList().size() > 0) {
            return;
        }
        List<Map<String, String>> botpBillList = loadBillLinkByMainTenant(param.getEntityId(), param.getExpenseId());
        param.setBotpBillList(botpBillList);
    }

    /**
     * 先向上游查询关联单据，向上查询无结果时再向下游查询
     * @param entityId
     * @param idList
     * @return
     */
    public List<Map<String, String>> loadBillLinkByMainTenant(String entityId, List<Long> idList) {
        // Upstream links are tried first, downstream only when there are none.
        List<Map<String, String>> botpBillList = loadBillLinkUpNodes(entityId, idList);
        if (botpBillList == null || botpBillList.isEmpty()) {
            botpBillList = loadBillLinkDownNodes(entityId, idList);
        }
        return botpBillList;
    }

    public List<Map<String, String>> loadBillLinkByMainTenant(String entityId, String billId) {
        // In unit-test mode a cached JSON list of bill and entity ids is returned when present.
        // Otherwise the bill id is read as a number and a value of 0 or less yields an empty list.
        if (RimConfigUtils.isUnitTest()) {
            if (StringUtils.isNotEmpty(billId)) {
                String cache = CacheHelper.get("BillLinkByMain_" + entityId + billId);
                if (StringUtils.isNotEmpty(cache)) {
                    JSONArray array = JSON.parseArray(cache);
                    List<Map<String, String>> list = new ArrayList<>(array.size());
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        Map<String, String> map = new HashMap<>(2);
                        map.put("billId", obj.getString("billId"));
                        map.put("entityId", obj.getString("entityId"));
                        list.add(map);
                    }
                    return list;
                }
            }
        }

        Long id = BigDecimalUtil.transDecimal(billId).longValue();
        if (id > 0) {
            List<Long> idList = new ArrayList<>(1);
            idList.add(id);
            return loadBillLinkByMainTenant(entityId, idList);
        }
        return new ArrayList<>(0);
    }

    /**
     * 先向下游查询关联单据，向下查询无结果时再向上游查询
     * @param entityId
     * @param idList
     * @return
     */
    public List<Map<String, String>> loadBillLinkBySubTenant(String entityId, List<Long> idList) {
        // Downstream links are tried first, upstream only when there are none.
        List<Map<String, String>> botpBillList = loadBillLinkDownNodes(entityId, idList);
        if (botpBillList == null || botpBillList.isEmpty()) {
            botpBillList = loadBillLinkUpNodes(entityId, idList);
        }
        return botpBillList;
    }

    public List<Map<String, String>> loadBillLinkBySubTenant(String entityId, String billId) {
        if (RimConfigUtils.isUnitTest()) {
            if (StringUtils.isNotEmpty(billId)) {
                String cache = CacheHelper.get("BillLinkBySub_" + entityId + billId);
                if (StringUtils.isNotEmpty(cache)) {
                    JSONArray array = JSON.parseArray(cache);
                    List<Map<String, String>> list = new ArrayList<>(array.size());
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        Map<String, String> map = new HashMap<>(2);
                        map.put("billId", obj.getString("billId"));
                        map.put("entityId", obj.getString("entityId"));
                        list.add(map);
                    }
                    return list;
                }
            }
        }
        Long id = BigDecimalUtil.transDecimal(billId).longValue();
        if (id > 0) {
            List<Long> idList = new ArrayList<>(1);
            idList.add(id);
            return loadBillLinkBySubTenant(entityId, idList);
        }
        return new ArrayList<>(0);
    }

    /**
     * Calls the link helper through reflection and keeps only downstream nodes of the same entity
     * as billId/entityId pairs. A missing entity yields an empty list; failures are logged and
     * whatever was collected is returned.
     */
    public List<Map<String, String>> loadBillLinkDownNodes(String entityId, List<Long> billList) {
        List<Map<String, String>> botpBillList = new ArrayList<>(4);
        if (!StringUtils.isEmpty(entityId) && billList != null && !billList.isEmpty()) {

            boolean exists = MetadataUtil.exists(entityId);
            if (!exists) {
                return botpBillList;
            }
            Long[] e = {};
            try {
                Class<?> helperClass = Class.forName("kd.bos.service.ctbotp.service.CtBillLkServiceHelper");
                Method actions = helperClass.getMethod("loadBillLinkDownNodes", String.class, String.class, String.class, e.getClass(), boolean.class);
                RequestContext ctx = RequestContext.get();
                Object obj = actions.invoke(null, ctx.getTenantId(), ctx.getAccountId(), entityId, billList.toArray(new Long[] {}), true);
                if (obj != null) {
                    String json = SerializationUtils.toJsonString(obj);
                    JSONObject result = JSONObject.parseObject(json);
                    Iterator<Entry<String, Object>> relationsIterator = result.entrySet().iterator();
                    while (relationsIterator.hasNext()) {
                        Entry<String, Object> relationentry = relationsIterator.next();

                        JSONObject bb = result.getJSONObject(relationentry.getKey());
                        if (bb != null) {

                            JSONObject tNodes = bb.getJSONObject("tnodes");
                            if (tNodes != null) {
                                Iterator<Entry<String, Object>> tNodesIterator = tNodes.entrySet().iterator();
                                while (tNodesIterator.hasNext()) {
                                    Entry<String, Object> entry1 = tNodesIterator.next();
                                    JSONObject rowIdObject = tNodes.getJSONObject(entry1.getKey());
                                    if (rowIdObject != null && !rowIdObject.isEmpty()) {
                                        JSONObject rowId = rowIdObject.getJSONObject("rowId");
                                        if (entityId.equals(rowId.getString("mainEntityKey"))) {
                                            Map<String, String> resultMap = new HashMap<>(2);
                                            resultMap.put("billId", rowId.getString("billId"));
                                            resultMap.put("entityId", rowId.getString("mainEntityKey"));
                                            botpBillList.add(resultMap);

                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException
                    | IllegalArgumentException | InvocationTargetException e1) {
                LOGGER.info("下查关联单据失败1:" + e1);
            } catch (Throwable e1) {
                LOGGER.info("下查关联单据失败2:" + e1);
            }

        }
        return botpBillList;
    }

    /**
     * Same as loadBillLinkDownNodes but reads upstream nodes from snodes.
     */
    private List<Map<String, String>> loadBillLinkUpNodes(String entityId, List<Long> billIds) {
        List<Map<String, String>> botpBillList = new ArrayList<>(4);
        if (!StringUtils.isEmpty(entityId) && billIds != null && !billIds.isEmpty()) {
            boolean exists = MetadataUtil.exists(entityId);
            if (!exists) {
                return botpBillList;
            }
            Long[] e = {};
            try {
                Class<?> helperClass = Class.forName("kd.bos.service.ctbotp.service.CtBillLkServiceHelper");
                Method actions = helperClass.getMethod("loadBillLinkUpNodes", String.class, String.class, String.class, e.getClass(), boolean.class);
                Object obj = actions.invoke(null, RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), entityId, billIds.toArray(new Long[] {}), true);
                if (obj != null) {
                    String json = SerializationUtils.toJsonString(obj);
                    JSONObject result = JSONObject.parseObject(json);
                    Iterator<Entry<String, Object>> relationsIterator = result.entrySet().iterator();
                    while (relationsIterator.hasNext()) {
                        Entry<String, Object> relationentry = relationsIterator.next();
                        JSONObject bb = result.getJSONObject(relationentry.getKey());
                        if (bb != null) {

                            JSONObject tNodes = bb.getJSONObject("snodes");
                            if (tNodes != null) {
                                Iterator<Entry<String, Object>> tNodesIterator = tNodes.entrySet().iterator();
                                while (tNodesIterator.hasNext()) {
                                    Entry<String, Object> entry1 = tNodesIterator.next();
                                    JSONObject rowIdObject = tNodes.getJSONObject(entry1.getKey());
                                    if (rowIdObject != null && !rowIdObject.isEmpty()) {
                                        JSONObject rowId = rowIdObject.getJSONObject("rowId");
                                        if (entityId.equals(rowId.getString("mainEntityKey"))) {
                                            Map<String, String> resultMap = new HashMap<>(2);
                                            resultMap.put("billId", rowId.getString("billId"));
                                            resultMap.put("entityId", rowId.getString("mainEntityKey"));
                                            botpBillList.add(resultMap);
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException
                    | IllegalArgumentException | InvocationTargetException e1) {
                LOGGER.info("上查关联单据失败1:" + e1);
            } catch (Throwable e1) {
                LOGGER.info("上查关联单据失败2:" + e1);
            }
        }
        return botpBillList;
    }

    /**
     * 票据是否可划分使用报销金额处理
     *
     * @param mainObj      发票实体
     * @param usedAmountList 使用记录
     */
    public void calcAvailableamount(DynamicObject mainObj, List<Map<String, Object>> usedAmountList) {
        // Sets amount_use_status and expense_amount (the remaining amount) from the usage records.
        // One record uses its own amount when partial use is allowed, else the whole invoice.
        // Several records are summed with a cap at the total; if every record is partial, the sum
        // is redone skipping bills linked to an earlier one.
        if (mainObj == null) {
            return;
        }
        BigDecimal totalAmount = BigDecimalUtil.transDecimal(mainObj.getBigDecimal("total_amount"));
        //没有使用记录时发票金额全部可用
        if (CollectionUtils.isEmpty(usedAmountList)) {
            mainObj.set("amount_use_status", "0");
            mainObj.set("expense_amount", totalAmount);
            return;
        }
        if (usedAmountList.size() == 1) {
            Map<String, Object> usedAmountMap = usedAmountList.get(0);
            if (1 == Integer.parseInt(usedAmountMap.get("use_type") + "")
                    && !"0".equals(usedAmountMap.get("availabilityremainamount"))) {
                BigDecimal expenseamount = BigDecimalUtil.transDecimal(usedAmountMap.get("expense_amount"));
                setAvailableamount(mainObj, totalAmount, expenseamount);
            } else {//不可用完发票金额
                mainObj.set("amount_use_status", "2");
                mainObj.set("expense_amount", BigDecimal.ZERO);
            }
            return;
        }

        // Example: total 100 with partial records 30 and 50: the first pass gives 80; if the
        // second bill is linked to the first, the second pass gives 30, leaving 70 and status "1".
        boolean billLink = true; //是否是同一个业务单据的关联报销单
        BigDecimal amount = BigDecimal.ZERO;
        for (Map<String, Object> usedAmountMap : usedAmountList) {
            if (1 == Integer.parseInt(usedAmountMap.get("use_type") + "")
                    && !"0".equals(usedAmountMap.get("availabilityremainamount"))) {
                BigDecimal expenseAmount = BigDecimalUtil.transDecimal(usedAmountMap.get("expense_amount"));
                amount = amount.add(expenseAmount);
            } else {
                amount = amount.add(totalAmount);//非同关联 单据全部使用发票
                billLink = false;
            }
            if (amount.abs().compareTo(totalAmount.abs()) > 0) {
                amount = totalAmount;
            }
        }

        if (!billLink) {
            //非同关联 单据全部使用发票
            setAvailableamount(mainObj, totalAmount, amount);
            return;
        }

        amount = BigDecimal.ZERO;
        Set<String> equalExpenseSet = new HashSet<>(8); //存储单据
        for (Map<String, Object> usedAmountMap : usedAmountList) {
            String entityid = (String) usedAmountMap.get("entityid");
            String expenseId = (String) usedAmountMap.get("expense_id");
            String equalKey = entityid + expenseId;
            if (equalExpenseSet.contains(equalKey)) {//当前单据
                continue;
            }

            List<Map<String, String>> botpBillList = loadBillLinkByMainTenant(entityid, expenseId);//查询上下游关联单据
            if (!CollectionUtils.isEmpty(botpBillList)) {
                for (Map<String, String> botpBill : botpBillList) {
                    equalExpenseSet.add(botpBill.get("entityId") + botpBill.get("billId"));
                }
            }

            if (1 == Integer.parseInt(usedAmountMap.get("use_type") + "") && !"0".equals(usedAmountMap.get("availabilityremainamount"))) {
                BigDecimal expenseAmount = BigDecimalUtil.transDecimal(usedAmountMap.get("expense_amount"));
                amount = amount.add(expenseAmount);
            } else {
                amount = amount.add(totalAmount);//非同关联 单据全部使用发票
            }
            if (amount.abs().compareTo(totalAmount.abs()) > 0) {
                amount = totalAmount;
            }
        }
        setAvailableamount(mainObj, totalAmount, amount);
    }

    /**
     * Deletes rows of the named entity matching all filters.
     */
    private void delete(String entityName, QFilter[] qFilters) {
        DeleteServiceHelper.delete(entityName, qFilters);
    }

    /**
     * 计算剩余可用金额，并设置发票状态 票据是否可划分使用报销金额
     **/
    private void setAvailableamount(DynamicObject mainObj, BigDecimal totalAmount, BigDecimal usedAmount) {
        // Available = total - used. Example: 100-100=0 gives status "2"; 100-40=60 gives "1";
        // nothing used gives "0", which also covers a zero total.
        if (mainObj == null || totalAmount == null || usedAmount == null) {
            return;
        }
        BigDecimal availableamount = totalAmount.subtract(usedAmount);
        mainObj.set("expense_amount", availableamount);
        if (availableamount.compareTo(totalAmount) == 0) {
            mainObj.set("amount_use_status", "0"); //未使用
        } else if (availableamount.compareTo(BigDecimal.ZERO) == 0) {
            mainObj.set("amount_use_status", "2");//全部使用
        } else {
            mainObj.set("amount_use_status", "1");//部分使用
        }
    }
}
