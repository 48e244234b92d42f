/*
 * One way of authenticating a request, chosen by its auth type: it returns the successful result or
 * throws when the request is refused.
 */
package kd.bos.openapi.base.security.auth;

import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;

public interface AuthCheckService {

    AuthResult doAuthCheck(AuthInfo authInfo);
}
