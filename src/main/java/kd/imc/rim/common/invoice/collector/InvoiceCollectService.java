package kd.imc.rim.common.invoice.collector;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * Collects invoices into the pool: checks them with the tax authority, saves them, converts
 * recognised non-VAT invoices to the standard fields, and signs them for receipt.
 */
public class InvoiceCollectService {

    private static final Log LOGGER = LogFactory.getLog(InvoiceCollectService.class);

    public InvoiceCollectService() {
    }

    /**
     * Checks one invoice. The result holds errcode ("0000" when the check passed), description,
     * checkStatus, costTime (ms) and, when the authority answered with the invoice, data: the
     * standard invoice.
     */
    public JSONObject checkInvoice(String invoiceCode, String invoiceNo, Long invoiceType, String invoiceDate,
            BigDecimal amount, String checkCode, JSONObject businessParam) {
        long start = System.currentTimeMillis();
        Long orgId = businessParam == null ? null : businessParam.getLong("org_id");
        if (orgId == null || orgId == 0L) {
            orgId = RequestContext.get().getOrgId();
        }
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        Map<String, Object> extMap = new HashMap<>(4);
        extMap.put("orgId", orgId);
        extMap.put("taxNo", taxNo);
        extMap.put("eid", RequestContext.get().getUserId());
        Date date = parseDate(invoiceDate);
        CheckParam checkParam = date != null
                ? new CheckParam(invoiceCode, invoiceNo, invoiceType, date, amount, checkCode, extMap)
                : new CheckParam(invoiceCode, invoiceNo, invoiceType, invoiceDate, amount, checkCode, extMap);
        CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, orgId, taxNo);

