/*
 * Checks the formats that the UUID utility produces: 32-hex ids, a variant ending in 0, batch
 * numbers made of a prefix and today's date, batch numbers made of a tax number and 14 digits, and
 * running numbers that continue from the largest stored number of a prefix.
 */
package kd.imc.rim.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class UUIDTest {

    @Test
    void idsAndBatchNumbersHaveTheirFormats() {
        assertTrue(UUID.randomUUID().matches("[0-9a-f]{32}"));
        // This gives the same 32 hex digits followed by one "0", 33 characters in all.
        assertTrue(UUID.randomUUIDZero().matches("[0-9a-f]{32}0"));
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertTrue(UUID.getBatchNo("sel").matches("sel-" + today + "-\\d+"));
        assertTrue(UUID.getBatchNoByTaxNo("91310000MA1FL1234X").matches("91310000MA1FL1234X\\d{14}"));
    }

    @Test
    void numbersContinueFromTheLargestStoredNumberOfThePrefix() {
        // Only CV0007 and CV0012 carry the CV prefix followed by digits. CVX1 has a letter after
        // the prefix, and QQ0099 has another prefix. With 12 as the largest number, the next is
        // CV0013, and the second call continues to CV0014, keeping four digits.
        for (String number : new String[] {"CV0007", "CV0012", "CVX1", "QQ0099"}) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("rim_cover_number_test");
            row.set("number", number);
            SaveServiceHelper.save(new DynamicObject[] {row});
        }
        assertEquals("CV0013", UUID.getNumber("CV", "uuid-test-cv", "rim_cover_number_test"));
        assertEquals("CV0014", UUID.getNumber("CV", "uuid-test-cv", "rim_cover_number_test"));
        // No stored number starts with EM, so numbering starts at 1: EM0001.
        assertEquals("EM0001", UUID.getNumber("EM", "uuid-test-em", "rim_cover_number_test"));
    }
}
