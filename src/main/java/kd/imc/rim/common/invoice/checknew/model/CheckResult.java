package kd.imc.rim.common.invoice.checknew.model;

/**
 * What a check channel answers: errcode "0000" on success, a description, and as data the checked
 * invoice entity, which serializes to the standard invoice JSON. leqi marks an answer of the Leqi
 * channel.
 */
public class CheckResult {

    private String errcode;
    private String description;
    private Object data;
    private boolean leqi;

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

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean isLeqi() {
        return leqi;
    }

    public void setLeqi(boolean leqi) {
        this.leqi = leqi;
    }

    @Override
    public String toString() {
        return "CheckResult{errcode=" + errcode + ", description=" + description + ", leqi=" + leqi + "}";
    }
}
