/*
 * Drives the discount-line and unit engines through EngineUtil.invokeImplementationMethod. That
 * method takes the engine's class name, the invoice lines and a parameter map, and returns the
 * reworked lines. Each test starts from an empty MemoryStore, so unit and conversion rows saved by
 * one test do not reach the next.
 */
package kd.imc.rim.common.billmatch.engine.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.billmatch.engine.EngineUtil;
import kd.imc.rim.common.billmatch.model.InvoiceDTO;

class BillMatchEnginesTest {

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
    }

    /**
     * Builds one invoice line. A null num leaves the quantity null, as on a discount line, while
     * amount must be a parseable number.
     */
    private static InvoiceDTO line(String serialNo, int seq, String unit, String num, String amount) {
        InvoiceDTO line = new InvoiceDTO();
        line.setSerialNo(serialNo);
        line.setSeq(seq);
        line.setUnit(unit);
        line.setQuantity(num == null ? null : new BigDecimal(num));
        line.setAmount(new BigDecimal(amount));
        return line;
    }

    @Test
    void aDiscountLineIsMergedIntoTheLineBeforeIt() {
        // A's discount (seq 2) is listed before the line it belongs to (seq 1), so the engine has
        // to pair lines by seq and not by list position.
        List<InvoiceDTO> lines = new ArrayList<>(Arrays.asList(line("A", 2, "个", null, "-20"), line("A", 1, "个", "4", "100"),
                line("A", 3, "个", "1", "50"), line("B", 1, "个", "1", "-10")));

        List<InvoiceDTO> result = EngineUtil.invokeImplementationMethod(DiscountLineEngine.class.getName(), lines,
                Collections.emptyMap());

        InvoiceDTO merged = result.stream().filter(l -> "A".equals(l.getSerialNo()) && l.getSeq() == 1).findFirst().get();
        // Worked through: 100 + (-20) = 80 on seq 1, and the unit price becomes 80 / quantity 4 =
        // 20. The discount's seq 2 is kept as discountSeq.
        assertEquals(0, new BigDecimal("80").compareTo(merged.getAmount()));
        assertEquals(2, merged.getDiscountSeq());
        assertEquals(0, new BigDecimal("20").compareTo(merged.getUnitPrice()));
        // The discount line is gone; an invoice that starts with a negative line is kept as it is.
        assertEquals(3, result.size());
        // B's only line is negative but has no earlier line to merge into, so it stays alongside
        // A1 and A3, giving three lines.
        assertEquals(1, result.stream().filter(l -> "B".equals(l.getSerialNo())).count());
    }

    @Test
    void unitsAreConvertedByTheGeneralRuleOnlyWhenAsked() {
        DynamicObject box = BusinessDataServiceHelper.newDynamicObject("bd_measureunits");
        box.set("name", "箱");
        DynamicObject piece = BusinessDataServiceHelper.newDynamicObject("bd_measureunits");
        piece.set("name", "个");
        SaveServiceHelper.save(new DynamicObject[] {box, piece});
        // One box converts to numerator / denominator = 12 / 1 pieces, through a conversion row
        // that links the two saved unit objects.
        DynamicObject conversion = BusinessDataServiceHelper.newDynamicObject(UnitEngine.BD_MEASURE_UNITCONV);
        conversion.set("srcmuid", box);
        conversion.set("desmuid", piece);
        conversion.set("numerator", new BigDecimal("12"));
        conversion.set("denominator", BigDecimal.ONE);
        SaveServiceHelper.save(new DynamicObject[] {conversion});

        // Here needUnitConvert is the string "1", not Boolean true, and the unit comes back
        // untouched with its trailing space. The string "1" does not switch conversion on, while
        // Boolean true below does.
        List<InvoiceDTO> notAsked = EngineUtil.invokeImplementationMethod(UnitEngine.class.getName(),
                Collections.singletonList(line("A", 1, "箱 ", "2", "240")), Map.of("needUnitConvert", "1"));
        assertEquals("箱 ", notAsked.get(0).getUnit());

        List<InvoiceDTO> converted = EngineUtil.invokeImplementationMethod(UnitEngine.class.getName(),
                Arrays.asList(line("A", 1, "箱 ", "2", "240"), line("A", 2, "米", "3", "30")), Map.of("needUnitConvert", true));
        assertEquals("个", converted.get(0).getUnit());
        // 2 boxes × 12 = 24 pieces. The amount 240 is kept, and the unit price becomes 240 / 24 =
        // 10. The unit "箱 " was matched to the saved "箱" despite its trailing space.
        assertEquals(0, new BigDecimal("24").compareTo(converted.get(0).getQuantity()));
        assertEquals(0, new BigDecimal("10").compareTo(converted.get(0).getUnitPrice()));
        assertEquals(0, new BigDecimal("240").compareTo(converted.get(0).getAmount()));
        // "米" has no conversion row, so its line keeps its unit.
        assertEquals("米", converted.get(1).getUnit());

        // A line without a unit is left as it is; the other lines are still converted.
        List<InvoiceDTO> withoutUnit = EngineUtil.invokeImplementationMethod(UnitEngine.class.getName(),
                Arrays.asList(line("A", 1, null, "1", "50"), line("A", 2, "箱", "2", "240")), Map.of("needUnitConvert", true));
        assertEquals(2, withoutUnit.size());
        assertNull(withoutUnit.get(0).getUnit());
        assertEquals("个", withoutUnit.get(1).getUnit());
        assertEquals(0, new BigDecimal("24").compareTo(withoutUnit.get(1).getQuantity()));
    }
}
