/*
 * Checks one invoice through the Aisino service and turns its answer into a typed check entity.
 * checkInvoice first resolves the tax number and builds the request map. It then takes either a
 * stored result from getReultFormDb or a fresh postAppJson reply. Stored results must pass
 * checkCache against the request, and fresh ones are saved through saveReultToDb. The first
 * invoiceInfo of the reply has its tax rate, status, serial number, date, type and carrier date
 * normalised before ConvertFieldUtil builds the entity, and getFinalErrcode adjusts the returned
 * error code.
 */
package kd.imc.rim.common.invoice.checknew.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.HolytaxInvoiceTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.CheckService;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.utils.AisinoService;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.UUID;

/**
 * Invoice check through the Aisino channel. A stored result for the same invoice (unless
 * force_check is on) is used before any remote call, and only freshly fetched results are saved.
 */
public class HangxinCheckService implements CheckService {
    private static Log logger = LogFactory.getLog(HangxinCheckService.class);

    @Override
    public CheckResult checkInvoice(CheckParam checkParam) {
        String itemsKey;
        CheckResult checkResult = new CheckResult();
        Map<String, Object> extMap = checkParam.getExtMap();
        Long orgId = (Long) extMap.get("orgId");
        String taxNo = (String) extMap.get("taxNo");
        // The configured aisino_tax_no takes precedence and the organisation tax number from
        // extMap is only the fallback; with neither, the call stops with errcode 3301 before any
        // request is built.
        String check_tax_no = ImcConfigUtil.getValue("rim_deduction", "aisino_tax_no");
        if (StringUtils.isEmpty(check_tax_no)) {
            check_tax_no = taxNo;
        }

        if (StringUtils.isEmpty(check_tax_no)) {
            checkResult.setErrcode("3301");
            checkResult.setDescription(ResManager.loadKDString("当前用户所在的组织未配置税号,请前往“发票云>基础资料>企业管理”配置。", "HangxinCheckService_0", "imc-rim-common", new Object[0]));

            return checkResult;
        }
        // A null or empty invoice code is replaced by an empty string, so the fpdm entry and the
        // blank test below always see a string.
        if (StringUtils.isEmpty(checkParam.getInvoiceCode())) {
            checkParam.setInvoiceCode("");
        }
        Long invoiceType = checkParam.getInvoiceType();
        String invoiceNo = checkParam.getInvoiceNo();
        String invoiceCode = checkParam.getInvoiceCode();
        // A blank invoice code with a 20-character invoice number marks a fully digital invoice;
        // this flag later changes the request type, the amount fields sent and the mapped invoice
        // type.
        boolean allElectricFlag = (StringUtils.isBlank(invoiceCode) && !StringUtils.isEmpty(invoiceNo) && invoiceNo.length() == 20);

        AisinoService aisinoService = AisinoService.newInstance();
        Map<String, Object> postMap = Maps.newLinkedHashMap();

        postMap.put("fpdm", invoiceCode);
        postMap.put("fphm", invoiceNo);
        String holytaxType = HolytaxInvoiceTypeEnum.getHolytaxType(invoiceType);
        // Fully digital invoices are sent with the SPECIAL_ELECTRON code, unless their Aisino type
        // is the train or air e-ticket, which keep their own code.
        if (allElectricFlag && !HolytaxInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(holytaxType) && !HolytaxInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(holytaxType)) {
            holytaxType = HolytaxInvoiceTypeEnum.SPECIAL_ELECTRON.getCode();
        }
        postMap.put("fplx", holytaxType);
        postMap.put("kprq", checkParam.getInvoiceDate());
        BigDecimal invoiceMoney = checkParam.getInvoiceMoney();
        // The net amount wins; only a fully digital invoice without one sends its total as both je
        // and jshj. setScale(2) has no rounding mode, so an amount with more than two nonzero
        // decimals raises an ArithmeticException.
        if (invoiceMoney != null) {

            postMap.put("je", invoiceMoney.setScale(2));
        } else if (allElectricFlag && checkParam.getTotalAmount() != null) {
            postMap.put("je", checkParam.getTotalAmount().setScale(2));
            postMap.put("jshj", checkParam.getTotalAmount().setScale(2));
        }
        String checkCode = checkParam.getCheckCode();
        // Only the last six characters of a longer check code are sent, e.g. "ABCDEFGHIJ" becomes
        // "EFGHIJ"; shorter or empty codes pass unchanged.
        if (StringUtils.isNotEmpty(checkCode) && checkCode.length() > 6) {
            checkCode = checkCode.substring(checkCode.length() - 6);
        }
        postMap.put("jym", checkCode);

        logger.info("调用航信查验接口参数：" + postMap);
        long startTime = System.currentTimeMillis();
        boolean cache = true;
        String forceCheck = ImcConfigUtil.getValue("rim_recog_check", "force_check", "0");
        logger.info("强制查验配置项是否打开：{}", forceCheck);
        // Set before getReultFormDb is called, because the lookup receives the whole parameter
        // object.
        checkParam.setNoCache(forceCheck.equals("1"));
        JSONObject result = getReultFormDb(checkParam, "HangxinCheckService");
        if (result == null) {
            cache = false;
            result = aisinoService.postAppJson("jx.invoiceCheck", orgId, check_tax_no, postMap);
        }

        logger.info("苍穹航信查验耗时：{}，缓存:{},返回结果：{}", System.currentTimeMillis() - startTime, cache, result);
        // A null reply returns a result with no error code and no data.
        if (result == null)
            return checkResult;
        String errCode = getFinalErrcode(checkParam.getInvoiceDate(), result.getString("errcode"));
        checkResult.setErrcode(errCode);
        checkResult.setDescription(result.getString("description"));
        JSONObject checkInvoiceInfo = result.getJSONObject("data");
        if (checkInvoiceInfo != null) {
            JSONArray invoiceList = checkInvoiceInfo.getJSONArray("invoiceList");
            JSONObject invoiceInfo = invoiceList.getJSONObject(0).getJSONObject("invoiceInfo");

            // A stored result whose values, as rebuilt by checkCache, do not match the request per
            // compareParam is rejected with errcode 1005 and is not converted.
            if ((cache && !checkCache(checkParam, invoiceInfo))) {
                checkResult.setErrcode("1005");
                checkResult.setDescription(ResManager.loadKDString("发票不规范，请检查必填字段是否正确", "HangxinCheckService_1", "imc-rim-common", new Object[0]));
                return checkResult;
            }
            // Saving happens only inside this branch, so replies without a data object are never
            // stored.
            if (!cache) {
                saveReultToDb(checkParam, result, "HangxinCheckService");
            }
            String taxRate = invoiceInfo.getString("taxRate");
            // A percentage string becomes a fraction, e.g. "13%" gives 13 / 100 = 0.13; values
            // without "%" stay as returned.
            if (StringUtils.isNotEmpty(taxRate) && taxRate.contains("%")) {
                taxRate = taxRate.replace("%", "");
                invoiceInfo.put("taxRate", new BigDecimal(taxRate).divide(new BigDecimal("100")));
            }
            String cancellationMark = invoiceInfo.getString("cancellationMark");
            // Cancellation mark Y maps to status "2", and N or an empty mark leaves "0"; any other
            // mark is copied as the status itself.
            invoiceInfo.put("invoiceStatus", "0");
            if ("Y".equals(cancellationMark)) {
                invoiceInfo.put("invoiceStatus", "2");
            } else if (StringUtils.isNotEmpty(cancellationMark) && !"N".equals(cancellationMark)) {

                invoiceInfo.put("invoiceStatus", cancellationMark);
            }

            invoiceInfo.put("serialNo", UUID.randomUUID());

            String invoiceDate = invoiceInfo.getString("invoiceDate");
            try {
                // Dashes are removed before parsing with yyyyMMdd, so dashed and compact dates are
                // both accepted and the value is replaced by a java.sql.Date; a parse failure
                // leaves the original string.
                Date date = new SimpleDateFormat("yyyyMMdd").parse(invoiceDate.replaceAll("-", ""));
                String invoiceDateStr = new SimpleDateFormat("yyyy-MM-dd").format(date);
                invoiceInfo.put("invoiceDate", java.sql.Date.valueOf(invoiceDateStr));
            } catch (ParseException e) {
                logger.info("航信查验中日期转换错误：", e.getMessage());
            }
            String holytaxInvoiceType = invoiceInfo.getString("invoiceType");
            Long invoiceType1 = HolytaxInvoiceTypeEnum.getInvoiceTypeByHolytaxType(holytaxInvoiceType);

            // For fully digital invoices, the ordinary and special electronic types are remapped
            // to their ELECTRIC_ counterparts before the entity is built.
            if (allElectricFlag) {
                if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType1)) {
                    invoiceType1 = InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode();
                }
                if (InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType1)) {
                    invoiceType1 = InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode();
                }
            }
            // Runs on the mapped local type code, so the air e-ticket test compares against
            // InputInvoiceTypeEnum rather than the Aisino code.
            setCarrierDate(invoiceType1, invoiceInfo);
            invoiceInfo.put("invoiceType", invoiceType1);
            itemsKey = "detailList";
            Object entity = ConvertFieldUtil.convertCheckEntityByInvoiceType(invoiceType1, invoiceInfo, itemsKey);
            checkResult.setData(entity);
        }
        return checkResult;
    }

    /**
     * Fills a missing top-level carrierDate of an air e-ticket with the first non-empty
     * carrierDate in detailList; other types, an existing value or an absent list leave
     * invoiceInfo unchanged.
     */
    private void setCarrierDate(Long invoiceType, JSONObject invoiceInfo) {

        if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType) && StringUtils.isEmpty(invoiceInfo.getString("carrierDate"))) {
            JSONArray array = invoiceInfo.getJSONArray("detailList");
            if (array != null) {
                for (int i = 0; i < array.size(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    if (!StringUtils.isEmpty(item.getString("carrierDate"))) {
                        invoiceInfo.put("carrierDate", item.getString("carrierDate"));
                        return;
                    }
                }
            }
        }
    }

    private String getFinalErrcode(String invoiceDate, String errcode) {
        // Today is formatted and reparsed so its time of day is dropped and compareTo matches only
        // on the calendar day; an unparsable invoice date keeps the original code.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date parseDay = simpleDateFormat.parse(invoiceDate);
            Date today = new Date();
            String todayStr = simpleDateFormat.format(today);
            Date nowDay = simpleDateFormat.parse(todayStr);
            // "0009" for an invoice issued today is reported as "1014"
            if ("0009".equals(errcode) && parseDay.compareTo(nowDay) == 0) {
                return "1014";
            }
        } catch (ParseException e) {
        }
        return errcode;
    }

    /**
     * Rebuilds a CheckParam from the stored invoiceInfo, taking code, number and type from the
     * request, and lets compareParam decide whether the stored result belongs to this request.
     */
    private boolean checkCache(CheckParam checkParam, JSONObject invoiceInfo) {
        String checkCode = invoiceInfo.getString("checkCode");
        Date invoiceDate = invoiceInfo.getDate("invoiceDate");
        BigDecimal amount = BigDecimal.ZERO;
        boolean isUsedCar = InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(checkParam.getInvoiceType());
        boolean isElectric = InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(checkParam.getInvoiceType())
                || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(checkParam.getInvoiceType())
                || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(checkParam.getInvoiceType());
        // The amount field depends on the type: train e-tickets use fare, and used-car and the
        // three listed electronic types use totalAmount with carPrice as fallback; all others use
        // invoiceAmount.
        if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(checkParam.getInvoiceType())) {
            amount = invoiceInfo.getBigDecimal("fare");
        } else if (isUsedCar || isElectric) {
            amount = invoiceInfo.getBigDecimal("totalAmount");
            if (amount == null) {
                amount = invoiceInfo.getBigDecimal("carPrice");
            }
        } else {
            amount = invoiceInfo.getBigDecimal("invoiceAmount");
        }
        CheckParam infoParam = new CheckParam(checkParam.getInvoiceCode(), checkParam.getInvoiceNo(), checkParam.getInvoiceType(), invoiceDate, amount, checkCode, null);

        return compareParam(checkParam, infoParam);
    }
}
