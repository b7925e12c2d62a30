/*
 * Tests how RecognitionCheckHelper ties sale-list pages to their invoice and tracks how complete
 * the list is. Each page names the invoice code and number and its place in a two-page list.
 * bindAttachInvoice stores the bindings, and calcSaleListComplete counts bound pages against the
 * total and writes salelist_complete on the invoice. Pages may come before the invoice is stored,
 * in which case dealInvoiceAttachRelation binds them once the invoice is saved. setUp saves the
 * list attachment type row under its category id.
 */
package kd.imc.rim.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;

class SaleListAttachTest {

    private final RecognitionCheckHelper helper = new RecognitionCheckHelper();

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        Fixtures.connectChannels();
        DynamicObject attachType = BusinessDataServiceHelper.newDynamicObject("bdm_attach_type");
        attachType.set("id", AttachConstant.ATTACH_LIST_CATEGORY_ID);
        attachType.set("name", "销货清单");
        attachType.set("simplify_name", "清单");
        SaveServiceHelper.save(new DynamicObject[] {attachType});
    }

    /** A recognised sale-list page of the fixture invoice: page no of 2. */
    private static JSONObject page(int no) {
        JSONObject page = new JSONObject();
        page.put("invoiceType", InputInvoiceTypeEnum.OTHER_INVOICE.getCode());
        page.put("invoiceCode", "3100231130");
        page.put("invoiceNo", "04512345");
        page.put("title", "销售货物或者提供应税劳务清单");
        // The pageNum text gives the total of 2 that calcSaleListComplete reports as salelistSum,
        // and each page has its own file hash.
        page.put("pageNum", "共2页第" + no + "页");
        page.put("pageNo", no);
        page.put("fileName", "list" + no + ".jpg");
        page.put("fileType", "2");
        page.put("fileHash", "hash" + no);
        return page;
    }

    private static JSONObject saveInvoice() {
        JSONObject invoice = Fixtures.specialInvoice();
        // checkStatus 1 is set before saving through the save service chosen by invoice type, so
        // the invoice is stored as checked.
        invoice.put("checkStatus", "1");
        InvoiceSaveService.newInstance(invoice.getString("invoiceType")).save(invoice);
        return invoice;
    }

    private static String complete() {
        return QueryServiceHelper.queryOne("rim_invoice", "salelist_complete",
                new QFilter("invoice_no", "=", "04512345").toArray()).getString("salelist_complete");
    }

    @Test
    void pagesBindToTheStoredInvoiceAndCompletenessFollowsTheBoundPages() {
        saveInvoice();
        JSONArray found = new JSONArray().fluentAdd(page(1)).fluentAdd(Fixtures.specialInvoice());
        // getTargetArray picks the list page out of a mix of a list page and an invoice, which
        // gives one binding flagged isVat 1.
        JSONArray attach = helper.bindAttachInvoice(helper.getTargetArray(found), new JSONObject());
        assertEquals(1, attach.size());
        assertEquals("1", attach.getJSONObject(0).getString("isVat"));
        // With 2 pages and 1 bound, salelist_complete reads 2; binding page 2 below turns it to 0.
        JSONObject counts = helper.calcSaleListComplete("3100231130", "04512345", "3100231130_04512345");
        assertEquals(2, counts.getIntValue("salelistSum"));
        assertEquals(1, counts.getIntValue("bindNum"));
        assertEquals("2", complete());

        helper.bindAttachInvoice(new JSONArray().fluentAdd(page(2)), new JSONObject());
        helper.calcSaleListComplete("3100231130", "04512345", "3100231130_04512345");
        assertEquals("0", complete());
    }

    @Test
    void pagesSeenBeforeTheirInvoiceAreBoundWhenItIsSaved() {
        helper.bindAttachInvoice(new JSONArray().fluentAdd(page(1)).fluentAdd(page(2)), new JSONObject());
        // No invoice is stored yet, so the pages are kept without any relation rows.
        assertEquals(0, QueryServiceHelper.query("rim_attach_relation", "id", new QFilter[0]).size());

        JSONObject invoice = saveInvoice();
        // Saving the invoice and then calling dealInvoiceAttachRelation binds both waiting pages.
        // It sets bindNum 2 on the passed invoice object and marks the list complete with 0.
        helper.dealInvoiceAttachRelation(invoice);
        assertEquals(2, QueryServiceHelper.query("rim_attach_relation", "id",
                new QFilter("relation_id", "=", invoice.getString("serialNo")).toArray()).size());
        assertEquals("2", invoice.getString("bindNum"));
        assertEquals("0", complete());
    }
}
