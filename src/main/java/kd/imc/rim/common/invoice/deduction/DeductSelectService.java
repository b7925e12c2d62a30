/*
 * Selects invoices for deduction in batches, on the channel returned by the subclass's
 * getDeductServiceImpl. batchSelectInvoices checks and completes the request, splits it with
 * splitSelectInvoices, gives each part a new batch number and sends it through selectedResult. It
 * then sums the counts and messages and collects the batch numbers of parts that were not answered
 * synchronously. The base selectedResult calls gxInvoices, calls gxInvoicesQuery once when the
 * channel only accepted the batch, writes success rows to the invoices, and records the batch
 * through insertSelectAccount. selectOperationType is instance state: batchSelectInvoices sets it,
 * and later invoice-marking calls read it.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Batch selection of invoices on a channel: the request is split into batches of selectSize, each
 * batch is sent through selectedResult, and the counts, messages and asynchronous batch numbers
 * are summed up. The synchronous selectedResult applies the channel's answer to the invoices and
 * writes the select log and the select accounts.
 */
public abstract class DeductSelectService {

    private static final Log LOGGER = LogFactory.getLog(DeductSelectService.class);

    /**
     * Largest number of invoices in one part of the base split; a subclass may change it.
     */
    protected int selectSize = 100;

    /** The request's selectOperationType ("2" automatic), handed on when its invoices are marked. */
    protected String selectOperationType;

    public abstract DeductService getDeductServiceImpl(Long orgId);

    /**
     * param: orgId, taxNo (else the org's), invoices (select entries, see DeductionConstant.createSelectJson),
     * deductibleMode, billType, notDateSplit, selectOperationType. Answers {errcode, description,
     * successNum, failNum, message, batchNoList}.
     */
    public JSONObject batchSelectInvoices(JSONObject param) {
        JSONObject result = ResultContant.createSuccessJSONObject();
        // Stored before any check, so the marking calls made later for this request use it.
        selectOperationType = param.getString("selectOperationType");
        JSONArray invoices = param.getJSONArray("invoices");
        int total = invoices == null ? 0 : invoices.size();
        result.put("successNum", 0);
        // Until the parts are sent, the whole request counts as failed; the early returns below
        // answer with these counts.
        result.put("failNum", total);
        String taxNo = param.getString("taxNo");
        // A blank taxNo is looked up from the org and written back into param, so every part
        // cloned from param carries it.
        if (StringUtils.isBlank(taxNo) && param.getLong("orgId") != null) {
            taxNo = TenantUtils.getTaxNoByOrgId(param.getLong("orgId"));
            param.put("taxNo", taxNo);
        }
        // An empty or missing invoice list is rejected first, then a missing tax number. Each
        // answers with the error's code, and its name as the message.
        if (total == 0) {
            result.putAll(ResultContant.createJSONObject(ErrorType.PARAM_ERROR));
            result.put("message", ErrorType.PARAM_ERROR.getName());
            return result;
        }
        if (StringUtils.isBlank(taxNo)) {
            result.putAll(ResultContant.createJSONObject(ErrorType.TAX_NO_NULL));
            result.put("message", ErrorType.TAX_NO_NULL.getName());
            return result;
        }
        // The service is fetched once and shared by all parts.
        DeductService service = getDeductServiceImpl(param.getLong("orgId"));
        List<JSONObject> invoiceList = new ArrayList<>(total);
        for (int i = 0; i < total; i++) {
            invoiceList.add(invoices.getJSONObject(i));
        }
        int successNum = 0;
        int failNum = 0;
        StringBuilder message = new StringBuilder();
        JSONArray batchNoList = new JSONArray();
        for (List<JSONObject> part : splitSelectInvoices(invoiceList, param.getString("notDateSplit"))) {
            // Each part is a clone of the request with its own invoice list and a new batch number
            // derived from the tax number.
            JSONObject partParam = param.clone();
            partParam.put("invoices", new JSONArray(new ArrayList<>(part)));
            partParam.put("batchNo", UUID.getBatchNoByTaxNo(taxNo));
            Map<String, Object> partResult = selectedResult(service, partParam);
            // toInt parses the string form of the count; a missing count adds zero.
            successNum += toInt(partResult.get("successNum"));
            failNum += toInt(partResult.get("failNum"));
            Object partMessage = partResult.get("message");
            if (partMessage != null) {
                message.append(partMessage);
            }
            String errcode = partResult.get("errcode") == null ? null : partResult.get("errcode").toString();
            // Any part with a non-success errcode sets the overall errcode. A later failing part
            // overwrites an earlier code, and a later success does not clear it.
            if (errcode != null && !ErrorType.SUCCESS.getCode().equals(errcode)) {
                result.put("errcode", errcode);
            }
            Object batchNo = partResult.get("batchNo");
            // Only parts not marked sync "1" add their batch number, which queryAsyncSelectResult
            // can poll. The base selectedResult always marks sync "1".
            if (!"1".equals(partResult.get("sync")) && batchNo != null && StringUtils.isNotEmpty(batchNo.toString())) {
                batchNoList.add(batchNo.toString());
            }
        }
        result.put("successNum", successNum);
        result.put("failNum", failNum);
        result.put("message", message.toString());
        result.put("batchNoList", batchNoList);
        LOGGER.info("批量勾选结果:{},{}", taxNo, result);
        return result;
    }

