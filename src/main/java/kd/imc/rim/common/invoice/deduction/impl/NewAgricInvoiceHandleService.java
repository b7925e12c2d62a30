/*
 * Sends a whole page of invoices for agricultural-product handling in one request through the
 * service returned by getDeductServiceImpl, which is a NewEtaxDeductService for the org. On
 * success it keeps the returned batch number, marks every sent invoice with status "3" by serial
 * number and records an account row in the handling state. The outcome is not known at that point,
 * so the result carries sync "0", and queryAsyncSelectResult later hands the batch numbers to
 * NewAsyncAgrichandleService for polling. The page size comes from configuration and is capped at
 * 500.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.deduction.AgricInvoiceHandleService;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.CommonUtils;

public class NewAgricInvoiceHandleService extends AgricInvoiceHandleService{
    private static Log LOGGER = LogFactory.getLog(NewAgricInvoiceHandleService.class);

    private static final int DEFAULT_SIZE = 500;

    public NewAgricInvoiceHandleService() {
        // The configured size is kept only within 1..500, so 800 or 0 becomes 500 while 300 stays
        // 300; selectSize is the inherited field that limits how many invoices go into one
        // request.
        int size = InvoiceDownloadConstant.getPageSizeFromConfig(DEFAULT_SIZE, "agric_invoice_handle_size_4");
        if (size > DEFAULT_SIZE || size <= 0) {
            size = DEFAULT_SIZE;
        }
        selectSize = size;
    }

    @Override
    public Map<String, Object> selectedResult(DeductService service, JSONObject paramJson) {
        Map<String, Object> result = Maps.newHashMap();
        int successNum = 0;
        int failNum;
        JSONArray invoices = paramJson.getJSONArray("invoices");
        int size = invoices.size();
        // failNum starts at the invoice count and the success loop moves each invoice from failNum
        // to successNum, so 3 invoices end as 3/0 on success and 0/3 on failure.
        failNum = size;
        StringBuilder message = new StringBuilder();

        JSONObject gxInvoicesRtn = service.agricInvoiceHandle(paramJson);
        JSONObject data = gxInvoicesRtn.getJSONObject("data");
        if (ErrorType.SUCCESS.getCode().equals(gxInvoicesRtn.get("errcode"))) {
            // batchNo stays an empty string when the response has no data object, and that empty
            // value is both returned and stored with the account row.
            String batchNo = "";
            if (data != null) {
                batchNo = data.getString("batchNo");
            }
            result.put("batchNo", batchNo);
            CommonUtils.copyData(paramJson, gxInvoicesRtn, "account");
            Map<String, String> serialNoStatusMap = new HashMap<>(8);
            // 更新发票状态
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                failNum--;
                successNum++;
                serialNoStatusMap.put(invoice.getString("serialNo"), "3");
            }
            // The account row is written before the status update, with the same batch number that
            // is returned to the caller.
            insertSelectAccount(paramJson, ErrorType.STATUS_HANDLING.getCode(), batchNo, "8", "3");
            updateInvoiceSelecting(serialNoStatusMap);
        } else {
            setFailMessage(paramJson, String.format(
                    ResManager.loadKDString("农产品处理失败：%s。",
                            "LqAgricInvoiceHandleService_0", "imc-rim-common"),
                    gxInvoicesRtn.getString("description")), message);
        }

        result.put("errcode", gxInvoicesRtn.getString("errcode"));
        result.put("successNum", successNum);
        result.put("failNum", failNum);
        result.put("message", message.toString());
        // sync "0" tells the caller that the final result is not yet known and must be fetched by
        // batch number.
        result.put("sync", "0");
        return result;
    }

    @Override
    public void queryAsyncSelectResult(List<String> batchNoList) {
        if(!CollectionUtils.isEmpty(batchNoList)){
            AsyncDeductSelectService asyncDeductSelectService = new NewAsyncAgrichandleService();
            asyncDeductSelectService.queryAsyncSelectResultByBatchNo(batchNoList);
        }
    }

    @Override
    public DeductService getDeductServiceImpl(Long orgId) {
        return new NewEtaxDeductService(orgId);
    }

}
