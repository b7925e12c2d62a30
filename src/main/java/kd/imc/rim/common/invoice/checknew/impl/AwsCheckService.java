/*
 * Verifies an invoice through the remote service used by AwsFpyService and turns its answer into
 * an entity chosen by invoice type. checkInvoice first looks for a stored result, then at today's
 * check log, and only then calls the remote service. A stored hit must pass checkCache, which
 * rebuilds a CheckParam from the stored data and runs compareParam. A fresh success is saved,
 * links are blanked, the type is mapped to the local code, and air or train tickets are flattened
 * before ConvertFieldUtil builds the data.
 */
package kd.imc.rim.common.invoice.checknew.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.checknew.CheckService;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;

/**
 * @Description aws查验实现
 */
public class AwsCheckService implements CheckService {
	private static Log logger = LogFactory.getLog(AwsCheckService.class);
	/**
	 * Used both as check_type in the result table and as the interface value in the check log.
	 */
	private static final String CHECK_TYPE = "AwsCheckService";

	@Override
	public CheckResult checkInvoice(CheckParam checkParam) {
		CheckResult finalResult = new CheckResult();
		boolean cache = true;
        String checkCode = checkParam.getCheckCode();
        // Shortened to six characters to match what compareParam compares, so "0123456789" is sent
        // as "456789".
        if (StringUtils.isNotEmpty(checkCode) && checkCode.length() > 6)
            checkParam.setCheckCode(checkCode.substring(checkCode.length() - 6));

        String forceCheck = ImcConfigUtil.getValue("rim_recog_check", "force_check", "0");
        logger.info("强制查验配置项是否打开：{}", forceCheck);
        // A setting of "1" makes getReultFormDb return null, so every call skips the stored
        // results.
        checkParam.setNoCache(forceCheck.equals("1"));
		JSONObject result = getReultFormDb(checkParam, CHECK_TYPE);
		if (result == null) {
            result = getReultFormCheckLog(checkParam, CHECK_TYPE);
            if (result != null) {
                finalResult.setErrcode(result.getString("errcode"));
                finalResult.setDescription(result.getString("description"));
                return finalResult;
            }
			// From here on false means the result is fresh and must be saved, and true means it
			// came from the table and must pass checkCache.
			cache = false;
			result = AwsFpyService.newInstance().postCheckInvoice("aws_check", checkParam);
		}
		logger.info("aws查验接口返回结果：" + result);
		StringBuilder description = new StringBuilder();
		// On failure the remote description is wrapped in the localized failure message; on
		// success it is passed through.
		if (!ResultContant.isSuccess(result)) {
			String msg = String.format(ResManager.loadKDString("查验失败%1$s", "AwsCheckService_0", "imc-rim-common", new Object[0]), result.getString("description"));
			description.append(msg);
		} else {
			description.append(result.getString("description"));
		}
		finalResult.setErrcode(result.getString("errcode"));
		finalResult.setDescription(description.toString());

        // A failure, or a success without data, returns only the code and description.
        if (!(ResultContant.isSuccess(result) && null != result.get("data")))
            return finalResult;
        JSONObject checkResult = result.getJSONObject("data");
        // A stored result that no longer matches the request is rejected with 1005 instead of
        // being returned.
        if (cache && !checkCache(checkParam, checkResult)) {
            finalResult.setErrcode("1005");
            finalResult.setDescription(ResManager.loadKDString("发票不规范，请检查必填字段是否正确。", "AwsCheckService_1", "imc-rim-common", new Object[0]));
            return finalResult;
        }
        // Saving happens before the links are blanked and the type is mapped, so the stored JSON
        // keeps the remote type and each cache hit maps it again.
        if (!cache)
            //保存结果到明细
            saveReultToDb(checkParam, result, CHECK_TYPE);
        //过滤无用的链接
        checkResult.put("snapshotUrl", "");
        checkResult.put("kdcloudUrl", "");
        checkResult.put("downloadUrl", "");
        // The remote type string is replaced by the local code that the later branches and
        // ConvertFieldUtil use.
        String awsInvoiceType = checkResult.getString("invoiceType");
        //转换回金蝶类型
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType);
        checkResult.put("invoiceType", invoiceType);
        if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType))
            dealAirEleInfo(checkResult);
        if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType))
            dealTrainEleInfo(checkResult);
        String itemsKey = "items";
        Object entity = ConvertFieldUtil.convertCheckEntityByInvoiceType(invoiceType, checkResult, itemsKey);
        finalResult.setData(entity);
		return finalResult;
	}

    /**
     * Copies the first trip's fields to the top level; for trips A→B then B→C, destination becomes
     * C, but for A→B then B→A it stays B because the final destination equals the first departure.
     */
    private void dealTrainEleInfo(JSONObject checkResult) {
        JSONArray items = checkResult.getJSONArray("items");
        if (items != null) {
            JSONObject info = items.getJSONObject(0);
            checkResult.putAll(info);
            String firstplaceOfDeparture = info.getString("placeOfDeparture");
            if (items.size() > 1) {
                JSONObject lastinfo = items.getJSONObject(items.size() - 1);
                String lastdestination = lastinfo.getString("destination");
                if (StringUtils.isNotEmpty(lastdestination) && !lastdestination.equals(firstplaceOfDeparture))
                    checkResult.put("destination", lastdestination);
            }
        }
        // The carrier date is read through getJsonValue from carrierDate and invoiceDate and
        // written back as carrierDate.
        Date trainTime = CommonUtils.getJsonValue(checkResult, Date.class, new String[]{"carrierDate", "invoiceDate"});
        checkResult.put("carrierDate", trainTime);
    }


    /**
     * Same flattening as for train tickets, without the carrier date step.
     */
    private void dealAirEleInfo(JSONObject checkResult) {
        JSONArray items = checkResult.getJSONArray("items");
        if (items != null) {
            JSONObject info = items.getJSONObject(0);
            checkResult.putAll(info);
            String firstplaceOfDeparture = info.getString("placeOfDeparture");
            if (items.size() > 1) {
                JSONObject lastinfo = items.getJSONObject(items.size() - 1);
                String lastdestination = lastinfo.getString("destination");
                if (StringUtils.isNotEmpty(lastdestination) && !lastdestination.equals(firstplaceOfDeparture))
                    checkResult.put("destination", lastdestination);
            }
        }
    }

    /**
     * Rebuilds request-like parameters from stored data and compares them with the incoming
     * request.
     */
    private boolean checkCache(CheckParam checkParam, JSONObject invoiceInfo) {
        String checkCode = invoiceInfo.getString("checkCode");
        Date invoiceDate = CommonUtils.getJsonValue(invoiceInfo, Date.class, new String[]{"issueDate", "invoiceDate"});
        Long type = checkParam.getInvoiceType();
        // Without a requested type there is no basis for comparison, so the stored result is
        // accepted.
        if (type == null)
            return true;
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(type + "");
        boolean isUsedCar = InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType);
        boolean isElectric = InputInvoiceTypeEnum.needReplaceAmountType(invoiceType);
        BigDecimal amount = null;
        // Used cars and types flagged by needReplaceAmountType take totalAmount from the data; all
        // others take amount.
        if (isUsedCar || isElectric) {
            amount = invoiceInfo.getBigDecimal("totalAmount");
        } else {
            amount = invoiceInfo.getBigDecimal("amount");
        }
        // Code and number come from the request itself, so compareParam decides on date, check
        // code and amount.
        CheckParam invoiceParam = new CheckParam(checkParam.getInvoiceCode(), checkParam.getInvoiceNo(), checkParam.getInvoiceType(), invoiceDate, amount, checkCode, null);
        return compareParam(checkParam, invoiceParam);
    }
}
