package kd.imc.rim.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.MemoryStore;
import outside.server.CloudRoutes;
import outside.server.StubServer;

class AwsFpyServiceTest {

    private final AwsFpyService service = AwsFpyService.newInstance();

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        ImcConfigUtil.putCache("dim_imc_config_fpy", "dim_imc_config_fpy_url", StubServer.start() + "/");
        CloudRoutes.registerClient("rim-client", "s3cret");
    }

    @Test
    void theConfiguredClientGetsATokenAndTypedUrls() {
        ImcConfigUtil.putCache("dim_imc_config_fpy", "dim_imc_config_fpy_clientid", "rim-client");
        ImcConfigUtil.putCache("dim_imc_config_fpy", "clientsecret", "s3cret");
        String token = service.getAccessToken(null);
        assertFalse(token.isEmpty());
        assertEquals(token, service.getAccessToken(null));
        String url = service.getUrl("aws_check", token);
        assertTrue(url.startsWith(StubServer.baseUrl() + "/m3/bill/firmament/img/invoice/check?access_token=" + token));
        assertTrue(url.endsWith("&eventType=11"));
    }

    @Test
    void aRefusedClientGetsNoTokenAndNoUrl() {
        ImcConfigUtil.putCache("dim_imc_config_fpy", "clientid", "unregistered-client");
        ImcConfigUtil.putCache("dim_imc_config_fpy", "clientsecret", "wrong");
        assertEquals("", service.getAccessToken(0L));
        assertEquals("", service.getUrl("aws_check", service.getAccessToken(0L)));
    }
}