    /**
     * Synchronous selection of one batch: the channel's success rows are written to the invoices
     * (flag, period, purpose), its fail rows are reported; the log and the accounts are written.
     */
    public Map<String, Object> selectedResult(DeductService service, JSONObject paramJson) {
        // The result starts as all failed, with sync "1" and the part's batch number; it is
        // returned either from the failure path or at the end.
        Map<String, Object> result = new HashMap<>(8);
        JSONArray invoices = paramJson.getJSONArray("invoices");
        String taxNo = paramJson.getString("taxNo");
        String batchNo = paramJson.getString("batchNo");
        StringBuilder message = new StringBuilder();
        result.put("sync", "1");
        result.put("batchNo", batchNo);
        result.put("successNum", 0);
        result.put("failNum", invoices.size());
        JSONObject rtn = service.gxInvoices(paramJson);
        JSONObject data = rtn == null ? null : rtn.getJSONObject("data");
        // The answer counts as accepted-only when it succeeded but its data is null or has no
        // success key.
        if (ResultContant.isSuccess(rtn) && (data == null || !data.containsKey("success"))) {
            // The channel only accepted the batch: its result is asked for once.
            JSONObject query = new JSONObject();
            query.put("taxNo", taxNo);
            // The channel's own batch number is preferred; the local one is used when data is null
            // or names no batch.
            query.put("batchNo", data == null || StringUtils.isEmpty(data.getString("batchNo")) ? batchNo : data.getString("batchNo"));
            query.put("billType", paramJson.getString("billType"));
            rtn = service.gxInvoicesQuery(query);
            data = rtn == null ? null : rtn.getJSONObject("data");
        }
        // A null answer, an unsuccessful one, or one without data fails the whole part. It gives
        // one message line per invoice and errcode "0202" when the answer is null, and the log and
        // accounts are written as failed ("2").
        if (!ResultContant.isSuccess(rtn) || data == null) {
            String description = rtn == null ? ErrorType.ALl_E_LOGIN_FAIL.getName() : rtn.getString("description");
            setFailMessage(paramJson, String.format(ResManager.loadKDString("勾选失败:%s", "LqDeductSelectService_0",
                    "imc-rim-common"), description), message);
            String errcode = rtn == null ? "0202" : rtn.getString("errcode");
            result.put("errcode", errcode);
            result.put("message", message.toString());
            // The errcode is passed in the slot that insertSelectAccount stores as the log's
            // description, so a failed log keeps the code.
            insertSelectAccount(paramJson, errcode, batchNo, "2", "2");
            return result;
        }
        // Sent invoices are keyed by trimmed code and number. Success rows remove their match, so
        // a repeated success row is applied only once.
        Map<String, JSONObject> sent = new HashMap<>(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            sent.put(key(invoice), invoice);
        }
        String deductibleMode = paramJson.getString("deductibleMode");
        Pair<String, String> purpose = DeductionConstant.getDeductionPurpose(deductibleMode);
        // The request's period is used first, then the channel's syncGetTaxperiod; a success row's
        // own taxPeriod overrides both.
        String taxPeriod = StringUtils.isNotEmpty(paramJson.getString("taxPeriod")) ? paramJson.getString("taxPeriod")
                : service.syncGetTaxperiod(taxNo);
        JSONArray updates = new JSONArray();
        Map<String, String> selected = new HashMap<>(8);
        JSONArray success = data.getJSONArray("success") == null ? new JSONArray() : data.getJSONArray("success");
        for (int i = 0; i < success.size(); i++) {
            JSONObject row = success.getJSONObject(i);
            JSONObject invoice = sent.remove(key(row));
            // Success rows matching no sent invoice are ignored and not counted.
            if (invoice == null) {
                continue;
            }
            JSONObject update = new JSONObject();
            update.put("serial_no", invoice.getString("serialNo"));
            update.put("authenticate_flag", purpose.getLeft());
            update.put("deduction_purpose", purpose.getRight());
            update.put("tax_period", StringUtils.isNotEmpty(row.getString("taxPeriod")) ? row.getString("taxPeriod") : taxPeriod);
            update.put("select_time", StringUtils.isNotEmpty(row.getString("selectDate")) ? row.getString("selectDate") : new Date());
            update.put("effective_tax_amount", invoice.get("effectiveTaxAmount"));
            update.put("not_deductible_type", invoice.getString("notDeductibleType"));
            updates.add(update);
            selected.put(invoice.getString("serialNo"), purpose.getLeft());
        }
        JSONArray fail = data.getJSONArray("fail") == null ? new JSONArray() : data.getJSONArray("fail");
        for (int i = 0; i < fail.size(); i++) {
            JSONObject row = fail.getJSONObject(i);
            // The lookup uses get, so a fail row for an invoice already matched as success finds
            // nothing and adds no line. The line shows the description, or selectResult when the
            // description is empty.
            JSONObject invoice = sent.get(key(row));
            if (invoice != null) {
                message.append(String.format(ResManager.loadKDString("发票“%1$s”勾选失败:%2$s", "DeductSelectService_1", "imc-rim-common"),
                        CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoiceCode"), invoice.getString("invoiceNo")),
                        StringUtils.isEmpty(row.getString("description")) ? row.getString("selectResult") : row.getString("description")))
                        .append(ViewUtil.LINE_SEPARATOR);
            }
        }
        // Only when something succeeded are the invoices first marked with the purpose's flag and
        // then updated.
        if (!updates.isEmpty()) {
            new DeductInvoiceOperateService().updateMainInvoiceSelecting(selected, "1", selectOperationType);
            new DeductInvoiceOperateService().updateBatchSelectedInvoice(updates, deductibleMode, taxNo);
        }
        // The copy carries the resolved period and the success updates; insertSelectAccount uses
        // them to count successes and mark each serial number.
        JSONObject logParam = paramJson.clone();
        logParam.put("taxPeriod", taxPeriod);
        logParam.put("successSerials", updates);
        insertSelectAccount(logParam, ErrorType.SUCCESS.getCode(), batchNo, "2", "1");
        result.put("errcode", ErrorType.SUCCESS.getCode());
        result.put("successNum", updates.size());
        // failNum includes invoices the channel did not mention at all; for example, 10 sent, 6
        // success and 1 fail give failNum 4.
        result.put("failNum", invoices.size() - updates.size());
        result.put("message", message.toString());
        return result;
    }

