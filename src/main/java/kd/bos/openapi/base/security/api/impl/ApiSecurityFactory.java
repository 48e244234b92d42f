/*
 * Security settings of the authentication service: whether the current tenant's security log is
 * open.
 */
package kd.bos.openapi.base.security.api.impl;

import kd.bos.context.RequestContext;
import kd.bos.openapi.common.util.McConfigUtil;

public class ApiSecurityFactory {

    public static boolean isSecurityLogOpen() {
        return McConfigUtil.isSecurityLogOpen(RequestContext.get().getTenantId());
    }
}
