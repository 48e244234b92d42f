/*
 * Turns one stored API definition record into a model that the open API runtime reads for routing,
 * request parsing, query building, plugins and scripts. The constructor reads the record once. It
 * sets the common fields first, then builds the request and response parameter lists, then
 * branches on the service type and fills only the fields that type uses, so fields of other types
 * stay null or false. Derived collections such as select sets, multi-value parameter paths,
 * options and plugin lists are computed during construction and kept. The filter list is built
 * lazily and cached by URL. Several init methods read fields that earlier steps set, so the order
 * of assignments in the constructor matters.
 */
package kd.bos.openapi.base.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TreeSubEntryProp;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.script.core.Reference;
import kd.bos.openapi.api.params.Option;
import kd.bos.openapi.api.params.SaveParam;
import kd.bos.openapi.api.plugin.ApiDeserializerPlugin;
import kd.bos.openapi.api.plugin.ApiSerializerPlugin;
import kd.bos.openapi.base.script.OpenApiScript;
import kd.bos.openapi.base.script.OpenApiScriptUtil;
import kd.bos.openapi.base.script.resource.ResourceCategory;
import kd.bos.openapi.base.util.CompareTypeUtil;
import kd.bos.openapi.base.util.DynamicPropertyUtil;
import kd.bos.openapi.base.util.IsvExtUtil;
import kd.bos.openapi.base.util.LocalCacheUtil;
import kd.bos.openapi.common.constant.ApiDefType;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiOperationType;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.constant.HttpMethod;
import kd.bos.openapi.common.constant.PluginType;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiOperateTimeZoneEnum;
import kd.bos.openapi.common.model.PluginInfo;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.Pair;
import kd.bos.openapi.common.util.PluginUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkInternal;

/**
 * API对象
 *
 */
@SdkInternal
public class ApiModel {

    /**
     * Resource project name passed to ResManager.loadKDString for this class's own messages.
     */
    private static final String BOS_OPEN_BASE = "bos-open-base";

    private static final String OPENAPI_APILIST = "openapi_apilist";

    /**
     * Business object id read from bizobject_id; only the operation branch sets it, and initFilter
     * and the operation metadata lookup depend on it.
     */
    private String formId;
    private String operation;
    /**
     * Operation type taken from entity operation metadata; stays null for query, row delete and
     * row append operations and for every non-operation API.
     */
    private String operationType;
    private final HttpMethod httpMethod;
    /**
     * Comma-joined "field mode" pairs built by initOrderBy, falling back to "id asc" when no order
     * rows exist.
     */
    private String orderBy;
    /**
     * Select set built by initSelect for every service type from the response rows, kept in row
     * order; separate from querySelect, which only operation APIs build from responseList.
     */
    private final Set<String> selectSet;
    private final List<ApiRequestModel> requestList;
    /**
     * Dotted full paths of request parameters that accept array values, for example
     * "entry.subentry"; empty when none qualify.
     */
    private final Set<String> reqMulValParams;
    private final List<ApiResponseModel> responseList;
    /**
     * Source record, kept after construction so getFilterList and getLogLevel can still read rows
     * and fields from it.
     */
    private final DynamicObject api;
    private final long id;
    private final String number;
    private final String name;
    /**
     * 国际化多语言名称
     */
    private final ILocaleString nameML;
    private final String appId;
    private final String appRealId;
    /**
     * Number of the app's business cloud; stays null when the app has no bizcloud.
     */
    private String cloudId;
    private final String url;
    private final ApiServiceType apiServiceType;
    /**
     * Number of the linked business object, or null when none is linked; only the operation,
     * custom, servlet and script paths assign it.
     */
    private String bizObject;
    /**
     * Permission item id from the record; its display name is resolved in initPermItem.
     */
    private String permItemId;
    private String permItemName;
    private boolean isOnlyThirdAppAuth;

    /**
     * 是否允许游客访问。
     */
    private boolean allowGuest = false;

    /**
     * 是否实体动态对象结果
     */
    private boolean isDyObjResult;

    /**
     * 是否实体序列化默认值
     */
    private boolean isSerializeDefaultValue = false;

    /**
     * 根据api设置的响应字段列表，初始化查询select字段
     */
    private Set<String> querySelect;

    /**
     * Raw JSON of the save settings, parsed by initOptionsMap into optionsMap.
     */
    private String saveParam;

    //自定义服务/webservice相关
    private String className;
    private String methodName;
    private final String namespace;
    private final String wsInputParam;
    private final String wsOutputParam;

    private final ApiDefType apiDefType;

    //后台插件类型
    private String plugintype;

    //输出参数是否无状态
    private boolean isOutParaWithoutStatus;

    /**
     * Read only for operation APIs; the setter can override it later.
     */
    private boolean isDesensitize;

    /**
     * 是否为异步API
     */
    private boolean isAsync;

    public boolean isDesensitize() {
        return isDesensitize;
    }

    public void setDesensitize(boolean desensitize) {
        isDesensitize = desensitize;
    }

