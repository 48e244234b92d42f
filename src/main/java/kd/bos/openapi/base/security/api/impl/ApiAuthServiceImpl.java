/*
 * Implements the platform's ApiAuthService. `auth` picks an AuthCheckService by the request's auth
 * type from AuthHandleServiceFactory and returns its result, turning any exception into a failed
 * AuthResult that carries the traceId. `generateJWTToken` asks the same factory for the JWT
 * checker and delegates to it. `checkIP` validates the request fields, resolves the third-party
 * app id, loads its IP-limit model and checks the client IP against the IPv4 or IPv6 white list.
 * Request and result logging happens only while `ApiSecurityFactory` reports the security log as
 * open.
 */
package kd.bos.openapi.base.security.api.impl;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.acl.ApilAclManager;
import kd.bos.openapi.base.acl.IplimitManager;
import kd.bos.openapi.base.model.IpinfoModel;
import kd.bos.openapi.base.security.auth.AuthCheckService;
import kd.bos.openapi.base.security.auth.impl.AuthHandleServiceFactory;
import kd.bos.openapi.base.security.auth.impl.JwtAuthCheckServiceImpl;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.IpTypeEnum;
import kd.bos.openapi.common.util.IPWhiteListUtil;
import kd.bos.openapi.common.util.OpenJsonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.service.authorize.ApiAuthService;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.ApiIpInfo;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.service.authorize.model.AuthTypeEnum;
import kd.bos.service.authorize.model.JwtInfo;

/**
 * 鉴权接口，身份验签接口服务实现
 */
public class ApiAuthServiceImpl implements ApiAuthService {

    private static final Log log = LogFactory.getLog(ApiAuthServiceImpl.class);

    @Override
    public AuthResult auth(AuthInfo authInfo) {
        // Every path assigns `authResult`, because exceptions from the factory or the checker are
        // caught and converted, so `auth` itself does not throw for them.
        AuthResult authResult = null;
        try {
            if (ApiSecurityFactory.isSecurityLogOpen()) {
                log.info("--------ApiAuthServiceImpl traceId:" + RequestContext.get().getTraceId());
                logInfo(authInfo);
            }

            AuthCheckService authCheckService = AuthHandleServiceFactory.getInstance(authInfo.getAuthType());
            authResult = authCheckService.doAuthCheck(authInfo);
        } catch (Exception e) {
            String msg = "traceId:" + RequestContext.get().getTraceId() + " auth error:" + e.getMessage();
            log.error(msg, e);
            authResult = AuthResult.fail(msg);
        }
        // The result is logged for both successful checks and caught failures, since this runs
        // after the try block.
        if (ApiSecurityFactory.isSecurityLogOpen()) {
            log.info("--------ApiAuthServiceImpl traceId:" + RequestContext.get().getTraceId() + " auth result:" + JSON.toJSONString(authResult));
        }
        return authResult;
    }

    /**
     * A null `authInfo` only skips this log; `auth` then fails at `getAuthType` inside the try
     * block and returns a fail result.
     */
    private void logInfo(AuthInfo authInfo) {
        if (authInfo == null) {
            return;
        }
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("--------params:");
        logBuilder.append(" accountId:").append(authInfo.getAccountId());
        logBuilder.append(" tenantId:").append(authInfo.getTenantId());
        logBuilder.append(" authType:").append(authInfo.getAuthType());
        logBuilder.append(" thirdAppNumber:").append(authInfo.getThirdAppNumber());
        logBuilder.append(" thirdAppId:").append(authInfo.getThirdId());
        logBuilder.append(" signInfo:").append(OpenJsonUtil.toJson(authInfo.getSignInfo()));

        log.info(logBuilder.toString());
    }

