/*
 * Covers FpzsAnonymousUserService.preOpenForm for the user id -1. A form opens when it has a live
 * event code or is listed in the anonymous_form config, and is refused with a message otherwise. A
 * normal user id needs no code.
 */
package kd.imc.rim.common.license.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.MemoryStore;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.ImcConfigUtil;

class FpzsAnonymousUserServiceTest {

    /** The cancel message when the form is refused, null when it opens. */
    private static String open(String formId, String eventCode) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("eventCode", eventCode);
        PreOpenFormEventArgs event = new PreOpenFormEventArgs(parameter);
        FpzsAnonymousUserService.preOpenForm(event);
        return event.isCancel() ? event.getCancelMessage() : null;
    }

    @Test
    void anAnonymousUserNeedsALiveEventCodeUnlessTheFormIsFree() throws InterruptedException {
        MemoryStore.clear();
        ImcConfigUtil.putCache("rim_config", "anonymous_form", "rim_fpzs_help,rim_fpzs_free");
        // The user id is saved and restored in finally, so the change does not leak out of this
        // test.
        String previousUser = RequestContext.get().getUserId();
        RequestContext.get().setUserId("-1");
        try {
            // Registered with lifetime 1; the 1.1 s sleep below is what lets it lapse before its
            // second use.
            FpzsAnonymousUserService.addEventCode("short-lived", 1);
            String code = FpzsMainService.createEventCode(new JSONObject());
            assertNull(open("rim_fpzs_main", code));
            assertNull(open("rim_fpzs_free", null));
            assertEquals("匿名用户操作错误：非法参数", open("rim_fpzs_main", null));
            Thread.sleep(1100);
            assertEquals("匿名用户操作错误：参数错误。", open("rim_fpzs_main", "short-lived"));
            // A user id other than -1 opens the same form with no code at all.
            RequestContext.get().setUserId("1");
            assertNull(open("rim_fpzs_main", null));
        } finally {
            RequestContext.get().setUserId(previousUser);
        }
    }
}
