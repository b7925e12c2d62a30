package kd.imc.rim.common.multitenant.model;

/**
 * One open-API call as the service sees it: the method name, its parameter (a map, a list or a
 * plain value, as sent) and the org the call is made for.
 */
public class FpzsServiceOpenApiRequest {

    private final String reqMethod;

    private final Object reqParam;

    private final Long reqOrgId;

    public FpzsServiceOpenApiRequest(String reqMethod, Object reqParam, Long reqOrgId) {
        this.reqMethod = reqMethod;
        this.reqParam = reqParam;
        this.reqOrgId = reqOrgId;
    }

    public String getReqMethod() {
        return reqMethod;
    }

    public Object getReqParam() {
        return reqParam;
    }

    public Long getReqOrgId() {
        return reqOrgId;
    }
}
