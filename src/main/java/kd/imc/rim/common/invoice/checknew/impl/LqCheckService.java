/*
 * Checks one invoice through the bdm CheckApiService and turns the decoded answer into a typed
 * check entity. convertParam builds the request first, and checkInvoice then takes either a stored
 * result or a fresh reply. It decodes the compressed cyjgxx payload, asks for the invoice status
 * through getLqFpzt, validates stored results with checkCache and saves fresh ones. checkParam is
 * shared and changed along the way: its cache flag is set, and its invoice type may switch to the
 * toll e-invoice before conversion.
 */
package kd.imc.rim.common.invoice.checknew.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.checknew.CheckService;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.LqConvertUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.file.utils.BigDecimalUtil;
import kd.imc.rim.file.utils.CompressHelper;

/**
 * Invoice check through the Leqi channel, marked via setLeqi. A stored result (unless force_check
 * is on) is used before calling the bdm CheckApiService, and only fresh results are saved.
 */
public class LqCheckService implements CheckService {
    private static Log logger = LogFactory.getLog(LqCheckService.class);

    @Override
    public CheckResult checkInvoice(CheckParam checkParam) {
        CheckResult finalResult = new CheckResult();
        // Set first, so every return path, including the error returns, carries the Leqi mark.
        finalResult.setLeqi(true);
        Map<String, Object> extMap = checkParam.getExtMap();
        String taxNo = (String) extMap.get("taxNo");
        // Without a taxNo in extMap, the tax number of the current request's organisation is used;
        // if that is empty too, the call ends with 3301.
        if (StringUtils.isEmpty(taxNo)) {
            long orgId = RequestContext.get().getOrgId();
            taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        }
        if (StringUtils.isEmpty(taxNo)) {
            finalResult.setErrcode("3301");
            finalResult.setDescription(ResManager.loadKDString("当前用户所在的组织未配置税号,请在发票云-基础资料-企业管理中配置", "LqCheckService_0", "imc-rim-common", new Object[0]));
            return finalResult;
        }
        // Built before the cache lookup, because getLqFpzt reuses this object for the status query
        // even when the result comes from the store.
        JSONObject lqCheckParam = convertParam(taxNo, checkParam);
        boolean cache = true;
        String forceCheck = ImcConfigUtil.getValue("rim_recog_check", "force_check", "0");
        logger.info("强制查验配置项是否打开：{}", forceCheck);
        checkParam.setNoCache(forceCheck.equals("1"));
        JSONObject result = getReultFormDb(checkParam, "LqCheckService");
        if (result == null) {
            cache = false;
            result = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "bdm", "CheckApiService", "send", new Object[]{lqCheckParam});
        }
        logger.info("乐企查验接口返回结果：" + result);
        // A null result, whether stored or fresh, becomes errcode 9999 with "null" in the message.
        if (result == null) {
            finalResult.setErrcode("9999");
            finalResult.setDescription(String.format(ResManager.loadKDString("查验失败%1$s", "AwsCheckService_0", "imc-rim-common", new Object[0]), new Object[]{"null"}));
            return finalResult;
        }
        try {
            // The service errcode is kept unless a later branch overwrites it; a reply without
            // data returns that code together with the service description.
            finalResult.setErrcode(result.getString("errcode"));
            JSONObject data = result.getJSONObject("data");
            if (data == null) {
                finalResult.setDescription(
                        String.format(ResManager.loadKDString("[乐企通道] 查验失败%1$s", "AwsCheckService_2", "imc-rim-common", new Object[0]), new Object[]{result.getString("description")}));
                return finalResult;
            }
            String code = data.getString("returncode");
            // Return code 00 means success, and its cyjgxx is Base64 text of gzip-compressed JSON.
            // If cyjgxx is empty, no data is set and the description stays unset.
            if ("00".equals(code)) {
                String cyjg = data.getString("cyjgxx");
                if (StringUtils.isNotEmpty(cyjg)) {
                    JSONObject cyjgObj = JSONObject.parseObject(CompressHelper.decodeBase64AndGZip(cyjg));
                    logger.info("乐企查验解密结果：{}", cyjgObj);
                    // A request sent with type 82 whose decoded tdyslxDm is 08 is treated as a
                    // toll e-invoice. The type is changed on checkParam before mixLqPartField,
                    // checkCache and the conversion, which all read it.
                    if ("82".equals(lqCheckParam.getString("fplx")) && "08".equals(cyjgObj.getString("tdyslxDm"))) {
                        checkParam.setInvoiceType(InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode());
                    }
                    getLqFpzt(lqCheckParam, cyjgObj);

                    ConvertFieldUtil.mixLqPartField(cyjgObj, checkParam.getInvoiceType());
                    // Stored results that do not match the request give 1005 and no data; fresh
                    // results skip the comparison and are saved just below.
                    if (cache) {
                        boolean check = checkCache(checkParam, cyjgObj);
                        if (!check) {
                            finalResult.setErrcode("1005");
                            finalResult.setDescription(ResManager.loadKDString("发票不规范，请检查必填字段是否正确。", "AwsCheckService_1", "imc-rim-common", new Object[0]));
                            return finalResult;
                        }
                    }

                    if (!cache) {
                        saveReultToDb(checkParam, result, "LqCheckService");
                    }

                    String itemsKey = "hwxx";

                    Object entity = ConvertFieldUtil.convertCheckEntityByInvoiceType(checkParam.getInvoiceType(), cyjgObj, itemsKey);
                    finalResult.setDescription(data.getString("returnmsg"));
                    finalResult.setData(entity);
                }
            } else if ("01".equals(code) || "02".equals(code) || "03".equals(code)) {
                finalResult.setDescription(ResManager.loadKDString("发票不规范，请检查必填字段是否正确。", "AwsCheckService_1", "imc-rim-common", new Object[0]));
            } else {
                // Any other return code replaces the errcode and reports the service description.
                finalResult.setErrcode(code);
                finalResult.setDescription(
                        String.format(ResManager.loadKDString("[乐企通道] 查验失败%1$s", "AwsCheckService_2", "imc-rim-common", new Object[0]), new Object[]{result.getString("description")}));
            }
        } catch (Exception e) {
            // Any exception returns a failed check with errcode 9999.
            logger.info("乐企查验失败：{}", e);
            finalResult.setErrcode("9999");
            finalResult.setDescription(String.format(ResManager.loadKDString("查验失败%1$s", "AwsCheckService_0", "imc-rim-common", new Object[0]), new Object[]{e.getMessage()}));
        }

