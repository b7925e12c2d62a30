/*
 * Declares the invoice-verification contract and the shared helpers that implementations use
 * around a remote check. A caller first tries getReultFormDb for a stored result of the same check
 * type, and may fall back to getReultFormCheckLog, which looks at today's logged attempts. After a
 * fresh call it stores the response with saveReultToDb. compareParam then lets an implementation
 * test whether a stored result really matches the fields the caller sent. The rim_check_result
 * rows are keyed by invoice code, invoice number and check type, and the helpers keep at most one
 * row per key.
 */
package kd.imc.rim.common.invoice.checknew;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public interface CheckService {
	
	public CheckResult checkInvoice(CheckParam checkParam);

    /**
     * Returns null when the caller asks for no cache or when cacheDate is not positive, so a cache
     * hit needs both a positive window and a stored row whose check_result_tag is not empty.
     */
    default JSONObject getReultFormDb(CheckParam checkParam, String checkType) {
        if (checkParam.isNoCache()) {
            return null;
        }
        if (checkParam.getCacheDate() > 0) {
            // With cacheDate 3, any row checked from three days before the current time onward is
            // accepted.
            Date lastDate = DateUtils.addDay(new Date(), 0 - checkParam.getCacheDate());
            QFilter filter1 = new QFilter("invoice_code", "=", checkParam.getInvoiceCode());
            QFilter filter2 = new QFilter("invoice_no", "=", checkParam.getInvoiceNo());
            QFilter filter4 = new QFilter("check_type", "=", checkType);
            QFilter filter3 = new QFilter("check_time", ">=", lastDate);
            DynamicObject obj = QueryServiceHelper.queryOne("rim_check_result", "check_result_tag", new QFilter[]{filter1, filter2, filter3, filter4});
            if (obj != null) {
                String check_result_tag = obj.getString("check_result_tag");
                if (!StringUtils.isEmpty(check_result_tag)) {
                    JSONObject result = JSONObject.parseObject(check_result_tag);
                    return result;
                }
            }
        }
        return null;
    }

    default void saveReultToDb(CheckParam checkParam, JSONObject result, String checkType) {
        try {
            if (result != null) {
                QFilter filter1 = new QFilter("invoice_code", "=", checkParam.getInvoiceCode());
                QFilter filter2 = new QFilter("invoice_no", "=", checkParam.getInvoiceNo());
                QFilter filter4 = new QFilter("check_type", "=", checkType);
                // Deleting first leaves a single row per code, number and type, so the queryOne in
                // getReultFormDb cannot face several matching rows; check_time is stamped now,
                // which restarts the cache window.
                DeleteServiceHelper.delete("rim_check_result", new QFilter[]{filter1, filter2, filter4});
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_check_result");
                obj.set("invoice_code", checkParam.getInvoiceCode());
                obj.set("invoice_no", checkParam.getInvoiceNo());
                obj.set("check_type", checkType);
                obj.set("check_result_tag", result.toJSONString());
                obj.set("check_time", new Date());
                obj.set("creater", RequestContext.get().getUserId());
                SaveServiceHelper.save(new DynamicObject[]{obj});
            }
        } catch (Exception e) {
        }

    }

    /**
     * Returns true only when the trimmed code, number and date match and the type-specific field
     * below also matches; null strings count as empty.
     */
    default boolean compareParam(CheckParam checkParam, CheckParam checkResult) {
        if (!StringUtils.trimToEmpty(checkParam.getInvoiceCode()).equals(StringUtils.trimToEmpty(checkResult.getInvoiceCode())))
            return false;
        if (!StringUtils.trimToEmpty(checkParam.getInvoiceNo()).equals(StringUtils.trimToEmpty(checkResult.getInvoiceNo())))
            return false;
        if (!StringUtils.trimToEmpty(checkParam.getInvoiceDate()).equals(StringUtils.trimToEmpty(checkResult.getInvoiceDate())))
            return false;
        // Ordinary and toll types compare check codes, electronic types outside the special, motor
        // and used-car group compare totalAmount, and that group compares invoiceMoney.
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(checkParam.getInvoiceType()) ||
                InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(checkParam.getInvoiceType()) ||
                InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(checkParam.getInvoiceType()) ||
                InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(checkParam.getInvoiceType())) {
            // Only the last six characters count: "12345678901234567890" becomes "567890", while a
            // code of six or fewer characters is compared whole.
            String checkCode1 = StringUtils.trimToEmpty(checkParam.getCheckCode());
            String checkCode2 = StringUtils.trimToEmpty(checkResult.getCheckCode());
            //校验码只比较后6位
            if (checkCode1.length() > 6)
                checkCode1 = checkCode1.substring(checkCode1.length() - 6);
            if (checkCode2.length() > 6)
                checkCode2 = checkCode2.substring(checkCode2.length() - 6);
            if (!checkCode1.equals(checkCode2))
                return false;
        } else if (!InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(checkParam.getInvoiceType()) &&
                !InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(checkParam.getInvoiceType()) &&
                !InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(checkParam.getInvoiceType()) &&
                !InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(checkParam.getInvoiceType())) {
            // Non-electronic types that reach this branch pass with no amount check.
            if (InputInvoiceTypeEnum.isEleInvoice(checkParam.getInvoiceType()))
                // 电子发票多校验
                if (checkParam.getTotalAmount().compareTo(checkResult.getTotalAmount()) != 0)
                    return false;
        } else if (checkParam.getInvoiceMoney().compareTo(checkResult.getInvoiceMoney()) != 0) {
            return false;
        }
        return true;
    }

    /**
     * Looks only at log rows created since the start of today for this code, number and interface;
     * it returns an error object to stop a new check, or null to allow one.
     */
    default JSONObject getReultFormCheckLog(CheckParam checkParam, String checkType) {
        QFilter filter1 = new QFilter("invoice_code", "=", checkParam.getInvoiceCode());
        QFilter filter2 = new QFilter("invoice_no", "=", checkParam.getInvoiceNo());
        QFilter filter4 = new QFilter("interface", "=", checkType);
        Date nowDate = DateUtils.getDayStart(new Date());
        QFilter filter3 = new QFilter("create_time", ">=", nowDate);
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_check_log", "errcode,description",
                new QFilter[]{filter1, filter2, filter4, filter3}, "create_time desc", 5);
        if (CollectionUtils.isNotEmpty(collection)) {
            // The list of error codes that block re-checking comes from configuration, with "1001"
            // as the default, and is split by getMultiValues.
            String value = ImcConfigUtil.getValue("rim_check", "notcheck_errcodes", "1001");
            List<String> errcodes = CommonUtils.getMultiValues(value);
            // Only the newest of the up to five rows decides; an older matching row does not block
            // the check when a newer one has another code.
            DynamicObject dynamicObject = collection.get(0);
            if (errcodes.contains(dynamicObject.getString("errcode"))) {
                return ResultContant.createJSONObject(dynamicObject.getString("errcode"), dynamicObject.getString("description"));
            }
        }
        return null;
    }

}
