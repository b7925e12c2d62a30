package kd.imc.rim.common.billmatch.utils;

import java.util.List;
import java.util.Map;

import kd.imc.rim.common.billmatch.model.InvoiceDTO;

/**
 * Unmatched invoice lines of a supplier, with the order numbers taken from each invoice (serial
 * number to order numbers; empty when the rule extracts none).
 */
public class InvoiceQueryResult {
    private List<InvoiceDTO> invoiceDTOList;
    private Map<String, List<String>> serialOrderNoMap;

    public List<InvoiceDTO> getInvoiceDTOList() {
        return invoiceDTOList;
    }

    public void setInvoiceDTOList(List<InvoiceDTO> invoiceDTOList) {
        this.invoiceDTOList = invoiceDTOList;
    }

    public Map<String, List<String>> getSerialOrderNoMap() {
        return serialOrderNoMap;
    }

    public void setSerialOrderNoMap(Map<String, List<String>> serialOrderNoMap) {
        this.serialOrderNoMap = serialOrderNoMap;
    }
}
