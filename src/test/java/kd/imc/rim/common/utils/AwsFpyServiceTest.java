/*
 * Tests AwsFpyService against the local StubServer. A configured, registered client should get a
 * non-empty token, the same token on a second call, and a typed URL. A client the server does not
 * accept should get an empty token and an empty URL. Posting a listed message should write an API
 * log row some time later, with the token masked in the logged URL. setUp clears the store, points
 * the configured base URL at the server and registers the one client it accepts.
 */
package kd.imc.rim.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.AwsFpyConstant;
import outside.server.CloudRoutes;
import outside.server.StubServer;

class AwsFpyServiceTest {

    private final AwsFpyService service = AwsFpyService.newInstance();

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        // The trailing slash is part of the configured URL, while the asserted URL is the server's
        // base URL followed by "/m3/...".
        ImcConfigUtil.putCache("dim_imc_config_fpy", "dim_imc_config_fpy_url", StubServer.start() + "/");
        CloudRoutes.registerClient("rim-client", "s3cret");
    }

    @Test
    void theConfiguredClientGetsATokenAndTypedUrls() {
        ImcConfigUtil.putCache("dim_imc_config_fpy", "dim_imc_config_fpy_clientid", "rim-client");
        ImcConfigUtil.putCache("dim_imc_config_fpy", "clientsecret", "s3cret");
        String token = service.getAccessToken(null);
        assertFalse(token.isEmpty());
        // The second call must give the very same token, not a new one.
        assertEquals(token, service.getAccessToken(null));
        String url = service.getUrl("aws_check", token);
        assertTrue(url.startsWith(StubServer.baseUrl() + "/m3/bill/firmament/img/invoice/check?access_token=" + token));
        // The URL for "aws_check" carries the token as access_token and ends with its event type
        // parameter.
        assertTrue(url.endsWith("&eventType=11"));
    }

    @Test
    void aRefusedClientGetsNoTokenAndNoUrl() {
        ImcConfigUtil.putCache("dim_imc_config_fpy", "clientid", "unregistered-client");
        ImcConfigUtil.putCache("dim_imc_config_fpy", "clientsecret", "wrong");
        // A refusal gives an empty string rather than null or an exception. Feeding that empty
        // token to getUrl gives an empty URL as well.
        assertEquals("", service.getAccessToken(0L));
        assertEquals("", service.getUrl("aws_check", service.getAccessToken(0L)));
    }

    @Test
    void aListedMessageIsLoggedWithItsAnswer() throws Exception {
        ImcConfigUtil.putCache("dim_imc_config_fpy", "clientid", "rim-client");
        ImcConfigUtil.putCache("dim_imc_config_fpy", "clientsecret", "s3cret");
        assertEquals("0000", service.postAppJson(AwsFpyConstant.MSG_NEW_FPRZ_RECORDED_COMMIT, null,
                Collections.singletonMap("taxNo", "91310000MA1FL1234X")).getString("errcode"));
        // The log row is written asynchronously. The loop polls every 20 ms, at most 100 times
        // (about 2 seconds), and stops as soon as a row appears; querying once right after the
        // post could find nothing.
        DynamicObject log = null;
        for (int i = 0; i < 100 && log == null; i++) {
            Thread.sleep(20);
            log = QueryServiceHelper.queryOne("bdm_api_log", "request,requesturl,response_tag", null);
        }
        assertEquals(AwsFpyConstant.MSG_NEW_FPRZ_RECORDED_COMMIT, log.getString("request"));
        // The logged URL holds the token masked as "***", never its value.
        assertTrue(log.getString("requesturl").contains("access_token=***"));
        assertTrue(log.getString("response_tag").contains("0000"));
    }
}
