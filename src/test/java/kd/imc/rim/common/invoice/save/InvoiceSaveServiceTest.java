/*
 * Checks that an invoice verified through SimplyCheckService against the simulated tax authority
 * is saved with its head and detail rows. The saved invoice must load back by serial number and
 * must not be duplicated when saved again. setUp issues the special invoice fixture to the
 * authority so the check in checkedInvoice finds it.
 */
package kd.imc.rim.common.invoice.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.imc.rim.common.Fixtures;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.service.SimplyCheckService;
import outside.server.TaxAuthority;

class InvoiceSaveServiceTest {

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        TaxAuthority.clear();
        Fixtures.connectChannels();
        RequestContext.get().setTenantId("tenant-a");
        TaxAuthority.issue(Fixtures.specialInvoice());
    }

    /**
     * Round-trips the check result through JSON text to get a plain JSONObject, then applies
     * getStandardInvoice to it before returning it.
     */
    private static JSONObject checkedInvoice() {
        CheckParam param = new CheckParam("3100231130", "04512345", InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(),
                "2026-11-02", new BigDecimal("1000.00"), null, null);
        CheckResult result = SimplyCheckService.checkInvoice(param, Fixtures.ORG, Fixtures.TAX_NO);
        JSONObject invoice = JSON.parseObject(JSON.toJSONString(result.getData()));
        ConvertFieldUtil.getStandardInvoice(invoice);
        return invoice;
    }

    @Test
    void aCheckedInvoiceIsSavedWithItsDetailAndFoundBySerialNumber() {
        JSONObject invoice = checkedInvoice();
        InvoiceSaveResult saved = InvoiceSaveService.newInstance(invoice.getString("invoiceType")).save(invoice);

        DynamicObject[] heads = InvoiceQueryService.loadBySerialNo("rim_invoice", "tenant-a",
                new String[] {saved.getSerialNo()});
        assertEquals(1, heads.length);
        assertEquals("04512345", heads[0].getString("invoice_no"));
        // compareTo ignores scale, so the stored total matches at any scale; the expected 1060.00
        // is the checked amount 1000.00 plus the item tax 60.00.
        assertEquals(0, new BigDecimal("1060.00").compareTo(heads[0].getBigDecimal("total_amount")));
        assertEquals(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().longValue(), heads[0].getLong("invoice_type"));
        assertEquals("0", heads[0].getString("authenticate_flag"), "saved without a deduction state: not selected");

        // Detail rows live in the entity mapped from the invoice type, not in rim_invoice.
        String entity = InputInvoiceTypeEnum.getEntity(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode());
        DynamicObject[] details = InvoiceQueryService.loadAllBySerialNo(entity, "tenant-a",
                Collections.singletonList(saved.getSerialNo()));
        assertEquals("*信息技术服务*软件维护",
                details[0].getDynamicObjectCollection("items").get(0).getString("goods_name"));
        assertEquals(0, new BigDecimal("60.00").compareTo(
                details[0].getDynamicObjectCollection("items").get(0).getBigDecimal("tax_amount")));

        // A second, freshly checked copy of the same invoice must keep the first serial number and
        // leave a single head row.
        InvoiceSaveResult again = InvoiceSaveService.newInstance(invoice.getString("invoiceType")).save(checkedInvoice());
        assertEquals(saved.getSerialNo(), again.getSerialNo());
        assertEquals(1, InvoiceQueryService.loadAllBySerialNo("rim_invoice", "tenant-a",
                Collections.singletonList(saved.getSerialNo())).length);
        // An invoice type with no save service yields null rather than an exception.
        assertNull(InvoiceSaveService.newInstance("42"));
    }
}
