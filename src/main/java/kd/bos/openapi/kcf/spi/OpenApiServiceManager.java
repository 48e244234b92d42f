/*
 * Hands out the services of the open-API gateway. The gateway service checks a request's client IP
 * against its third-party app's white list through ApiAuthServiceImpl.checkIP, after finding the
 * app's number by its id; a check that does not succeed refuses the request with HTTP_FORBIDDEN.
 */
package kd.bos.openapi.kcf.spi;

import kd.bos.openapi.base.security.api.impl.ApiAuthServiceImpl;
import kd.bos.openapi.base.util.ThirdAppSecurityUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.security.model.ApiIpInfoDto;
import kd.bos.service.authorize.ApiAuthService;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.ApiIpInfo;

public class OpenApiServiceManager {

    private static final ApiGateService API_GATE_SERVICE = new ApiGateService(new ApiAuthServiceImpl());

    public static ApiGateService getApiGateService() {
        return API_GATE_SERVICE;
    }

    public static class ApiGateService {

        private final ApiAuthService apiAuthService;

        ApiGateService(ApiAuthService apiAuthService) {
            this.apiAuthService = apiAuthService;
        }

        public void checkIP(ApiIpInfoDto apiIpInfoDto) {
            ApiIpInfo apiIpInfo = new ApiIpInfo();
            apiIpInfo.setIp(apiIpInfoDto.getIp());
            apiIpInfo.setAccountId(apiIpInfoDto.getAccountId());
            apiIpInfo.setThirdAppNumber(ThirdAppSecurityUtil.getThirdNumById(apiIpInfoDto.getThirdId()));
            ApiCommonResult result = apiAuthService.checkIP(apiIpInfo);
            if (!result.isSuccess()) {
                throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, result.getMessage());
            }
        }
    }
}
