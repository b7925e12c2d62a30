package kd.imc.rim.common.constant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CheckContantTest {

    private static DynamicObject errorCode(String iface, String outCode, String code, String desc) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("rim_error_code");
        row.set("interface", iface);
        row.set("out_code", outCode);
        row.set("rim_code", code);
        row.set("rim_desc", desc);
        return row;
    }

    @Test
    void customCheckErrorCodeIsTheCheckInterfacesRowForTheOutCode() {
        SaveServiceHelper.save(new DynamicObject[] {errorCode("deduct", "E01", "D01", "抵扣失败"),
                errorCode("check", "E01", "C01", "查验失败"), errorCode("check", "E02", "C02", "发票不存在")});
        ErrorCode code = CheckContant.getCustomErrorCode("E01");
        assertEquals("C01", code.getCode());
        assertEquals("查验失败", code.getMessage());
        assertNull(CheckContant.getCustomErrorCode("E03"));
        assertNull(CheckContant.getCustomErrorCode(" "));
    }
}
