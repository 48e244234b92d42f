/*
 * The configuration of one API as the platform reads it on each request: identity, owning app and
 * cloud, service type and method, the reflection target of custom services, plug-ins, digest
 * templates, log level, save options, and the path-variable template the URL matched, if any.
 */
package kd.bos.openapi.common.model;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.openapi.common.constant.ApiDefType;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.HttpMethod;

/**
 * Plain holder with no checks: each setter stores its argument as given and each getter returns
 * that same reference, so maps and models passed in stay shared with the caller. Unset fields read
 * as null, false or 0.
 */
public class OpenApiData implements Serializable {

    /**
     * A fixed id keeps serialized forms readable across compatible field changes; changing it
     * makes earlier serialized instances unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Primitive, so an unset id reads as 0, never null.
     */
    private long apiId;
    private String apiNumber;
    private String appId;
    private String appRealId;
    private String cloudId;
    private String url;
    /**
     * Holds the enum, not the stored code; ApiServiceType.get maps 1 to OPERATION and gives null
     * for a code with no type, which would be stored as null here.
     */
    private ApiServiceType apiServiceType;
    /**
     * HttpMethod.fromCode maps the stored ordinal, "0" to GET and "1" to POST, and gives null for
     * any other code.
     */
    private HttpMethod httpMethod;
    private String bizObject;
    private String permItemId;
    private String permItemName;
    private boolean onlyThirdAppAuth;
    private boolean allowGuest;
    private String className;
    private String methodName;
    private String namespace;
    private String wsInputParam;
    private String wsOutputParam;
    private boolean outParaWithoutStatus;
    /**
     * ApiDefType.getApiDefType maps "0" to STANDARD and "1" to CUSTOM; other codes give null.
     */
    private ApiDefType apiDefType;
    /**
     * Kept as text; ApiOperationType.getTypeByOp matches it in any letter case, so "batchsave"
     * finds BATCHSAVE, the only operation whose isReqBatch is true.
     */
    private String apiOperationType;
    private String wsMethodName;
    private boolean dyObjResult;
    private boolean desensitize;
    private boolean async;
    private boolean checkRepeatReq;
    /**
     * Stored without copying. Java serialization of this object needs the map and its entries to
     * be serializable too, as it does for the other map fields.
     */
    private Map<String, String> defaultHeaders;
    private String deserializerPlugin;
    private String serializerPlugin;
    /**
     * The template a concrete URL is matched against: "/v2/demo/order/{id}" has a word count of 4
     * and matches "/v2/demo/order/123" but not "/v2/demo/order/1/2", since a variable spans one
     * segment only.
     */
    private ApiUriModel apiUriModel;
    private boolean muliLang;
    private String supportsMultipleTimeZone;
    private String inDigestTemplate;
    private String outDigestTemplate;
    private String apiName;
    /**
     * Serializing the whole object also needs the ILocaleString held here to be serializable.
     */
    private ILocaleString apiNameML;
    private String plugintype;
    private boolean saveopNeedCheckPerm;
    /**
     * Maps a string key to an integer, stored as given without copying.
     */
    private Map<String, Integer> pluginOriginTypeMap;
    private String logLevel;
    /**
     * Stored without copying; a null leaves getOptionsMap returning null.
     */
    private Map<String, String> optionsMap;

    public long getApiId() {
        return apiId;
    }

    public void setApiId(long apiId) {
        // No range check; any long, including 0 or a negative, is kept.
        this.apiId = apiId;
    }

    public String getApiNumber() {
        return apiNumber;
    }

