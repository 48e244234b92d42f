// Stand-in for the host platform: the authentication service the API gateway calls for each request.
package kd.bos.service.authorize;

import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.ApiIpInfo;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.service.authorize.model.JwtInfo;

public interface ApiAuthService {
    AuthResult auth(AuthInfo authInfo);

    <T> String generateJWTToken(JwtInfo<T> jwtInfo);

    ApiCommonResult checkIP(ApiIpInfo apiIpInfo);
}
