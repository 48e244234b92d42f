/*
 * Turns the rows of an API parameter table, either request body or response, into a nested sample
 * JSON map for previewing, and rejects malformed tables first. checkBeforeSaveOrPreview keeps only
 * rows with a parameter name and checks them with checkRepeatParam. It then groups the rows by
 * pid, keeping their order, and builds the tree with getStructMap, starting from pid "0".
 * getDataPair wraps that tree the way a real call would look. Response tables go inside an
 * OpenApiResult success envelope. Request tables go under a "data" key, with paging fields added
 * for query operations and a list used for batch operations.
 */
package kd.bos.openapi.base.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.api.client.HttpMethod;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.result.ApiQueryResult;
import kd.bos.openapi.api.util.ApiService;
import kd.bos.openapi.common.constant.ApiConstant;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiOperationType;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenJsonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.xdb.util.Pair;

/**
 * 数据预览信息
 *
 *
 */
public class OpenApiDataPreviewUtil implements ApiConstant {

	/**
	 * Only used to log examples that fail to parse.
	 */
	private static final Log LOG = LogFactory.getLog(OpenApiDataPreviewUtil.class);

	/**
	 * Page size reported in every query preview.
	 */
	private static final int SIZE = 10;

	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private OpenApiDataPreviewUtil() {
	}

