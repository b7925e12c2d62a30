package kd.imc.rim.common.ek.model;

import java.util.List;

/**
 * What a select operation hands to the ek hooks: the invoices' serial numbers and the status, "1"
 * when they were selected (or handled), "0" when the selection was undone.
 */
public class InvoiceSelect {

    private List<String> serialList;

    private String status;

    public List<String> getSerialList() {
        return serialList;
    }

    public void setSerialList(List<String> serialList) {
        this.serialList = serialList;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
