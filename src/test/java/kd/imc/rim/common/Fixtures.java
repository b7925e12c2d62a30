package kd.imc.rim.common;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.ImcConfigUtil;
import outside.server.CloudRoutes;
import outside.server.StubServer;

/** Data and settings the tests share: an org with its enterprise, an issued invoice, the channels' settings. */
public final class Fixtures {

    public static final long ORG = 100001L;
    public static final String TAX_NO = "91310000MA1FL1234X";

    /** An issued special invoice with one goods line, as the tax authority knows it. */
    public static JSONObject specialInvoice() {
        JSONObject item = new JSONObject();
        item.put("goodsName", "*信息技术服务*软件维护");
        item.put("num", new BigDecimal("2"));
        item.put("unitPrice", new BigDecimal("500"));
        item.put("detailAmount", new BigDecimal("1000.00"));
        item.put("taxRate", new BigDecimal("0.06"));
        item.put("taxAmount", new BigDecimal("60.00"));
        JSONObject invoice = new JSONObject();
        invoice.put("invoiceType", InputInvoiceTypeEnum.SPECIAL_PAPER.getCode());
        invoice.put("invoiceCode", "3100231130");
        invoice.put("invoiceNo", "04512345");
        invoice.put("invoiceDate", "2026-11-02");
        invoice.put("invoiceAmount", new BigDecimal("1000.00"));
        invoice.put("totalTaxAmount", new BigDecimal("60.00"));
        invoice.put("totalAmount", new BigDecimal("1060.00"));
        invoice.put("buyerName", "上海测试有限公司");
        invoice.put("buyerTaxNo", TAX_NO);
        invoice.put("salerName", "杭州软件有限公司");
        invoice.put("salerTaxNo", "91330100MA2B0000XY");
        invoice.put("items", new JSONArray().fluentAdd(item));
        return invoice;
    }

    /** Settings that point every channel at the stand-ins, and the buyer's enterprise. */
    public static void connectChannels() {
        String base = StubServer.start();
        CloudRoutes.registerClient("rim-client", "s3cret");
        ImcConfigUtil.putCache("dim_imc_config_fpy", "url", base);
        ImcConfigUtil.putCache("dim_imc_config_fpy", "clientid", "rim-client");
        ImcConfigUtil.putCache("dim_imc_config_fpy", "clientsecret", "s3cret");
        ImcConfigUtil.putCache("rim_aisino", "url", base);
        DynamicObject enterprise = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
        enterprise.set("number", TAX_NO);
        enterprise.set("name", "上海测试有限公司");
        enterprise.set("org", ORG);
        SaveServiceHelper.save(new DynamicObject[] {enterprise});
        RequestContext.get().setOrgId(ORG);
        RequestContext.get().setUserId("1");
    }

}
