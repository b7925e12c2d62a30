package kd.imc.rim.common.multitenant.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.invoice.fpzs.FpzsCommonService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * The invoice assistant's services for business systems: bills and their invoices, invoice
 * queries, checks, vouchers, downloads. Every result is a map {errcode, description, data}.
 */
public abstract class AbstractFpzsService {

    /** Cache prefix of what the last change of a bill tells the business data service (read by the open API's getFpzsPushData). */
    public static final String PUSH_DATA_PREFIX = "rim_push:";

    private static final int PUSH_DATA_SECONDS = 3600;

    public abstract Map<String, Object> billCreate(Map<String, Object> param);

    public abstract Map<String, Object> billUpdate(Map<String, Object> param);

    public abstract Map<String, Object> statusUpdate(Map<String, Object> param);

    public abstract Map<String, Object> save(Map<String, Object> param);

    public abstract Map<String, Object> saveBatch(List<Map<String, Object>> paramList);

    public abstract Map<String, Object> delete(Map<String, Object> param);

    public abstract Map<String, Object> deleteBatch(List<Map<String, Object>> param);

    public abstract Map<String, Object> deleteAttach(Map<String, Object> param);

    public abstract Map<String, Object> deleteInvoice(List<String> serialList);

    public abstract Map<String, Object> query(List<String> param, String resource, String orgType);

    public abstract Map<String, Object> queryVerify(Map<String, Object> param);

    public abstract Map<String, Object> check(Map<String, Object> param);

    public abstract Map<String, Object> checkNew(Map<String, Object> param);

    public abstract Map<String, Object> saveVoucherCover(Map<String, Object> param);

    public abstract Map<String, Object> saveVoucher(Map<String, Object> param);

    public abstract Map<String, Object> queryInvoiceAndFile(Map<String, Object> param);

    public abstract Map<String, Object> queryInvoice(Map<String, Object> param);

    public abstract Map<String, Object> queryAttach(Map<String, Object> param);

    public abstract Map<String, Object> queryCover(Map<String, Object> param);

    public abstract Map<String, Object> deleteVoucher(Map<String, Object> param);

    public abstract List<Map<String, String>> queryFile(List<String> serialList);

    public abstract Map<String, Object> signInvoice(List<String> serialNos);

    public abstract Map<String, Object> unSignInvoice(List<String> serialNos);

    public abstract Map<String, Object> dapVoucherWriteBack(Map<String, Object> param);

    public abstract Map<String, Object> recognitionCheck(Map<String, Object> param);

    public abstract Map<String, Object> editInvoice(Map<String, Object> param);

    public abstract Map<String, Object> outInvoiceApply(Map<String, Object> param);

    public abstract Map<String, Object> outInvoiceDownloadResult(Map<String, Object> param);

    public abstract Map<String, Object> stopInvoiceDownload(Map<String, Object> param);

    public abstract Map<String, Object> syncAwsHisBillData(Map<String, Object> param);

    /** The invoices with these serial numbers in the open API's form. */
    public Map<String, Object> query(List<String> param) {
        return query(param, null, null);
    }

    /** The invoices with these serial numbers in the form of a source ("4": the invoice assistant). */
    public Map<String, Object> query(List<String> param, String resource) {
        return query(param, resource, null);
    }

    /** The bill a business system sent (billId, billNo, billType, entityId, invoiceData, ...). */
    protected ExpenseDTO getExpenseDTO(Map<String, Object> param) {
        return FpzsCommonService.getNewExpenseDTO(param);
    }

    /** Keeps what a saved bill holds now for the business data service, see {@link #PUSH_DATA_PREFIX}. */
    protected void pushBdsBySave(ExpenseDTO dto) {
        pushBds(dto, "save");
    }

    /** Tells the business data service that the bill is gone, see {@link #PUSH_DATA_PREFIX}. */
    protected void pushBdsByDelete(ExpenseDTO dto) {
        pushBds(dto, "delete");
    }

    private static void pushBds(ExpenseDTO dto, String operate) {
        if (dto == null || StringUtils.isEmpty(dto.getExpenseId())) {
            return;
        }
        List<String> serialNos = new ArrayList<>();
        if (dto.getInvoiceList() != null && !"delete".equals(operate)) {
            for (ExpenseInvoiceDTO invoice : dto.getInvoiceList()) {
                serialNos.add(invoice.getSerialNo());
            }
        }
        JSONObject data = new JSONObject();
        data.put("operate", operate);
        data.put("expenseId", dto.getExpenseId());
        data.put("expenseNum", dto.getExpenseNum());
        data.put("entityId", dto.getEntityId());
        data.put("resource", dto.getResource());
        data.put("orgId", dto.getOrgId());
        data.put("serialNos", serialNos);
        CacheHelper.put(PUSH_DATA_PREFIX + dto.getExpenseId(), data.toJSONString(), PUSH_DATA_SECONDS);
    }

    /** Turns the named date values of the map (a Date or date text) into milliseconds. */
    protected void convertDateLong(Map<String, Object> map, String... keys) {
        if (map == null) {
            return;
        }
        for (String key : keys) {
            Object value = map.get(key);
            if (value instanceof Date) {
                map.put(key, ((Date) value).getTime());
            } else if (value instanceof String && StringUtils.isNotBlank((String) value)) {
                try {
                    map.put(key, DateUtils.getStandardDate((String) value).getTime());
                } catch (IllegalArgumentException e) {
                    // text that is no date stays as it is
                }
            }
        }
    }

    /** The edited values of an overseas receipt: totalAmount must be a number, invoiceDate (text) a date. */
    protected void validateParamValue(JSONObject param) {
        try {
            new BigDecimal(param.getString("totalAmount").trim());
        } catch (RuntimeException e) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("“合计金额”格式错误。", "AbstractFpzsService_0", "imc-rim-common"));
        }
        Object invoiceDate = param.get("invoiceDate");
        try {
            if (invoiceDate instanceof String) {
                DateUtils.getStandardDate((String) invoiceDate);
            }
        } catch (IllegalArgumentException e) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("“开票日期”格式错误。", "AbstractFpzsService_1", "imc-rim-common"));
        }
    }

    /** Copies each value of param (camelCase key) to the object's field of the same snake_case name, when it has one. */
    protected void setParamValue(DynamicObject object, JSONObject param) {
        for (Map.Entry<String, Object> entry : param.entrySet()) {
            String field = StringUtils.toSnakeCase(entry.getKey());
            if ("id".equals(field) || "serial_no".equals(field) || !object.containsProperty(field)) {
                continue;
            }
            object.set(field, entry.getValue());
        }
    }

}
