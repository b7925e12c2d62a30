/*
 * Checks how MetadataUtil reads entity schemas. It covers the select list of an entity, the
 * display names of combo items, property types, the format attached to a field, the date format,
 * and the kind of format per field. It also checks the text exported for a grid column bound to a
 * basedata field. An unknown combo value and an unknown field must be told apart: the first gives
 * null, the second an empty string.
 */
package kd.imc.rim.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;

class MetadataUtilTest {

    @Test
    void selectListAndComboNamesComeFromTheSchema() {
        // The select list is comma-separated with id first. A reference such as org is selected by
        // its id under its own alias, "org.id as org", and reimvouchrelation is expected to be
        // left out.
        List<String> fields = Arrays.asList(MetadataUtil.getFields("rim_invoice").split(","));
        assertEquals("id", fields.get(0));
        assertTrue(fields.contains("org.id as org"));
        assertTrue(fields.contains("total_amount"));
        assertFalse(fields.contains("reimvouchrelation"));
        assertEquals("作废", MetadataUtil.getComboItemName("rim_invoice", "invoice_status", "2"));
        assertEquals("撤销不抵扣勾选", MetadataUtil.getComboItemName("rim_select_account", "deduction_purpose", "-4"));
    }

    @Test
    void fieldAndFormatMapsFollowThePropertyTypes() throws Exception {
        assertEquals("DecimalProp", MetadataUtil.getFieldType("rim_invoice", "total_amount"));
        // The decimal format pads to two places, so 1234.5 becomes "1234.50".
        assertEquals("1234.50", ((Format) MetadataUtil.getField("rim_invoice", "total_amount").get(MetadataUtil.KEY_FORMAT))
                .format(new BigDecimal("1234.5")));
        // The date format drops the time, so a value parsed with hours and minutes prints as the
        // date alone.
        assertEquals("2026-03-01", MetadataUtil.getDateFormat("rim_invoice", "invoice_date")
                .format(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-03-01 10:30")));
        // Each field maps to one kind of format: date, decimal, combo or string, following its
        // property type.
        JSONObject formats = MetadataUtil.getFeildFormatMap("rim_invoice");
        assertEquals("date", formats.get("invoice_date"));
        assertEquals("decimal", formats.get("total_amount"));
        assertEquals("combo", formats.get("invoice_status"));
        assertEquals("string", formats.get("serial_no"));
    }

    @Test
    void unknownComboValuesAndFieldsAreToldApart() {
        assertNull(MetadataUtil.getComboItemName("rim_invoice", "invoice_status", "99"));
        // A field that does not exist gives "", while an unlisted value of a real field (line
        // above) gives null.
        assertEquals("", MetadataUtil.getComboItemName("rim_invoice", "no_such_field", "1"));
        assertFalse(MetadataUtil.exists(""));
    }

    @Test
    void aGridColumnBoundToABasedataFieldExportsTheTextItMade() {
        BasedataEdit column = new BasedataEdit();
        column.setFieldKey("org");
        column.setDisplayProp("number-name");
        EntryGrid grid = new EntryGrid();
        grid.getItems().add(column);
        // With display property "number-name", the two values made for the cell are joined with a
        // hyphen: {"A01", name} gives "A01-" followed by the name.
        assertEquals("A01-上海测试有限公司", MetadataUtil.getRealValue(grid,
                EntityMetadataCache.getDataEntityType("rim_invoice").getFields().get("org"),
                new Object[] { "A01", "上海测试有限公司" }));
    }
}