	/**
	 * @param title           入参/出参
	 * @param entryKey        分录标识
	 * @param entryCollection 分录集合
	 * @param operation       操作
	 * @param httpMethod      HTTP_METHOD
	 */
	public static Pair<Map<String, Object>, Boolean> getDataPair(String title, String entryKey, DynamicObjectCollection entryCollection, String operation, int httpMethod) {
		// The Boolean stays FALSE unless the request is a GET query, which is the only branch that
		// sets it TRUE.
		Pair<Map<String, Object>, Boolean> result = new Pair<>();
		result.setValue(Boolean.FALSE);
		// Validation happens before anything is built, so an invalid table raises OpenApiException
		// and produces no preview.
		Map<String, Object> structMap = checkBeforeSaveOrPreview(title, entryKey, entryCollection);
		if ("respentryentity".equals(entryKey)) {
			// The operation is upper-cased to look up its result type, so a null operation fails
			// here with a NullPointerException.
			Object data = ApiService.getTypeByOp(operation.toUpperCase()).getResultType();
			if (null != data && data instanceof ApiQueryResult) {
				// If the response defines a top-level Entries/Array "data", getStructMap stored it
				// as a one-element list. Example: data(Entries) > rows(Entries) > name gives
				// {"data":[{"rows":[{"name":…}]}]}, so rows becomes [{"name":…}].
				List<Map<String, Object>> resultData = (List<Map<String, Object>>) structMap.get("data");
				if (resultData != null) {
					Object rows = resultData.get(0).get("rows");
					((ApiQueryResult) data).setRows((List<Map<String, Object>>) rows);
				} else {
					// With no "data" parameter, the whole response tree becomes the only sample
					// row.
					List<Map<String, Object>> rows = new ArrayList<>();
					rows.add(structMap);
					((ApiQueryResult) data).setRows(rows);
				}
				((ApiQueryResult) data).setPageNo(1);
				((ApiQueryResult) data).setPageSize(SIZE);
			}
			// The message is cleared so the preview shows an empty message instead of whatever the
			// builder sets.
			OpenApiResult openApiResult = OpenApiResult.builder().success(data);
			openApiResult.setMessage("");
			// Converting to JSON and parsing back with OrderedField into a LinkedHashMap keeps the
			// serialized key order in the returned map.
			String jsonString = OpenJsonUtil.toJson(openApiResult);
			result.setKey(JSON.parseObject(jsonString, LinkedHashMap.class, Feature.OrderedField));
		} else {
			// Request side: the parameter tree sits under "data", and that key stays first even
			// when it is replaced below.
			Map<String, Object> map = new LinkedHashMap<>(16);
			map.put("data", structMap);
			if (operation.equalsIgnoreCase("query")) {
				// Query previews add paging next to "data": pageSize 10 and pageNo 1.
				map.put("pageSize", SIZE);
				map.put("pageNo", 1);
				// httpMethod is compared against the ordinal of HttpMethod.GET, not against a
				// code.
				if (HttpMethod.GET.ordinal() == httpMethod) {
					result.setValue(Boolean.TRUE);
					// For GET queries, pageSize and pageNo are query parameters themselves, so a
					// table that declares either at the top level is rejected.
					if (structMap.containsKey("pageSize") || structMap.containsKey("pageNo")) {
						throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,
								ResManager.loadKDString("GET 请求Query参数不能包含参数名 %1$s, %2$s 。",
										"OpenApiDataPreviewUtil_0", "bos-open-base"),
								"pageSize", "pageNo");
					}
				}
			}
			// Batch operations send a list, so "data" is overwritten with a one-element list
			// holding the tree.
			if (ApiOperationType.getTypeByOp(operation.toUpperCase()).isReqBatch()) {
				map.put("data", Collections.singletonList(structMap));
			}
			result.setKey(map);
		}
		return result;
	}

	/**
	 * 校验参数名、对象属性名称是否重复
	 *
	 * @param title     入参/出参
	 * @param supplier  分录数据
	 * @param paramName 参数名称
	 * @param levelName 层级
	 * @param objPropName 对象属性
	 */
	private static void checkRepeatParam(String title, Supplier<Stream<DynamicObject>> supplier, String paramName, String levelName, String objPropName) {
		// Each supplier.get() returns a new filtered stream, because a Stream can be consumed only
		// once; that is why it is called again for every pass.
		if (supplier.get() == null) {
			return;
		}
		// 校验层级内的参数名称重复
		Map<String, Map<String, Long>> pidMap = supplier.get().sorted((a, b) -> {
			int aLevel = a.getInt(levelName);
			int bLevel = b.getInt(levelName);
			return Integer.compare(bLevel, aLevel);
		}).collect(Collectors.groupingBy(it -> it.getString("pid"), Collectors.groupingBy(it -> it.getString(paramName), Collectors.counting())));
		// Maps id to row so a duplicate can be reported with its parent's details;
		// Collectors.toMap throws IllegalStateException if two rows share an id.
		Map<String, DynamicObject> idMap = supplier.get().collect(Collectors.toMap(it -> it.getString("id"), Function.identity()));
		for (Map.Entry<String, Map<String, Long>> entry : pidMap.entrySet()) {
			for (Map.Entry<String, Long> en : entry.getValue().entrySet()) {
				if (en.getValue() > 1) {
					String tip = null;
					// 表示层级1的pid为0
					if ("0".equals(entry.getKey())) {
						tip = String.format(ResManager.loadKDString("层级 1 中存在重复的参数名称【%s", "OpenApiDataPreviewUtil_1", "bos-open-base"), en.getKey());
					} else {
						DynamicObject pObj = idMap.get(entry.getKey());
						tip = String.format(ResManager.loadKDString("层级 %1$s 的分录参数 %2$s 下存在重复的参数名称【 %3$s", "OpenApiDataPreviewUtil_2", "bos-open-base"), pObj.getString(levelName), pObj.getString(paramName), en.getKey());
					}
					throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("%1$s：%2$s】，请修改。", "OpenApiDataPreviewUtil_3", "bos-open-base"), title, tip));
				}
			}
		}
		// 校验对象属性名称重复
		Map<String, Long> objPropMap = supplier.get().map(it -> it.getString(objPropName)).collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
		for (Map.Entry<String, Long> entry : objPropMap.entrySet()) {
			if (entry.getValue() > 1) {
				throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("%1$s：对象属性名称 【%2$s】存在重复，请修改。", "OpenApiDataPreviewUtil_4", "bos-open-base"), title, entry.getKey()));
			}
		}
	}

	/**
	 * 保存前、预览前 转为结构数据
	 * @param title    title 入参/出参
	 * @param entryKey 分录标识
	 * @param entryCollection  参数列表
	 * @return 结果
	 */
	public static Map<String, Object> checkBeforeSaveOrPreview(String title, String entryKey, DynamicObjectCollection entryCollection) {
		// 空分录 返回空map
		if (CollectionUtils.isEmpty(entryCollection)) {
			// An empty table gives an immutable empty map, which getDataPair still wraps.
			return Collections.emptyMap();
		}
		// "bodyentryentity" picks the request field names; every other key uses the resp-prefixed
		// fields.
		String paramName = "bodyentryentity".equals(entryKey) ? "paramname" : "respparamname";
		// Rows with an empty parameter name are skipped by validation and by building alike.
		Supplier<Stream<DynamicObject>> supplier =  () -> entryCollection.stream().filter(it -> StringUtils.isNotEmpty(it.getString(paramName)));
		if (supplier.get() == null){
			return Collections.emptyMap();
		}
		String paramTypeName = "bodyentryentity".equals(entryKey) ? "paramtype" : "respparamtype";
		String objPropName = "bodyentryentity".equals(entryKey) ? "objpropname" : "respobjpropname";
		String levelName = "bodyentryentity".equals(entryKey) ? "body_level" : "resp_level";
		String exampleName = "bodyentryentity".equals(entryKey) ? "example" : "respexample";

		// 参数名称重复校验
		checkRepeatParam(title, supplier, paramName, levelName, objPropName);

		// LinkedHashMap and toList keep the rows in table order, so the JSON keys follow the
		// table's order.
		Map<String, List<DynamicObject>> pidMap = supplier.get().collect(Collectors.groupingBy(it -> it.getString("pid"), LinkedHashMap::new, Collectors.toList()));

		// Root rows have pid "0" and no parent property name, so the top level skips the prefix
		// check.
		return getStructMap(title,pidMap, "0", paramName, paramTypeName, objPropName, null, exampleName);
	}

	/**
	 * 解析json
	 * @param title 		入参/出参
	 * @param pidMap 		参数列表
	 * @param parentPid 	父PID
	 * @param dataTypeName 	数据类型名称
	 * @param objPropName 	名称
	 * @param pObjPropVal  	父名称
	 * @param exampleName  	示例名称
	 * @return 结果
	 */
	private static Map<String, Object> getStructMap(String title, Map<String, List<DynamicObject>> pidMap, String parentPid, String paramName, String dataTypeName, String objPropName, String pObjPropVal, String exampleName) {
		Map<String, Object> map = new LinkedHashMap<>();
		// An empty result tells the caller that an Entries/Array row has no children.
		if (CollectionUtils.isEmpty(pidMap) || CollectionUtils.isEmpty(pidMap.get(parentPid))) {
			return map;
		}
		for (DynamicObject obj : pidMap.get(parentPid)) {
			String objPropVal = obj.getString(objPropName);
			String dataType = obj.getString(dataTypeName);
			// Entries and Array both become a one-element list holding the child object, and each
			// child's property name must start with this row's name.
			if ("Entries".equals(dataType) || "Array".equals(dataType)) {
				Map<String, Object> entryProp = getStructMap(title, pidMap, obj.getString("id"), paramName, dataTypeName, objPropName, objPropVal, exampleName);
				if (CollectionUtils.isEmpty(entryProp)) {
					throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("%1$s : 对象属性名称 %2$s 参数类型为分录，请添加分录属性。","OpenApiDataPreviewUtil_5", "bos-open-base"), title,  objPropVal);
				}
				map.put(obj.getString(paramName), Collections.singletonList(entryProp));
			} else if (pidMap.containsKey(obj.getString("id"))) {
				throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("%1$s: 对象属性名称 %2$s 有子属性，其参数类型须为 %3$s。", "OpenApiDataPreviewUtil_6", "bos-open-base"), title, objPropVal, "Entries");
			} else if (pObjPropVal != null && !objPropVal.startsWith(pObjPropVal + ".")) {
				throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("%1$s: 对象属性名称 %2$s 的父级不是 %3$s。", "OpenApiDataPreviewUtil_7", "bos-open-base"), title, objPropVal, pObjPropVal);
			} else {
				try {
					// Uses the example for the current request language, or the default item when
					// that is empty.
					String example = StringUtil.isEmpty(obj.getLocaleString(exampleName).getItem(RequestContext.get().getLang().name())) ? obj.getLocaleString(exampleName).getDefaultItem() : obj.getLocaleString(exampleName).getItem(RequestContext.get().getLang().name());
					// An example containing "^" is replaced by its zh_CN value.
					if (StringUtil.isNotEmpty(example) && example.contains("^")) {
						example = obj.getLocaleString(exampleName).getLocaleValue_zh_CN();
					}
					// A FLEX parameter with an empty, "-" or "{}" example gets the FLEX default
					// value instead.
					if (DataType.FLEX.type().equals(dataType) && (StringUtil.isEmpty(example) || "-".equals(example) || "{}".equals(example))) {
						map.put(obj.getString(paramName), JSON.parse(DataType.FLEX.defaultStringValue()));
					} else {
						// Parsing the example as JSON means "1" becomes a number, while plain text
						// that is not valid JSON throws.
						map.put(obj.getString(paramName), JSON.parse(example));
					}
				} catch (Exception e) {
					// Any failure is only logged at info level and the value becomes null, so one
					// bad example does not stop the preview.
					LOG.info("paramUtilInfo:%1$s, paramName:%2$s, obj.getString(exampleName):%3$s", e.getMessage(),
							paramName,obj.get(exampleName));
					map.put(obj.getString(paramName), null);
				}
			}
		}
		return map;
	}

}
