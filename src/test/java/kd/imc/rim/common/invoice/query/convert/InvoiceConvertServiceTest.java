/*
 * Tests InvoiceConvertService across invoice types by comparing two entry points that must agree:
 * convert on the three stored rows through the resource overload of newInstance, and convert on
 * one merged map built the way the open API query builds it. setUp registers an organisation and
 * two conversion mappings in the config cache. stored saves a fixture invoice through the type's
 * save service and reloads its main, detail and file rows in that order; merged flattens them. The
 * last test checks the open API output's organisation, deduction flags and seller marks.
 */
package kd.imc.rim.common.invoice.query.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.Fixtures;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.query.convert.impl.AirConvertService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import outside.server.StubServer;

class InvoiceConvertServiceTest {

    private static final String TENANT = "tenant-a";

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        StubServer.start();
        RequestContext.get().setTenantId(TENANT);
        // The bos_org row saved next gives this org the number ORG-SH that every converted output
        // must carry as orgNumber.
        RequestContext.get().setOrgId(Fixtures.ORG);
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", Fixtures.ORG);
        org.set("number", "ORG-SH");
        org.set("name", "上海公司");
        SaveServiceHelper.save(new DynamicObject[] {org});
        // Pairs of entity field and output key, comma separated; the tests still expect
        // invoiceCode to be the fixture code, so the second pair does not replace that standard
        // key.
        ImcConfigUtil.putCache("rim_invoice_convert", "cus_fields", "tenant_no:tenantNo,tenant_no:invoiceCode");
        // Used by both entry points: tenantExt appears in both outputs, and createtime comes out
        // as savedAt in the resource output.
        ImcConfigUtil.putCache("rim_invoice_convert", "ext_fields", "createtime:savedAt,tenant_no:tenantExt");
    }

    /** Saves the invoice of the type (standard keys plus the extra ones); main, detail and file rows. */
    private static DynamicObject[] stored(Long type, Object... extra) {
        JSONObject invoice = Fixtures.specialInvoice();
        invoice.put("invoiceType", String.valueOf(type));
        invoice.put("pdfUrl", "http://files/inv.pdf");
        // extra holds key/value pairs at even/odd positions; an odd length throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < extra.length; i += 2) {
            invoice.put((String) extra[i], extra[i + 1]);
        }
        String serialNo = InvoiceSaveService.newInstance(String.valueOf(type)).save(invoice).getSerialNo();
        String[] serials = {serialNo};
        // The order main, detail, file is fixed; convert and merged both index into it, and the
        // detail entity comes from getEntity for the type.
        return new DynamicObject[] {InvoiceQueryService.loadBySerialNo("rim_invoice", TENANT, serials)[0],
                InvoiceQueryService.loadBySerialNo(InputInvoiceTypeEnum.getEntity(type), TENANT, serials)[0],
                InvoiceQueryService.loadBySerialNo("rim_invoice_file", TENANT, serials)[0]};
    }

    /** The stored invoice merged into one map, as the open API's query hands it to convert(Map). */
    private static Map<String, Object> merged(Long type, DynamicObject[] rows) {
        // File fields and then detail fields go into the main map, then the air-ticket amounts are
        // adjusted from main and body, as the open API query does.
        Map<String, Object> main = DynamicObjectUtil.dynamicObjectToMap(rows[0]);
        Map<String, Object> body = DynamicObjectUtil.dynamicObjectToMap(rows[1]);
        InvoiceConvertService.putAll(main, DynamicObjectUtil.dynamicObjectToMap(rows[2]));
        InvoiceConvertService.putAll(main, body);
        InvoiceConvertService.updateAirInvocieAmount(type, main, body);
        return main;
    }

    @ParameterizedTest
    @CsvSource({"SPECIAL_PAPER, checkCode, 12345678901234567890", "ORDINARY_ELECTRON, machineNo, 499098765432",
            "ELECTRIC_SPECIAL, salerAddress, 杭州市西湖区", "TOLL_ELECTRON, buyerAccount, 工行 6222",
            "GENERAL_PAPER, remark, 机打", "QUOTA_INVOICE, remark, 定额", "TAXI_INVOICE, mileage, 12.5",
            "TRAIN_INVOICE, trainNum, G7312", "TRAIN_REFUND, passengerName, 张三", "TRANSPORT_INVOICE, destination, 宁波",
            "TAX_PROOF, taxPaidProofNo, 320200240001", "WITHHOLDING, taxPaidProofNo, 320200240002",
            "OTHER_INVOICE, title, 收据", "FINANCIAL_INVOICE, checkCode, 8a9b", "MOTOR_INVOICE, vehicleNo, LSVAU2180N",
            "MOTOR_ELE_INVOICE, engineNo, E1234", "USEDCAR_INVOICE, licensePlate, 沪A12345",
            "USEDCAR_ELE_INVOICE, registerNo, R-88", "HGJKS, customDeclarationNo, 220120241000001",
            "OVERSEA_INVOICE, country, SG"})
    void eachTypeIsConvertedFromItsStoredRowsAndFromTheMergedMap(InputInvoiceTypeEnum typeEnum, String key, String value) {
        // Each CSV row gives a type, a key specific to that type and a value that must reach both
        // outputs unchanged.
        Long type = typeEnum.getCode();
        DynamicObject[] rows = stored(type, key, value);

        // The two-argument newInstance takes resource "1" and converts the rows; the one-argument
        // form converts the merged map.
        JSONObject out = InvoiceConvertService.newInstance(type, "1").convert(rows[0], rows[1], rows[2]);
        JSONObject legacy = InvoiceConvertService.newInstance(type).convert(merged(type, rows));
        for (JSONObject result : new JSONObject[] {out, legacy}) {
            // The output invoiceType is the code from getAwsType, not the stored type code.
            assertEquals(InputInvoiceTypeEnum.getAwsType(type), result.getString("invoiceType"));
            assertEquals("3100231130", result.getString("invoiceCode"));
            assertEquals("04512345", result.getString("invoiceNo"));
            assertEquals("2026-11-02", result.getString("invoiceDate"));
            // The total comes out as the string "1060", with no decimal places.
            assertEquals("1060", result.getString("totalAmount"));
            assertEquals(value, result.getString(key));
            assertEquals("ORG-SH", result.getString("orgNumber"));
            assertEquals("http://files/inv.pdf", result.getString("downloadUrl"));
            assertEquals("*信息技术服务*软件维护", result.getJSONArray("items").getJSONObject(0).getString("goodsName"));
            assertEquals(TENANT, result.getString("tenantExt"));
        }
        // the custom mapping of the resource overload; the extension mapping of both
        assertEquals(TENANT, out.getString("tenantNo"));
        // Only the resource overload applies cus_fields, so the map path has no tenantNo.
        assertNull(legacy.get("tenantNo"));
        // 19 characters matches a yyyy-MM-dd HH:mm:ss timestamp.
        assertEquals(19, out.getString("savedAt").length());
    }

    @ParameterizedTest
    @CsvSource({"AIR_INVOICE, entrySeatGrade, entryFlightNum, Y, 经济舱", "AIR_ELE_INVOICE, seatGrade, flightNum, F, 头等舱"})
    void anAirTicketCarriesItsFirstFlightWithTheCabinName(InputInvoiceTypeEnum typeEnum, String seatKey, String flightKey,
            String grade, String cabin) {
        Long type = typeEnum.getCode();
        JSONObject flight = new JSONObject();
        flight.put(seatKey, grade);
        flight.put(flightKey, "MU5101");
        // The paper ticket stores its flight under entry-prefixed keys and the electronic one
        // under plain keys; both outputs must expose seatGrade, flightNum and the cabin name taken
        // from the first item.
        DynamicObject[] rows = stored(type, "items", new JSONArray().fluentAdd(flight), "eticketNo", "7812345678901");

        JSONObject out = InvoiceConvertService.newInstance(type, "1").convert(rows[0], rows[1], rows[2]);
        JSONObject legacy = InvoiceConvertService.newInstance(type).convert(merged(type, rows));
        for (JSONObject result : new JSONObject[] {out, legacy}) {
            assertEquals(grade, result.getString("seatGrade"));
            assertEquals(cabin, result.getString("seatGradeName"));
            assertEquals("MU5101", result.getString("flightNum"));
            assertEquals("7812345678901", result.getString("eticketNo"));
        }
        // convertSeatName maps a grade code to its name, returns a name unchanged and turns null
        // into an empty string.
        assertEquals("公务舱", AirConvertService.convertSeatName("C"));
        assertEquals("公务舱", AirConvertService.convertSeatName("公务舱"));
        assertEquals("", AirConvertService.convertSeatName(null));
    }

    @Test
    void theOpenApiOutputGivesTheThirdPartyOrgTheDeductionFlagsAndTheSellerMarks() {
        // Maps the org to third-party number ERP-001, which replaces ORG-SH once setOrgType("1")
        // is called.
        DynamicObject thirdOrg = BusinessDataServiceHelper.newDynamicObject("bdm_third_org");
        thirdOrg.set("orgid", Fixtures.ORG);
        thirdOrg.set("org_no", "ORG-SH");
        thirdOrg.set("third_org_no", "ERP-001");
        SaveServiceHelper.save(new DynamicObject[] {thirdOrg});
        Long type = InputInvoiceTypeEnum.SPECIAL_PAPER.getCode();
        // Flag "2", a select time, a seller name of a tax office issuing on behalf of others and
        // an empty buyer tax number feed the flags and marks checked below.
        DynamicObject[] rows = stored(type, "authenticateFlag", "2", "selectTime", "2026-11-20 10:00:00",
                "salerName", "国家税务总局杭州市税务局代开", "buyerTaxNo", "");

        InvoiceConvertService service = InvoiceConvertService.newInstance(type, "4");
        service.setOrgType("1");
        JSONObject out = service.convert(merged(type, rows));

        assertEquals("ERP-001", out.getString("orgNumber"));
        // The flags come out as Integer 2: assertEquals boxes the int and equals fails against the
        // String "2".
        assertEquals(2, out.get("checkFlag"));
        assertEquals(2, out.get("authenticateFlag"));
        // checkTime is only the date part of selectTime.
        assertEquals("2026-11-20", out.getString("checkTime"));
        assertEquals("1", out.getString("proxyMark"));
        assertEquals(Boolean.TRUE, out.get("personFlag"));
        // originalGraphUrl repeats downloadUrl.
        assertEquals(out.getString("downloadUrl"), out.getString("originalGraphUrl"));
    }
}
