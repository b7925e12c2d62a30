/*
 * Turns overseas recognition output into flat invoice records. The public mergeData flattens each
 * array element with the private overload. It keeps only elements whose docType is "invoice" or
 * "receipt" and tags each one with the matching overseas invoice type code. The private overload
 * copies header fields into one object, lifting nested objects' entries to the top level. It then
 * adds goods items, up to five numbered tax summary groups, the region, the orientation and the
 * first page value.
 */
package kd.imc.rim.common.invoice.recognitionnew;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

public class OverseaHelper {
    /**
     * 合并发票和收据数据进invoiceInfo
     */
    public JSONArray mergeData(JSONArray data) {
        // Null input returns null, while an empty array returns an empty array.
        if (data == null) {
            return null;
        }
        //返回数据
        JSONArray mergeResult = new JSONArray();

        for (int i = 0; i < data.size(); i++) {
            JSONObject overseaInfo = mergeData(data.getJSONObject(i));
            // docType is read from the flattened object. When a header exists it must therefore
            // come from the header, because the raw element's top-level fields are not copied.
            String docType = overseaInfo.getString("docType");
            if ("invoice".equals(docType)) {
                overseaInfo.put("invoiceType", InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode());
            } else if ("receipt".equals(docType)) {
                overseaInfo.put("invoiceType", InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode());
            } else {
                // Any other docType, including null, drops the element.
                continue;
            }
            mergeResult.add(overseaInfo);
        }
        return mergeResult;
    }

    /**
     * 合并发票和收据数据进invoiceInfo
     */
    private JSONObject mergeData(JSONObject overseaInfo) {
        JSONObject header = overseaInfo.getJSONObject("header");
        JSONObject invoiceInfo = new JSONObject();
        if (header == null || header.isEmpty()) {
            // Without a header the raw element is returned as is, so its detail, region and page
            // are not flattened.
            return overseaInfo;
        }
        for (String key : header.keySet()) {
            Object keyInfo = header.get(key);
            if (keyInfo instanceof JSONObject) {
                // Nested entries are merged flat. A key that appears more than once keeps the
                // value written last in the header's key iteration order.
                invoiceInfo.putAll((JSONObject) keyInfo);
            } else {
                invoiceInfo.put(key, keyInfo);
            }
        }
        JSONObject detail = overseaInfo.getJSONObject("detail");
        if (detail != null && !detail.isEmpty()) {
            //商品明细
            JSONArray goodsInfo = detail.getJSONArray("detailOfGoodsOrServices");
            invoiceInfo.put("items", goodsInfo);
            //税费汇总项
            JSONArray taxSummaryInfo = detail.getJSONArray("detailOfTaxSummary");
            if (taxSummaryInfo != null && taxSummaryInfo.size() > 0) {
                // At most five tax groups are kept. For example, seven summary rows give taxType1
                // to taxType5, and rows six and seven are dropped.
                int index = Math.min(taxSummaryInfo.size(), 5);
                for (int i = 0; i < index; i++) {
                    invoiceInfo.put("taxType" + (i + 1), taxSummaryInfo.getJSONObject(i).getString("taxCategory"));
                    invoiceInfo.put("taxRate" + (i + 1), taxSummaryInfo.getJSONObject(i).getString("taxRate"));
                    invoiceInfo.put("invoiceAmount" + (i + 1), taxSummaryInfo.getJSONObject(i).getString("netTaxableAmount"));
                    invoiceInfo.put("taxAmount" + (i + 1), taxSummaryInfo.getJSONObject(i).getString("tax"));
                }
            }
        }
        //区域
        JSONArray regionArr = overseaInfo.getJSONArray("regionArr");
        if (regionArr != null && !regionArr.isEmpty()) {
            // The region is stored as JSON text, not as an array.
            invoiceInfo.put("region", regionArr.toString());
        }
        //方向
        if (!ObjectUtils.isEmpty(overseaInfo.get("orientation"))) {
            invoiceInfo.put("orientation", overseaInfo.get("orientation"));
        }

        //页码只取第一个
        JSONArray page = invoiceInfo.getJSONArray("page");
        // page comes from the header fields. For a non-empty array only the first element is kept,
        // so [2,3] becomes 2.
        if (page != null && page.size() > 0) {
            invoiceInfo.put("page", page.get(0));
        }

        return invoiceInfo;
    }
}
