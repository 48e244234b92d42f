// Stand-in for the host platform: binds an account's tenant and account ids to the current thread.
package kd.bos.db;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;

public class RequestContextInfo {
    private final String tenantId;
    private final String accountId;

    public RequestContextInfo(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    /** Installs a context for the account on this thread; closing it puts back the one it replaced. */
    public AutoCloseable setupThreadRequestContext() {
        RequestContext previous = RequestContext.get();
        RequestContext ctx = previous == null ? RequestContext.create(true) : previous.copy();
        ctx.setTenantId(tenantId);
        ctx.setTenantCode(tenantId);
        ctx.setAccountId(accountId);
        RequestContextCreator.restoreForMQ(ctx);
        return () -> RequestContextCreator.restoreForMQ(previous);
    }
}
