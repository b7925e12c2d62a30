/*
 * Maintains rows of rim_vouch_relation that link a voucher, identified by vouchid plus resource,
 * to bills or invoices. After each link save or delete, it passes the serial numbers of the
 * affected invoices to ExpenseService.updateInvoiceMain. Linking a voucher to bills also links it
 * to every invoice those bills have in rim_expense_relation. A save first deletes existing rows of
 * the same voucher, resource, type and ids, so repeating it replaces the rows instead of
 * duplicating them. saveVoucher and deleteVoucher check open-API input before delegating;
 * getVoucherInfoList builds saveVoucher parameters from gl_voucher, and saveVoucherCover hands a
 * voucher cover to CoverService.
 */
package kd.imc.rim.common.expense.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.expense.domain.ExpenseCoverDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * Links of vouchers to bills and invoices (rim_vouch_relation): bill_type "1" links a bill (billid is
 * its expense id), bill_type "2" an invoice (billid is its serial number). The invoices whose links
 * change get their expense state refreshed.
 */
public class VoucherService {

    private static final String ENTITY = "rim_vouch_relation";
    /**
     * Columns returned by queryVouchRelationBySerialNos.
     */
    private static final String FIELDS = "id,bill_type,billid,vouchid,vouch_no,resource,account_date,account_time";
    private static final String BILL = "1";
    private static final String INVOICE = "2";

