/* Stand-in for the kd.bos platform: the per-thread request context. */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String tenantId;
    private String accountId;
    private String userId;
    private String userName;
    private long orgId;
    private String traceId;
    private String clientFullContextPath;

    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            CURRENT.set(rc);
        }
        return rc;
    }

    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    /** Copies the given context and installs the copy on the current thread. */
    public static RequestContext copyAndSet(RequestContext rc) {
        RequestContext copy = new RequestContext();
        if (rc != null) {
            copy.tenantId = rc.tenantId;
            copy.accountId = rc.accountId;
            copy.userId = rc.userId;
            copy.userName = rc.userName;
            copy.orgId = rc.orgId;
            copy.traceId = rc.traceId;
            copy.clientFullContextPath = rc.clientFullContextPath;
        }
        CURRENT.set(copy);
        return copy;
    }

    /** Returns a copy; the copy is also installed on the current thread, as callers expect. */
    public static RequestContext copy(RequestContext rc) {
        return copyAndSet(rc);
    }

    public long getCurrUserId() {
        return userId == null || userId.trim().isEmpty() ? 0L : Long.parseLong(userId.trim());
    }

    public String getTraceId() {
        if (traceId == null) {
            traceId = UUID.randomUUID().toString().replace("-", "");
        }
        return traceId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String clientFullContextPath) {
        this.clientFullContextPath = clientFullContextPath;
    }
}
