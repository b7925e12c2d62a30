package kd.imc.rim.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class MetadataUtilTest {

    @Test
    void selectListAndComboNamesComeFromTheSchema() {
        List<String> fields = Arrays.asList(MetadataUtil.getFields("rim_invoice").split(","));
        assertEquals("id", fields.get(0));
        assertEquals("org.id as org", fields.get(fields.size() - 1));
        assertEquals("作废", MetadataUtil.getComboItemName("rim_invoice", "invoice_status", "2"));
        assertEquals("不抵扣", MetadataUtil.getComboItemName("rim_select_account", "deduction_purpose", "2"));
    }

    @Test
    void unknownComboValuesAndFieldsAreToldApart() {
        assertNull(MetadataUtil.getComboItemName("rim_invoice", "invoice_status", "99"));
        assertEquals("", MetadataUtil.getComboItemName("rim_invoice", "no_such_field", "1"));
        assertFalse(MetadataUtil.exists(""));
    }
}