    /**
     * Links a voucher {voucherInfo: {vouchId, vouchNo, resource, accountDate, accountTime}} to the
     * invoices of serialNoArray, or to the bills of expenseIdArray and every invoice of those bills.
     */
    public void saveVoucherContent(Map<String, Object> param) {
        // toJson yields an empty object for a missing voucherInfo, so the blank-id check below
        // raises PARAM_ERROR instead of a null dereference.
        JSONObject voucher = toJson(param.get("voucherInfo"));
        String vouchId = voucher.getString("vouchId");
        if (StringUtils.isBlank(vouchId)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "vouchId is empty");
        }
        // Used exactly as given, even when null, in both the delete filters and the new rows.
        String resource = voucher.getString("resource");
        // toStrings returns a new mutable list, which is why the serials of the bills' invoices
        // can be appended to it below.
        List<String> serials = toStrings(param.get("serialNoArray"));
        List<String> billIds = toStrings(param.get("expenseIdArray"));
        List<DynamicObject> rows = new ArrayList<>();
        if (!billIds.isEmpty()) {
            // Earlier bill links of this voucher for these bills are removed first, so a repeated
            // save leaves one row per bill.
            deleteLinks(vouchId, resource, BILL, billIds);
            for (String billId : billIds) {
                rows.add(newLink(voucher, BILL, billId));
            }
            // Every invoice of each bill is linked as well; for example, bill B1 holding S1 and S2
            // with a serialNoArray of [S2, S3] gives [S2, S3, S1, S2] here.
            for (DynamicObject relation : QueryServiceHelper.query("rim_expense_relation", "serial_no",
                    new QFilter("expense_id", "in", billIds).toArray())) {
                serials.add(relation.getString("serial_no"));
            }
        }
        // LinkedHashSet removes duplicates and keeps first-seen order, so [S2, S3, S1, S2] becomes
        // [S2, S3, S1] and no invoice gets two rows.
        serials = new ArrayList<>(new LinkedHashSet<>(serials));
        if (!serials.isEmpty()) {
            // Deletes old invoice links only for this vouchid and resource, so links from other
            // vouchers to the same invoices remain.
            deleteLinks(vouchId, resource, INVOICE, serials);
            for (String serialNo : serials) {
                rows.add(newLink(voucher, INVOICE, serialNo));
            }
        }
        // One save call writes all bill and invoice rows together.
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
        // Runs even when serials is empty; updateInvoiceMain then returns without calling
        // ExpenseService.
        updateInvoiceMain(serials);
    }

    /** Unlinks voucher vouchId of resource from the invoices of serialNoArray, or entirely when it is null. */
    public void deleteVoucherContent(Map<String, Object> param) {
        // The value must be a String or null, otherwise the cast throws ClassCastException; a
        // missing vouchId becomes "" and does not raise an error.
        String vouchId = StringUtils.trimToEmpty((String) param.get("vouchId"));
        QFilter filter = new QFilter("vouchid", "=", vouchId).and("resource", "=", param.get("resource"));
        Object serialNoArray = param.get("serialNoArray");
        // Without serialNoArray, every link of the voucher is removed, bill and invoice alike;
        // with it, only invoice links for those serials are removed.
        if (serialNoArray != null) {
            filter.and("bill_type", "=", INVOICE).and("billid", "in", toStrings(serialNoArray));
        }
        Set<String> serials = new LinkedHashSet<>();
        // Invoice serials are read before the delete, because afterwards the rows no longer exist
        // to show which invoices need refreshing.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "bill_type,billid", filter.toArray())) {
            // Bill links (bill_type "1") are deleted too but not collected, so only invoices are
            // passed on for refresh.
            if (INVOICE.equals(row.getString("bill_type"))) {
                serials.add(row.getString("billid"));
            }
        }
        DeleteServiceHelper.delete(ENTITY, filter.toArray());
        updateInvoiceMain(new ArrayList<>(serials));
    }

    /** The invoice links (bill_type "2") of these serial numbers: billid, vouchid, vouch_no, account_date, account_time. */
    public DynamicObjectCollection queryVouchRelationBySerialNos(List<String> serialNos) {
        // A null list is replaced by an empty list before it goes into the "in" filter.
        return QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[] {new QFilter("bill_type", "=", INVOICE),
                new QFilter("billid", "in", serialNos == null ? new ArrayList<>() : serialNos)});
    }

    /** Refreshes the expense state of these invoices from their bill and voucher links. */
    public void updateInvoiceMain(List<?> serialNos) {
        // Elements of any type are turned into strings, and null entries are dropped.
        List<String> serials = toStrings(serialNos);
        if (!serials.isEmpty()) {
            // Skipped for an empty list, so ExpenseService is called only when there is something
            // to refresh.
            new ExpenseService().updateInvoiceMain(serials, null);
        }
    }

    /**
     * Open-API save: {voucherInfo, serialNoArray | expenseIdArray} as saveVoucherContent takes it;
     * refused without a voucher id or anything to link.
     */
    public void saveVoucher(Map<String, Object> param) {
        // Entries that toStrings drops do not count, so a serialNoArray of [null] with no
        // expenseIdArray is refused here.
        if (toStrings(param.get("serialNoArray")).isEmpty() && toStrings(param.get("expenseIdArray")).isEmpty()) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "serialNoArray and expenseIdArray are empty");
        }
        saveVoucherContent(param);
    }

    /** Open-API delete: {voucherInfo: {vouchId, resource}} or {vouchId, resource}, with an optional serialNoArray. */
    public void deleteVoucher(Map<String, Object> param) {
        // Accepts both shapes: when voucherInfo is absent, the whole map is read, for example
        // {vouchId: "V1", resource: "R"}.
        JSONObject voucher = param.get("voucherInfo") == null ? toJson(param) : toJson(param.get("voucherInfo"));
        if (StringUtils.isBlank(voucher.getString("vouchId"))) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "vouchId is empty");
        }
        // A fresh map passes on only these three keys; getString supplies vouchId as a String,
        // which the cast in deleteVoucherContent needs.
        JSONObject delete = new JSONObject();
        delete.put("vouchId", voucher.getString("vouchId"));
        delete.put("resource", voucher.getString("resource"));
        delete.put("serialNoArray", param.get("serialNoArray"));
        deleteVoucherContent(delete);
    }

    /**
     * The cover of a voucher: {vouchId, resource, coverNo, coverFileURL or base64, coverType ("pdf"/"1"
     * is a PDF)}, kept like a bill's cover with the voucher id as the bill id.
     */
    public void saveVoucherCover(Map<String, Object> param) {
        JSONObject json = toJson(param);
        // Both ids are required, because the cover is stored against the voucher id under its
        // cover number.
        if (StringUtils.isBlank(json.getString("vouchId")) || StringUtils.isBlank(json.getString("coverNo"))) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "vouchId or coverNo is empty");
        }
        ExpenseCoverDTO cover = new ExpenseCoverDTO();
        cover.setCoverNo(json.getString("coverNo"));
        cover.setBase64(json.getString("base64"));
        cover.setLocalUrl(json.getString("coverFileURL"));
        cover.setSnapshotUrl(json.getString("snapshotUrl"));
        String type = json.getString("coverType");
        // "PDF" or "1" gives 1; "jpg" or a missing coverType gives 2.
        cover.setFileType("pdf".equalsIgnoreCase(type) || "1".equals(type) ? 1 : 2);
        cover.setInternal(true);
        // This ExpenseDTO is only a carrier: expenseId holds the voucher id, resource the
        // voucher's source, and every other field stays unset.
        ExpenseDTO bill = new ExpenseDTO();
        bill.setExpenseId(json.getString("vouchId"));
        bill.setResource(json.getString("resource"));
        List<ExpenseCoverDTO> covers = new ArrayList<>(1);
        covers.add(cover);
        bill.setCoverDTOList(covers);
        new CoverService().saveCoverRelation(bill);
    }

    /**
     * For a map bill id → voucher id, one saveVoucher parameter per bill: the voucher's number, date
     * and source from gl_voucher (billno, bookeddate, sourcesys) when it is known there.
     */
    public List<JSONObject> getVoucherInfoList(Map<Long, Long> billPkMap) {
        // One output entry per map entry, in the map's iteration order.
        List<JSONObject> result = new ArrayList<>(billPkMap.size());
        for (Map.Entry<Long, Long> entry : billPkMap.entrySet()) {
            JSONObject voucher = new JSONObject();
            voucher.put("vouchId", String.valueOf(entry.getValue()));
            // One gl_voucher query per entry; when the id is not found there, vouchNo, accountDate
            // and resource are left unset.
            DynamicObject gl = QueryServiceHelper.queryOne("gl_voucher", "billno,bookeddate,sourcesys",
                    new QFilter("id", "=", entry.getValue()).toArray());
            if (gl != null) {
                voucher.put("vouchNo", gl.getString("billno"));
                voucher.put("accountDate", DateUtils.format(gl.getDate("bookeddate")));
                voucher.put("resource", gl.getString("sourcesys"));
            }
            // Always the current time, not a value read from gl_voucher.
            voucher.put("accountTime", new Date());
            JSONObject param = new JSONObject();
            param.put("voucherInfo", voucher);
            // Each parameter links exactly one bill, the map key, as a one-element array of its
            // string form.
            param.put("expenseIdArray", new JSONArray().fluentAdd(String.valueOf(entry.getKey())));
            result.add(param);
        }
        return result;
    }

    private static DynamicObject newLink(JSONObject voucher, String billType, String billId) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("bill_type", billType);
        row.set("billid", billId);
        row.set("vouchid", voucher.getString("vouchId"));
        row.set("vouch_no", voucher.getString("vouchNo"));
        row.set("resource", voucher.getString("resource"));
        String accountDate = voucher.getString("accountDate");
        // A blank date is stored as null instead of being parsed.
        row.set("account_date", StringUtils.isBlank(accountDate) ? null : DateUtils.stringToDate(accountDate));
        // An absent accountTime defaults to now; otherwise fastjson's getDate converts the stored
        // value.
        row.set("account_time", voucher.get("accountTime") == null ? new Date() : voucher.getDate("accountTime"));
        return row;
    }

    private static void deleteLinks(String vouchId, String resource, String billType, Collection<String> billIds) {
        // Scoped to one voucher, resource and bill type, so other links for the same ids remain;
        // billIds is copied into a new list for the filter.
        DeleteServiceHelper.delete(ENTITY, new QFilter("vouchid", "=", vouchId).and("resource", "=", resource)
                .and("bill_type", "=", billType).and("billid", "in", new ArrayList<>(billIds)).toArray());
    }

    private static JSONObject toJson(Object value) {
        // A JSONObject is returned as-is, so the caller's object is shared; any other non-null
        // value, such as a plain Map, is round-tripped through a JSON string into a new
        // JSONObject.
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        return value == null ? new JSONObject() : JSON.parseObject(JSON.toJSONString(value));
    }

    private static List<String> toStrings(Object values) {
        List<String> result = new ArrayList<>();
        // Anything that is not a Collection, including null, yields an empty list; a JSONArray
        // counts because it implements List. For example, [S1, null, 5] gives ["S1", "5"], with
        // values added untrimmed.
        if (values instanceof Collection) {
            for (Object value : (Collection<?>) values) {
                if (value != null && StringUtils.isNotBlank(value.toString())) {
                    result.add(value.toString());
                }
            }
        }
        return result;
    }
}
