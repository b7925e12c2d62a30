package kd.imc.rim.common.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.checknew.CheckService;
import kd.imc.rim.common.invoice.checknew.impl.AwsCheckService;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.ImcConfigUtil;

/**
 * Checks one invoice through the channel named in setting rim_recog_check.cimpl (the full class
 * name of a CheckService); an empty setting uses the invoice cloud channel.
 */
public class SimplyCheckService {

    public static CheckResult checkInvoice(CheckParam checkParam, Long orgId, String taxNo) {
        Map<String, Object> extMap = checkParam.getExtMap();
        if (extMap == null) {
            extMap = new HashMap<>(8);
            checkParam.setExtMap(extMap);
        }
        extMap.put("orgId", orgId);
        extMap.put("taxNo", taxNo);
        return getCheckService().checkInvoice(checkParam);
    }

    private static CheckService getCheckService() {
        String checkImplStr = ImcConfigUtil.getValue("rim_recog_check", "cimpl");
        if (StringUtils.isEmpty(checkImplStr)) {
            return new AwsCheckService();
        }
        try {
            // A wrong name or a class that is not a CheckService is a configuration error, as for
            // the recognition setting.
            return (CheckService) Class.forName(checkImplStr.trim()).newInstance();
        } catch (Exception e) {
            throw new MsgException(e, ErrorType.FAIL.getCode(), ResManager.loadKDString(
                    "查验方式配置有误，请前往“进项配置>收票管理配置>”检查识别查验方式配置。", "SimplyCheckService_0",
                    "imc-rim-common", new Object[0]));
        }
    }
}
