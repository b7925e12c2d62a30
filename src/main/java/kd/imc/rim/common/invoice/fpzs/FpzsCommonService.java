/*
 * Turns a source system's request map into an ExpenseDTO: the bill header, its invoice lines, its
 * accounting vouchers and an optional cover. getApiExpenseDTO is the integration-platform entry
 * point; it forces entityId to billType, checks four required fields, then hands off to
 * getNewExpenseDTO. getNewExpenseDTO serializes the map to JSON, reads each field with its
 * defaults and fallbacks, and calls getResource and setBotpBillList. It looks up invoice types by
 * serial number in a single query to settle the deduction fields, then records the request through
 * saveExpenseLog in a transaction of its own. No state is shared apart from the static logger.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.BussinSysBillStatusEnum;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.expense.domain.ExpenseCoverDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.domain.ExpenseVoucherDTO;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.SysParamUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class FpzsCommonService {

    private static final Log logger = LogFactory.getLog(FpzsCommonService.class);

    /**
     * 集成平台专属参数处理
     */
    public static ExpenseDTO getApiExpenseDTO(Map<String, Object> param) {
        // The map is serialized and parsed again so that fastjson's typed getters can be used, and
        // the same string is written to the log later when no cover is present.
        String json = SerializationUtils.toJsonString(param);
        logger.info("getApiExpenseDTO-param:" + json);
        JSONObject jsonObj = JSONObject.parseObject(json);

        //专属参数处理
        jsonObj.put("entityId", jsonObj.getString("billType"));

        // entityId has already been overwritten with billType at this point, so on this path any
        // entityId the caller sent is discarded. The checks run in order, and the first blank
        // field raises a PARAM_ERROR MsgException.
        if (StringUtils.isBlank(jsonObj.getString("billId"))) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("来源系统“单据唯一ID”不能为空。", "FpzsCommonService_0", "imc-rim-common", new Object[0]));
        }
        if (StringUtils.isBlank(jsonObj.getString("billNo"))) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("来源系统“单据编号”不能为空。", "FpzsCommonService_1", "imc-rim-common", new Object[0]));
        }
        if (StringUtils.isBlank(jsonObj.getString("bussinSysCode"))) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("“来源系统”不能为空。", "FpzsCommonService_2", "imc-rim-common", new Object[0]));
        }
        if (StringUtils.isBlank(jsonObj.getString("billType"))) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("单据控制规则编码不能为空。", "FpzsCommonService_3", "imc-rim-common", new Object[0]));
        }

        // The modified JSONObject is itself a Map, so getNewExpenseDTO serializes it again and
        // checks billId a second time.
        return getNewExpenseDTO(jsonObj);
    }

    /**
     * 公共参数处理
     */
    public static ExpenseDTO getNewExpenseDTO(Map<String, Object> param) {
        String json = SerializationUtils.toJsonString(param);
        logger.info("getNewExpenseDTO-param:" + json);
        JSONObject jsonObj = JSONObject.parseObject(json);

        String billId = jsonObj.getString("billId");
        // billId is the only field this method requires; billNo, billType and the other fields may
        // be null.
        if (StringUtils.isBlank(billId)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("来源系统“单据唯一ID”不能为空。", "FpzsCommonService_0", "imc-rim-common", new Object[0]));
        }
        String billNo = jsonObj.getString("billNo");
        String billType = jsonObj.getString("billType");
        String entityId = jsonObj.getString("entityId");
        //查看页面
        String viewPage = jsonObj.getString("viewPage");
        // getResource returns bussinSysCode when it is non-blank and otherwise returns the
        // resource key.
        String resource = getResource(jsonObj);
        String status = jsonObj.getString("status");
        String billUser = jsonObj.getString("billUser");
        //批号
        String batch = jsonObj.getString("batch");
        //更新发票组织
        String updateInvoiceOrg = jsonObj.getString("updateInvoiceOrg");

        // A null or empty billUser falls back to the user of the current request context.
        if (StringUtils.isEmpty(billUser)) {
            billUser = RequestContext.get().getUserId();
        }
        // orgId is passed through BigDecimalUtil.transDecimal and truncated to a long. If the
        // result is zero, the context organization replaces it further down.
        Long orgId = BigDecimalUtil.transDecimal(jsonObj.get("orgId")).longValue();

        //初始化
        ExpenseDTO dto = new ExpenseDTO();
        // The DTO's own default is overwritten only when the key is present, so an absent
        // isAllowRepeat leaves whatever ExpenseDTO starts with.
        Boolean isAllowRepeat = jsonObj.getBoolean("isAllowRepeat");
        if(isAllowRepeat != null){
            dto.setAllowRepeat(isAllowRepeat);
        }

        dto.setExpenseId(billId);
        dto.setExpenseNum(billNo);
        dto.setExpenseType(billType);
        dto.setResource(resource);
        //不传入entityId时默认使用billType
        if (StringUtils.isEmpty(entityId)) {
            // Coming from getApiExpenseDTO, entityId already equals billType, so this fallback
            // only matters for direct callers.
            entityId = billType;
        }
        dto.setEntityId(entityId);
        dto.setViewPage(viewPage);
        dto.setStatus(status);
        dto.setBillUser(billUser);
        dto.setOrgId(orgId);

        //原单据ID
        dto.setOriginalId(jsonObj.getString("originalId"));
        dto.setOriginalType(jsonObj.getString("originalType"));
        //原单据id存在，但是类型为空 ，则类型默认为当前自己
        if (StringUtils.isNotEmpty(dto.getOriginalId()) && StringUtils.isEmpty(dto.getOriginalType())) {
            // The original type defaults to this bill's entityId, which is set above, so this step
            // has to stay after setEntityId.
            dto.setOriginalType(dto.getEntityId());
        }

        dto.setBatch(batch);
        //关联单据
        setBotpBillList(jsonObj, dto);

        //是否更改发票组织
        if (StringUtils.equals(updateInvoiceOrg, "1")) {
            // Only the exact string "1" turns on the organization update; any other value, or
            // none, leaves the DTO default.
            dto.setUpdateInvoiceOrg(true);
        }
        //组织不能为空
        if (dto.getOrgId() == null || dto.getOrgId() == 0) {
            // A missing or zero orgId becomes the organization of the request context. The
            // deduction-parameter lookup below depends on this value being positive.
            dto.setOrgId(RequestContext.get().getOrgId());
        }

        //原单据ID
        dto.setOriginalId(jsonObj.getString("originalId"));
        dto.setOriginalType(jsonObj.getString("originalType"));
        //原单据id存在，但是类型为空 ，则类型默认为当前自己
        if (StringUtils.isNotEmpty(dto.getOriginalId()) && StringUtils.isEmpty(dto.getOriginalType())) {
            dto.setOriginalType(dto.getEntityId());
        }
        dto.setBussinSysBillStatus(jsonObj.getString("bussinSysBillStatus"));
        // applyOrgId is converted the same way as orgId but gets no context fallback.
        Long applyOrgId = BigDecimalUtil.transDecimal(jsonObj.get("applyOrgId")).longValue();
        dto.setApplyOrgId(applyOrgId);
        dto.setBussinSysOrgCode(jsonObj.getString("bussinSysOrgCode"));
        dto.setBussinSysBillOrgCode(jsonObj.getString("bussinSysBillOrgCode"));
        dto.setBillTotalAmount(jsonObj.getBigDecimal("billTotalAmount"));
        dto.setBillTotalTaxAmount(jsonObj.getBigDecimal("billTotalTaxAmount"));



        //币别
        long currencyId = BigDecimalUtil.transDecimal(jsonObj.get("currencyId")).longValue();
        if(currencyId == 0){
            // A zero currency id is replaced with the fixed id 1.
            currencyId = 1L;
        }
        //国家
        long countryId = BigDecimalUtil.transDecimal(jsonObj.get("countryId")).longValue();
        if(countryId == 0){
            // A zero country id is replaced with the fixed id 1000001.
            countryId = 1000001L;
        }

        dto.setCurrencyId(currencyId);
        dto.setCountry(countryId);

        dto.setPaymentTerms(jsonObj.getString("paymentTerms"));
        dto.setPaymentMethod(jsonObj.getString("paymentMethod"));
        dto.setDueDate(jsonObj.getDate("dueDate"));

        dto.setBussinSysUserId(jsonObj.getString("bussinSysUserId"));
        dto.setUserLoginId(jsonObj.getString("userLoginId"));

        //单据创建时间
        dto.setExpenseTime(jsonObj.getDate("createTime"));
        //单据最后修改时间
        dto.setUpdateTime(jsonObj.getDate("updateTime"));

        //全部支付完成标识
        dto.setFullPayFlag(jsonObj.getString("fullPayFlag"));
        //创建人名称
        dto.setCreatorName(jsonObj.getString("userName"));
        //发票更新类型
        dto.setInvoiceUpdateType(jsonObj.getString("invoiceUpdateType"));
        //附件更新类型
        dto.setAttachmentUpdateType(jsonObj.getString("attachmentUpdateType"));
        //发票信息
        JSONArray invoiceData = jsonObj.getJSONArray("invoiceData");
        // When invoiceData is absent, the invoice list on the DTO is never set, not even to an
        // empty list.
        if (invoiceData != null) {
            // 按组织参数配置单据发票是否可抵扣写入抵扣用途
            boolean updateDeductionPurpose = false;
            // The org parameter update_deduction_purpose is read only for a positive orgId. It
            // later decides whether a bare deductionFlag may fill in the deduction purpose.
            if (dto.getOrgId() != null && dto.getOrgId() > 0) {
                updateDeductionPurpose = SysParamUtil.getSysParamByOrgId(dto.getOrgId(), "update_deduction_purpose");
                logger.info("组织id: {}, 单据是否可抵扣写入抵扣用途：{}", dto.getOrgId(), updateDeductionPurpose);
            }
            List<ExpenseInvoiceDTO> subList = new ArrayList<>(invoiceData.size());
            // 按流水号查询发票类型，判断发票是否可转出抵扣
            List<String> serialNoList = invoiceData.stream()
                    .map(t -> (JSONObject) t)
                    .filter(t -> StringUtils.isNotBlank(t.getString("serialNo")))
                    .map(t -> t.getString("serialNo"))
                    .collect(Collectors.toList());
            // Maps each serial number to whether its stored invoice type can transfer deduction.
            // One query with an "in" filter covers every invoice in the request.
            Map<String, Boolean> SerialNoMap = new HashMap<>(invoiceData.size());
            if (!CollectionUtils.isEmpty(serialNoList)) {
                QFilter filter = new QFilter("serial_no", "in", serialNoList);
                DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "invoice_type,serial_no", new QFilter[]{filter});
                for (DynamicObject object : collection) {
                    // Rows with a blank serial_no or a non-positive invoice_type are left out, and
                    // a missing key is later read as "cannot transfer".
                    if (StringUtils.isNotBlank(object.getString("serial_no")) && object.getLong("invoice_type") > 0) {
                        long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(object.getLong("invoice_type"));
                        SerialNoMap.put(object.getString("serial_no"), InputInvoiceTypeEnum.canTransportDeduction((invoiceType)));
                    }
                }
            }

            for (int i = 0; i < invoiceData.size(); i++) {
                JSONObject invoice = invoiceData.getJSONObject(i);
                ExpenseInvoiceDTO invoiceDto = new ExpenseInvoiceDTO();

                //是否允许重复发票
                Boolean allowRepeat = invoice.getBoolean("isAllowRepeat");
                // Each invoice's repeat flag defaults to false on its own; the header-level
                // isAllowRepeat is not inherited.
                if(allowRepeat == null){
                    allowRepeat = Boolean.FALSE;
                }
                invoiceDto.setAllowRepeat(allowRepeat);

                // CommonUtils.getJsonValue receives both billAmount and amount as candidate keys,
                // so either name is accepted for the invoice amount.
                BigDecimal billAmount = CommonUtils.getJsonValue(invoice,
                                                                 BigDecimal.class,
                                                                 new String[]{"billAmount", "amount"});
                //发票金额
                invoiceDto.setExpenseAmount(billAmount);
                //发票流水号
                invoiceDto.setSerialNo(invoice.getString("serialNo"));

                //抵扣用途
                String deductionPurpose = invoice.getString("deductionPurpose");
                invoiceDto.setDeductionPurpose(deductionPurpose);
                //不可抵扣类型
                String notDeductibleType =  invoice.getString("notDeductibleType");
                // When the caller's purpose is "2", the not-deductible type is kept only if it
                // appears in NOT_DEDUCTIBLE_TYPE_LIST; otherwise it becomes "5". For example,
                // purpose "2" with type "9" (assuming "9" is not listed) yields "5".
                if("2".equals(deductionPurpose)){
                    if(StringUtils.isNotBlank(notDeductibleType) && DeductionConstant.NOT_DEDUCTIBLE_TYPE_LIST.contains(notDeductibleType)){
                        invoiceDto.setNotDeductibleType(notDeductibleType);
                    }else{
                        invoiceDto.setNotDeductibleType("5");
                    }
                }

                // 设置入参的抵扣标识
                String deductionFlag = invoice.getString("deductionFlag");
                // "true"/"1" normalize to "1" and "false"/"0" to "0". Any other value, such as
                // "yes", leaves the flag unset here.
                if ("true".equals(deductionFlag) || "1".equals(deductionFlag)) {
                    invoiceDto.setDeductionFlag("1");
                } else if ("false".equals(deductionFlag) || "0".equals(deductionFlag)) {
                    invoiceDto.setDeductionFlag("0");
                }
                logger.info("单据是否可抵扣写入抵扣用途: 发票流水号: {}, 传入的抵扣标识deductionFlag：{}, 抵扣用途：{}", invoiceDto.getSerialNo(), invoice.getString("deductionFlag"), invoiceDto.getDeductionPurpose());

                // Defaults to false, so an invoice without a serial number, or one not found in
                // the query, is treated as not transferable.
                Boolean canTransportDeduction = false;
                if (StringUtils.isNotBlank(invoice.getString("serialNo"))) {
                    if (SerialNoMap.containsKey(invoice.getString("serialNo"))) {
                        canTransportDeduction = SerialNoMap.get(invoice.getString("serialNo"));
                    }
                }
                // 发票类型为可转出的，抵扣标识和用途都不写入
                if (!canTransportDeduction && updateDeductionPurpose && StringUtils.isBlank(invoiceDto.getDeductionPurpose())
                        && StringUtils.isNotBlank(deductionFlag)) {
                    // This runs only when four conditions hold: the invoice type cannot transfer,
                    // the org parameter is on, no purpose was sent, and a flag was sent. The flag
                    // is then forced to "1" even when the caller sent false, and the caller's
                    // value chooses the purpose. For example, flag "0" with no purpose gives flag
                    // "1", purpose "2" and type "5" unless a listed type was given; flag "yes"
                    // gives flag "1" and leaves the purpose blank.
                    invoiceDto.setDeductionFlag("1");
                    logger.info("单据是否可抵扣写入抵扣用途 参数生效, dto的抵扣标识：{}", invoiceDto.getDeductionFlag());
                    if ("true".equals(deductionFlag) || "1".equals(deductionFlag)) {
                        invoiceDto.setDeductionPurpose("1");
                    } else if ("false".equals(deductionFlag) || "0".equals(deductionFlag)) {
                        invoiceDto.setDeductionPurpose("2");
                        //不可抵扣类型
                        if(StringUtils.isNotBlank(notDeductibleType) && DeductionConstant.NOT_DEDUCTIBLE_TYPE_LIST.contains(notDeductibleType)){
                            invoiceDto.setNotDeductibleType(notDeductibleType);
                        }else{
                            invoiceDto.setNotDeductibleType("5");
                        }
                    }
                }

                //抵扣税额
                invoiceDto.setDeductionAmount(invoice.getBigDecimal("deductionTaxAmount"));
                //有效税额
                invoiceDto.setEffectiveTaxAmount(invoice.getBigDecimal("effectiveTaxAmount"));
                //转出金额
                invoiceDto.setOutputAmount(invoice.getBigDecimal("outputAmount"));
                //备注
                invoiceDto.setRemark(invoice.getString("remark"));

                //单据明细ID
                invoiceDto.setEntryId(invoice.getString("entryId"));
                //原来状态
                invoiceDto.setOriginalState(invoice.getString("originalState"));

                //发票抬头组织Id
                invoiceDto.setOrgId(invoice.getLong("invoiceOrgId"));
                //扩展字段
                invoiceDto.setExtInfo(invoice.getJSONObject("extInfo"));

                //发票来源
                invoiceDto.setInvoiceResource(invoice.getString("invoiceResource"));
                //发票卷号
                invoiceDto.setInvFolderNo(invoice.getString("invFolderNo"));

                //发票原始金额
                invoiceDto.setInitialInvAmount(invoice.getBigDecimal("initialInvAmount"));
                //发票余额
                invoiceDto.setFinalInvAmount(invoice.getBigDecimal("finalInvAmount"));
                //发票本次使用金额
                invoiceDto.setBillTaxAmount(invoice.getBigDecimal("billTaxAmount"));

                //可否用于分摊，发票剩余金额
                String availabilityRemainAmount = invoice.getString("availabilityRemainAmount");
                // Only "N", in any case, marks the remaining amount as unavailable ("0"); null and
                // every other value give "1".
                if("N".equalsIgnoreCase(availabilityRemainAmount)){
                    invoiceDto.setAvailabilityRemainAmount("0");
                }else{
                    invoiceDto.setAvailabilityRemainAmount("1");
                }
                //转出金额
                invoiceDto.setRolloutTaxAmount(invoice.getBigDecimal("rolloutTaxAmount"));
                //转出原因
                invoiceDto.setRolloutReason(invoice.getString("rolloutReason"));

                //会计项目编码
                invoiceDto.setAccountItemCode(invoice.getString("accountItemCode"));
                //会计项目描述
                invoiceDto.setAccountItemDescript(invoice.getString("accountItemDescript"));

                // Invoices keep the request order, and the list was pre-sized to
                // invoiceData.size().
                subList.add(invoiceDto);
            }
            dto.setInvoiceList(subList);
        }

        // The whole request object is passed in, so ExpenseDTO reads the attachments itself from
        // the same JSON.
        dto.setAttachList(jsonObj);

        // Vouchers are built only when bussinSysBillStatus equals the BILL_POSTED_TO_ACCOUNTS
        // code; in every other status, voucherInfo is ignored.
        if (BussinSysBillStatusEnum.BILL_POSTED_TO_ACCOUNTS.getCode().equals(dto.getBussinSysBillStatus())) {
            JSONArray voucherInfo = jsonObj.getJSONArray("voucherInfo");
            if (voucherInfo != null) {
                List<ExpenseVoucherDTO> subList = new ArrayList<>(voucherInfo.size());
                for (int i = 0; i < voucherInfo.size(); i++) {
                    ExpenseVoucherDTO voucherDTO = new ExpenseVoucherDTO();
                    JSONObject voucher = voucherInfo.getJSONObject(i);
                    //资源标识
                    voucherDTO.setResource(resource);
                    //入账时间
                    voucherDTO.setAccountTime(voucher.getString("bookDate"));
                    //业务日期
                    voucherDTO.setBusinessDate(voucher.getString("businessDate"));
                    //凭证id
                    voucherDTO.setVouchId(voucher.getString("voucherId"));
                    //凭证号
                    voucherDTO.setVouchNo(voucher.getString("voucherNo"));
                    // Dashes are stripped first, so a yyyy-MM period becomes yyyyMM and matches
                    // the first pattern, while a yyyy-MM-dd value becomes eight digits and is
                    // parsed as yyyyMMdd. The parsed date is then stored as a formatted string.
                    String accountPeriod = voucher.getString("accountPeriod");
                    if (StringUtils.isNotEmpty(accountPeriod)) {
                        accountPeriod = accountPeriod.replaceAll("-", "");
                        Date accountDate;
                        if (DateUtils.matchyyyyMM(accountPeriod)) {
                            accountDate = DateUtils.stringToDate(accountPeriod, "yyyyMM");
                        } else {
                            accountDate = DateUtils.stringToDate(accountPeriod, "yyyyMMdd");
                        }
                        //有凭证期间
                        voucherDTO.setAccountDate(DateUtils.format(accountDate));
                    }
                    subList.add(voucherDTO);
                }
                dto.setVoucherList(subList);
            }
        }

        //封面信息
        JSONObject coverData = jsonObj.getJSONObject("coverData");
        // At most one cover is accepted, wrapped in a single-element list.
        if (coverData != null) {
            List<ExpenseCoverDTO> coverList = new ArrayList<>(1);
            ExpenseCoverDTO expenseCoverDTO = new ExpenseCoverDTO();
            // Both the coveNo and coverNo spellings are accepted, and the same applies to
            // coverType and coveType below.
            expenseCoverDTO.setCoverNo(CommonUtils.getJsonValue(coverData, String.class, true, new String[]{"coveNo", "coverNo"}));
            //base64
            expenseCoverDTO.setBase64(coverData.getString("base64"));
            //文件路径
            expenseCoverDTO.setLocalUrl(coverData.getString("coverFileURL"));
            //snapshotUrl回调地址
            expenseCoverDTO.setSnapshotUrl(coverData.getString("snapshotUrl"));

            //1 pdf 2 文件
            String type = CommonUtils.getJsonValue(coverData, String.class, true, new String[]{"coverType", "coveType"});
            // File type 1 is used for "pdf" in any case or "1"; null and every other value give
            // file type 2.
            if (type != null && (type.equalsIgnoreCase("pdf") || "1".equals(type))) {
                expenseCoverDTO.setFileType(1);
            } else {
                expenseCoverDTO.setFileType(2);
            }
            String internal = coverData.getString("internal");
            // Both "Y" in any case and "1" count as internal.
            boolean isInternal = "Y".equalsIgnoreCase(internal) || "1".equals(internal);
            expenseCoverDTO.setInternal(isInternal);
            coverList.add(expenseCoverDTO);
            dto.setCoverDTOList(coverList);

            //日志中移除封面数据，只记录封面数量和base64长度
            jsonObj.remove("coverData");
            // The base64 payload is removed from the logged JSON and replaced by the cover count
            // (always 1 here) and the base64 length. This only edits the local parsed copy, not
            // the caller's map.
            jsonObj.put("coverMsg", String.format(ResManager.loadKDString("封面数量%1$s,base64: %2$s", "AbstractFpzsService_0", "imc-rim-common", new Object[0]),
                    coverList.size(), StringUtils.length(expenseCoverDTO.getBase64())));
            // The log type comes from rim_operate_method in the original map; if the key is
            // absent, String.valueOf yields the text "null".
            saveExpenseLog(String.valueOf(param.get("rim_operate_method")), billId, billNo, jsonObj.toJSONString());
        } else {
            // Without a cover, the unmodified serialized request is logged.
            saveExpenseLog(String.valueOf(param.get("rim_operate_method")), billId, billNo, json);
        }

        return dto;
    }

    //处理botp关联关系
    public static void setBotpBillList(JSONObject jsonObj, ExpenseDTO dto) {
        // Any exception is logged and swallowed, so a malformed botpBillList leaves the list unset
        // without stopping the DTO from being built. Each element keeps only its billId and
        // entityId.
        try {
            JSONArray botpBillArray = jsonObj.getJSONArray("botpBillList");
            if (botpBillArray != null) {
                List<Map<String, String>> botpBillList = new ArrayList<>(botpBillArray.size());
                for (int i = 0; i < botpBillArray.size(); i++) {
                    JSONObject rowIdObject = botpBillArray.getJSONObject(i);
                    Map<String, String> resultMap = new HashMap<>(2);
                    resultMap.put("billId", rowIdObject.getString("billId"));
                    resultMap.put("entityId", rowIdObject.getString("entityId"));
                    botpBillList.add(resultMap);
                }
                dto.setBotpBillList(botpBillList);
            }
        } catch (Exception e) {
            logger.error("处理botp关联关系出错", e);
        }

    }

    /**
     * 保存报销单拉单日志,独立事务
     *
     * @param logType 日志类型
     * @param billId  单据Id
     * @param billNo  单据号码
     * @param content 入参
     */
    public static void saveExpenseLog(String logType, String billId, String billNo, String content) {
        // TX.requiresNew gives the insert its own transaction, so the log row commits or rolls
        // back independently of the caller's transaction.
        try (TXHandle h = TX.requiresNew()) {
            try {
                InvoiceLog.insertExpenseLog(logType, billId, billNo, content);
            } catch (Throwable t) {
                // Every Throwable from the insert is caught and only marks this inner transaction
                // for rollback, so a logging failure never reaches getNewExpenseDTO.
                h.markRollback();
            }
        }
    }

    public static String getResource(JSONObject param) {
        // A null object yields a single space rather than null.
        if (param == null) {
            return " ";
        }
        String bussinSysCode = param.getString("bussinSysCode");
        if (StringUtils.isNotBlank(bussinSysCode)) {
            return bussinSysCode;
        }
        // The result can still be null when neither bussinSysCode nor resource is present.
        return param.getString("resource");
    }
}
