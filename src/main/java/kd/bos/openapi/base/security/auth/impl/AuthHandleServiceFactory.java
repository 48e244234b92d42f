/*
 * Hands out the AuthCheckService for an auth type id (AuthTypeEnum): one instance per type; an
 * unknown type is refused.
 */
package kd.bos.openapi.base.security.auth.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.openapi.base.security.auth.AuthCheckService;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.service.authorize.model.AuthTypeEnum;

public class AuthHandleServiceFactory {

    private static final Map<String, AuthCheckService> SERVICES = new HashMap<>();

    static {
        SERVICES.put(AuthTypeEnum.AUTH_JWT.getId(), new JwtAuthCheckServiceImpl());
    }

    public static AuthCheckService getInstance(String authType) {
        AuthCheckService service = SERVICES.get(authType);
        if (service == null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "unsupported authType:" + authType);
        }
        return service;
    }
}
