/*
 * Pins down several code tables. It covers BussinSysBillStatusEnum's status checks and its mapping
 * to ExpenseStatusEnum, and StatisticsStatusEnum names and lock states. It also covers
 * ResultContant result objects built from ErrorType, and CheckContant's lookup of custom check
 * error codes in rim_error_code rows. Only the last test writes to the store.
 */
package kd.imc.rim.common.constant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CodeTablesTest {

    @Test
    void billStatusesDecideCreateUpdateVoucherDeletionAndExpenseStatus() {
        assertTrue(BussinSysBillStatusEnum.isBillCreateStatus("11"));
        assertFalse(BussinSysBillStatusEnum.isBillCreateStatus("31"));
        assertTrue(BussinSysBillStatusEnum.isBillStatusUpdateStatus("31"));
        // A null status is answered false rather than raising an exception.
        assertFalse(BussinSysBillStatusEnum.isBillStatusUpdateStatus(null));
        assertTrue(BussinSysBillStatusEnum.isDeleteVoucherStatus("23"));
        assertFalse(BussinSysBillStatusEnum.isDeleteVoucherStatus("31"));
        assertEquals(ExpenseStatusEnum.UNDER_REVIEW.getCode(), BussinSysBillStatusEnum.convertExpenseStatus("02"));
        assertEquals(ExpenseStatusEnum.REIMBURSED.getCode(), BussinSysBillStatusEnum.convertExpenseStatus("41"));
        // A status with no listed mapping, such as "99", falls back to NOT_REIMBURSED.
        assertEquals(ExpenseStatusEnum.NOT_REIMBURSED.getCode(), BussinSysBillStatusEnum.convertExpenseStatus("99"));
    }

    @Test
    void statisticsStatusNamesAndSelectLocks() {
        assertEquals("已确认签名", StatisticsStatusEnum.getNameByCode("05"));
        // Codes are matched as exact strings: "5" is not padded to "05", and an unknown code gives
        // an empty name, not null.
        assertEquals("", StatisticsStatusEnum.getNameByCode("5"));
        assertTrue(StatisticsStatusEnum.isSelectLockStatus("03"));
        assertFalse(StatisticsStatusEnum.isSelectLockStatus("01"));
    }

    @Test
    void resultsCarryTheErrorTypesCodeAndName() {
        JSONObject fail = ResultContant.createJSONObject(ErrorType.FAIL);
        // The errcode and description come from ErrorType.FAIL, and isSuccess is false for them.
        assertEquals("9999", fail.getString("errcode"));
        assertEquals("失败", fail.getString("description"));
        assertFalse(ResultContant.isSuccess(fail));
        assertTrue(ResultContant.isSuccess(ResultContant.createSuccessJSONObject()));
    }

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
        // E01 appears under both deduct and check, and only the check row, code C01, is returned.
        SaveServiceHelper.save(new DynamicObject[] {errorCode("deduct", "E01", "D01", "抵扣失败"),
                errorCode("check", "E01", "C01", "查验失败"), errorCode("check", "E02", "C02", "发票不存在")});
        ErrorCode code = CheckContant.getCustomErrorCode("E01");
        assertEquals("C01", code.getCode());
        assertEquals("查验失败", code.getMessage());
        // An out code with no check row gives null, and so does a blank one.
        assertNull(CheckContant.getCustomErrorCode("E03"));
        assertNull(CheckContant.getCustomErrorCode(" "));
    }
}
