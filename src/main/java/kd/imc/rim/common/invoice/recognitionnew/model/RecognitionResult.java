package kd.imc.rim.common.invoice.recognitionnew.model;

import java.util.List;

/**
 * What a recognition service found: errcode ("0000" for success), description and the recognised
 * documents (invoice entities or JSON objects, depending on the service).
 */
public class RecognitionResult {

    private String errcode;
    private String description;
    @SuppressWarnings("rawtypes")
    private List data;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @SuppressWarnings("rawtypes")
    public List getData() {
        return data;
    }

    @SuppressWarnings("rawtypes")
    public void setData(List data) {
        this.data = data;
    }
}
