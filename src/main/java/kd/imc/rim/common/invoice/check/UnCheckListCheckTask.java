/*
 * Checks one pending unverified invoice record through the check service, applies the outcome to
 * the stored data and returns a JSON result. call first installs the supplied request context,
 * reads the invoice keys, fills in default org and buyer tax number, and calls
 * SimplyCheckService.checkInvoice. On code "0000" the returned invoice data is enriched with
 * fields from the pending record and saved through the type-specific InvoiceSaveService; then the
 * pending record is deleted or marked checked. Otherwise the record's error text and failure count
 * are updated. All writes share one required transaction that is rolled back on any throwable.
 */
package kd.imc.rim.common.invoice.check;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票查验
 *
 */
public class UnCheckListCheckTask implements Callable<JSONObject> {

    private static final Log LOGGER = LogFactory.getLog(UnCheckListCheckTask.class);

    /**
     * Pending record being checked. On the success path its primary key may be deleted from
     * rim_invoice_uncheck; otherwise the record is updated and saved.
     */
    private DynamicObject unCheckObject;
    /**
     * Context of the submitting thread, copied onto the executing thread in call. If it is null,
     * the thread's current context is used unchanged.
     */
    private RequestContext ctx;

    public UnCheckListCheckTask(RequestContext ctx,DynamicObject unCheckObject){
        this.ctx = ctx;
        this.unCheckObject = unCheckObject;
    }

    @Override
    public JSONObject call() throws Exception {
        // The worker thread runs under the context handed to the constructor.
        if (ctx != null) {
            RequestContext.copyAndSet(ctx);
        }

        // A null record returns code "0001" before any service call.
        if (null == this.unCheckObject) {
            return ResultContant.createJSONObject("0001", ResManager.loadKDString("数据为空", "UnCheckListCheckTask_0", "imc-rim-common"));
        }

        JSONObject result = new JSONObject();
        String invoiceCode = unCheckObject.getString("invoice_code");
        String invoiceNo = unCheckObject.getString("invoice_no");
        String serialNo = unCheckObject.getString("serial_no");
        Date invoiceDate = unCheckObject.getDate("invoice_date");
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(unCheckObject.get("invoice_type"));
        BigDecimal invoiceAmount = unCheckObject.getBigDecimal("invoice_amount");
        BigDecimal totalAmount = unCheckObject.getBigDecimal("total_amount");
        String checkCode = unCheckObject.getString("check_code");
        String collectType = unCheckObject.getString("collect_type");

        // Read after copyAndSet, so it is the user of the supplied context when one was given;
        // getRimUser later parses it to a Long.
        String userId = RequestContext.get().getUserId();

        // 请求数据
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(unCheckObject.get("org"));
        // orgId feeds the check request, the system parameter lookups and the saved invoice's
        // org_id, so this fallback affects all three.
        if (orgId == 0) {
            // 未设置组织时取当前组织
            orgId = RequestContext.get().getOrgId();
        }
        String taxNo = unCheckObject.getString("buyer_tax_no");
        //如果没有抬头税号，则查询默认抬头
        if (StringUtils.isEmpty(taxNo)) {
            taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        }

        LOGGER.info("发票号码：{} 发票代码：{} 调用查验接口.....", invoiceNo, invoiceCode);

        // 特定票种以价税合计作为查验金额
        if (InputInvoiceTypeEnum.needReplaceAmountType(invoiceType)){
            invoiceAmount=totalAmount;
        }

        CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoiceType, invoiceDate, invoiceAmount, checkCode, null);

        // orgId, taxNo and the user id reach the check service through this map as well as through
        // the direct arguments.
        Map<String, Object> extMap = Maps.newHashMap();
        extMap.put("orgId", orgId);
        extMap.put("taxNo", taxNo);
        extMap.put("eid",  RequestContext.get().getUserId());
        checkParam.setExtMap(extMap);

