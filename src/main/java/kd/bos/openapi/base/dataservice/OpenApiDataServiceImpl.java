/*
 * Resolves the cached configuration of an open API from its request URL, including URLs that only
 * match a path-variable template, and enforces access rules: client IP, the third-party app's
 * status and grants, anonymous access, and per-user permissions for custom v2 APIs. It also writes
 * per-call operation logs and usage statistics, reads system parameters from a fixed whitelist,
 * and detects repeated requests using a distributed cache guarded by a distributed lock.
 * Request-scoped values such as the third-party app id, user id, tenant, account and trace id are
 * read from RequestContext, so every method expects that context to be set for the current thread.
 * The three-argument checkThirdACL uses the OpenApiData built by getOpenApiData for the custom-API
 * permission check and the per-API grant check. Token-like JSON fields in logged requests are
 * masked by one precompiled regex.
 */
package kd.bos.openapi.base.dataservice;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.dlock.DLock;
import kd.bos.entity.param.AppParam;
import kd.bos.id.ID;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.format.Format;
import kd.bos.isc.util.misc.Json;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.openapi.base.acl.ApilAclManager;
import kd.bos.openapi.base.acl.ThirdAclExtManager;
import kd.bos.openapi.base.model.ApiAclInfoModel;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.base.model.AppAclModel;
import kd.bos.openapi.base.model.ThirdAppAclModel;
import kd.bos.openapi.base.script.OpenApiScriptUtil;
import kd.bos.openapi.base.statdata.ApiStatService;
import kd.bos.openapi.base.util.ApiUriModelCacheUtil;
import kd.bos.openapi.base.util.CommonConfigUtil;
import kd.bos.openapi.base.util.DistributeCacheUtil;
import kd.bos.openapi.base.util.LocalCacheUtil;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.ConfigConstant;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.constant.Version;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.ApiUriModel;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.model.OpenApiLogModel;
import kd.bos.openapi.common.model.OpenApiStatModel;
import kd.bos.openapi.common.spi.OpenApiDataService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.CommonDateUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.McConfigUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.spi.OpenApiServiceManager;
import kd.bos.openapi.security.model.ApiIpInfoDto;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.session.SystemPropertyUtils;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

public class OpenApiDataServiceImpl implements OpenApiDataService {

    private static final Log log = LogFactory.getLog(OpenApiDataServiceImpl.class);
    private static final String BOS_OPEN_ACTION = "bos-open-action";
    private static final String TRUE = "true";
    private static final String FALSE = "false";
    private static final String NULL = "null";
    private static final String COMMA = ",";
    /**
     * URL prefix that marks v2 APIs. Only v2 URLs are rejected when disabled, limited by the app's
     * enable date range, and subject to the custom-API permission check.
     */
    private static final String V2 = "/v2/";
    /**
     * Repeat-request window in milliseconds. It is used both as the cache TTL and as the age
     * limit: a stored timestamp younger than 30 000 ms marks a duplicate.
     */
    private static final int REP_TIMEOUT = 30 * 1000;

    private static final String MASK = "***";
    /**
     * Keys are lower case, but the pattern built from them is case-insensitive, so "AccessToken"
     * or "JWT" in a payload is masked too.
     */
    private static final List<String> SENSITIVE_KEYS = Arrays.asList("accesstoken",
            "access_token","jwt", "openapisign", "x-acgw-identity", "cookie");
    private static final Pattern PATTERN;

    static {
        // The lookbehind needs the exact text "key":" with no space after the colon, and the match
        // runs up to the next double quote. For example, {"jwt":"abc.def"} becomes {"jwt":"***"},
        // while "jwt": "abc" and numeric values are left as they are.
        String pattern = "(?i)(?<=\"("+String.join("|", SENSITIVE_KEYS)+")\":\")[^\"]*";
        PATTERN = Pattern.compile(pattern);
    }


    /**
     * @param url
     * @return {@link OpenApiData}
     * @Description:根据接口的url地址，获取接口配置的OpenApiData
     */
    public OpenApiData getOpenApiData(String url) {
        // realUri starts as the raw URL and is replaced only by a matching template's URI. A raw
        // URL that is already cached skips the template search and the database query inside it.
        String realUri = url;
        ApiUriModel apiUriModel = null;
        ApiModel apiCacheData = OpenApiDataUtil.getApiModelFromOnlyCache(url);
        if (apiCacheData == null) {
            // The search runs only on a cache miss, so a concrete URL such as one ending in an id
            // segment can resolve to its path-variable template.
            apiUriModel = getPathVariableApiUriModel(url);
            if (apiUriModel != null) {
                realUri = apiUriModel.getApiUri();
            }
        }
        // Looks up by the template URI when one matched, otherwise by the original URL.
        ApiModel apiModel = OpenApiDataUtil.getApiModelFromCache(realUri);

        // A new OpenApiData is built on every call, field by field from the ApiModel. The cached
        // model object itself is never returned to callers.
        OpenApiData openApiData = new OpenApiData();
        openApiData.setApiId(apiModel.getId());
        openApiData.setApiNumber(apiModel.getNumber());
        openApiData.setAppId(apiModel.getAppId());
        openApiData.setAppRealId(apiModel.getAppRealId());
        openApiData.setCloudId(apiModel.getCloudId());
        openApiData.setUrl(apiModel.getUrl());
        openApiData.setApiServiceType(apiModel.getApiServiceType());
        openApiData.setHttpMethod(apiModel.getHttpMethod());
        openApiData.setBizObject(apiModel.getBizObject());
        openApiData.setPermItemId(apiModel.getPermItemId());
        openApiData.setPermItemName(apiModel.getPermItemName());
        openApiData.setOnlyThirdAppAuth(apiModel.isOnlyThirdAppAuth());
        openApiData.setAllowGuest(apiModel.isAllowGuest());

        /**反射相关属性*/
        openApiData.setClassName(apiModel.getClassName());
        openApiData.setMethodName(apiModel.getMethodName());
        openApiData.setNamespace(apiModel.getNamespace());
        openApiData.setWsInputParam(apiModel.getWsInputParam());
        openApiData.setWsOutputParam(apiModel.getWsOutputParam());
        openApiData.setOutParaWithoutStatus(apiModel.isOutParaWithoutStatus());

        /**自定义接口类型*/
        openApiData.setApiDefType(apiModel.getApiDefType());
        openApiData.setApiOperationType(apiModel.getOperation());
        openApiData.setWsMethodName(apiModel.getWsMethodName());

        openApiData.setDyObjResult(apiModel.isDyObjResult());
        openApiData.setDesensitize(apiModel.isDesensitize());
        openApiData.setAsync(apiModel.isAsync());
        openApiData.setCheckRepeatReq(apiModel.isCheckRepeatReq());
        openApiData.setDefaultHeaders(apiModel.getDefaultHeaders());
        openApiData.setDeserializerPlugin(apiModel.getApiDeserializerPlugin());
        openApiData.setSerializerPlugin(apiModel.getApiSerializerPlugin());

        // Stays null when the raw URL was cached or no template matched, which tells later code
        // that the URL had no path variables.
        openApiData.setApiUriModel(apiUriModel);
        openApiData.setMuliLang(apiModel.isMuliLang());
        openApiData.setSupportsMultipleTimeZone(apiModel.getSupportsMultipleTimeZone());
        openApiData.setInDigestTemplate(apiModel.getInDigestTemplate());
        openApiData.setOutDigestTemplate(apiModel.getOutDigestTemplate());

        openApiData.setApiName(apiModel.getName());
        openApiData.setApiNameML(apiModel.getNameML());
        openApiData.setPlugintype(apiModel.getPlugintype());
        openApiData.setSaveopNeedCheckPerm(apiModel.isSaveopNeedCheckPerm());
        openApiData.setPluginOriginTypeMap(apiModel.getPluginOriginTypeMap());
        openApiData.setLogLevel(apiModel.getLogLevel());
        openApiData.setOptionsMap(apiModel.getOptionsMap());
        return openApiData;
    }

