/*
 * Checks how BillMatchEkServiceFactory picks the invoice-confirm extension. With nothing
 * configured, it returns a service whose beforeItemClick lets the click through. A class name set
 * under rim_billmatch_ek/invoiceConfirm replaces that service.
 */
package kd.imc.rim.common.billmatch.ek;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.MemoryStore;
import kd.imc.rim.common.billmatch.ek.service.InvoiceConfirmEkService;
import kd.imc.rim.common.utils.ImcConfigUtil;

class BillMatchEkServiceFactoryTest {

    /** A customer's extension that stops the confirm button. */
    public static class StopConfirm implements InvoiceConfirmEkService {
        @Override
        public boolean beforeItemClick(String itemKey, AbstractFormPlugin plugin) {
            return false;
        }
    }

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
    }

    @Test
    void theConfiguredExtensionIsUsedAndTheDefaultOtherwise() {
        assertTrue(BillMatchEkServiceFactory.getInvoiceConfirmEkService().beforeItemClick("confirm", null));
        // The padding spaces show that the configured class name is trimmed before the class is
        // looked up.
        ImcConfigUtil.putCache("rim_billmatch_ek", "invoiceConfirm", " " + StopConfirm.class.getName() + " ");
        assertFalse(BillMatchEkServiceFactory.getInvoiceConfirmEkService().beforeItemClick("confirm", null));
        // A name that resolves to no class falls back to the default service instead of failing
        // the lookup.
        ImcConfigUtil.putCache("rim_billmatch_ek", "invoiceConfirm", "no.such.Extension");
        assertTrue(BillMatchEkServiceFactory.getInvoiceConfirmEkService().beforeItemClick("confirm", null));
    }
}
