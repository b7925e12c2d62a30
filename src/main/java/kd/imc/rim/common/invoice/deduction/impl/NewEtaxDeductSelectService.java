/*
 * Checks invoices for deduction selection and submits them to the e-tax service, either
 * synchronously through the parent class or asynchronously by batch. When rpa_select_syn is blank
 * it is derived from isSyncDown(taxNo) and written back into paramJson. A value of "1" hands the
 * whole call to the parent. Otherwise each invoice is checked by billType for required fields and,
 * in the non-deductible modes, for a valid reason. Invoices that pass replace the invoices array
 * and go to gxInvoicesAsyn. On success they are marked with status "5" and an account row is
 * stored under the batch number, which queryAsyncSelectResult later polls through
 * NewEtaxAsyncDeductSelectService. splitSelectInvoices keeps each batch within one invoice month.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class NewEtaxDeductSelectService extends DeductSelectService {

    private static Log LOGGER = LogFactory.getLog(NewEtaxDeductSelectService.class);
    private static final int DEFAULT_SIZE = 500;

    /**
     * These are the fields that must be present for each billType. A missing or null value, or a
     * blank string, fails the check, while a non-string value such as a zero amount counts as
     * present.
     */
    private static Set<String> INVOICE_FILEDS = Sets.newHashSet("invoiceType", "invoiceDate", "invoiceAmount", "effectiveTaxAmount", "totalTaxAmount");
    private static Set<String> CUSTOM_FILEDS = Sets.newHashSet("customDeclarationNo", "invoiceDate", "effectiveTaxAmount", "totalTaxAmount");
    private static Set<String> WITHHOLDING_FILEDS = Sets.newHashSet("voucherNo", "invoiceDate", "invoiceAmount", "effectiveTaxAmount", "totalTaxAmount", "withholdingAgentIDNum", "buyerTaxNo");

    /**
     * The allowed notDeductibleType codes are compared as exact strings, so "01" or " 1" is
     * rejected.
     */
    private static Set<String> NOT_DEDUCTIBLE_TYPE = Sets.newHashSet("1", "2", "3", "4", "5");

    public NewEtaxDeductSelectService() {
        // Only a non-positive configured size falls back to 500, so unlike the agricultural
        // handler a configured 1000 is kept as it is.
        int size = InvoiceDownloadConstant.getPageSizeFromConfig(DEFAULT_SIZE, "newtax_select_size");
        if (size <= 0) {
            size = DEFAULT_SIZE;
        }
        selectSize = size;
    }


    @Override
    public DeductService getDeductServiceImpl(Long orgId) {
        return new NewEtaxDeductService(orgId);
    }

    @Override
    public Map<String, Object> selectedResult(DeductService service, JSONObject paramJson) {
        String taxNo = paramJson.getString("taxNo");
        String rpaSelectSyn = paramJson.getString("rpa_select_syn");
        if (StringUtils.isBlank(rpaSelectSyn)) {
            // The derived flag is stored in paramJson so that the parent path, and any later use
            // of the same parameters, follow the same decision.
            rpaSelectSyn = isSyncDown(taxNo) ? "1" : "0";
            paramJson.put("rpa_select_syn", rpaSelectSyn);
        }
        LOGGER.info("rpa同步异步勾选标识--rpa_select_syn， {}", rpaSelectSyn);
        if ("1".equals(rpaSelectSyn)) {
            return super.selectedResult(service, paramJson);
        }
        // The zero counts and sync "0" are put into the result first, so every early return below
        // carries them even when it does not set failNum.
        Map<String, Object> result = new HashMap<>(1);
        int successNum = 0;
        int failNum = 0;
        StringBuilder message = new StringBuilder();
        result.put("successNum", successNum);
        result.put("failNum", failNum);
        result.put("sync", "0");
        String billType = paramJson.getString("billType");
        if (StringUtils.isBlank(paramJson)) {
            failNum = CollectionUtils.isEmpty(paramJson.getJSONArray("invoices")) ? 0 : paramJson.getJSONArray("invoices").size();
            message.append(ErrorType.PARAM_NULL.getName()).append(ViewUtil.LINE_SEPARATOR);
            result.put("errcode", ErrorType.PARAM_NULL.getCode());
            result.put("message", message.toString());
            return result;
        }

        JSONArray invoices = paramJson.getJSONArray("invoices");
        // An empty or missing invoices array returns PARAM_ERROR with failNum 0, because there is
        // nothing to count.
        if (CollectionUtils.isEmpty(invoices)) {
            message.append(ErrorType.PARAM_ERROR.getName()).append(ViewUtil.LINE_SEPARATOR);
            result.put("errcode", ErrorType.PARAM_ERROR.getCode());
            result.put("message", message.toString());
            return result;
        }

        // With a blank tax number every submitted invoice counts as failed, so 4 invoices give
        // failNum 4.
        if (StringUtils.isBlank(taxNo)) {
            failNum = CollectionUtils.isEmpty(paramJson.getJSONArray("invoices")) ? 0 : paramJson.getJSONArray("invoices").size();
            message.append(ErrorType.TAX_NO_NULL.getName()).append(ViewUtil.LINE_SEPARATOR);
            result.put("errcode", ErrorType.TAX_NO_NULL.getCode());
            result.put("message", message.toString());
            result.put("failNum", failNum);
            return result;
        }
        String deductibleMode = paramJson.getString("deductibleMode");
        // This list collects only the invoices that pass every check, in their input order; it is
        // what gets submitted.
        List<JSONObject> invoiceOriginList = new ArrayList<>(1);
        // billType "1" is checked against the customs-declaration fields and is identified in
        // messages by customDeclarationNo. Completeness is checked before the reason check, so
        // each rejected invoice adds one message line and one failure.
        if ("1".equals(billType)) {
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject jsonObject = invoices.getJSONObject(i);
                String customDeclarationNo = jsonObject.getString("customDeclarationNo");
                if (checkHaveNullRpa(CUSTOM_FILEDS, jsonObject)) {
                    message.append(String.format(ResManager.loadKDString("发票“%1$s”勾选字段不完整，请前往“发票归集管理>进项发票关键要素同步”手工下载后重试。",
                            "NewEtaxDeductSelectService_1", "imc-rim-common"), customDeclarationNo)).append(ViewUtil.LINE_SEPARATOR);
                    failNum ++ ;
                } else if (checkNotDeductReason(deductibleMode, jsonObject, message, failNum, customDeclarationNo)) {
                    invoiceOriginList.add(jsonObject);
                } else {
                    failNum++;
                }
            }
        } else if ("2".equals(billType)) {
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject jsonObject = invoices.getJSONObject(i);
                String voucherNo = jsonObject.getString("voucherNo");
                // The pair depends only on deductibleMode, so when its right element is "3" every
                // voucher in the request is rejected, and that happens before the field check.
                Pair<String, String> deductionPurposePair = DeductionConstant.getDeductionPurpose(deductibleMode);
                String deductionPurpose = deductionPurposePair.getRight();
                if ("3".equals(deductionPurpose)) {
                    // 若勾选的抵扣目的为退税，需要过滤掉代扣代缴完税凭证
                    message.append(String.format(ResManager.loadKDString("发票“%1$s”为代扣代缴完税凭证，不支持退税勾选。",
                            "NewEtaxDeductSelectService_5", "imc-rim-common"), voucherNo)).append(ViewUtil.LINE_SEPARATOR);
                    failNum ++ ;
                } else if (checkHaveNullRpa(WITHHOLDING_FILEDS, jsonObject)) {
                    message.append(String.format(ResManager.loadKDString("发票“%1$s”勾选字段不完整，请前往“发票归集管理>进项发票关键要素同步”手工下载后重试。",
                            "NewEtaxDeductSelectService_1", "imc-rim-common"), voucherNo)).append(ViewUtil.LINE_SEPARATOR);
                    failNum ++ ;
                } else if (checkNotDeductReason(deductibleMode, jsonObject, message, failNum, voucherNo)) {
                    invoiceOriginList.add(jsonObject);
                } else {
                    failNum++;
                }
            }
        } else {
            // Any other billType, including a missing one, is checked as an ordinary invoice and
            // named in messages by its combined code and number.
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject jsonObject = invoices.getJSONObject(i);
                String invoiceCode = jsonObject.getString("invoiceCode");
                String invoiceNo = jsonObject.getString("invoiceNo");
                if (checkHaveNullRpa(INVOICE_FILEDS, jsonObject)) {
                    message.append(String.format(ResManager.loadKDString("发票“%1$s”勾选字段不完整，请前往“发票归集管理>进项发票关键要素同步”手工下载后重试。",
                            "NewEtaxDeductSelectService_1", "imc-rim-common"), CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo))).append(ViewUtil.LINE_SEPARATOR);
                    failNum++ ;
                } else if (checkNotDeductReason(deductibleMode, jsonObject, message, failNum, CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo))) {
                    invoiceOriginList.add(jsonObject);
                } else {
                    failNum++;
                }
            }
        }
        // 只提交校验通过的发票，有问题的发票已记入失败信息
        if (CollectionUtils.isEmpty(invoiceOriginList)) {
            // No remote call is made here; failNum is the number of rejected invoices, so 3
            // incomplete invoices give failNum 3 and successNum 0.
            result.put("errcode", ErrorType.PARAM_ERROR.getCode());
            result.put("message", message.toString());
            result.put("failNum", failNum);
            return result;
        }
        // The caller's paramJson is changed so that only the filtered invoices are sent, and
        // asyncFlag "1" asks for the asynchronous mode.
        paramJson.put("invoices", invoiceOriginList);
        paramJson.put("asyncFlag", "1");

        JSONObject gxInvoicesRtn = service.gxInvoicesAsyn(paramJson);
        if (ErrorType.SUCCESS.getCode().equals(gxInvoicesRtn.get("errcode"))) {
            Map<String, String> serialNoStatusMap = new HashMap<>(8);
            // 更新发票状态
            for (int i = 0; i < invoiceOriginList.size(); i++) {
                // The map is keyed by serialNo, so invoices that share a serial number collapse
                // into one status update.
                serialNoStatusMap.put(invoiceOriginList.get(i).getString("serialNo"), "5");
            }
            JSONObject data = gxInvoicesRtn.getJSONObject("data");
            result.put("batchNo", data.getString("batchNo"));
            // Every submitted invoice counts as a success, so 5 inputs with 2 rejected give
            // successNum 3 and failNum 2.
            successNum = invoiceOriginList.size();
            // 特殊处理，拷贝账号
            CommonUtils.copyData(paramJson, gxInvoicesRtn, "account");
            // The account row is written with the returned batch number before the invoice
            // statuses are updated.
            insertSelectAccount(paramJson, ErrorType.STATUS_HANDLING.getCode(), data.getString("batchNo"), "2", "3");
            updateInvoiceSelecting(serialNoStatusMap);
        } else {
            // When the call fails, the submitted invoices are added to the earlier rejections, so
            // 2 rejected plus 3 failed give failNum 5.
            failNum += invoiceOriginList.size();
            setFailMessage(paramJson, String.format
                    (ResManager.loadKDString("勾选失败:%s", "LqDeductSelectService_0", "imc-rim-common"),
                            gxInvoicesRtn.getString("description")), message);
        }
        result.put("errcode", gxInvoicesRtn.getString("errcode"));
        result.put("message", message.toString());
        result.put("failNum", failNum);
        result.put("successNum", successNum);
        return result;
    }

    /**
     * 不抵扣勾选时校验不抵扣原因，为空或不在允许值内则记录失败信息并返回false
     */
    private boolean checkNotDeductReason(String deductibleMode, JSONObject jsonObject, StringBuilder message, int failNum, String invoiceNo) {
        // Only the modes "4" and "-4" inspect notDeductibleType; every other mode returns true
        // without reading the invoice.
        if ("4".equals(deductibleMode) || "-4".equals(deductibleMode)) {
            String notDeductibleType = jsonObject.getString("notDeductibleType");
            if (StringUtils.isBlank(notDeductibleType)) {
                message.append(String.format(ResManager.loadKDString("发票“%1$s”不抵扣勾选，“不抵扣原因”不能为空。",
                        "NewEtaxDeductSelectService_2", "imc-rim-common"), invoiceNo)).append(ViewUtil.LINE_SEPARATOR);
                failNum++;
                return false;
            }
            if (!NOT_DEDUCTIBLE_TYPE.contains(notDeductibleType)) {
                message.append(String.format(ResManager.loadKDString("发票“%1$s”不抵扣勾选，“不抵扣原因”值不正确。",
                        "NewEtaxDeductSelectService_3", "imc-rim-common"), invoiceNo)).append(ViewUtil.LINE_SEPARATOR);
                failNum++;
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true at the first required field that is null or a blank string. For example,
     * invoiceAmount "  " gives true, while a present numeric zero does not.
     */
    private static boolean checkHaveNullRpa(Set<String> fields, JSONObject data) {
        for (String field : fields) {
            Object value = data.get(field);
            if (Objects.isNull(value)){
                return true;
            } else if (value instanceof String) {
                if (org.apache.commons.lang.StringUtils.isBlank((String) value)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public List<List<JSONObject>> splitSelectInvoices(List<JSONObject> invoiceList, String notDateSplit) {
        // A notDateSplit other than "1", including null, groups the invoices by invoiceDate month
        // and passes each month's list to the parent split separately, so no batch mixes months.
        // An empty month map gives an empty result.
        if (!"1".equals(notDateSplit)) {
            List<List<JSONObject>> result = new ArrayList<>(8);
            Map<String, List<JSONObject>> listToMonth = ListUtils.splitListToMonth(invoiceList, "invoiceDate");
            if (!ObjectUtils.isEmpty(listToMonth)) {
                for (List<JSONObject> list : listToMonth.values()) {
                    result.addAll(super.splitSelectInvoices(list, notDateSplit));
                }
            }
            return result;
        } else {
            return super.splitSelectInvoices(invoiceList, notDateSplit);
        }
    }

    @Override
    public void queryAsyncSelectResult(List<String> batchNoList) {
        // A null or empty batch list does nothing, so no polling service is created.
        if(!CollectionUtils.isEmpty(batchNoList)){
            // 异步查询 勾选接口
            AsyncDeductSelectService asyncDeductSelectService = new NewEtaxAsyncDeductSelectService();
            asyncDeductSelectService.queryAsyncSelectResultByBatchNo(batchNoList);
        }
    }
}
