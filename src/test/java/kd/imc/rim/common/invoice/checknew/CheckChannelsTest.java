/*
 * Drives SimplyCheckService.checkInvoice through each check channel, chosen by the "cimpl" entry
 * of the rim_recog_check config cache. The empty name selects the default channel, and the other
 * two are named by their implementation classes. A successful check writes a rim_check_result row.
 * With "cache_date" set above zero, a repeat call can then be answered from that row even after
 * the tax authority has forgotten the invoice. The parameterised cases supply the error codes each
 * channel uses for a wrong amount, an unknown number, and a mismatched check code or date, since
 * these codes differ between channels.
 */
package kd.imc.rim.common.invoice.checknew;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.Fixtures;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.ImcConfigUtil;
import outside.server.TaxAuthority;

class CheckChannelsTest {

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        TaxAuthority.clear();
        Fixtures.connectChannels();
        TaxAuthority.issue(Fixtures.specialInvoice());
    }

    private static CheckResult check(String invoiceNo, String amount) {
        // The short form checks against the issued invoice's date with no check code.
        return check(invoiceNo, "2026-11-02", amount, null);
    }

    private static CheckResult check(String invoiceNo, String date, String amount, String checkCode) {
        // The last constructor argument is always null here, and the invoice type is always the
        // special paper type that the fixture invoice carries.
        CheckParam param = new CheckParam("3100231130", invoiceNo, InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(),
                date, new BigDecimal(amount), checkCode, null);
        // Every check runs for the fixture org and tax number, the same ones the channels were
        // connected with in setUp.
        return SimplyCheckService.checkInvoice(param, Fixtures.ORG, Fixtures.TAX_NO);
    }

    @ParameterizedTest
    @CsvSource({"'', 0006, 0009", "kd.imc.rim.common.invoice.checknew.impl.HangxinCheckService, 0006, 0009",
            "kd.imc.rim.common.invoice.checknew.impl.LqCheckService, 6902, 6901"})
    void eachChannelChecksStoresAndAnswersAgainFromTheStore(String channel, String wrongAmount, String unknown) {
        // An empty string leaves the default channel in place; the other values name the
        // implementation class to use.
        ImcConfigUtil.putCache("rim_recog_check", "cimpl", channel);
        // "3" lets later calls reuse a stored result; the test sets it to "0" further down before
        // the calls that must reach the tax authority.
        ImcConfigUtil.putCache("rim_recog_check", "cache_date", "3");
        CheckResult result = check("04512345", "1000.00");
        // Passes the channel's description as the failure message, so a failed run shows why the
        // channel refused.
        assertEquals("0000", result.getErrcode(), result.getDescription());
        JSONObject invoice = JSON.parseObject(JSON.toJSONString(result.getData()));
        // compareTo ignores scale, so a totalAmount of 1060 and one of 1060.00 both pass.
        assertEquals(0, new BigDecimal("1060.00").compareTo(invoice.getBigDecimal("totalAmount")));
        assertEquals("杭州软件有限公司", invoice.getString("salerName"));
        assertEquals("*信息技术服务*软件维护", invoice.getJSONArray("items").getJSONObject(0).getString("goodsName"));
        // Exactly one stored result per checked invoice; a second row here would mean the check
        // saved twice.
        assertEquals(1, QueryServiceHelper.query("rim_check_result", "id",
                new QFilter("invoice_no", "=", "04512345").toArray()).size());

        TaxAuthority.clear();
        // The tax authority no longer knows the invoice, so this 0000 can only come from the
        // stored rim_check_result row.
        assertEquals("0000", check("04512345", "1000.00").getErrcode());

        TaxAuthority.issue(Fixtures.specialInvoice());
        // With "cache_date" at "0", the wrong-amount call below is answered with the channel's
        // mismatch code and not from the stored row.
        ImcConfigUtil.putCache("rim_recog_check", "cache_date", "0");
        assertEquals(wrongAmount, check("04512345", "999.00").getErrcode());
        // A number never issued gets each channel's own "not found" code, for example "6901" on
        // the third channel against "0009" on the other two.
        assertEquals(unknown, check("04599999", "1000.00").getErrcode());
    }

    @ParameterizedTest
    @ValueSource(strings = {"", "kd.imc.rim.common.invoice.checknew.impl.HangxinCheckService",
            "kd.imc.rim.common.invoice.checknew.impl.LqCheckService"})
    void aDateGivenAsDigitsIsAnsweredAgainFromTheStore(String channel) {
        ImcConfigUtil.putCache("rim_recog_check", "cimpl", channel);
        ImcConfigUtil.putCache("rim_recog_check", "cache_date", "3");
        // The date is given as eight digits with no separators; the first call stores the result.
        assertEquals("0000", check("04512345", "20261102", "1000.00", null).getErrcode());
        // The repeated call with the same digit-only date must still succeed.
        assertEquals("0000", check("04512345", "20261102", "1000.00", null).getErrcode());
    }

    @ParameterizedTest
    @CsvSource({"kd.imc.rim.common.invoice.checknew.impl.HangxinCheckService, 0009",
            "kd.imc.rim.common.invoice.checknew.impl.LqCheckService, 6901"})
    void forceCheckAsksTheTaxAuthorityAgain(String channel, String unknown) {
        // Only the two named channels are covered here; the default channel is not among the
        // cases.
        ImcConfigUtil.putCache("rim_recog_check", "cimpl", channel);
        ImcConfigUtil.putCache("rim_recog_check", "cache_date", "3");
        assertEquals("0000", check("04512345", "1000.00").getErrcode());
        TaxAuthority.clear();
        // "force_check" set to "1" overrides the stored result, so the cleared tax authority is
        // asked and answers with the channel's unknown-invoice code.
        ImcConfigUtil.putCache("rim_recog_check", "force_check", "1");
        assertEquals(unknown, check("04512345", "1000.00").getErrcode());
    }

    @ParameterizedTest
    @CsvSource({"'', 0006", "kd.imc.rim.common.invoice.checknew.impl.HangxinCheckService, 0006",
            "kd.imc.rim.common.invoice.checknew.impl.LqCheckService, 6902"})
    void aWrongCheckCodeOrDateIsRefused(String channel, String mismatch) {
        ImcConfigUtil.putCache("rim_recog_check", "cimpl", channel);
        // Reissues the invoice with a 20-digit check code on top of the one issued in setUp.
        TaxAuthority.issue(Fixtures.specialInvoice().fluentPut("checkCode", "12345678901234567890"));
        // This code shares only the last six digits with the issued one, and the check still
        // passes.
        assertEquals("0000", check("04512345", "2026-11-02", "1000.00", "00000000000000567890").getErrcode());
        // Only the final digit differs from the issued code, which is enough for the channel's
        // mismatch code.
        assertEquals(mismatch, check("04512345", "2026-11-02", "1000.00", "12345678901234567899").getErrcode());
        // The correct check code with a date one day off is refused with the same code.
        assertEquals(mismatch, check("04512345", "2026-11-03", "1000.00", "12345678901234567890").getErrcode());
    }
}