        return finalResult;
    }

    /**
     * Adds invoiceStatus to the decoded payload, "0" by default. It is replaced by
     * LqConvertUtil.getInvoiceStatus from fpzt and hzsdbs when the status query succeeds with
     * data; any exception keeps "0".
     */
    private void getLqFpzt(JSONObject lqCheckParam, JSONObject cyjgObj) {
        cyjgObj.put("invoiceStatus", "0");
        try {
            // 发票状态查询接口
            lqCheckParam.put("api_type", "FPZTXXCX");
            JSONObject useResult = LqConvertUtil.invokeService(lqCheckParam);
            if (ResultContant.isSuccess(useResult)) {
                JSONObject data = useResult.getJSONObject("data");
                if (data != null) {
                    cyjgObj.put("invoiceStatus", LqConvertUtil.getInvoiceStatus(data.getString("fpzt"), data.getString("hzsdbs")));
                }
            }
        } catch (Exception e) {
            logger.info("乐企发票用途接口出错：", e);
        }
    }

    /**
     * Maps a CheckParam to the Leqi field names; the returned object is also reused later by
     * getLqFpzt.
     */
    private JSONObject convertParam(String taxNo, CheckParam checkParam) {
        JSONObject lqCheckParam = new JSONObject();
        String etaxInvoiceNo = checkParam.getEtaxInvoiceNo();
        String lqInvoiceType = InputInvoiceTypeEnum.getLqInvoiceType(checkParam.getInvoiceType());
        // When an e-tax invoice number is present and the type has an e-tax Leqi type, that type
        // replaces the ordinary mapping; otherwise the ordinary mapping stays.
        if (StringUtils.isNotEmpty(etaxInvoiceNo)) {
            String lqEtaxInvoiceType = InputInvoiceTypeEnum.getLqEtaxInvoiceType(checkParam.getInvoiceType());
            if (StringUtils.isNotEmpty(lqEtaxInvoiceType)) {
                lqInvoiceType = lqEtaxInvoiceType;
            }
        }
        lqCheckParam.put("fplx", lqInvoiceType);
        lqCheckParam.put("fpdm", checkParam.getInvoiceCode());
        lqCheckParam.put("fphm", checkParam.getInvoiceNo());
        String checkCode = checkParam.getCheckCode();
        // Longer check codes are cut to their last six characters, e.g. "ABCDEFGHIJ" becomes
        // "EFGHIJ".
        if (StringUtils.isNotEmpty(checkCode) && checkCode.length() > 6) {
            checkCode = checkCode.substring(checkCode.length() - 6);
        }
        lqCheckParam.put("jym", checkCode);
        // A 20-character invoice number sends the total amount as kpje; any other number, or a
        // null one, sends the net amount.
        if (checkParam.getInvoiceNo() != null && checkParam.getInvoiceNo().length() == 20) {
            lqCheckParam.put("kpje", checkParam.getTotalAmount());
        } else {
            lqCheckParam.put("kpje", checkParam.getInvoiceMoney());
        }
        lqCheckParam.put("kprq", checkParam.getInvoiceDate());
        lqCheckParam.put("nsrsbh", taxNo);

        return lqCheckParam;
    }

    /**
     * Builds a CheckParam from the decoded payload and compares it with the request through
     * compareParam. Code, number, type and check code all come from the request itself, so only
     * the date and the amount are taken from the stored payload.
     */
    private boolean checkCache(CheckParam checkParam, JSONObject invoiceInfo) {
        String invoiceDate = invoiceInfo.getString("kprq");
        // Only the first ten characters of kprq, the date part, are compared, so kprq must hold at
        // least ten characters.
        String kprq = invoiceDate.substring(0, 10);
        BigDecimal amount = BigDecimal.ZERO;
        String checkCode = checkParam.getCheckCode();
        boolean isUsedCar = InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(checkParam.getInvoiceType());
        boolean isElectric = InputInvoiceTypeEnum.isEleInvoice(checkParam.getInvoiceType());
        boolean isZzs = (InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(checkParam.getInvoiceType())
                || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(checkParam.getInvoiceType())
                || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(checkParam.getInvoiceType())
                || InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(checkParam.getInvoiceType())
                || InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(checkParam.getInvoiceType())
                || InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(checkParam.getInvoiceType()));
        boolean isCar = InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(checkParam.getInvoiceType());
        // The flags are tested in this order and each matching block overwrites the amount, so if
        // a type matches more than one flag, the last one wins. A type matching no flag compares
        // an amount of zero.
        if (isUsedCar) {
            amount = BigDecimalUtil.transDecimal(invoiceInfo.get("cjhj"));
        }
        if (isElectric) {
            amount = BigDecimalUtil.transDecimal(invoiceInfo.get("jshj"));
        }
        if (isZzs) {
            amount = BigDecimalUtil.transDecimal(invoiceInfo.get("hjje"));
            // A zero hjje falls back to je.
            if (BigDecimal.ZERO.compareTo(amount) == 0) {
                amount = BigDecimalUtil.transDecimal(invoiceInfo.get("je"));
            }
        }
        if (isCar) {
            amount = BigDecimalUtil.transDecimal(invoiceInfo.get("cjfy"));
        }
        CheckParam infoParam = new CheckParam(checkParam.getInvoiceCode(), checkParam.getInvoiceNo(), checkParam.getInvoiceType(), kprq, amount, checkCode, null);

        return compareParam(checkParam, infoParam);
    }

    /**
     * These three overrides only forward to the CheckService default methods with the same
     * arguments.
     */
    @Override
    public JSONObject getReultFormDb(CheckParam checkParam, String checkType) {
        return CheckService.super.getReultFormDb(checkParam, checkType);
    }

    @Override
    public void saveReultToDb(CheckParam checkParam, JSONObject result, String checkType) {
        CheckService.super.saveReultToDb(checkParam, result, checkType);
    }

    @Override
    public boolean compareParam(CheckParam checkParam, CheckParam checkResult) {
        return CheckService.super.compareParam(checkParam, checkResult);
    }
}
