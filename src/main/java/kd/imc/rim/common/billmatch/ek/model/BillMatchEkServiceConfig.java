/*
 * Carries the invoice-confirm implementation class name that the factory fills from configuration
 * and instantiates when it is non-empty.
 */
package kd.imc.rim.common.billmatch.ek.model;

/**
 * 智能识别 ek 服务配置类
 */
public class BillMatchEkServiceConfig {

    //发票确认 ek 服务类名
    private String invoiceConfirm;

    public String getInvoiceConfirm() {
        return invoiceConfirm;
    }

    public void setInvoiceConfirm(String invoiceConfirm) {
        this.invoiceConfirm = invoiceConfirm;
    }
}
