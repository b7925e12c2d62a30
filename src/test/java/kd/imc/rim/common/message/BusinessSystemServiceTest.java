/*
 * Checks how BusinessSystemService looks up invsm_app_access_config rows by code and decrypts data
 * for each row. Encryption type 0 uses the row's AES key. Type 1 uses Base64 with no key.
 */
package kd.imc.rim.common.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.message.exception.MsgException;

class BusinessSystemServiceTest {

    /**
     * Saves one config row; valid is 1 for usable rows and 0 for the row expected to be refused.
     */
    private static void system(String code, String encryptionType, String key, String valid) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("invsm_app_access_config");
        config.set("code", code);
        config.set("encryption_type", encryptionType);
        config.set("aes_pwds", key);
        config.set("is_valid", valid);
        SaveServiceHelper.save(new DynamicObject[] {config});
    }

    @Test
    void configsByCodeDecryptWithAesOrBase64() throws Exception {
        MemoryStore.clear();
        // The ERP key has 16 characters, an AES-128 key length, while the 5-character BADKEY key
        // is refused on lookup.
        system("ERP", "0", "0123456789abcdef", "1");
        system("OA", "1", null, "1");
        system("OLD", "1", null, "0");
        system("BADKEY", "0", "short", "1");
        DynamicObject erp = BusinessSystemService.getBusinessSystemByCode("ERP");
        // Mode 0 encrypts and mode 1 decrypts, so the round trip must return the original JSON.
        String secret = BusinessSystemService.getDecryptData(erp, 0, "{\"billId\":\"1001\"}");
        assertEquals("{\"billId\":\"1001\"}", BusinessSystemService.getDecryptData(erp, 1, secret));
        assertEquals("hello", BusinessSystemService.getDecryptData(BusinessSystemService.getBusinessSystemByCode("OA"), 1, "aGVsbG8="));
        // An empty code returns null, whereas an unknown, invalid or badly keyed code throws
        // MsgException.
        assertNull(BusinessSystemService.getBusinessSystemByCode(""));
        for (String refused : new String[] {"NONE", "OLD", "BADKEY"}) {
            assertThrows(MsgException.class, () -> BusinessSystemService.getBusinessSystemByCode(refused));
        }
    }
}