    /**
     * @param url
     * @return {@link ApiUriModel}
     * @Description:获取url中有path variable类型URL对应的ApiUriModel
     */
    private static ApiUriModel getPathVariableApiUriModel(String url) {
        // Templates are searched only when no v2 row in openapi_apilist has this exact urlformat,
        // so an exact registration always wins over a path-variable template.
        if (!QueryServiceHelper.exists("openapi_apilist",
                QFilterUtil.builder().put("urlformat", "=", url)
                        .put(Version.VERSION, "=", Version.TWO.getVer()).build())) {
            // The slash count is compared before the regex-style isMatch. For "/v2/a/b/1" it is 4,
            // so only templates with four slashes are tested.
            int wordCount = StringUtils.countMatches(url, '/');
            // findFirst returns the first match in the iteration order of the map from
            // getAllApiUriModelCache, which decides the winner when several templates match.
            Optional<Map.Entry<String, ApiUriModel>> optional = ApiUriModelCacheUtil.getAllApiUriModelCache().entrySet()
                    .stream().filter(it -> it.getValue().isPathVariable() && it.getValue().getWordCount() == wordCount
                            && it.getValue().isMatch(url))
                    .findFirst();
            if (optional.isPresent()) {
                return optional.get().getValue();
            }
        }
        return null;
    }

    /**
     * @param url
     * @return {@link Set<String>}
     * @Description:获取API入参「表格集合」类型标记配置的接口参数是否为集合
     */
    public Set<String> getReqMulValParams(String url) {
        // Returns null, not an empty set, when no model is cached for the URL, so callers must
        // check for null.
        ApiModel apiModel = OpenApiDataUtil.getApiModelFromCache(url);
        if (apiModel != null) {
            return apiModel.getReqMulValParams();
        }
        return null;
    }

    public OpenApiData getOpenApiOldData(Map<String, String> params) {
        return OpenApiDataUtil.getApiOldModelFromCache(params);
    }

    /**
     * @Description:检查接口访问的客户端IP是否被允许
     */
    @Override
    public void checkClientIP() {
        // The IP is logged only when the tenant's security log switch is on. The IP check below
        // runs either way.
        String ip = RequestContext.get().getLoginIP();
        if (McConfigUtil.isSecurityLogOpen(RequestContext.get().getTenantId())) {
            log.info(String.format("clientIP:%s", ip));
        }
        String thirdId = RequestContext.get().getApi3rdAppId();
        // Requests without a third-party app id, or whose id is the text "null" in any case, are
        // not IP-restricted.
        if (StringUtil.isEmpty(thirdId) || NULL.equalsIgnoreCase(thirdId)) {
            return;
        }
        if ("Anonymous".equalsIgnoreCase(thirdId)) {//匿名访问不做限制
            return;
        }
        ApiIpInfoDto apiIpInfoDto = new ApiIpInfoDto();
        apiIpInfoDto.setIp(ip);
        // Any id other than the skipped forms must be numeric; otherwise parseLong throws
        // NumberFormatException before the gateway check runs.
        apiIpInfoDto.setThirdId(Long.parseLong(thirdId));
        apiIpInfoDto.setAccountId(RequestContext.get().getAccountId());
        // Whether the IP is allowed is decided entirely by the gateway service's checkIP for this
        // IP, app and account.
        OpenApiServiceManager.getApiGateService().checkIP(apiIpInfoDto);
    }

    /**
     * @param accessUrl
     * @Description:第三方应用权限校验
     */
    public void checkThirdACL(String accessUrl) {
        // With null options, SDK calls get no bypass of the third-party-app requirement. With a
        // null OpenApiData, the custom-API permission check is skipped.
        checkThirdACL(accessUrl, null);
    }

    /**
     * @param accessUrl,options
     * @Description:第三方应用权限校验
     */
    public void checkThirdACL(String accessUrl, Map<String, Object> options) {
        checkThirdACL(accessUrl, options, null);
    }