    /**
     * Null parts become empty; for example, code null and number "123" give "_123".
     */
    private static String key(JSONObject invoice) {
        return StringUtils.trimToEmpty(invoice.getString("invoiceCode")) + "_" + StringUtils.trimToEmpty(invoice.getString("invoiceNo"));
    }

    private static int toInt(Object value) {
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    /** Batches of at most selectSize invoices, in their order. */
    public List<List<JSONObject>> splitSelectInvoices(List<JSONObject> invoiceList, String notDateSplit) {
        // notDateSplit is not used here. For example, 250 invoices with selectSize 100 give parts
        // of 100, 100 and 50.
        return ListUtils.splitList(invoiceList, selectSize);
    }

    /** Polls the batches sent asynchronously; a channel that answers at once has nothing to poll. */
    public void queryAsyncSelectResult(List<String> batchNoList) {
    }

    /** Whether the e-tax selection of the tax number is answered at once (rim_etax_select_syn). */
    protected boolean isSyncDown(String taxNo) {
        return DeductionUtils.isSyncSelect(taxNo);
    }

    /**
     * Writes the rim_select_log row of a batch and a rim_select_account row per invoice.
     * selectType "2" select, "8" agricultural handling; handleStatus "1" done, "2" failed, "3"
     * handling (the invoices' rows then wait for the batch result). With handleStatus "1" only the
     * invoices in param's successSerials count as selected.
     */
    public void insertSelectAccount(JSONObject param, String errcode, String batchNo, String selectType, String handleStatus) {
        JSONArray invoices = param.getJSONArray("invoices");
        String taxNo = param.getString("taxNo");
        String deductibleMode = param.getString("deductibleMode");
        Date now = new Date();
        String taxPeriod = param.getString("taxPeriod");
        Map<String, JSONObject> succeeded = new HashMap<>(8);
        JSONArray successSerials = param.getJSONArray("successSerials");
        if (successSerials != null) {
            for (int i = 0; i < successSerials.size(); i++) {
                succeeded.put(successSerials.getJSONObject(i).getString("serial_no"), successSerials.getJSONObject(i));
            }
        }
        // The log is saved by itself before the account rows are built.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_select_log");
        log.set("tax_no", taxNo);
        log.set("org", param.getLong("orgId"));
        log.set("batch_no", batchNo);
        log.set("task_no", batchNo);
        log.set("select_type", selectType);
        // An empty selectOperationType is stored as "1", and the accounts copy it from the log.
        log.set("select_opera_type", StringUtils.isEmpty(param.getString("selectOperationType")) ? "1" : param.getString("selectOperationType"));
        log.set("operate_type", deductibleMode);
        log.set("bill_type", StringUtils.isEmpty(param.getString("billType")) ? "0" : param.getString("billType"));
        log.set("total_num", invoices == null ? 0 : invoices.size());
        log.set("success_num", succeeded.size());
        // Done or failed batches record total minus successes, and handling batches record zero;
        // for example, a done batch with 5 invoices and 3 successes gives 2.
        log.set("fail_num", ("1".equals(handleStatus) || "2".equals(handleStatus)) && invoices != null ? invoices.size() - succeeded.size() : 0);
        log.set("handle_status", handleStatus);
        // async_flag is "1" exactly when the batch is handling ("3").
        log.set("async_flag", "3".equals(handleStatus) ? "1" : "0");
        log.set("account", param.getString("account"));
        // A success errcode leaves the description empty; any other errcode is stored, cut to 100
        // characters.
        log.set("description", StringUtils.substring(ErrorType.SUCCESS.getCode().equals(errcode) ? "" : errcode, 0, 100));
        if (StringUtils.isNotEmpty(taxPeriod)) {
            // The period must be in yyyyMM form; when it is empty, tax_period is not set.
            log.set("tax_period", DateUtils.stringToDate(taxPeriod, "yyyyMM"));
        }
        log.set("create_time", now);
        log.set("update_time", now);
        SaveServiceHelper.save(new DynamicObject[] {log});

        JSONArray accounts = new JSONArray();
        for (int i = 0; invoices != null && i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            String serialNo = invoice.getString("serialNo");
            JSONObject account = new JSONObject();
            account.put("batch_no", batchNo);
            account.put("serial_no", serialNo);
            account.put("tax_no", taxNo);
            account.put("invoice_code", invoice.getString("invoiceCode"));
            account.put("invoice_no", invoice.getString("invoiceNo"));
            // invoiceTypeLong is used when present; otherwise the type is derived from the string
            // invoiceType.
            account.put("invoice_type", invoice.getLong("invoiceTypeLong") != null ? invoice.getLong("invoiceTypeLong")
                    : InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType")));
            account.put("electronic_no", invoice.getString("etaxInvoiceNo"));
            account.put("invoice_date", invoice.getDate("invoiceDate"));
            account.put("total_tax_amount", invoice.getBigDecimal("totalTaxAmount"));
            account.put("not_deductible_type", invoice.getString("notDeductibleType"));
            account.put("pre_authenticate_flag", invoice.getString("authenticateFlag"));
            account.put("deduction_purpose", deductibleMode);
            account.put("select_opera_type", log.getString("select_opera_type"));
            // A deductible mode starting with "-" gives select_status "0"; any other mode gives
            // "1".
            account.put("select_status", "-".equals(StringUtils.substring(deductibleMode, 0, 1)) ? "0" : "1");
            account.put("handle_status", handleStatus);
            account.put("effective_tax_amount", invoice.get("effectiveTaxAmount"));
            // A done batch decides the result per serial number from successSerials. A handling
            // batch leaves the result empty, and a failed batch marks every account "2".
            if ("1".equals(handleStatus)) {
                account.put("select_result", succeeded.containsKey(serialNo) ? "1" : "2");
            } else {
                account.put("select_result", "3".equals(handleStatus) ? "" : "2");
            }
            accounts.add(account);
        }
        // The parsed period, or null when there is none, goes to saveSelectAccount together with
        // the rows.
        new SelectAccountService().saveSelectAccount(accounts,
                StringUtils.isEmpty(taxPeriod) ? null : DateUtils.stringToDate(taxPeriod, "yyyyMM"));
    }

    /** Sets the authenticate flag of the invoices (serial number to flag) while a batch is handled. */
    public void updateInvoiceSelecting(Map<String, String> serialNoStatus) {
        // Marks the invoices with the selectOperationType of the last batchSelectInvoices call on
        // this instance.
        new DeductInvoiceOperateService().updateMainInvoiceSelecting(serialNoStatus, "1", selectOperationType);
    }

    /** One line per invoice of param saying msg. */
    public void setFailMessage(JSONObject param, String msg, StringBuilder message) {
        JSONArray invoices = param.getJSONArray("invoices");
        // Without invoices, a single line with msg is written.
        if (invoices == null || invoices.isEmpty()) {
            message.append(msg).append(ViewUtil.LINE_SEPARATOR);
            return;
        }
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            // The label is the customs declaration number, else the voucher number, else the
            // grouped code and number.
            String no = invoice.getString("customDeclarationNo");
            if (StringUtils.isEmpty(no)) {
                no = invoice.getString("voucherNo");
            }
            if (StringUtils.isEmpty(no)) {
                no = CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoiceCode"), invoice.getString("invoiceNo"));
            }
            message.append(String.format(ResManager.loadKDString("发票“%1$s”%2$s", "DeductSelectService_2", "imc-rim-common"), no, msg))
                    .append(ViewUtil.LINE_SEPARATOR);
        }
    }
}
