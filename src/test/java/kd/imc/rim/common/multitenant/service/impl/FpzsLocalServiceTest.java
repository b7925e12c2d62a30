/*
 * Calls service methods that no open-API method routes: voucher write-back, output-invoice
 * download batches, history sync of cloud bills, converted queries, bill queries without a bill
 * id, and invoice checks. Each test starts from a cleared store and route recorder. Results come
 * back as maps with an errcode and a data entry, and the data helper asserts success before
 * unwrapping.
 */
package kd.imc.rim.common.multitenant.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.Fixtures;
import kd.imc.rim.common.constant.ErrorType;
import outside.server.FpzsRoutes;
import outside.server.TaxAuthority;

/** The services no open-API method routes, called directly. */
class FpzsLocalServiceTest {

    private final FpzsLocalService service = new FpzsLocalService();

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        FpzsRoutes.clear();
        Fixtures.connectChannels();
    }

    private static JSONObject data(Map<String, Object> result) {
        assertEquals("0000", result.get("errcode"), String.valueOf(result));
        return (JSONObject) result.get("data");
    }

    @Test
    void vouchersDownloadsHistoryAndConvertedQuery() {
        // Bill 1001 is linked to this invoice serial; the voucher write-back below reaches the
        // invoice through that link.
        String serial = Fixtures.saveInvoice("04512301");
        service.save(Fixtures.billRequest("1001", null, serial));
        // The voucher needs id 5001 and source system "er" to match the bill-to-voucher map below.
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        voucher.set("id", 5001L);
        voucher.set("billno", "记-5001");
        voucher.set("sourcesys", "er");
        SaveServiceHelper.save(new DynamicObject[] {voucher});
        Map<Long, Long> billToVoucher = new HashMap<>();
        billToVoucher.put(1001L, 5001L);
        // voucherOpValue "1" is expected to create a relation carrying the voucher number, and "2"
        // to remove it. The same map object is reused, so only the op value changes between the
        // two calls.
        Map<String, Object> writeBack = new JSONObject().fluentPut("voucherOpValue", "1").fluentPut("billPkMap", billToVoucher);
        service.dapVoucherWriteBack(writeBack);
        // billid in the relation is matched against the invoice serial, not the bill id 1001.
        QFilter[] linked = new QFilter("vouchid", "=", "5001").and("billid", "=", serial).toArray();
        assertEquals("记-5001", QueryServiceHelper.queryOne("rim_vouch_relation", "vouch_no", linked).getString("vouch_no"));
        writeBack.put("voucherOpValue", "2");
        service.dapVoucherWriteBack(writeBack);
        assertFalse(QueryServiceHelper.exists("rim_vouch_relation", linked));

        JSONObject apply = new JSONObject().fluentPut("invoiceType", "4").fluentPut("taxNo", Fixtures.TAX_NO)
                .fluentPut("firstDate", "2026-11-01").fluentPut("endDate", "2026-11-30").fluentPut("orgId", Fixtures.ORG);
        // The batch number returned must equal the one sent to the download route, which is read
        // back from the first recorded apply.
        String batchNo = data(service.outInvoiceApply(apply)).getString("batchNo");
        assertEquals(batchNo, FpzsRoutes.applies().get(0).getString("batchNo"));
        JSONObject batch = new JSONObject().fluentPut("batchNo", batchNo);
        // A fresh batch reports "wait"; once stopped it reports "fail".
        assertEquals("wait", data(service.outInvoiceDownloadResult(batch)).getString("status"));
        data(service.stopInvoiceDownload(batch));
        assertEquals("fail", data(service.outInvoiceDownloadResult(batch)).getString("status"));
        // fluentPut changes the same apply object, so the next line sets endDate back to
        // 2026-11-30 before trying invoice type "99"; each of these two requests must fail.
        assertEquals(ErrorType.FAIL.getCode(), service.outInvoiceApply(apply.fluentPut("endDate", "2026-12-01")).get("errcode"));
        assertEquals(ErrorType.FAIL.getCode(), service.outInvoiceApply(apply.fluentPut("endDate", "2026-11-30").fluentPut("invoiceType", "99")).get("errcode"));

        JSONObject cloudInvoice = Fixtures.specialInvoice().fluentPut("invoiceNo", "04512388");
        // The cloud bill 2001 carries one invoice; the sync returns that count (1) and must create
        // an expense relation for bill 2001.
        FpzsRoutes.putBill("2001", new JSONObject().fluentPut("expenseNum", "BX-2001").fluentPut("billType", Fixtures.BILL_TYPE)
                .fluentPut("entityId", Fixtures.BILL_TYPE).fluentPut("invoices", new JSONArray().fluentAdd(cloudInvoice)));
        Map<String, Object> synced = service.syncAwsHisBillData(new JSONObject().fluentPut("orgId", Fixtures.ORG).fluentPut("expenseId", "2001"));
        assertEquals(1, synced.get("data"));
        assertTrue(QueryServiceHelper.exists("rim_expense_relation", new QFilter("expense_id", "=", "2001").toArray()));

        // an invoice of an unknown type is passed over, the others are still taken and linked
        JSONObject untyped = Fixtures.specialInvoice().fluentPut("invoiceNo", "04512390").fluentPut("invoiceType", "");
        FpzsRoutes.putBill("2002", new JSONObject().fluentPut("expenseNum", "BX-2002").fluentPut("billType", Fixtures.BILL_TYPE)
                .fluentPut("entityId", Fixtures.BILL_TYPE).fluentPut("invoices", new JSONArray()
                        .fluentAdd(Fixtures.specialInvoice().fluentPut("invoiceNo", "04512389")).fluentAdd(untyped)));
        // The count is 1 because only the typed invoice is taken, and it is still saved and linked
        // to bill 2002.
        assertEquals(1, service.syncAwsHisBillData(new JSONObject().fluentPut("orgId", Fixtures.ORG).fluentPut("expenseId", "2002")).get("data"));
        assertTrue(QueryServiceHelper.exists("rim_invoice", new QFilter("invoice_no", "=", "04512389").toArray()));
        assertTrue(QueryServiceHelper.exists("rim_expense_relation", new QFilter("expense_id", "=", "2002").toArray()));

        // The third-org mapping supplies the orgNumber in the converted query output.
        DynamicObject thirdOrg = BusinessDataServiceHelper.newDynamicObject("bdm_third_org");
        thirdOrg.set("orgid", Fixtures.ORG);
        thirdOrg.set("third_org_no", "T-HQ");
        SaveServiceHelper.save(new DynamicObject[] {thirdOrg});
        // Queries the serial saved at the start of this test and reads the first converted entry
        // of the data array.
        JSONObject converted = ((JSONArray) service.query(java.util.Collections.singletonList(serial), "4", "1").get("data")).getJSONObject(0);
        assertEquals("T-HQ", converted.getString("orgNumber"));
        assertEquals(1, converted.getIntValue("checkFlag"));
    }

    @Test
    void aBillQueryWithoutBillIdIsAParameterError() {
        // Only the entity id is given; every one of the four bill queries must return PARAM_NULL.
        Map<String, Object> noBillId = new JSONObject().fluentPut("entityId", Fixtures.BILL_TYPE);
        assertEquals(ErrorType.PARAM_NULL.getCode(), service.queryInvoiceAndFile(noBillId).get("errcode"));
        assertEquals(ErrorType.PARAM_NULL.getCode(), service.queryInvoice(noBillId).get("errcode"));
        assertEquals(ErrorType.PARAM_NULL.getCode(), service.queryAttach(noBillId).get("errcode"));
        assertEquals(ErrorType.PARAM_NULL.getCode(), service.queryCover(noBillId).get("errcode"));
    }

    @Test
    void checkAndCheckNewStoreTheInvoiceAsChecked() {
        // One check object is reused, and each call overwrites its invoiceNo, so the two calls
        // check different invoices.
        JSONObject check = new JSONObject().fluentPut("invoiceCode", "3100231130").fluentPut("invoiceDate", "2026-11-02")
                .fluentPut("invoiceAmount", "1000.00");
        // Both invoices are issued to the tax-authority stub first, so the checks have something
        // to match.
        TaxAuthority.issue(Fixtures.specialInvoice().fluentPut("invoiceNo", "04512345"));
        TaxAuthority.issue(Fixtures.specialInvoice().fluentPut("invoiceNo", "04512346"));
        assertEquals("0000", service.check(check.fluentPut("invoiceNo", "04512345")).get("errcode"));
        assertEquals("0000", service.checkNew(check.fluentPut("invoiceNo", "04512346")).get("errcode"));
        // check and checkNew must each store the invoice with check_status "1".
        for (String invoiceNo : new String[] {"04512345", "04512346"}) {
            assertEquals("1", QueryServiceHelper.queryOne("rim_invoice", "check_status",
                    new QFilter("invoice_no", "=", invoiceNo).toArray()).getString("check_status"));
        }
    }
}