    /**
     * @param accessUrl, options, openApiData
     * @Description:第三方应用权限校验
     */
    public void checkThirdACL(String accessUrl, Map<String, Object> options, OpenApiData openApiData) {
        // Checks run in a fixed order and each failure throws OpenApiException with
        // HTTP_FORBIDDEN: custom-API permission, anonymous user, API existence and enabled state,
        // then, when an app id is present, app access, date range, runtime app, anonymous
        // shortcut, agency user and API grant.
        String thirdId = RequestContext.get().getApi3rdAppId();
        ApiAclInfoModel currentApi = ApilAclManager.getApiAclModelFromCache(accessUrl);
        // This runs before the null check on currentApi, because checkV2CustomApiPermission skips
        // only non-v2 APIs that are known.
        checkV2CustomApiPermission(currentApi, openApiData);
        // A user id of -1 is the anonymous user. Here the anonymous flag is read per tenant
        // through SystemPropertyUtils, while the later shortcut reads it from the JVM system
        // properties.
        if (RequestContext.get().getCurrUserId() == -1) {
            String loginApiSupportAnonymous = SystemPropertyUtils.getProptyByTenant("login_api_support_anonymous",
                    RequestContext.get().getTenantId());
            // accessUrl的api不支持匿名访问且当前上下文userId为匿名用户（-1），异常提醒
            if (!ApilAclManager.checkApiAnonymousAccess(currentApi, TRUE.equalsIgnoreCase(loginApiSupportAnonymous))) {
                String failMessage = String.format(ResManager.loadKDString("接口禁止匿名访问",
                        "OpenApiDataServiceImpl_0",
                        ResSystemType.BASE.getType()), currentApi.getUrl());
                throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, failMessage);
            }
        }
        //不存在或者被禁止访问的url，抛出异常
        if (currentApi == null || (currentApi != null && !ApilAclManager.checkApiEnable(currentApi)
                && currentApi.getUrl().startsWith(V2))) {
            String failMessage = ResManager.loadKDString("该接口不存在或者被禁止访问。", "OpenApiDataServiceImpl_8",
                    ResSystemType.BASE.getType());
            throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, failMessage);
        }
        //未携带第三方应用标识时，校验接口是否必须第三方应用授权
        if (thirdId == null || thirdId.isEmpty() || NULL.equals(thirdId)) {
            log.info(String.format("WebApi_log open3rdappsApiCanUsed_1 return true api3rdAppId:%s", thirdId));
            // sdk调用时放开第三方应用授权校验
            boolean isSdkInvoker = options != null && "MockHttpServletRequest".equals(options.get("httpRequest"));
            if (currentApi.isOnlyThirdAppAuth() && !isSdkInvoker) {
                String failMessage = String.format(ResManager.loadKDString("该接口需要第三方应用授权",
                        "OpenApiDataServiceImpl_1",
                        ResSystemType.BASE.getType()), currentApi.getUrl());
                throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, failMessage);
            }
            return;
        }

        // App-level rules come from two cached models: the calling third-party app, keyed by its
        // id, and the runtime app that owns the API, keyed by the API's app id.
        ThirdAppAclModel appAclModel = ApilAclManager.getThirdAppAclInfoModelFromCache(thirdId);
        AppAclModel appModel = ApilAclManager.getAppAclInfoModelFromCache(currentApi.getAppId());
        //第三方应用不可用
        if (!appAclModel.isAppAccess()) {
            String failMessage = String.format(ResManager.loadKDString("该第三方应用-%s已被禁止访问",
                    "OpenApiDataServiceImpl_5",
                    ResSystemType.BASE.getType()), appAclModel.getThirdAppCode());
            throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, failMessage);
        }
        //第三方应用未在启用或停用时间范围内且url为/v2/路径时抛错提示
        if (!ApilAclManager.checkAppEnableDateRange(appAclModel) && currentApi.getUrl().startsWith(V2)) {
            String failMessage = String.format(ResManager.loadKDString(
                    "当前第三方应用不在启用时间范围内, enableDate: %1$s, stopDate: %2$s",
                    "OpenApiDataServiceImpl_3",
                    ResSystemType.BASE.getType()), CommonDateUtil.dateConvertString(appAclModel.getLastEnableTime()),
                    CommonDateUtil.dateConvertString(appAclModel.getLastStopTime()));
            throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, failMessage);
        }
        //接口运行时应用被禁止访问时抛错
        if (!ApilAclManager.checkAppAclModel(accessUrl, appModel)) {
            String failMessage = String.format(ResManager.loadKDString("该接口运行时应用-%s已被禁止访问",
                    "OpenApiDataServiceImpl_6",
                    ResSystemType.BASE.getType()), appModel.getAppName());
            throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, failMessage);
        }
        // Read from JVM system properties, not from the per-tenant property used for the
        // anonymous-user check above.
        String loginApiSupportAnonymous = System.getProperty("login_api_support_anonymous");
        // 接口允许匿名访问时直接放行
        if (ApilAclManager.checkApiAnonymousAccess(currentApi, TRUE.equalsIgnoreCase(loginApiSupportAnonymous))) {
            return;
        }
        boolean isAgencyUser = appAclModel.isAgencyUser();
        //代理用户校验
        if (isAgencyUser && !ApilAclManager.checkAgencyUser(appAclModel, RequestContext.get().getCurrUserId())) {
            throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN,
                    ResManager.loadKDString("该用户不是此第三方应用的代理用户，请检查第三方应用配置。",
                            "OpenApiDataServiceImpl_2",
                            ResSystemType.BASE.getType()));
        }
        //授权策略允许所有api
        if (appAclModel.isAllowAllApi()) {
            return;
        }
        //授权策略为自定义关联接口,则需要判断关联
        if (!appAclModel.apiAuthIdsContains(openApiData != null ? openApiData.getApiId() : Long.valueOf(currentApi.getApiServiceId()))
                && !ThirdAclExtManager.checkAcl(thirdId, currentApi.getApiServiceId(), RequestContext.get().getAccountId())) {
            String failMessage = String.format(ResManager.loadKDString("该第三方应用-%s没有此接口访问权限",
                    "OpenApiDataServiceImpl_7",
                    ResSystemType.BASE.getType()), appAclModel.getThirdAppCode());
            throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, failMessage);
        }
    }

    /**
     * Permission is checked only when OpenApiData is given, the API is v2 or unknown, and its
     * service type is CUSTOM, SCRIPT or CUSTSERVLET. All other types return without a check.
     */
    private void checkV2CustomApiPermission(ApiAclInfoModel currentApi, OpenApiData openApiData) {
        if (openApiData == null) {
            return;
        }
        if (currentApi != null && !currentApi.getUrl().startsWith(V2)) {
            return;
        }
        ApiServiceType apiServiceType = openApiData.getApiServiceType();
        if (apiServiceType != ApiServiceType.CUSTOM && apiServiceType != ApiServiceType.SCRIPT
                && apiServiceType != ApiServiceType.CUSTSERVLET) {
            return;
        }
        checkPermission(openApiData);
    }

    private void checkPermission(OpenApiData openApiData) {
        String appId = D.s(openApiData.getAppId());
        String entityNum = D.s(openApiData.getBizObject());
        String permItemId = D.s(openApiData.getPermItemId());
        // If any of app id, business object or permission item is null after conversion, no
        // permission check is made.
        if (appId == null || entityNum == null || permItemId == null) {
            return;
        }
        long currUserId = RequestContext.get().getCurrUserId();
        // The check covers the current request user, the API's app, its business object and its
        // configured permission item.
        boolean hasPerm = PermissionServiceHelper.checkPermission(currUserId, appId, entityNum, permItemId);
        if (!hasPerm) {
            String mes = String.format(ResManager.loadKDString("当前用户无实体%1$s的%2$s权限,用户id:%3$s。",
                    "OpenApiDataServiceImpl_9",
                    ResSystemType.BASE.getType()), entityNum, openApiData.getPermItemName(), currUserId);

            throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, mes);
        }
    }

    /**
     * @param reqUrl, logModel
     * @Description:记录接口调用日志
     */
    public void writeApiOperationLog(String reqUrl, OpenApiLogModel logModel) {
        // Full copies of request and response are kept before truncation, so digests and the
        // detail record can see the whole payload.
        String responseFull = "";
        String requestFull = "";
        // APIs matched by isIgnoreLog produce neither this log nor statistics.
        if (isIgnoreLog(logModel.getApiNumber())) {
            return;
        }
        String bizObject = logModel.getBizObject();
        // Every stored field is cut to a fixed length: 50 characters for short names and codes,
        // 200 for the URL, and 1600 for request, response and error message.
        if (bizObject != null && bizObject.length() > 50) { // 取前50个字符
            bizObject = bizObject.substring(0, 50);
        }
        int maxLength = 1600;// 日志字段的最大长度
        String response = logModel.getResponse();
        responseFull = response;
        if (response != null && response.length() > maxLength) {
            response = response.substring(0, maxLength);
        }
        String request = logModel.getRequest();
        //签名认证的接口需要从缓存里获取完整的请求参数
        if (logModel.isSignAuth()) {
            request = DistributeCacheUtil.getCacheByKey("SignAuthRequestCache", RequestContext.get().getTraceId(),
                    RequestContext.get().getAccountId());
            DistributeCacheUtil.removeCacheByKey("SignAuthRequestCache", RequestContext.get().getTraceId(),
                    RequestContext.get().getAccountId());
        }
        requestFull = request;
        if (request != null && request.length() > maxLength) {
            request = request.substring(0, maxLength);
        }
        String errMsg = logModel.getErrMsg();
        if (errMsg != null && errMsg.length() > maxLength) {
            errMsg = errMsg.substring(0, maxLength);
        }
        if (reqUrl != null && reqUrl.length() > 200) {
            reqUrl = reqUrl.substring(0, 200);
        }
        // A call with no API number, for example one that matched no API, is logged under the
        // number "404".
        String apiNumber = StringUtil.isEmpty(logModel.getApiNumber()) ? "404" : logModel.getApiNumber();
        if (apiNumber != null && apiNumber.length() > 50) {
            apiNumber = apiNumber.substring(0, 50);
        }
        // Masking runs after the 1600-character cut. A value cut short still gets masked, because
        // the pattern runs to the end of the string when no closing quote remains. A null request
        // becomes an empty string here.
        request = getJsonDataMask(request);
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_data");
        apiLog.set("opdesc", reqUrl);
        String apiLogLevel = logModel.getLogLevel();
        // Request and response bodies are stored only at the "detail" and "full" levels. Other
        // levels keep just metadata, status and error.
        if ("detail".equals(apiLogLevel) || "full".equals(apiLogLevel)) {
            // 详细或完整级别才记录出入参
            apiLog.set("request", request);
            apiLog.set("response", response);
        }
        apiLog.set("errmsg", errMsg);
        apiLog.set("opname", apiNumber);
        String apiName = logModel.getApiName();
        if (apiName != null && apiName.length() > 50) { // 取前50个字符
            apiName = apiName.substring(0, 50);
        }
        apiLog.set("apiname", apiName);
        apiLog.set("status", logModel.isStatus());
        int timeCost = logModel.getTimeCost();
        Date now = new Date();
        // opdate is the start of the call, found by subtracting the cost from now. A cost of 250
        // ms at time 1 000 250 gives 1 000 000.
        apiLog.set("opdate", new Date(now.getTime() - timeCost));
        RequestContext context = RequestContext.get();
        // The third-party app name is stored only when the app id is non-empty and is not the text
        // "null".
        if (StringUtil.isNotEmpty(context.getApi3rdAppId()) && context.getApi3rdAppId() != null
                && !NULL.equalsIgnoreCase(context.getApi3rdAppId())) {
            ThirdAppAclModel appAclModel = ApilAclManager.getThirdAppAclInfoModelFromCache(context.getApi3rdAppId());
            String thirdAppName = appAclModel.getThirdAppCode();
            if (thirdAppName != null && thirdAppName.length() > 50) {
                thirdAppName = thirdAppName.substring(0, 50);
            }
            apiLog.set("thirdappname", thirdAppName);
        }
        String userName = context.getUserName();
        if (userName != null && userName.length() > 50) {
            userName = userName.substring(0, 50);
        }
        apiLog.set("username", userName);
        apiLog.set("userid", context.getCurrUserId());
        String ip = context.getLoginIP();
        if (ip != null && ip.length() > 50) {
            ip = ip.substring(0, 50);
        }
        apiLog.set("ip", ip);
        apiLog.set("cloudname", logModel.getCloudId());
        apiLog.set("appname", logModel.getAppId());
        apiLog.set("bizobject", bizObject);
        apiLog.set("timecost", timeCost);
        apiLog.set("operationtimecost", logModel.getModelTimeCost());
        apiLog.set("apiid", logModel.getApiId());
        apiLog.set("traceid", context.getTraceId());
        apiLog.set("httpstatus", logModel.getHttpStatus());
        apiLog.set("asyncreqid", logModel.getAsyncReqId());
        String errCode = logModel.getErrorCode();
        if (errCode != null && errCode.length() > 50) {
            errCode = errCode.substring(0, 50);
        }
        apiLog.set("errorcode", errCode);
        // The billing flag is also written back into logModel, so the caller's model reflects the
        // value stored in the log.
        boolean isBill = getBillCount();
        logModel.setBill(isBill);
        apiLog.set("isbill", isBill ? "1" : "0");
        // The same id is reused for the detail record below, which links the summary row to its
        // detail row.
        long id = ID.genLongId();
        apiLog.set("id", id);
        // Digests are built from the untruncated request and response. The request used is the
        // sign-auth cached copy when present, and it has not been masked.
        handleDigestLog(logModel.getInDigestTemplate(), requestFull, apiLog, "indigest");
        handleDigestLog(logModel.getOutDigestTemplate(), responseFull, apiLog, "outdigest");

        // The summary row is inserted before the detail row. A failure here propagates, and then
        // no detail row is written.
        LogORM.create().insert(Collections.singletonList(apiLog));
        //完整类型接口，单独记录一次响应日志详情
        if ("full".equalsIgnoreCase(apiLogLevel)) {
            DynamicObject apiFullLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_detail");
            apiFullLog.set("id", id);
            boolean isFullRequestResponseEnabled = false;
            // If reading the parameter fails, the error is logged and the flag stays false, so
            // logging continues with truncated request text.
            try {
                isFullRequestResponseEnabled = D.x(
                        OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("api_record_full_request", FALSE));
            } catch (Exception e) {
                log.error("获取系统参数异常isFullRequestResponseEnabled：{}", e.getMessage(), e);
            }
            boolean apiFullPayloadLog = D.x(McConfigUtil.getPropertyByCurrTenant("api_fullPayloadLog", FALSE));
            // 敏感请求头/令牌字段脱敏后再记录
            String maskedRequestFull = requestFull == null ? null : getJsonDataMask(requestFull);
            // The request is stored in full when either api_fullPayloadLog or
            // api_record_full_request is on, and otherwise cut to 10000 characters. The response
            // depends only on api_fullPayloadLog.
            apiFullLog.set("reqpara_tag", apiFullPayloadLog ? maskedRequestFull
                    : isFullRequestResponseEnabled ? maskedRequestFull : truncateToMaxLength(maskedRequestFull));
            apiFullLog.set("resppara_tag", apiFullPayloadLog ? responseFull : truncateToMaxLength(responseFull));
            apiFullLog.set("opdate", new Date());
            LogORM.create().insert(Collections.singletonList(apiFullLog));
        }
    }

    /**
     * Caps detail-log text at 10000 characters. Null and shorter strings are returned unchanged.
     */
    private static String truncateToMaxLength(String str) {
        if (str != null && str.length() > 10000) {
            return str.substring(0, 10000);
        }
        return str;
    }

    /**
     * 处理出入参摘要记录
     *
     * @param digestTemplate digestTemplate
     * @param reqOrRespJson  reqOrRespJson
     * @param apiLog         apiLog
     * @param entityKey      entityKey
     */
    private void handleDigestLog(String digestTemplate, String reqOrRespJson, DynamicObject apiLog, String entityKey) {
        // Nothing is written for this key unless both the template and the payload are non-empty.
        if (StringUtil.isNotEmpty(digestTemplate) && StringUtil.isNotEmpty(reqOrRespJson)) {
            try {
                // Drops everything up to and including the first newline. "POST /x\n{\"a\":1}"
                // becomes {"a":1}. With no newline, indexOf gives -1, so the whole string is kept.
                String payload = reqOrRespJson.substring(reqOrRespJson.indexOf("\n") + 1).trim();
                Map<String, Object> paramsAsMap;
                // Only text wrapped in braces is parsed as JSON. Anything else, including a JSON
                // array, is parsed as an ampersand-separated query string.
                if (payload.startsWith("{") && payload.endsWith("}")) {
                    paramsAsMap = JSON.parseObject(payload);
                } else {
                    paramsAsMap = getParamsAsMap(payload);
                }
                // The map is written back to JSON text and converted again by Json.toObject, so
                // the template always sees $data in that library's object form.
                String msgData = JacksonUtil.writeValueAsString(paramsAsMap);
                Map<String, Object> ctx = new HashMap<>(1);
                ctx.put("$data", Json.toObject(msgData));
                String translate = null;
                // A template that fails to parse or translate is logged, and translate stays null,
                // so the field is set to null.
                try {
                    translate = Format.parse(digestTemplate, ctx).translate(ctx);
                } catch (Exception e) {
                    log.info("脚本模板语法错误：" + e.getMessage());
                }
                // Digest text is cut to 400 characters.
                apiLog.set(entityKey, translate != null && translate.length() > 400 ? translate.substring(0, 400) : translate);
            } catch (Exception e) {
                // A payload that cannot be parsed leaves the digest field unset instead of failing
                // the log write.
                log.info("出入参格式错误：" + e.getMessage(), entityKey + "-" + reqOrRespJson);
            }
        }
    }

    /**
     * 解析请求参数字符串为参数map
     *
     * @param paramsStr paramsStr
     * @return {@link Map <String,Object>}
     */
    private static Map<String, Object> getParamsAsMap(String paramsStr) {
        // An empty input returns an immutable empty map, which is only read afterwards.
        if (StringUtil.isEmpty(paramsStr)) {
            return Collections.emptyMap();
        }

        String[] split = paramsStr.split("&");
        Map<String, Object> result = new HashMap<>(split.length);

        for (String s : split) {
            // The limit of 2 keeps later '=' characters in the value: "a=b=c" gives key a with
            // value "b=c". Values are not URL-decoded, and a repeated key keeps its last value.
            String[] strings = s.split("=", 2);
            // A bare name such as "flag" is stored with a null value. Empty segments from "&&" are
            // skipped.
            if (strings.length == 1) {
                if (!StringUtil.isEmpty(strings[0])) {
                    result.put(strings[0], null);
                }
                continue;
            }

            // A lone "=" is skipped. "=x" is stored under the empty key, and "a=" stores an empty
            // string.
            if (StringUtil.isEmpty(strings[0]) && StringUtil.isEmpty(strings[1])) {
                continue;
            }

            result.put(strings[0], strings[1]);
        }

        return result;
    }

    /**
     * @param apiId, statModel
     * @Description:记录每个接口的请求量
     */
    public void writeApiStatData(long apiId, OpenApiStatModel statModel) {
        // An apiId of 0 means no API was resolved, so nothing is counted.
        if (apiId == 0 || isIgnoreLog(statModel.getApiNumber())) {
            return;
        }

        // 计量信息
        int billCnt = getBillCount() ? 1 : 0;
        String thirdId = RequestContext.get().getApi3rdAppId();
        long nThirdId = 0L;
        // If the app id cannot be converted, the statistic is still collected, under app id 0.
        try {
            nThirdId = DataUtil.l(thirdId);
        } catch (Exception ignore) {
        }

        // Each call is recorded with its success flag, time cost, billing flag and payload sizes
        // and counts. Aggregation is done by ApiStatService.
        ApiStatService.getInstance().collect(apiId, nThirdId, statModel.isStatus(), statModel.getTimeCost(), billCnt,
                statModel.getRequestSize(), statModel.getResponseSize(), statModel.getEntryRowCount(), statModel.getRowCount(),
                statModel.getColumnCount());
    }

    /**
     * @return {@link boolean}
     * @Description:是否计量
     */
    private boolean getBillCount() {
        // Returns a flag, not a count. It decides the 0 or 1 billing value in statistics and the
        // isbill field in logs.
        return OpenApiDataServiceFactory.getOpenApiBillService().getBillEnabledByApi3rdAppId();
    }

    /**
     * @param key
     *        defaultValue
     * @return {@link String}
     * @Description:获取系统配置参数（带默认值）
     */
    @Override
    public String getSysParameter(String key, String defaultValue) {
        // With a null mcKey, the three-argument form falls back to the key itself as the JVM
        // property name.
        return getSysParameter(key, null, defaultValue);
    }

    /***
     * @description 根据key获取环境属性值 扩展协议属性
     * @return {@link String}
     */
    public String getSysExtPara(String key,String defaultValue) {
        // extpara is read through the whitelisted getSysParameter and is expected in the form
        // "k1=v1;k2=v2".
        String extParaStr = getSysParameter("extpara", null,"");
        // The substring test is only a shortcut. Key "b" is found in "ab=1", but the loop then
        // finds no exact match and returns the default.
        if (StringUtil.isEmpty(extParaStr) || extParaStr.indexOf(key) == -1) {
            return defaultValue;
        }
        String[] entries = extParaStr.trim().split(";");
        for (int i = 0; i < entries.length; i++) {
            String[] keyAndValue = entries[i].split("=");
            // The first entry without exactly one '=' ends the scan with the default, even if the
            // key comes later. Looking up b in "a;b=2" gives the default, and values containing
            // '=' can never be returned.
            if (keyAndValue.length != 2) {
                return defaultValue;
            }
            // Entries are not trimmed after splitting, so in "a=1; b=2" the second key is " b" and
            // does not match "b".
            if (keyAndValue[0].equals(key)) {
                return keyAndValue[1];
            }
        }
        return defaultValue;
    }

    /**
     * @param key  mcKey
     * @return {@link String}
     * @Description:获取系统配置参数（分所属环境和分租配置）
     */
    public String getSysParameter(String key,String mcKey, String defaultValue) {
        // Empty or non-whitelisted keys return the default without reading any source.
        if( StringUtil.isEmpty(key)){
            return defaultValue;
        }
        if (!isKeyValid(key)) {
            return defaultValue;
        }
        if (StringUtil.isEmpty(mcKey))
            mcKey = key;
        // The api_sysconfig_dev switch is itself read straight from the app parameters, not
        // through the whitelist. Only the exact lowercase "true" enables app-parameter values.
        String isSystemParamEnableStr = getSystemParam("api_sysconfig_dev");
        if (TRUE.equals(isSystemParamEnableStr)) {
            // When enabled, a non-empty app parameter wins. Otherwise, and whenever the switch is
            // off, the JVM system property named mcKey is used, falling back to the default.
            String value = getSystemParam(key);
            if (!StringUtil.isEmpty(value)) {
                return value;
            }
            return System.getProperty(mcKey,defaultValue);
        } else {
            return System.getProperty(mcKey,defaultValue);
        }

    }

    /**
     * @Description: 查找系统参数
     * @param key
     * @return
     */
    private String getSystemParam(String key) {
        // With no request context there is no tenant to load parameters for, so null is returned.
        if (RequestContext.get() == null) {
            return null;
        }
        //应用ID、版本、参数根组织、帐套ID
        AppParam appParam = new AppParam("W3NF+MX967M", "15", ParameterOrgUtils.getParamRootOrgId(),
                ConfigConstant.OPEN_SYS_PARAMS_ACT_BOOK_ID);
        // Parameters come from the cached app-parameter service for the fixed app, version, root
        // org and account book given above.
        Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        if (paramMap != null) {
            // A missing key or null value gives null. Other values are returned through toString.
            Object result = paramMap.getOrDefault(key, null);
            if (result != null) {
                return result.toString();
            }
        }
        return null;
    }

    /**
     * @Description: 检查key是否合法
     * @param key
     * @return
     */
    private boolean isKeyValid(String key) {
        // The switch is case-sensitive. Any key not listed, including a differently cased one, is
        // rejected, which makes getSysParameter return its default.
        if (StringUtil.isEmpty(key)) {
            return false;
        }
        boolean res = false;
        switch (key) {
            case "api_openlog_showstack":
            case "api_query_maxpagesize":
            case "api_log_level":
            case "api_stat":
            case "api_sysconfig_dev":
            case "kapiloglevel":
            case "fulllog_days":
            case "api1_newcontrol":
            case "is_view_sysapi":
            case "isallowservletapi":
            case "extpara":
            case "api_log_days":
            case "authplugin":
            case "costdata_threshold":
            case "custom_export_apidts":
            case "quick_query":
            case "api1_checkjsonheader":
            case "api_record_allheaders":
            case "is_timezone":
            case "is_utc":
            case "checkapiv1viewperm":
            case "user_perm_validationforv2":
            case "api_mcp_server_url":
            case "api_record_full_request":
            case "permandbdctrl":
            case "openapi_tenant_qps":
            case "custom_forbid_file_type":
            case "show_query_res_filter":
            case "scriptapi_allow_operation":
            case "is_view_sys_thirdapp":
                res = true;
                break;
            default:
                break;

        }
        return res;
    }

    /**
     * @Description: 判断是否是ignoreLog视图的接口
     * @param apiNumber
     * @return
     */
    private boolean isIgnoreLog(String apiNumber) {
        // The API number is trimmed and compared without case against one fixed number. A null
        // number is never ignored.
        if (apiNumber == null) {
            return false;
        }
        return "getRobertHome".equalsIgnoreCase(apiNumber.trim());
    }

    public static String getJsonDataMask(String json) {
        // Null and empty input both return "" rather than null.
        if (StringUtil.isEmpty(json)) {
            return "";
        }
        Matcher m = PATTERN.matcher(json);
        StringBuffer result = new StringBuffer();
        // quoteReplacement makes the mask literal, so '$' or '\' in it could never be read as
        // group references.
        String mask = Matcher.quoteReplacement(MASK);
        // Every sensitive value is replaced. {"jwt":"a","cookie":"b"} becomes
        // {"jwt":"***","cookie":"***"}.
        while (m.find()) {
            m.appendReplacement(result, mask);
        }
        m.appendTail(result);
        return result.toString();
    }

    /**
     * @Description: 执行入参转换脚本
     * @param apiUrl
     * @param reqData
     * @param queryString
     * @param reqHeaders
     * @return
     */
    public Map<String, Object> parseInScript(
            String apiUrl,
            Map<String, Object> reqData,
            Map<String, String> queryString,
            Map<String, String> reqHeaders) {
        // Delegates unchanged to OpenApiScriptUtil, which runs the input conversion script
        // configured for the API URL.
        return OpenApiScriptUtil.parseInScript(apiUrl, reqData, queryString, reqHeaders);

    }

    /**
     * @Description: 执行出参转换脚本
     * @param apiUrl
     * @param reqData
     * @param queryString
     * @param reqHeaders
     * @param respData
     * @param respHeaders
     * @return
     */
    public Object parseOutScript(
            String apiUrl,
            Map<String, Object> reqData,
            Map<String, String> queryString,
            Map<String, String> reqHeaders,
            Object respData,
            Map<String, String> respHeaders) {
        // Delegates unchanged to OpenApiScriptUtil, which runs the output conversion script with
        // both request and response data.
        return OpenApiScriptUtil.parseOutScript(apiUrl, reqData, queryString, reqHeaders, respData, respHeaders);
    }

    /**
     * @Description:
     * @param apiUrl
     *            接口url
     * @param idempotencyKey
     *            请求头中唯一key
     * @return false为不重复
     */
    public boolean checkIdempotency(String apiUrl, String idempotencyKey) {
        // The key combines the URL and the client's idempotency key. The method returns true for a
        // repeat and false for a first or expired request.
        String key = apiUrl + "_" + idempotencyKey;
        log.info("-{}--checkIdempotency>" + key, RequestContext.get().getTraceId());
        Object value = DistributeCacheUtil.getCacheByKey("API_Idempotency-Key", key);
        // On a cache miss the lock serializes first-time writers across nodes, and the value is
        // read again inside the lock before anything is stored.
        if (value == null) {
            // try-with-resources releases the lock on every return path.
            try (DLock lock = DLock.create(key).fastMode()) {
                // If the lock cannot be taken within 5 seconds, the request is treated as a
                // repeat.
                if (!lock.tryLock(5_000L)) {
                    return true;
                }
                value = DistributeCacheUtil.getCacheByKey("API_Idempotency-Key", key);
                if (value == null) {
                    DistributeCacheUtil.setCacheByKey("API_Idempotency-Key", key,
                            String.valueOf(System.currentTimeMillis()), REP_TIMEOUT, TimeUnit.MILLISECONDS);
                    return false;
                }
                // A value 30 000 ms or older is overwritten with the current time and the request
                // is allowed. For example, stored 1 000 000, now 1 010 000 gives a repeat, while
                // now 1 030 000 is allowed and the value is restamped.
                if (System.currentTimeMillis() - Long.parseLong(value.toString()) >= REP_TIMEOUT) {
                    DistributeCacheUtil.setCacheByKey("API_Idempotency-Key", key,
                            String.valueOf(System.currentTimeMillis()), REP_TIMEOUT, TimeUnit.MILLISECONDS);
                    return false;
                }
                return true;
            }
        }
        // A cached value is checked without the lock. An expired one is restamped and the request
        // is allowed.
        if (System.currentTimeMillis() - Long.parseLong(value.toString()) >= REP_TIMEOUT) {
            DistributeCacheUtil.setCacheByKey("API_Idempotency-Key", key,
                    String.valueOf(System.currentTimeMillis()), REP_TIMEOUT, TimeUnit.MILLISECONDS);
            return false;
        }
        return true;
    }

    /**
     * @Description:根据请求体和urlQuery参数做幂等校验
     * @param apiUrl
     *            接口URL
     * @param body
     *            请求体
     * @param queryString
     *            urlQuery参数
     * @return false为不重复
     */

    public boolean checkIdempotency(String apiUrl, InputStream body, String queryString) {
        try {
            // The parsed input parameter from OpenApiContext takes priority over the body stream.
            // When it is used, the stream is not read.
            String inputPara = OpenApiContext.getInputParameter();
            // For form-encoded requests, the form parameters are appended to the query string so
            // they are part of the hash.
            queryString = getQueryString(queryString);
            String bodySha256Hex;
            if (StringUtil.isEmpty(inputPara)) {
                // sha256Hex reads the stream to its end, so the caller's body stream is consumed.
                // A null body hashes as the empty string.
                bodySha256Hex = body == null ? "" : DigestUtils.sha256Hex(body);
            } else {
                bodySha256Hex = DigestUtils.sha256Hex(inputPara);
            }
            return checkIdempotency(apiUrl, bodySha256Hex, queryString);
        } catch (Throwable e) {
            log.error(getClass().getSimpleName() + ".checkIdempotency", e);
            return false;
        }
    }

    /**
     * @Description:获取queryString 包含获取业务参数
     * @param queryString
     * @return
     */
    private String getQueryString(String queryString) {
        // A null query string is treated as empty, so its hash is always computed.
        if (queryString == null) {
            queryString = "";
        }
        Map<String, Object> contextMap = OpenApiContext.contextMap();
        HttpServletRequest request = OpenApiContext.getRequest();
        StringBuilder sb = new StringBuilder(queryString);
        // Only form-urlencoded requests with a non-empty context map are extended. For example,
        // "a=1" with context {b=2} becomes "a=1&b=2".
        if (contextMap != null && !contextMap.isEmpty() && isCommmonParameter(request)) {
            boolean hasParam = StringUtil.isNotEmpty(queryString);
            // Entries are appended in the context map's iteration order, and that order becomes
            // part of the hash. Null values are skipped.
            for (Map.Entry<String, Object> entry : contextMap.entrySet()) {
                Object value = entry.getValue();
                if (value == null) {
                    continue;
                }
                if (hasParam) {
                    sb.append('&');
                } else {
                    hasParam = true;
                }
                sb.append(entry.getKey()).append('=').append(value);
            }
            queryString = sb.toString();
        }
        return queryString;
    }

    /**
     * @Description:http请求是否是公共参数类型
     * @param request
     * @return
     */
    public boolean isCommmonParameter(HttpServletRequest request) {
        // A prefix match, so a charset suffix still counts, but the comparison is case-sensitive.
        // A missing header is "" and does not match.
        return getHeader(request, "Content-Type").startsWith("application/x-www-form-urlencoded");
    }

    /**
     * @Description:获取请求头
     * @param request
     * @param key
     * @return
     */
    private String getHeader(HttpServletRequest request, String key) {
        // The request object is used only to test for null. The header value itself comes from
        // OpenApiContext.
        if(request==null){
            return "";
        }
        String value = OpenApiContext.getRequestHeader(key);
        return value == null ? "" : value;
    }

    /**
     * @Description:
     * @param apiUrl
     *            接口URL
     * @param body
     *            请求体
     * @param queryString
     *            urlQuery参数
     * @return false为不重复
     */
    public boolean checkIdempotency(String apiUrl, Map<String, Object> body, String queryString) {
        try {
            // A null body hashes as the empty string. Any failure counts as not repeated.
            String bodySha256Hex = body == null ? "" : DigestUtils.sha256Hex(JsonUtil.toStringBySortField(body));
            return checkIdempotency(apiUrl, bodySha256Hex, queryString);
        } catch (Throwable e) {
            log.error(getClass().getSimpleName() + ".checkIdempotency", e);
            return false;
        }
    }

    /**
     * @Description:
     * @param apiUrl
     * @param bodySha256Hex
     * @param queryString
     * @return
     */
    private boolean checkIdempotency(String apiUrl, String bodySha256Hex, String queryString) {
        try {
            // The key joins the URL, body hash and query hash. It is kept in its own cache region,
            // separate from the header-key scheme, so the two schemes never share entries.
            String queryStringSha256Hex = queryString == null ? "" : DigestUtils.sha256Hex(queryString);
            String key = apiUrl + "_" + bodySha256Hex + '_' + queryStringSha256Hex;
            Object value = DistributeCacheUtil.getCacheByKey("API_HASH_Idempotency-Key", key);
            if (value == null) {
                try (DLock lock = DLock.create(key).fastMode()) {
                    // Same rule as the header-based check: a lock timeout counts as a repeat, and
                    // a value at least 30 000 ms old is restamped and allowed.
                    if (!lock.tryLock(5_000L)) {
                        return true;
                    }
                    value = DistributeCacheUtil.getCacheByKey("API_HASH_Idempotency-Key", key);
                    if (value == null) {
                        DistributeCacheUtil.setCacheByKey(
                                "API_HASH_Idempotency-Key",
                                key,
                                String.valueOf(System.currentTimeMillis()),
                                REP_TIMEOUT,
                                TimeUnit.MILLISECONDS);
                        return false;
                    }
                    if (System.currentTimeMillis() - Long.parseLong(value.toString()) >= REP_TIMEOUT) {
                        DistributeCacheUtil.setCacheByKey(
                                "API_HASH_Idempotency-Key",
                                key, String.valueOf(System.currentTimeMillis()),
                                REP_TIMEOUT,
                                TimeUnit.MILLISECONDS);
                        return false;
                    }
                    return true;
                }
            }
            if (System.currentTimeMillis() - Long.parseLong(value.toString()) >= REP_TIMEOUT) {
                DistributeCacheUtil.setCacheByKey(
                        "API_HASH_Idempotency-Key",
                        key,
                        String.valueOf(System.currentTimeMillis()),
                        REP_TIMEOUT,
                        TimeUnit.MILLISECONDS);
                return false;
            }
            return true;
        } catch (Throwable e) {
            log.error(getClass().getSimpleName() + ".checkIdempotency", e);
            return false;
        }
    }

    public String findObjectFieldName(Long apiId, String fieldName) {
        // Without an API id the field name is returned unchanged. An empty field name returns the
        // empty string.
        if(apiId==null){
            return fieldName;
        }
        if (StringUtils.isEmpty(fieldName)) {
            return "";
        }

        // The local cache keeps one region per API id, keyed by request field name. Both mapped
        // and unmapped names are cached.
        String fieldObjectName = (String)LocalCacheUtil.getCacheByKey("ApiObjectFieldName_" + apiId, fieldName);
        if(StringUtil.isNotEmpty(fieldObjectName)){
            return fieldObjectName;
        }
        String sql=" select fobjpropname from t_open_apibodyentry t where fid = ? and fparamname = ? ";
        SqlParameter[] params=new SqlParameter[2];
        params[0] = new SqlParameter(":Fid", java.sql.Types.BIGINT, apiId);
        params[1] = new SqlParameter(":Fparamname", java.sql.Types.VARCHAR, fieldName);
        // With several matching rows the last one read wins. With none, the result is the empty
        // string.
        fieldObjectName=DB.query(DBRoute.basedata,sql,params,(ResultSet rs ) -> {
            String objPropName = "";
            while (rs.next()) {
                objPropName= rs.getString("fobjpropname");
            }
            return objPropName;
        });
        // An unmapped field maps to itself, so the caller always gets a usable name.
        if(StringUtil.isEmpty(fieldObjectName)){
            fieldObjectName=fieldName;
        }
        // The result is cached with 180 as the duration argument, so later changes to the mapping
        // table are not seen until the entry is gone.
        LocalCacheUtil.setCacheByKey("ApiObjectFieldName_" + apiId, fieldName,fieldObjectName,180);
        return fieldObjectName;
    }

    /**
     * @param type ConfigOption
     * @param key  String
     * @return String
     */
    public String findCommonConfigValueBy(int type, String key, String accountId) {
        // type must be positive and key non-empty, or OpenApiException with Data_Invalid is
        // thrown. accountId is passed through without checks.
        if (type <= 0) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "The type should be bigger than 0.");
        }
        if (StringUtil.isEmpty(key)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "The key cannot be null.");
        }

        return CommonConfigUtil.getValueWithLocalCache(type, key, accountId);
    }

}