    public boolean isAsync() {
        return isAsync;
    }

    public void setAsync(boolean async) {
        isAsync = async;
    }

    /**
     * 预处理脚本
     */
    private OpenApiScript apiScript;

    /**
     * 资源
     */
    private List<ApiResourceModel> resourceList;
    /**
     * 默认的请求头（请求头名称 -> 默认值）
     */
    private Map<String, String> defaultHeaders;
    /**
     * Header names that never get a default value, even when a header row gives one; filled once
     * in the static block below.
     */
    private static final Set<String> ignoreDefaultHeaders = new HashSet<>(10);

    static {
        ignoreDefaultHeaders.add("accessToken");
        ignoreDefaultHeaders.add("Idempotency-Key");
    }

    private String wsMethodName;
    /**
     * 后台查询动态实体时，过滤权限, 默认不过滤
     */
    private boolean orgAuthorFilter = false;

    /**
     * Class names of plugins tagged ApiPlugin, in configured order; an empty immutable list when
     * no hidden plugin value is configured.
     */
    private final List<String> apiPlugin;

    /**
     * 保存单据时，允许保存的最大条数
     */
    private Integer maxEntrySize;

    /**
     * 是否检查重复的请求
     */
    private final boolean checkRepeatReq;

    /**
     * At most one deserializer class name, set as a side effect of initApiPlugin; a second one
     * makes construction fail.
     */
    private String apiDeserializerPlugin;

    private String apiSerializerPlugin;

    /**
     * This initializer runs before the constructor body, which initApiPlugin relies on when it
     * writes origin types into the map.
     */
    private Map<String, Integer> pluginOriginTypeMap = new HashMap<>(4);

    /**
     * 是否支持多语
     */
    private boolean isMuliLang;

    /**
     * 操作支持的时区
     */
    private String supportsMultipleTimeZone;

    /**
     * 请求入参摘要模版
     */
    private String inDigestTemplate;

    /**
     * 请求出参摘要模版
     */
    private String outDigestTemplate;

    /**
     * 保存操作是否判断组织权限
     */
    private boolean isSaveopNeedCheckPerm;

    /**
     * 是否标准api
     */
    private boolean isStandardApi;

    public String getWsMethodName() {
        return wsMethodName;
    }

    /**
     * Throws a bad-request OpenApiException for a null record. Every field is then filled from the
     * record in an order that respects the dependencies between the init methods.
     */
    public ApiModel(DynamicObject api) {
        if (api == null) {
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, ResManager.loadKDString("api 不能为空。",
                    "ApiModel_0", ApiModel.BOS_OPEN_BASE));
        }
        this.api = api;
        // Assigned first because initRequestModel, initResponseModel, initReqMulValParams and
        // initSelect all read the service type.
        this.apiServiceType = ApiServiceType.get(api.getInt("apiservicetype"));
        this.httpMethod = HttpMethod.fromCode(api.getString("httpmethod"));
        this.requestList = initRequestModel();
        // Must follow requestList, which it groups and walks.
        this.reqMulValParams = initReqMulValParams();
        this.responseList = initResponseModel();
        this.selectSet = initSelect();
        this.url = api.getString("urlformat");
        this.isAsync = api.getBoolean("isasync");
        this.id = api.getLong("id");
        this.number = api.getString("number");
        this.name = api.getString("name");
        this.nameML = api.getLocaleString("name");
        this.appId = api.getString("appid.number");
        this.appRealId = api.getString("appid.id");
        DynamicObject bizCloud = api.getDynamicObject("appid.bizcloud");
        if(bizCloud!=null) {
            this.cloudId = bizCloud.getString("number");
        }
        this.namespace = api.getString("namespace");
        this.wsInputParam = api.getString("wsinputparam");
        this.wsOutputParam = api.getString("wsoutputparam");
        this.apiDefType = ApiDefType.getApiDefType(api.getString("apideftype"));
        this.isOutParaWithoutStatus = api.getBoolean("isoutparawithoutstatus");
        // Optional setting stored as a key/value row in extentity rather than as a column,
        // converted with DataUtil.i.
        this.maxEntrySize = DataUtil.i(getValueFromExtEntry("maxsaveentrysize"));
        this.checkRepeatReq = api.getBoolean("check_repeat_req");
        // Besides the returned list, this call also fills apiSerializerPlugin,
        // apiDeserializerPlugin and pluginOriginTypeMap.
        this.apiPlugin = initApiPlugin();
        this.inDigestTemplate = api.getString("indigesttemplate");
        this.outDigestTemplate = api.getString("outdigesttemplate");
        if (ApiServiceType.OPERATION == apiServiceType) {
            // Needs responseList, which is already assigned above.
            this.querySelect = initQuerySelect();
            this.formId = api.getString("bizobject_id");
            this.operation = api.getString("operation");
            // An operation API without an operation name is rejected here with a bad-request
            // error.
            if (StringUtil.isEmpty(this.operation)) {
                throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,
                        ResManager.loadKDString("操作不能为空。", "ApiModel_1",
                                ResSystemType.ACTION.getType()));
            }
            this.orderBy = initOrderBy();
            // With no order rows, initOrderBy returns "", so queries fall back to sorting by id
            // ascending.
            if (StringUtil.isEmpty(this.orderBy)) {
                this.orderBy = "id asc";
            }
            if (api.getDynamicObject("bizobject") != null) {
                this.bizObject = api.getDynamicObject("bizobject").getString("number");
            } else {
                this.bizObject = null;
            }
            this.saveParam = api.getString("saveoperation");
            // These two flags apply only to query operations; for other operations they keep their
            // default false.
            if (ApiOperationType.QUERY.getOp().equalsIgnoreCase(this.operation)) {
                this.orgAuthorFilter = api.getBoolean("org_author_filter");
                this.isDyObjResult = api.getBoolean("isdyobjresult");
            }
            this.isDesensitize = api.getBoolean("isdesensitize");
            // Query, row delete and row append skip the metadata lookup, so operationType stays
            // null for them; formId must already be set for the lookup.
            if (!ApiOperationType.QUERY.getOp().equalsIgnoreCase(this.operation)
                    && !ApiOperationType.DELETEENTRYROWS.getOp().equalsIgnoreCase(this.operation)
                    && !ApiOperationType.APPENDENTRYROWS.getOp().equalsIgnoreCase(this.operation)) {
                Map<String, Object> opMap = EntityMetadataCache.getDataEntityOperate(this.formId, this.operation);
                this.operationType = (String)opMap.get("type");
            }