    @Override
    public <T> String generateJWTToken(JwtInfo<T> jwtInfo) {
        // If the factory returns anything other than JwtAuthCheckServiceImpl for the JWT type, an
        // HTTP_INTERNAL_ERROR OpenApiException is thrown instead of returning a token.
        AuthCheckService authCheckService = AuthHandleServiceFactory.getInstance(AuthTypeEnum.AUTH_JWT.getId());
        if (authCheckService instanceof JwtAuthCheckServiceImpl) {
            JwtAuthCheckServiceImpl jwtAuthCheckService = (JwtAuthCheckServiceImpl) authCheckService;
            return jwtAuthCheckService.generateJWTToken(jwtInfo);
        }

        throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, "the authCheckService is not jwtAuthService.");
    }

    @Override
    public ApiCommonResult checkIP(ApiIpInfo apiIpInfo){
        // Bad or missing input is reported as a fail result, while a disallowed IP or an
        // unrecognized IP type throws HTTP_FORBIDDEN, so callers must handle both channels.
        if(apiIpInfo == null){
            return ApiCommonResult.getFailResult(ApiErrorCode.Data_Invalid.getStatusCode(),ResManager.loadKDString("非法参数","ApiAuthServiceImpl_0",
                ResSystemType.BASE.getType()));
        }
        String ip = apiIpInfo.getIp();
        // Local addresses are accepted before any other field is checked, so a local call needs no
        // app number or account. The match is exact, so a comma-separated list that merely
        // contains a local address goes on to the full check.
        if(IPWhiteListUtil.LOCAL_IP_127.equals(ip) || IPWhiteListUtil.LOCAL_IP.equals(ip)) {
            return ApiCommonResult.getSuccessResult("0", ResManager.loadKDString("本地开发直接返回", "ApiAuthServiceImpl_1",
                ResSystemType.BASE.getType()));
        }
        if(StringUtil.isEmpty(ip)){
            return ApiCommonResult.getFailResult(ApiErrorCode.Data_Invalid.getStatusCode(),String.format(ResManager.loadKDString("%s 参数为空","ApiAuthServiceImpl_2",
                ResSystemType.BASE.getType()),"IP"));
        }
        if(StringUtil.isEmpty(apiIpInfo.getThirdAppNumber())){
            return ApiCommonResult.getFailResult(ApiErrorCode.Data_Invalid.getStatusCode(),String.format(ResManager.loadKDString("%s 参数为空","ApiAuthServiceImpl_2",
                ResSystemType.BASE.getType()),"thirdAppNumber"));
        }
        if(StringUtil.isEmpty(apiIpInfo.getAccountId())){
            return ApiCommonResult.getFailResult(ApiErrorCode.Data_Invalid.getStatusCode(),String.format(ResManager.loadKDString("%s 参数为空","ApiAuthServiceImpl_2",
                    ResSystemType.BASE.getType()),"accountId"));
        }
        Long thirdId = ApilAclManager.getThirdIdByNum(apiIpInfo.getThirdAppNumber(),apiIpInfo.getAccountId());
        // Both null and 0 are treated as no matching third-party app.
        if(thirdId == null || thirdId == 0L){
            return ApiCommonResult.getFailResult(ApiErrorCode.Data_Invalid.getStatusCode(),String.format(ResManager.loadKDString("根据第三方应用编码：%1$s 和数据中心：%2$s 找不到第三方应用，请检查。","ApiAuthServiceImpl_3",
                ResSystemType.BASE.getType()),apiIpInfo.getThirdAppNumber(),apiIpInfo.getAccountId()));
        }

        // The model is looked up by the app id as a string plus the account id; when it reports
        // no-limit access, the white-list checks are skipped entirely.
        IpinfoModel model = IplimitManager.getIpInfoModelFromCacheByAccountId(thirdId.toString(), apiIpInfo.getAccountId());
        if(!model.isNoLimitAccess()){
            boolean result = false;
            // The type is decided on the whole header value, which may be a comma-separated list;
            // a type that is neither IPv4 nor IPv6 throws.
            IpTypeEnum ipType = IPWhiteListUtil.getIpType(ip);
            if (IpTypeEnum.IPV4 == ipType) {
                result = checkClientIpValid(model, ip);
            } else if (IpTypeEnum.IPV6 == ipType){
                result = checkClientIpv6Valid(model, ip);
            } else {
                throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, "invalid ipType for ip:" + ip);
            }
            if (!result) {
                String ipNote = ip;
                // Occurrences of LOCAL_IP_127 are removed from the text reported in the forbidden
                // message.
                if (ip.contains(IPWhiteListUtil.LOCAL_IP_127)) {
                    ipNote = ip.replaceAll(IPWhiteListUtil.LOCAL_IP_127, "");
                }
                throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, String.format("Client's IP: %s is not in white IP list", ipNote));
            }
        }
        return ApiCommonResult.getSuccessResult("0", "OK");
    }

    /**
     * Splits the value on commas, trims each entry and skips empty and LOCAL_IP_127 entries. It
     * returns true as soon as one entry matches `model.getMapList()`; for "a, b" it checks "a",
     * then "b".
     */
    private boolean checkClientIpValid(final IpinfoModel model,final String ip) {
        boolean result = false;
        String[] ips = ip.split(",");
        if (ips != null && ips.length > 0) {
            for (String ipstr : ips) {
                if(StringUtil.isEmpty(ipstr)){
                    continue;
                }
                if(IPWhiteListUtil.LOCAL_IP_127.equals(ipstr.trim())){
                    continue;
                }
                result = IPWhiteListUtil.checkIp(ipstr.trim(), model.getMapList());
                if(result){
                    return result;
                }
            }
        }

        return result;
    }


    /**
     * Only the first comma-separated entry is checked, against `getMapIPv6WhiteList`; if that
     * entry is empty or equals LOCAL_IP_127 the result stays false.
     */
    private boolean checkClientIpv6Valid(final IpinfoModel model, final String ip) {
        boolean result = false;
        String[] ips = ip.split(",");
        if (ips != null && ips.length > 0) {
            String ipStr = ips[0];
            if(StringUtil.isNotEmpty(ipStr) && !IPWhiteListUtil.LOCAL_IP_127.equals(ipStr.trim())){
                result = IPWhiteListUtil.checkIpv6(ipStr.trim(), model.getMapIPv6WhiteList());
            }
        }

        return result;
    }

}