        //查验
        CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, orgId, taxNo);

        LOGGER.info("发票号码：{} 发票代码：{} 查验结果 :{}", new Object[] {invoiceNo, invoiceCode, checkResult});

        // Both start empty, so a null checkResult falls into the failure branch and writes "[]" as
        // check_result, and result then carries no errcode.
        String errorCode = "";
        String description = "";
        if (checkResult != null) {
            errorCode = checkResult.getErrcode();
            description = checkResult.getDescription();
            result.put("errcode", errorCode);
            result.put("description", description);
        }

        Object pk = unCheckObject.getPkValue();

        // Every save and delete below belongs to this one transaction, and a throwable marks it
        // for rollback, so they commit or roll back together.
        try (TXHandle txHandle = TX.required()) {
            try {
                // Only "0000" counts as success; checkResult cannot be null here, because
                // errorCode would otherwise still be empty.
                if ("0000".equals(errorCode)) {
                    // 查验成功保存数据
                    Object invoiceEntity = checkResult.getData();
                    // Round-trips the result data through JSON text so it can be edited as a
                    // JSONObject whatever its concrete class.
                    String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
                    JSONObject invoiceJson = JSON.parseObject(invoiceCheckStr);
                    //处理发票状态，查验成功，发票状态默认用已查验的表达
                    String checkStatus = invoiceJson.getString("checkStatus");
                    if (StringUtils.isEmpty(checkStatus)) {
                        invoiceJson.put("checkStatus", "1");
                    }


                    // 转换为标准发票字段
                    ConvertFieldUtil.getStandardInvoice(invoiceJson);

                    // 认证时间
                    invoiceJson.put("authenticateFlag", unCheckObject.get("authenticate_flag"));
                    invoiceJson.put("authenticateTime", unCheckObject.get("authenticate_time"));
                    invoiceJson.put("selectTime", unCheckObject.get("select_time"));

                    // 税款所属期
                    String taxPeriod = null;
                    // The stored date is reduced to year-and-month text in yyyyMM form; a null
                    // date stays null.
                    if (null != unCheckObject.getDate("tax_period")) {
                        taxPeriod = DateUtils.format(unCheckObject.getDate("tax_period"), "yyyyMM");
                    }
                    invoiceJson.put("taxPeriod", taxPeriod);

                    // 抵扣用途及不抵扣原因
                    invoiceJson.put("deductionPurpose", unCheckObject.get("deduction_purpose"));
                    invoiceJson.put("notDeductibleType", unCheckObject.get("not_deductible_type"));
                    // 有效税额
                    invoiceJson.put("effectiveTaxAmount", unCheckObject.get("effective_tax_amount"));
                    // 发票状态
                    invoiceJson.put("manageStatus", unCheckObject.get("manage_status"));

                    //公司章
                    invoiceJson.put("companySeal", unCheckObject.get("company_seal"));
                    invoiceJson.put("resource", unCheckObject.get("resource"));

                    invoiceJson.put("domesticSaleCertNo", unCheckObject.get("domestic_sale_cert_no"));
                    //开票时间不为空且带时分秒时使用未查验表中的开票时间
                    if (invoiceDate != null && !DateUtils.isTimeZero(invoiceDate)) {
                        invoiceJson.put("invoiceDate", invoiceDate);
                    }
                    invoiceJson.put("collect_type", collectType);
                    // For PC_SHUIPAN collection, rim_user is the current user id parsed to a Long,
                    // or 0 when the id is empty.
                    if (CollectTypeEnum.PC_SHUIPAN.getCode().equals(collectType)) {
                        invoiceJson.put("rim_user", getRimUser(userId));
                    }
                    // 可否抵扣
                    invoiceJson.put("allowDeduction", "1");

                    // The saver is chosen by the invoiceType in the checked data. When none is
                    // returned nothing is saved, yet the pending record below is still deleted or
                    // updated.
                    InvoiceSaveService service = InvoiceSaveService.newInstance(invoiceJson.getString("invoiceType"));
                    if (service != null) {
                        try {
                            // Here invoiceType is the pending record's Long compared with the enum
                            // code. A non-zero pending invoice_amount is used first; otherwise the
                            // amount is totalAmount minus the tax value that
                            // CommonUtils.getJsonValue reads for taxAmount/totalTaxAmount, so 1090
                            // and 90 give 1000.
                            if(InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType) && BigDecimalUtil.transDecimal(invoiceJson.get("invoiceAmount")).compareTo(BigDecimal.ZERO) == 0){
                                // 数电飞机票不含税金额为0时需要补充不含税金额
                                // 优先取未查验表中的金额
                                BigDecimal invoiceAmountDown = BigDecimalUtil.transDecimal(unCheckObject.get("invoice_amount"));
                                if(BigDecimalUtil.ZERO.compareTo(invoiceAmountDown) != 0){
                                    invoiceJson.put("invoiceAmount", invoiceAmountDown);
                                }else {
                                    BigDecimal totalAmountCheck = invoiceJson.getBigDecimal("totalAmount");
                                    BigDecimal taxAmountCheck = CommonUtils.getJsonValue(invoiceJson, BigDecimal.class, new String[]{"taxAmount", "totalTaxAmount"});
                                    BigDecimal invoiceAmountCheck = totalAmountCheck.subtract(taxAmountCheck);
                                    invoiceJson.put("invoiceAmount", invoiceAmountCheck);
                                }
                            }
                        }catch (Exception amountError){
                            // A failure here, such as a missing total, is only logged, and the
                            // save goes ahead with the unchanged amount.
                            LOGGER.error("数电飞机票，设置不含税金额报错, 发票号码："+invoiceJson.getString("invoiceNo"), amountError);
                        }
                        //数电票处理销方信息
                        if (String.valueOf(InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode()).equals(invoiceJson.getString("invoiceType")) || String.valueOf(InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode()).equals(invoiceJson.getString("invoiceType"))) {
                            if (StringUtils.isEmpty(invoiceJson.getString("salerName")) && StringUtils.isNotEmpty(unCheckObject.getString("saler_name"))) {
                                invoiceJson.put("salerName", unCheckObject.getString("saler_name"));
                            }
                            if (StringUtils.isEmpty(invoiceJson.getString("salerTaxNo")) && StringUtils.isNotEmpty(unCheckObject.getString("saler_tax_no"))) {
                                invoiceJson.put("salerTaxNo", unCheckObject.getString("saler_tax_no"));
                            }
                        }
                        invoiceJson.put("override", "0");
                        //发票占用组织和数据同步
                        invoiceJson.put("org_id", orgId);

                        //处理电子发票的文件URL
                        String invoice_detail_tag = unCheckObject.getString("invoice_detail_tag");
                        if (StringUtils.isNotEmpty(invoice_detail_tag)) {
                            JSONObject detailFile = JSONObject.parseObject(invoice_detail_tag);
                            JSONObject fileObjectJson = detailFile.getJSONObject("file");
                            JSONObject invoiceDetail = detailFile.getJSONObject("detail");
                            if (invoiceDetail != null) {
                                //处理发票原始正反票标记，仅同步正票标记
                                String originalState = invoiceDetail.getString("original_state");
                                // Only original_state "1" is copied; any other value leaves
                                // originalState unset.
                                if ("1".equals(originalState)) {
                                    invoiceJson.put("originalState", originalState);
                                }
                            }
                            if (fileObjectJson != null) {
                                // All four URLs are copied even when absent, so missing ones are
                                // put as null.
                                invoiceJson.put("snapshotUrl", fileObjectJson.getString("snapshot_url"));
                                invoiceJson.put("imageUrl", fileObjectJson.getString("image_url"));
                                invoiceJson.put("pdfUrl", fileObjectJson.getString("pdf_url"));
                                invoiceJson.put("ofdUrl", fileObjectJson.getString("ofd_url"));
                            }
                        }

                        //处理人员信息补充
                        if ("税盘".equals(unCheckObject.get("resource"))) {
                            invoiceJson.put("needUserRelation", "0");
                        } else {
                            boolean isCollectOwner = SysParamUtil.getSysParamByOrgId(orgId, "is_collectowner");
                            if (isCollectOwner) {
                                // 是否单向同步
                                boolean isHit = SysParamUtil.isHitValue(orgId, "collectowner_config", "3");
                                if (!isHit) {
                                    invoiceJson.put("needUserRelation", "0");
                                } else {
                                    //原流水号取未查验表中的记录
                                    invoiceJson.put("oldSerialNo", serialNo);
                                    //处理人员信息补充
                                    InvoiceSaveService.notSetUserRelationIfExist(invoiceJson);
                                }
                            } else {
                                invoiceJson.put("needUserRelation", "0");
                            }
                        }

                        // 保存发票数据
                        service.save(invoiceJson);

                        //处理图片识别带回的清单发票关系，接收到为1，则表示存在关系需要处理
                        String isSaleListInvoice = invoiceJson.getString("isSaleListInvoice");
                        if ("1".equals(isSaleListInvoice)) {
                            RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                            recognitionCheckHelper.dealInvoiceAttachRelation(invoiceJson);
                        }
                    }

                    // data carries the enriched invoice even when no saver was found.
                    result.put("data", invoiceJson);
                    // 报销状态为空或为1时删除待查验数据
                    String expense_status = unCheckObject.getString("expense_status");
                    // Deletion needs a primary key. A blank or "1" expense_status deletes the
                    // pending row; any other value keeps the row, marked check_status "1" with
                    // check_result set to the errcode, which here is "0000".
                    if (pk != null && (StringUtils.isEmpty(expense_status) || "1".equals(expense_status))) {
                        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("rim_invoice_uncheck"), new Object[] { pk });
                    } else {
                        //更新查验状态
                        unCheckObject.set("check_status", "1");
                        unCheckObject.set("check_time", new Date());
                        unCheckObject.set("check_result", result.getString("errcode"));
                        unCheckObject.set("update_time", new Date());
                        SaveServiceHelper.save(new DynamicObject[] { unCheckObject });
                        LOGGER.info(invoiceCode + "_" + invoiceNo + "发票查验成功更新未查验表状态..");
                    }

                } else {
                    //没查验成功的记录错误信息
                    unCheckObject.set("check_time", new Date());
                    // errcode "E" with description "D" is stored as "[E]D".
                    unCheckObject.set("check_result", String.format("[%s]%s", errorCode, description));
                    unCheckObject.set("update_time", new Date());
                    // 查验失败次数+1
                    unCheckObject.set("check_times", unCheckObject.getInt("check_times") + 1);
                    SaveServiceHelper.save(new DynamicObject[] { unCheckObject });
                    LOGGER.info(invoiceCode + "_" + invoiceNo + "发票查验不成功更新未查验表状态.." +unCheckObject.get("resource"));
                }

            } catch (Throwable subEx) {
                // Rollback undoes every write of this task, and code "0002" with the exception
                // message replaces result, so partly built errcode or data never reach the caller.
                txHandle.markRollback();
                LOGGER.info("发票查验失败：{}-{},{}", invoiceCode, invoiceNo, subEx.getMessage());
                return ResultContant.createJSONObject("0002",
                        String.format(ResManager.loadKDString("查验失败：%1$s。", "UnCheckListCheckTask_1", "imc-rim-common"), subEx.getMessage()));
            }
        }

        // On success result holds errcode, description and data. On check failure it holds only
        // errcode and description, and it is empty when the check returned null.
        return result;
    }

    /**
     * An empty id maps to 0. A non-numeric id throws NumberFormatException, which the enclosing
     * catch turns into a rollback and code "0002".
     */
    private Long getRimUser(String userId) {
        if (StringUtils.isEmpty(userId))
            return 0L;
        return Long.parseLong(userId);
    }
}