            // Boolean.parseBoolean yields true only for "true" in any letter case, so a stored
            // "yes" or "1" leaves the flag false.
            Object value = getValueFromExtEntry("ismulilang");
            if (value != null) {
                this.isMuliLang = Boolean.parseBoolean(value.toString());
            } else {
                this.isMuliLang = false;
            }

            String supportsMultipleTimeZone = api.getString("supportsmultipletimezone");
            // An empty setting is replaced by the default time zone code, so operation APIs never
            // hold null here.
            if (StringUtil.isEmpty(supportsMultipleTimeZone)) {
                this.supportsMultipleTimeZone = OpenApiOperateTimeZoneEnum.DEFALUT.getCode();
            } else {
                this.supportsMultipleTimeZone = supportsMultipleTimeZone;
            }

            // 读取是否序列化默认值
            Object isserializedefaultvalue = getValueFromExtEntry("isserializedefaultvalue");
            if (isserializedefaultvalue != null) {
                this.isSerializeDefaultValue = Boolean.parseBoolean(isserializedefaultvalue.toString());
            } else {
                this.isSerializeDefaultValue = false;
            }
            this.isSaveopNeedCheckPerm = api.getBoolean("issaveopneedcheckperm");
            this.allowGuest = api.getBoolean("allowguest");
            this.isOnlyThirdAppAuth = api.getBoolean("isonlythirdappauth");
            // Reads saveParam, so it must stay after the saveoperation assignment above.
            this.optionsMap = initOptionsMap();
            isStandardApi = IsvExtUtil.isStandardApi(api.getString("isvid"));
        } else if (ApiServiceType.CUSTOM == apiServiceType || ApiServiceType.CUSTSERVLET == apiServiceType) {
            this.className = api.getString("classname");
            this.methodName = api.getString("methodname");
            this.wsMethodName = api.getString("wsmethodname");
            this.plugintype = api.getString("plugintype");
            this.allowGuest = api.getBoolean("allowguest");
            initPermItem(api);
        } else if (ApiServiceType.SCRIPT == apiServiceType){
            this.resourceList = initResourceModel();
            this.apiScript = initApiScript();
            initPermItem(api);
        }
        // Runs for every service type; the result may be null when the record has no header rows.
        this.defaultHeaders = getHeaderdefaultvalues(api);
    }

    /**
     * Sets bizObject and the third-party-auth flag, and resolves the permission item name. The
     * name is loaded from cached perm_permitem data by id, and the raw id is used as the name when
     * no item is found.
     */
    private void initPermItem(DynamicObject api) {
        if (api.getDynamicObject("bizobject") != null) {
            this.bizObject = api.getDynamicObject("bizobject").getString("number");
        } else {
            this.bizObject = null;
        }
        this.permItemId = api.getString("permitemid");
        // The lookup happens only when D.s of the id is non-null; otherwise permItemName stays
        // null.
        if (D.s(this.permItemId) != null) {
            DynamicObject permItem = BusinessDataServiceHelper
                    .loadSingleFromCache("perm_permitem", "name", new QFilter[] {new QFilter("id", "=", permItemId)});
            if (permItem != null) {
                this.permItemName = permItem.getString("name");
            } else {
                this.permItemName = permItemId;
            }
        }

        this.isOnlyThirdAppAuth = api.getBoolean("isonlythirdappauth");
    }

    /**
     * Returns null when there are no header rows, and otherwise a map from header name to
     * non-empty default. Example: rows accessToken=abc, X-Tenant=t1 and X-Empty with no value give
     * {X-Tenant=t1}.
     */
    private static Map<String,String> getHeaderdefaultvalues(DynamicObject api) {
        DynamicObjectCollection headerentryentity = (DynamicObjectCollection)api.get("headerentryentity");
        if (null == headerentryentity || headerentryentity.isEmpty() ) {
            return null;
        }

        Map<String,String> headerdefaultvalues = new HashMap<String, String>();
        headerentryentity.forEach(header -> {
            String headname = header.getString("headername");
            // The return only ends this lambda call, so the loop moves on to the next header row.
            if (ignoreDefaultHeaders.contains(headname)) {
                return;
            }
            String headDefaultValue = header.getString("headerdefaultvalue");
            if (StringUtil.isNotEmpty(headDefaultValue)) {
                headerdefaultvalues.put(headname, headDefaultValue);
            }
        });
        return headerdefaultvalues;
    }

    /**
     * Excluded from both fastjson and Jackson output, so serializing the model never writes the
     * raw record.
     */
    @JSONField(serialize = false)
    @JsonIgnore
    public DynamicObject getApi() {
        return api;
    }

    public String getFormId() {
        return formId;
    }

    public String getOperation() {
        return operation;
    }

    /**
     * Null unless this is an operation API whose operation needed the metadata lookup in the
     * constructor.
     */
    public String getOperationType() {
        return operationType;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public String getOrderBy() {
        return orderBy;
    }

    /**
     * Null when the record has no header rows, and an empty map when every row was skipped.
     */
    public Map<String, String> getDefaultHeaders() {
        return defaultHeaders;
    }

    public void setDefaultHeaders(Map<String, String> headers) {
        this.defaultHeaders = headers;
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

    public List<ApiRequestModel> getRequestList() {
        return requestList;
    }

    public List<ApiResponseModel> getResponseList() {
        return responseList;
    }

    /**
     * Filters are cached under the ApiFilterModel class name and keyed by URL. The first call
     * builds them from the record, and later calls for the same URL reuse the cached list, even
     * from another ApiModel instance.
     */
    public List<ApiFilterModel> getFilterList() {
        List<ApiFilterModel> filterList = (List<ApiFilterModel>)LocalCacheUtil.getCacheByKey(ApiFilterModel.class.getName(), url);
        if (filterList != null) {
            return filterList;
        }
        filterList = initFilter();
        LocalCacheUtil.setCacheByKey(ApiFilterModel.class.getName(), url, filterList);
        return filterList;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public ILocaleString getNameML() {
        return nameML;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppRealId() {
        return appRealId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public String getUrl() {
        return url;
    }

    public ApiServiceType getApiServiceType() {
        return apiServiceType;
    }

    public String getBizObject() {
        return bizObject;
    }

    public boolean isDyObjResult() {
        return isDyObjResult;
    }

    public boolean isSerializeDefaultValue() {
        return isSerializeDefaultValue;
    }

    public boolean isOutParaWithoutStatus() {
        return isOutParaWithoutStatus;
    }

    public Set<String> getSelectSet() {
        return selectSet;
    }

    private HttpMethod initHttpMethod() {
        int method = api.getInt("httpmethod");
        if (HttpMethod.GET.ordinal() == method) {
            return HttpMethod.GET;
        }
        if (HttpMethod.POST.ordinal() == method) {
            return HttpMethod.POST;
        }
        throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,
                ResManager.loadKDString("错误的请求方式：%d。", "ApiModel_1",
                        ApiModel.BOS_OPEN_BASE), method);
    }

    /**
     * Joins the order rows in row order. Example: rows (number, desc) and (id, asc) give "number
     * desc,id asc"; no rows give an empty string.
     */
    private String initOrderBy() {
        StringBuilder orderBy = new StringBuilder();
        DynamicObjectCollection orderEntry = api.getDynamicObjectCollection("orderby_entry");
        for (DynamicObject orderRow : orderEntry) {
            // Adds a comma before every pair except the first.
            orderBy.append(orderBy.length() == 0 ? "" : ",");
            orderBy.append(orderRow.getString("order_field")).append(' ').append(orderRow.getString("order_mode"));
        }
        return orderBy.toString();
    }

    /**
     * Builds one request model per body row, in row order; apiServiceType must already be set
     * because each model receives it.
     */
    private List<ApiRequestModel> initRequestModel() {
        DynamicObjectCollection collection = api.getDynamicObjectCollection("bodyentryentity");
        List<ApiRequestModel> list = new ArrayList<>(collection.size());
        for (DynamicObject entry : collection) {
            list.add(new ApiRequestModel(entry, this.apiServiceType));
        }
        return list;
    }

    /**
     * Collects the request parameters that take arrays. For operation APIs these are parameters of
     * type entries or an array type; for other services they are those flagged multi-value. Names
     * are grouped by parent id, and nested ones are expanded into dotted full paths.
     */
    private Set<String> initReqMulValParams() {

        // 需要支持参数是多值且参数类型是entries或array 和 自定义服务/自定义时 参数是多值都需要支持传参时数组
        Map<Long, Set<String>> mulValPidMap;
        if (this.apiServiceType == ApiServiceType.OPERATION) {
            mulValPidMap = this.requestList.stream().filter(
                    it -> DataType.ENTRIES.type().equals(it.getParamType()) || DataType.isArray(it.getParamType()))
                    .collect(Collectors.groupingBy(BaseApiParamModel::getPid, Collectors.mapping(BaseApiParamModel::getParamName, Collectors.toSet())));
        } else {
            mulValPidMap = this.requestList.stream().filter(BaseApiParamModel::isMulValue)
                    .collect(Collectors.groupingBy(BaseApiParamModel::getPid, Collectors.mapping(BaseApiParamModel::getParamName, Collectors.toSet())));
        }

        // With no qualifying parameters an immutable empty set is returned.
        if (CollectionUtil.isEmpty(mulValPidMap)) {
            return Collections.emptySet();
        }
        Set<String> result = new HashSet<>(16);
        // Collectors.toMap throws IllegalStateException if two request rows share an id.
        Map<Long, ApiRequestModel> idMap = this.requestList.stream()
                .collect(Collectors.toMap(BaseApiParamModel::getId, Function.identity()));
        for (Map.Entry<Long, Set<String>> entry : mulValPidMap.entrySet()) {
            Long pid = entry.getKey();
            Set<String> paramNames = entry.getValue();
            // 第一层直接添加
            if (pid == 0) {
                result.addAll(paramNames);
                continue;
            }
            // 否则拼出各参数的全路径
            for (String paramName : paramNames) {
                result.add(getParentParamName(pid, idMap) + paramName);
            }
        }
        return result;
    }

    /**
     * Builds the dotted prefix of all ancestors, ending with a dot, by recursing up the pid chain
     * until pid 0. Example: 5→entry (pid 0) and 7→sub (pid 5) make pid 7 return "sub." prefixed by
     * "entry.", giving "entry.sub.".
     */
    public String getParentParamName(Long pid, Map<Long, ApiRequestModel> idMap) {
        if (pid == 0) {
            return "";
        }
        ApiRequestModel model = idMap.get(pid);
        // A parent id that matches no request row is a configuration error and is reported with
        // that id.
        if (model == null) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString(
                    "请求参数ID值为[ %d ]的属性未找到上级，请检查API配置是否正常。", "ApiModel_2", ApiModel.BOS_OPEN_BASE), pid));
        }
        String fullParentParamName = model.getParamName() + ".";
        String parent = getParentParamName(model.getPid(), idMap);
        if (!StringUtil.isEmpty(parent)) {
            fullParentParamName = parent + fullParentParamName;
        }
        return fullParentParamName;
    }

    /**
     * Builds one response model per response row, in row order, with the service type already set.
     */
    private List<ApiResponseModel> initResponseModel() {
        DynamicObjectCollection collection = api.getDynamicObjectCollection("respentryentity");
        List<ApiResponseModel> list = new ArrayList<>(collection.size());
        for (DynamicObject entry : collection) {
            list.add(new ApiResponseModel(entry, this.apiServiceType));
        }
        return list;
    }

    /**
     * Turns each filter row into an ApiFilterModel for the entity formId. The compare type is
     * resolved against that entity's field, and an optional constant value must be valid JSON.
     */
    private List<ApiFilterModel> initFilter() {
        DynamicObjectCollection filterEntry = api.getDynamicObjectCollection("filter_entity");
        List<ApiFilterModel> rows = new ArrayList<>(filterEntry.size());
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(this.formId);
        for (DynamicObject entry : filterEntry) {
            ApiFilterModel row = new ApiFilterModel();
            row.setEntityNumber(this.formId);
            row.setLeftBracket(entry.getString("filter_left_bracket"));
            String filterColumn = entry.getString("filter_column");
            row.setFieldName(filterColumn);
            // Enum valueOf throws IllegalArgumentException when the stored compare name matches no
            // constant.
            CompareTypeEnum typeEnum = CompareTypeEnum.valueOf(entry.getString("filter_compare"));
            row.setCompareType(
                    CompareTypeUtil.getCompareType(typeEnum, FilterField.create(entityType, filterColumn)));
            row.setFilterValue(entry.getString("filter_value"));
            row.setRightBracket(entry.getString("filter_right_bracket"));
            row.setLogic(entry.getString("filter_link"));
            String filterConstant = entry.getString("filter_constant");
            // A constant that fails to parse is reported as a bad request naming the filter
            // column, with the parse error kept as cause.
            if (StringUtil.isNotEmpty(filterConstant)) {
                try {
                    row.setConstantValue(JsonUtil.parseJson(filterConstant));
                } catch (Exception e) {
                    throw new OpenApiException(e, ApiErrorCode.HTTP_BAD_REQUEST,
                            String.format(
                                    ResManager.loadKDString("条件字段 %s 的比较常量值解析失败。", "ApiModel_3",
                                            ApiModel.BOS_OPEN_BASE),
                                    filterColumn));
                }
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Builds the query select list from the response models. Children of multi-basedata fields are
     * rewritten to pass through fbasedataid, combo title fields are left out, and each
     * multi-basedata field also selects its id.
     */
    private Set<String> initQuerySelect() {
        Set<Pair<Long, String>> mbId =
            getResponseList().stream().filter(it -> DynamicPropertyUtil.isMb(it.getDataModel()))
                .map(it -> new Pair<>(it.getId(), it.getPropName())).collect(Collectors.toSet());
        Set<String> selectSet = getResponseList().stream().filter(it -> !DynamicPropertyUtil.isComBoFieldTitle(it.getDataModel())).map(it -> {
            Optional<Pair<Long, String>> mb = mbId.stream().filter(p -> p.getKey().equals(it.getPid())).findFirst();
            // Example: multi-basedata "tags" with id 3 and child "tags.name" with pid 3 give a
            // prefix length of 4, so the child becomes "tags.fbasedataid.name".
            if (it.getPropName().contains(".") && mb.isPresent()) {
                int prefixLength = mb.get().getValue().length();
                return it.getPropName().substring(0, prefixLength) + "." + "fbasedataid" + it.getPropName().substring(prefixLength);
            }
            return it.getPropName();
        }).collect(Collectors.toSet());
        // Example: multi-basedata "tags" adds "tags.id".
        selectSet.addAll(mbId.stream().map(it -> it.getValue() + "." + "id").collect(Collectors.toSet()));
        return selectSet;
    }

    public Set<String> getQuerySelect() {
        return querySelect;
    }

    public String getSaveParam() {
        return saveParam;
    }

    /********
     * 
     * 当前参数请求中是否包含选项options 响应示例：
     * 
     * "option":[{ "key": "pushVoucher", "values": false },
     * { "key": "isAutoSubmitAndAudit","values": false }, 
     * { "key": "needReturn","values": true } 
     * ]
     *******/
    private Map<String, String> optionsMap;

    /**
     * Null for non-operation APIs, because only the operation branch calls initOptionsMap.
     */
    public Map<String, String> getOptionsMap() {
        return optionsMap;
    }

    /**
     * Parses saveParam as SaveParam and flattens its option and userOptions lists into key→value.
     * An empty saveParam gives an empty mutable map.
     */
    private Map<String, String> initOptionsMap() {
        String paramStr = getSaveParam();
        Map<String, String> optionMap = new HashMap<String, String>(4);
        if (StringUtil.isEmpty(paramStr)) {
            return optionMap;
        }
        SaveParam parsedParam = JSON.parseObject(paramStr, SaveParam.class);

        List<Option> options = parsedParam.getOption();
        for (Option option : options) {
            optionMap.put(option.getKey(), option.getValues());
        }
        // User options are applied after the standard ones, so the same key ends up with the user
        // value. Example: option needReturn=true and user option needReturn=false give false.
        List<Option> userOptions = parsedParam.getUserOptions();
        for (Option option : userOptions) {
            optionMap.put(option.getKey(), option.getValues());
        }
        return optionMap;
    }

    /**
     * Walks the response rows in order and records the multi-basedata and sub-entry rows by id.
     * That record lets later child rows add the extra fbasedataid, id and relative paths a query
     * needs. It returns an insertion-ordered set.
     */
    private Set<String> initSelect() {
        // 根据输出字段生成 select 集合
        DynamicObjectCollection respCollection = api.getDynamicObjectCollection("respentryentity");
        Set<String> set = new LinkedHashSet<>(respCollection.size());
        // 存放多选基础资料字段（id -> 属性名），查询时还需要加上其 id 和 fbasedataid
        Set<Pair<Object,String>> mbSet = new HashSet<>();
        Set<Pair<Object,String>> pidSubEntrySet = new HashSet<>();
        for (DynamicObject resp : respCollection) {
            // Rows without a response parameter name add nothing to the select set.
            if (StringUtil.isEmpty(resp.getString("respparamname"))) {
                continue;
            }
            String respObjPropName = "";
            // Custom services and servlets have no entity property, so their property name stays
            // empty.
            if (ApiServiceType.CUSTOM != apiServiceType && ApiServiceType.CUSTSERVLET != apiServiceType) {
                respObjPropName = resp.getString("respobjpropname");
            }

            // Parents are looked up only among rows already seen in this loop, so a child row
            // contributes extra paths only when its parent row comes earlier in the collection.
            Optional<String> subEntryProp = pidSubEntrySet.stream().filter(it -> it.getKey().equals(resp.get("pid"))).map(Pair::getValue).findFirst();
            Optional<String> mbProp = mbSet.stream().filter(it -> it.getKey().equals(resp.get("pid"))).map(Pair::getValue).findFirst();
            String respDataModel = resp.getString("resp_data_model");
            // A multi-basedata field selects itself plus its id and fbasedataid, and is recorded
            // so that its children can be rewritten.
            if (DynamicPropertyUtil.isMb(respDataModel)) {
                mbSet.add(new Pair<>(resp.get("id"), respObjPropName));
                set.add(respObjPropName);
                set.add(respObjPropName + "." + "id");
                set.add(respObjPropName + "." + "fbasedataid");
                continue;
            }
            // Entry fields select themselves and their id. Sub-entry, tree sub-entry and link
            // entry fields also select their last path segment; for example "entry.subentry" adds
            // "subentry" and "subentry.id".
            if (DynamicPropertyUtil.isEntry2(respDataModel)) {
                set.add(respObjPropName);
                set.add(respObjPropName + "." + "id");
                if (SubEntryProp.class.getSimpleName().equals(respDataModel) || TreeSubEntryProp.class.getSimpleName().equals(respDataModel) || LinkEntryProp.class.getSimpleName().equals(respDataModel)){
                    pidSubEntrySet.add(new Pair<>(resp.get("id"), respObjPropName));
                    String sub = respObjPropName.substring(respObjPropName.lastIndexOf('.') + 1);
                    set.add(sub);
                    set.add(sub + "." + "id");
                }
                continue;
            }
            set.add(respObjPropName);
            // A child of a sub-entry also selects its path relative to that sub-entry. Example:
            // parent "entry.subentry" has its last dot at 5, so "entry.subentry.qty" adds
            // "subentry.qty".
            if (subEntryProp.isPresent()) {
                set.add(respObjPropName.substring(subEntryProp.get().lastIndexOf('.') + 1));
            } else if (mbProp.isPresent()){
                int prefixLength = mbProp.get().length();
                String parentName = respObjPropName.substring(0, prefixLength);
                String leafName = respObjPropName.substring(prefixLength + 1);
                set.add(parentName);
                set.add(parentName + "." + "fbasedataid");
                set.add(parentName + "." + "fbasedataid" + "." + leafName);

                Optional<DynamicObject> parent =
                    respCollection.stream().filter(it -> it.get("id").equals(resp.get("pid"))).findFirst();
                // When the multi-basedata parent itself sits under a sub-entry, relative paths are
                // added too. Example: "entry.subentry.tags.name" with sub-entry "entry.subentry"
                // adds "subentry.tags.fbasedataid" and "subentry.tags.fbasedataid.name".
                if (parent.isPresent()) {
                    Optional<String> parentSubEntry = pidSubEntrySet.stream().filter(it -> it.getKey().equals(parent.get().get("pid")))
                        .map(Pair::getValue).findFirst();
                    if (parentSubEntry.isPresent()){
                        parentName = parentName.substring(parentSubEntry.get().indexOf('.') + 1);
                        set.add(parentName + "." + "fbasedataid");
                        set.add(parentName + "." + "fbasedataid" + "." + leafName);
                    }
                }
            }
        }
        return set;
    }

    /**
     * Returns the ext_value of the first extentity row whose ext_key equals key, or null when
     * there are no rows or no match.
     */
    private Object getValueFromExtEntry(String key) {
        DynamicObjectCollection extEntity = api.getDynamicObjectCollection("extentity");
        if (CollectionUtils.isEmpty(extEntity)) {
            return null;
        }

        Object value = null;
        for (DynamicObject extRow : extEntity) {
            if (key.equals(extRow.getString("ext_key"))) {
                value = extRow.get("ext_value");
                break;
            }
        }
        return value;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getWsInputParam() {
        return wsInputParam;
    }

    public String getWsOutputParam() {
        return wsOutputParam;
    }

    public ApiDefType getApiDefType() {
        return apiDefType;
    }

    public OpenApiScript getInScript() {
        return null;
    }

    public OpenApiScript getOutScript() {
        return null;

    }

    public OpenApiScript getApiScript() {
        return apiScript;
    }

    private OpenApiScript getScript(String scriptTag) {
        String script = api.getString(scriptTag);
        if (StringUtil.isEmpty(script)) {
            return null;
        }
        OpenApiScript apiScript = OpenApiScript.compile(script);
        if (OpenApiScriptUtil.isEmptyScript(apiScript)) {
            return null;
        }
        return apiScript;
    }

    /**
     * Compiles the pre-script with a context that maps each resource alias to a created resource,
     * and each request and response parameter name to a Reference of that name. It returns null
     * when the compiled script is empty.
     */
    private OpenApiScript initApiScript() {
        String script = api.getString("prescript_tag");
        Map<String, Object> ctx = new HashMap<>(16);
        for (ApiResourceModel model : this.resourceList) {
            ctx.put(model.getResAlias(),
                ResourceCategory.valueOf(model.getResCategory()).createResource(model.getResRef(), model.getResAlias()));
        }

        for (ApiRequestModel model : this.requestList) {
            ctx.put(model.getParamName(), Reference.create(model.getParamName()));
        }

        // Response names are put last, so one that matches a request parameter or resource alias
        // replaces that context entry.
        for (ApiResponseModel model : this.responseList) {
            ctx.put(model.getParamName(), Reference.create(model.getParamName()));
        }
        OpenApiScript apiScript = OpenApiScript.compile(script, ctx);
        if (OpenApiScriptUtil.isEmptyScript(apiScript)) {
            return null;
        }
        return apiScript;
    }

    private List<ApiResourceModel> initResourceModel() {
        DynamicObjectCollection collection = api.getDynamicObjectCollection("resourceentity");
        List<ApiResourceModel> list = new ArrayList<>(collection.size());
        for (DynamicObject entry : collection) {
            list.add(new ApiResourceModel(entry));
        }
        return list;
    }

    public Set<String> getReqMulValParams() {
        return reqMulValParams;
    }

    public boolean isOrgAuthorFilter() {
        return orgAuthorFilter;
    }

    /**
     * Parses the hidden plugin setting into plugin descriptions. ApiPlugin classes are collected
     * in order, the single serializer and deserializer are recorded, and each plugin's origin type
     * is stored. One plugin may carry several types and is handled for each.
     */
    private List<String> initApiPlugin() {
        Object hiddenPlugin = getValueFromExtEntry("hiddenplugin");
        String pluginInfoStr = DataUtil.s(hiddenPlugin);
        if (StringUtil.isEmpty(pluginInfoStr)) {
            return Collections.emptyList();
        }
        List<PluginInfo> pluginDescriptions = PluginUtil.getPluginInfo(pluginInfoStr);
        List<String> plugins = new ArrayList<>(pluginDescriptions.size());
        for (PluginInfo pluginDes : pluginDescriptions) {

            // Null descriptions are skipped and add nothing.
            if (pluginDes == null) {
                continue;
            }
            String className = pluginDes.getClassName();
            if (pluginDes.getTypes().contains(PluginType.ApiPlugin)) {
                plugins.add(className);
            }
            if (pluginDes.getTypes().contains(PluginType.ApiSerializerPlugin)) {
                // Allows only one serializer; a second one aborts construction with
                // UnsupportedOperationException.
                if (apiSerializerPlugin != null) {
                    throw new UnsupportedOperationException(
                        "only supported one plugin implement " + ApiSerializerPlugin.class.getSimpleName());
                }
                apiSerializerPlugin = className;
            }
            if (pluginDes.getTypes().contains(PluginType.ApiDeserializerPlugin)) {
                if (apiDeserializerPlugin != null) {
                    throw new UnsupportedOperationException(
                        "only supported one plugin implement " + ApiDeserializerPlugin.class.getSimpleName());
                }
                apiDeserializerPlugin = className;
            }
            // Only plugins that declare an origin type get an entry in pluginOriginTypeMap.
            Integer originType = pluginDes.getOriginType();
            if (originType != null) {
                pluginOriginTypeMap.put(className, originType);
            }
        }
        return plugins;
    }

    public List<String> getApiPlugin() {
        return apiPlugin;
    }

    public Integer getMaxEntrySize() {
        return maxEntrySize;
    }

    public boolean isCheckRepeatReq() {
        return checkRepeatReq;
    }

    public String getApiDeserializerPlugin() {
        return apiDeserializerPlugin;
    }

    public String getApiSerializerPlugin() {
        return apiSerializerPlugin;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public String getPermItemName() {
        return permItemName;
    }

    public boolean isOnlyThirdAppAuth() {
        return isOnlyThirdAppAuth;
    }

    public boolean isAllowGuest() {
        return allowGuest;
    }

    public boolean isMuliLang() {
        return isMuliLang;
    }

    public void setMuliLang(boolean muliLang) {
        isMuliLang = muliLang;
    }

    public String getPlugintype() {
        return plugintype;
    }

    public void setPlugintype(String plugintype) {
        this.plugintype = plugintype;
    }

    /**
     * Keyed by plugin class name; holds only plugins that declared an origin type in the hidden
     * plugin setting.
     */
    public Map<String, Integer> getPluginOriginTypeMap() {
        return pluginOriginTypeMap;
    }

    public void setPluginOriginTypeMap(Map<String, Integer> pluginOriginTypeMap) {
        this.pluginOriginTypeMap = pluginOriginTypeMap;
    }

    public boolean isSaveopNeedCheckPerm() {
        return isSaveopNeedCheckPerm;
    }

    public void setSaveopNeedCheckPerm(boolean saveopNeedCheckPerm) {
        isSaveopNeedCheckPerm = saveopNeedCheckPerm;
    }

    /**
     * Null for non-operation APIs; operation APIs always hold a code, the default one when none is
     * configured.
     */
    public String getSupportsMultipleTimeZone() {
        return supportsMultipleTimeZone;
    }

    /**
     * 获取日志配置级别，未配置时为 "default"
     */
    public String getLogLevel() {
        String level = api.getString("loglevel");
        return StringUtil.isEmpty(level) ? "default" : level;
    }

    public boolean isStandardApi() {
        return isStandardApi;
    }
}
