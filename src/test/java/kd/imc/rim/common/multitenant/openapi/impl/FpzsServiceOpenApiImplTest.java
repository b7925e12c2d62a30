/*
 * Calls FpzsServiceOpenApiImpl.doCustomService as a client would, one reqMethod at a time. It
 * checks the error codes and data returned for bills, invoice queries, checks and recognition,
 * vouchers, edits and deletions. Invoices are first saved through Fixtures or InvoiceSaveService,
 * then referenced by serial number in later requests. setUp clears the store, the simulated tax
 * authority and file routes, and issues the special invoice fixture so checks of 04512345 find it.
 */
package kd.imc.rim.common.multitenant.openapi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.Fixtures;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.CheckService;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.ImcConfigUtil;
import outside.server.FpzsRoutes;
import outside.server.TaxAuthority;

class FpzsServiceOpenApiImplTest {

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        TaxAuthority.clear();
        FpzsRoutes.clear();
        Fixtures.connectChannels();
        TaxAuthority.issue(Fixtures.specialInvoice());
    }

    /**
     * Wraps the method name and parameter in the reqMethod/reqParam body the implementation
     * dispatches on; the result is null for an unknown method.
     */
    static ApiResult call(String method, Object param) {
        Map<String, Object> body = new HashMap<>();
        body.put("reqMethod", method);
        body.put("reqParam", param);
        return new FpzsServiceOpenApiImpl().doCustomService(body);
    }

    /**
     * Builds a bill request for the given id, status and attached serial numbers; a null status
     * and an empty serial list are both used.
     */
    private static JSONObject bill(String billId, String status, String... serials) {
        return (JSONObject) Fixtures.billRequest(billId, status, serials);
    }

    @Test
    void billsAreSavedChangedAndDeleted() {
        String first = Fixtures.saveInvoice("04512301");
        String second = Fixtures.saveInvoice("04512302");
        // Error code 0000 is the one expected for every accepted call in these tests.
        assertEquals("0000", call("save", bill("1001", null, first)).getErrorCode());
        // Push data for bill 1001 is returned once; the second read yields null.
        assertTrue(call("getFpzsPushData", "1001").getData().toString().contains(first));
        assertNull(call("getFpzsPushData", "1001").getData());
        assertEquals("0000", call("billCreate", bill("1002", null, second)).getErrorCode());
        assertEquals("0000", call("billUpdate", bill("1002", null)).getErrorCode());
        assertEquals("0000", call("statusUpdate", bill("1002", "22")).getErrorCode());
        // Status 99 is refused with 2002 while 22 is accepted.
        assertEquals("2002", call("statusUpdate", bill("1002", "99")).getErrorCode());
        assertEquals("0000", call("delete", bill("1002", null)).getErrorCode());
        assertEquals("0000", call("saveBatch", new JSONArray().fluentAdd(bill("1003", null, second))).getErrorCode());
        assertEquals("0000", call("deleteBatch", new JSONArray().fluentAdd(bill("1003", null))).getErrorCode());
        // After delete and deleteBatch, neither bill 1002 nor bill 1003 may remain in rim_expense.
        assertFalse(QueryServiceHelper.exists("rim_expense", new QFilter("expense_id", "in", new String[] {"1002", "1003"}).toArray()));
    }

    @Test
    void billInvoicesFilesAndVerificationAreQueried() {
        String serial = Fixtures.saveInvoice("04512301");
        call("save", bill("1001", null, serial));
        // The same billId and entityId pair addresses all the bill-level queries below.
        JSONObject byBill = new JSONObject().fluentPut("billId", "1001").fluentPut("entityId", Fixtures.BILL_TYPE);
        List<?> invoices = (List<?>) call("queryInvoice", byBill).getData();
        // Data comes back as a list of objects; JSON.toJSON turns an element into a JSONObject so
        // serialNo can be read.
        assertEquals(serial, ((JSONObject) JSON.toJSON(invoices.get(0))).getString("serialNo"));
        assertEquals("0000", call("queryAttach", byBill).getErrorCode());
        assertEquals("0000", call("queryCover", byBill).getErrorCode());
        assertTrue(((Map<?, ?>) call("queryInvoiceAndFile", byBill).getData()).get("invoiceData").toString().contains(serial));
        assertEquals("0000", call("queryFile", new JSONArray().fluentAdd(serial)).getErrorCode());
        JSONObject verify = new JSONObject().fluentPut("serialNos", new JSONArray().fluentAdd(serial))
                .fluentPut("expenseDate", "2026-11-01");
        // Verifying the saved invoice against the expense date returns verifyDate 0.
        JSONObject verified = (JSONObject) JSON.toJSON(((List<?>) call("queryVerify", verify).getData()).get(0));
        assertEquals("0", verified.getString("verifyDate"));
    }

    @Test
    void invoicesAreCheckedAndRecognisedAgainstTheTaxAuthority() throws Exception {
        JSONObject check = new JSONObject().fluentPut("invoiceCode", "3100231130").fluentPut("invoiceNo", "04512345")
                .fluentPut("invoiceDate", "2026-11-02").fluentPut("invoiceAmount", "1000.00");
        // check returns a list whose first entry is the invoice known to the authority.
        assertEquals("04512345", ((JSONObject) JSON.toJSON(((List<?>) call("check", check).getData()).get(0))).getString("invoiceNo"));
        check.put("invoiceNo", "04599999");
        // checkNew answers an invoice number the authority never issued with 0009.
        assertEquals("0009", call("checkNew", check).getErrorCode());

        // The image is served at a URL for recognitionCheck to download; it shows one invoice,
        // which gives one result.
        String url = FpzsRoutes.serve("scan.jpg", Fixtures.markedImage(Fixtures.specialInvoice()));
        ApiResult recognised = call("recognitionCheck", new JSONObject().fluentPut("fileDownUrl", url).fluentPut("fileType", "jpg"));
        assertEquals(1, ((List<?>) recognised.getData()).size());
        // A request without fileDownUrl is rejected with the PARAM_NULL code.
        assertEquals(ErrorType.PARAM_NULL.getCode(), call("recognitionCheck", new JSONObject().fluentPut("fileType", "jpg")).getErrorCode());
    }

    /** A check channel that gives no answer. */
    public static class SilentCheckService implements CheckService {
        @Override
        public CheckResult checkInvoice(CheckParam checkParam) {
            return null;
        }
    }

    @Test
    void aCheckWithoutAnswerIsDescribedByItsCode() {
        // The check implementation is chosen by class name through the rim_recog_check cimpl
        // config; here it is the silent service above.
        ImcConfigUtil.putCache("rim_recog_check", "cimpl", SilentCheckService.class.getName());
        JSONObject check = new JSONObject().fluentPut("invoiceCode", "3100231130").fluentPut("invoiceNo", "04512345")
                .fluentPut("invoiceDate", "2026-11-02").fluentPut("invoiceAmount", "1000.00");
        for (String method : new String[] {"check", "checkNew"}) {
            ApiResult result = call(method, check);
            // Both check and checkNew turn a null answer into code 0005, with the description
            // CheckContant gives for that code.
            assertEquals("0005", result.getErrorCode());
            assertEquals(CheckContant.getCheckResultDesc("0005"), result.getMessage());
        }
    }

    @Test
    void vouchersSigningEditingAndDeletion() {
        String serial = Fixtures.saveInvoice("04512301");
        // The voucher object is used for both saving and deleting; serialNoArray links the saved
        // invoice to it.
        JSONObject voucher = new JSONObject().fluentPut("vouchId", "V001").fluentPut("vouchNo", "记-001").fluentPut("resource", "er");
        assertEquals("0000", call("saveVoucher", new JSONObject().fluentPut("voucherInfo", voucher)
                .fluentPut("serialNoArray", new JSONArray().fluentAdd(serial))).getErrorCode());
        // The cover is tied to the voucher by vouchId and resource.
        assertEquals("0000", call("saveVoucherCover", new JSONObject().fluentPut("vouchId", "V001").fluentPut("coverNo", "C001")
                .fluentPut("resource", "er")).getErrorCode());
        assertEquals("0000", call("deleteVoucher", new JSONObject().fluentPut("voucherInfo", voucher)).getErrorCode());
        // Signing and unsigning take a bare array of serial numbers.
        assertEquals("0000", call("signInvoice", new JSONArray().fluentAdd(serial)).getErrorCode());
        assertEquals("0000", call("unSignInvoice", new JSONArray().fluentAdd(serial)).getErrorCode());
        assertEquals("0000", call("deleteAttach", new JSONObject().fluentPut("billId", "1001")).getErrorCode());

        // The oversea invoice is saved directly with only type, number, date and amount.
        JSONObject oversea = new JSONObject().fluentPut("invoiceType", InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode())
                .fluentPut("invoiceNo", "INV-1").fluentPut("invoiceDate", "2026-10-20").fluentPut("totalAmount", "300");
        String overseaSerial = InvoiceSaveService.newInstance(oversea.getString("invoiceType")).save(oversea).getSerialNo();
        // The edit names the invoice by serial number with type 24 and changes amount, currency
        // and number; only the new total of 320 is checked.
        JSONObject edit = new JSONObject().fluentPut("invoiceType", "24").fluentPut("serialNo", overseaSerial)
                .fluentPut("totalAmount", "320.00").fluentPut("currencyName", "USD").fluentPut("invoiceNo", "INV-2");
        assertEquals("0000", call("editInvoice", edit).getErrorCode());
        assertEquals(0, QueryServiceHelper.queryOne("rim_invoice", "total_amount,invoice_no",
                new QFilter("serial_no", "=", overseaSerial).toArray()).getBigDecimal("total_amount").compareTo(new java.math.BigDecimal("320")));

        // deleteInvoice removes the head row of the invoice that was signed and then unsigned
        // above.
        assertEquals("0000", call("deleteInvoice", new JSONArray().fluentAdd(serial)).getErrorCode());
        assertFalse(QueryServiceHelper.exists("rim_invoice", new QFilter("serial_no", "=", serial).toArray()));

        // eventCode returns a code that must then be present in CacheHelper under the
        // rim_event_code: prefix.
        String eventCode = (String) call("eventCode", new JSONObject().fluentPut("formId", "rim_fpzs_main")).getData();
        assertNotNull(CacheHelper.get("rim_event_code:" + eventCode));
        // An unknown reqMethod makes doCustomService return null instead of an error result.
        assertNull(call("noSuchMethod", new JSONObject()));
    }
}