        JSONObject result;
        if (checkResult == null) {
            result = ResultContant.createJSONObject(ErrorType.FAIL.getCode(), "查验结果返回空值。");
        } else {
            result = ResultContant.createJSONObject(checkResult.getErrcode(), checkResult.getDescription());
            if (checkResult.getData() != null) {
                JSONObject invoice = JSON.parseObject(JSONObject.toJSONString(checkResult.getData()));
                if ("0000".equals(checkResult.getErrcode())) {
                    if (StringUtils.isEmpty(invoice.getString("checkStatus"))) {
                        invoice.put("checkStatus", "1");
                    }
                    ConvertFieldUtil.getStandardInvoice(invoice);
                    invoice.put("org_id", orgId);
                    if (businessParam != null && businessParam.containsKey("needUserRelation")) {
                        invoice.put("needUserRelation", businessParam.getString("needUserRelation"));
                    }
                }
                result.put("checkStatus", invoice.getString("checkStatus"));
                result.put("data", invoice);
            }
        }
        result.put("costTime", System.currentTimeMillis() - start);
        return result;
    }

    /**
     * Saves a standard invoice into the pool. The businessParam values (org_id, needUserRelation,
     * rim_user) apply where the invoice has none; collectType, when given, is the invoice's
     * collect type. Sets serialNo and mainId on the invoice and returns {mainId, serialNo,
     * invoiceType}; throws MsgException when the type is not supported or the save fails.
     */
    public JSONObject saveInvoice(JSONObject invoice, JSONObject businessParam, String collectType) {
        if (businessParam != null) {
            for (String key : new String[] { "org_id", "needUserRelation", "rim_user" }) {
                if (invoice.get(key) == null && businessParam.get(key) != null) {
                    invoice.put(key, businessParam.get(key));
                }
            }
        }
        if (StringUtils.isNotEmpty(collectType)) {
            invoice.put("collect_type", collectType);
        }
        String type = invoice.getString("invoiceType");
        InvoiceSaveService service = InvoiceSaveService.newInstance(type);
        if (service == null) {
            throw new MsgException("0001", "不支持的发票类型：" + type);
        }
        InvoiceSaveResult saveResult = service.save(invoice);
        invoice.put("mainId", saveResult.getMainId());
        JSONObject result = new JSONObject();
        result.put("mainId", saveResult.getMainId());
        result.put("serialNo", saveResult.getSerialNo());
        result.put("invoiceType", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(service.getInvoiceType()));
        return result;
    }

    /**
     * Signs the invoices for receipt (status "1") or takes the signature back ("0"): original_state
     * and original_time on the head and the detail. False, and nothing changed, when one of the
     * serial numbers is not in the pool.
     */
    public boolean signInvoice(List<String> serialNos, String status) {
        if (serialNos == null || serialNos.isEmpty()) {
            return false;
        }
        if (!"1".equals(status) && !"0".equals(status)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "签收状态只能为1或0：" + status);
        }
        Set<String> serials = new LinkedHashSet<>(serialNos);
        String tenantNo = TenantUtils.getTenantNo();
        DynamicObject[] mains = InvoiceQueryService.loadAllBySerialNo("rim_invoice", tenantNo, serials);
        if (mains.length < serials.size()) {
            LOGGER.info("签收的发票不全在发票池中：" + serials);
            return false;
        }
        Date originalTime = "1".equals(status) ? new Date() : null;
        Map<String, List<String>> serialsByEntity = new HashMap<>(4);
        for (DynamicObject main : mains) {
            main.set("original_state", status);
            main.set("original_time", originalTime);
            main.set("modifytime", new Date());
            String entity = InputInvoiceTypeEnum.getEntity(main.getLong("invoice_type"));
            if (entity != null) {
                serialsByEntity.computeIfAbsent(entity, e -> new ArrayList<>()).add(main.getString("serial_no"));
            }
        }
        try (TXHandle tx = TX.required()) {
            try {
                for (Map.Entry<String, List<String>> entry : serialsByEntity.entrySet()) {
                    DynamicObject[] details = BusinessDataServiceHelper.load(entry.getKey(), "id,serial_no,original_state,original_time",
                            new QFilter[] { new QFilter("serial_no", "in", entry.getValue()) });
                    for (DynamicObject detail : details) {
                        detail.set("original_state", status);
                        detail.set("original_time", originalTime);
                    }
                    SaveServiceHelper.save(details);
                }
                SaveServiceHelper.save(mains);
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
        return true;
    }

    /**
     * Converts a recognised invoice of a type with a model class to the standard fields, from the
     * face data ("1") or, when checked is true, from the check result ("2"); the converted keys
     * replace the raw ones.
     */
    public void convertUnVatInvoice(JSONObject invoice, boolean checked) {
        Object typeValue = invoice.get("invoiceType");
        Long type = null;
        if (typeValue != null) {
            String text = typeValue.toString().trim();
            type = InputInvoiceTypeEnum.getEntity(toLong(text)) != null ? toLong(text)
                    : InputInvoiceTypeEnum.getInvoiceTypeByAwsType(text);
        }
        @SuppressWarnings("rawtypes")
        Class clazz = InputInvoiceTypeEnum.getClazzByCode(type);
        if (clazz == null) {
            return;
        }
        JSONObject converted = ConvertFieldUtil.convert(clazz, invoice, checked ? "2" : "1");
        if (converted != null) {
            invoice.putAll(converted);
        }
    }

    /**
     * Sets ticketChanges: "1" when the ticket records a refund or a change (its endorsement or
     * remark mentions 退票, 改签 or 变更), else "0".
     */
    public void setTicketChange(JSONObject invoice) {
        String text = StringUtils.trimToEmpty(invoice.getString("endorsement")) + " "
                + StringUtils.trimToEmpty(invoice.getString("remark"));
        boolean changed = text.contains("退票") || text.contains("改签") || text.contains("变更");
        invoice.put("ticketChanges", changed ? "1" : "0");
    }

    private static Long toLong(String text) {
        return text != null && text.matches("\\d{1,18}") ? Long.valueOf(text) : null;
    }

    private static Date parseDate(String text) {
        try {
            return DateUtils.getStandardDate(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