    public void setApiNumber(String apiNumber) {
        this.apiNumber = apiNumber;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppRealId() {
        return appRealId;
    }

    public void setAppRealId(String appRealId) {
        this.appRealId = appRealId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ApiServiceType getApiServiceType() {
        return apiServiceType;
    }

    public void setApiServiceType(ApiServiceType apiServiceType) {
        this.apiServiceType = apiServiceType;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        // A null is stored as is, so getHttpMethod then returns null.
        this.httpMethod = httpMethod;
    }

    public String getBizObject() {
        return bizObject;
    }

    public void setBizObject(String bizObject) {
        this.bizObject = bizObject;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getPermItemName() {
        return permItemName;
    }

    public void setPermItemName(String permItemName) {
        this.permItemName = permItemName;
    }

    public boolean isOnlyThirdAppAuth() {
        return onlyThirdAppAuth;
    }

    public void setOnlyThirdAppAuth(boolean onlyThirdAppAuth) {
        this.onlyThirdAppAuth = onlyThirdAppAuth;
    }

    public boolean isAllowGuest() {
        return allowGuest;
    }

    public void setAllowGuest(boolean allowGuest) {
        this.allowGuest = allowGuest;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getWsInputParam() {
        return wsInputParam;
    }

    public void setWsInputParam(String wsInputParam) {
        this.wsInputParam = wsInputParam;
    }

    public String getWsOutputParam() {
        return wsOutputParam;
    }

    public void setWsOutputParam(String wsOutputParam) {
        this.wsOutputParam = wsOutputParam;
    }

    public boolean isOutParaWithoutStatus() {
        return outParaWithoutStatus;
    }

    public void setOutParaWithoutStatus(boolean outParaWithoutStatus) {
        this.outParaWithoutStatus = outParaWithoutStatus;
    }

    public ApiDefType getApiDefType() {
        // Null when the stored code named no definition type.
        return apiDefType;
    }

    public void setApiDefType(ApiDefType apiDefType) {
        this.apiDefType = apiDefType;
    }

    public String getApiOperationType() {
        return apiOperationType;
    }

    public void setApiOperationType(String apiOperationType) {
        // Not validated here; text that names no operation is still stored.
        this.apiOperationType = apiOperationType;
    }

    public String getWsMethodName() {
        return wsMethodName;
    }

    public void setWsMethodName(String wsMethodName) {
        this.wsMethodName = wsMethodName;
    }

    public boolean isDyObjResult() {
        return dyObjResult;
    }

    public void setDyObjResult(boolean dyObjResult) {
        this.dyObjResult = dyObjResult;
    }

    public boolean isDesensitize() {
        return desensitize;
    }

    public void setDesensitize(boolean desensitize) {
        this.desensitize = desensitize;
    }

    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public boolean isCheckRepeatReq() {
        return checkRepeatReq;
    }

    public void setCheckRepeatReq(boolean checkRepeatReq) {
        this.checkRepeatReq = checkRepeatReq;
    }

    public Map<String, String> getDefaultHeaders() {
        return defaultHeaders;
    }

    public void setDefaultHeaders(Map<String, String> defaultHeaders) {
        // Keeps the caller's map itself, so later changes to it show through getDefaultHeaders.
        this.defaultHeaders = defaultHeaders;
    }

    public String getDeserializerPlugin() {
        return deserializerPlugin;
    }

    public void setDeserializerPlugin(String deserializerPlugin) {
        this.deserializerPlugin = deserializerPlugin;
    }

    public String getSerializerPlugin() {
        return serializerPlugin;
    }

    public void setSerializerPlugin(String serializerPlugin) {
        this.serializerPlugin = serializerPlugin;
    }

    public ApiUriModel getApiUriModel() {
        // Null until set; code that matches URLs through it has to allow for that.
        return apiUriModel;
    }

    public void setApiUriModel(ApiUriModel apiUriModel) {
        // The model is shared, not copied; it is immutable after construction, so sharing it
        // cannot change its pattern.
        this.apiUriModel = apiUriModel;
    }

    public boolean isMuliLang() {
        return muliLang;
    }

    public void setMuliLang(boolean muliLang) {
        this.muliLang = muliLang;
    }

    public String getSupportsMultipleTimeZone() {
        return supportsMultipleTimeZone;
    }

    public void setSupportsMultipleTimeZone(String supportsMultipleTimeZone) {
        this.supportsMultipleTimeZone = supportsMultipleTimeZone;
    }

    public String getInDigestTemplate() {
        return inDigestTemplate;
    }

    public void setInDigestTemplate(String inDigestTemplate) {
        this.inDigestTemplate = inDigestTemplate;
    }

    public String getOutDigestTemplate() {
        return outDigestTemplate;
    }

    public void setOutDigestTemplate(String outDigestTemplate) {
        this.outDigestTemplate = outDigestTemplate;
    }

    public String getApiName() {
        return apiName;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public ILocaleString getApiNameML() {
        return apiNameML;
    }

    public void setApiNameML(ILocaleString apiNameML) {
        this.apiNameML = apiNameML;
    }

    public String getPlugintype() {
        return plugintype;
    }

    public void setPlugintype(String plugintype) {
        this.plugintype = plugintype;
    }

    public boolean isSaveopNeedCheckPerm() {
        return saveopNeedCheckPerm;
    }

    public void setSaveopNeedCheckPerm(boolean saveopNeedCheckPerm) {
        this.saveopNeedCheckPerm = saveopNeedCheckPerm;
    }

    public Map<String, Integer> getPluginOriginTypeMap() {
        // Returns the stored map itself; changes made through it alter this object's state.
        return pluginOriginTypeMap;
    }

    public void setPluginOriginTypeMap(Map<String, Integer> pluginOriginTypeMap) {
        this.pluginOriginTypeMap = pluginOriginTypeMap;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public Map<String, String> getOptionsMap() {
        return optionsMap;
    }

    public void setOptionsMap(Map<String, String> optionsMap) {
        // Keeps the caller's map, so entries added to it later appear here too.
        this.optionsMap = optionsMap;
    }
}
