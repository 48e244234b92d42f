/*
 * Builds sample request and response structures for custom APIs and forwards class-level queries
 * to the CustomApiService or WsdlService of a given app. Every forwarding method first rejects an
 * empty appId, then calls DispatchApiServiceHelper.invokeApiService with the service's simple
 * name, a method name and the arguments. The public toMap turns a tree of CustomApiParam into
 * nested maps and lists filled with each parameter's example value, recursing through its private
 * overload. getCustomParams does the same for parameter rows stored in an entry collection,
 * linking rows into a tree through their pid and id fields.
 */
package kd.bos.openapi.base.custom;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.CustomApiService;
import kd.bos.openapi.api.WsdlService;
import kd.bos.openapi.base.custom.info.CustomApiInfo;
import kd.bos.openapi.base.custom.info.CustomApiParam;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.KHashMap;
import kd.bos.openapi.common.util.Pair;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.servicehelper.DispatchApiServiceHelper;

public class CustomApiUtil {

	private static final Log LOG = LogFactory.getLog(CustomApiUtil.class);
	/**
	 * A parameter list of exactly two entries with these names stands for a map rather than an
	 * object with two fields.
	 */
	public static final String MAP_KEY = "$key$";
	public static final String MAP_VALUE = "$value$";

	/**
	 * 获取类中的方法名
	 */
	public static Set<String> getMethodNames(String appId, String className) {
		checkAppId(appId);
		return DispatchApiServiceHelper.invokeApiService(appId, CustomApiService.class.getSimpleName(),
				"getMethodNames", new Object[]{className});
	}

	public static CustomApiInfo getCustomApiInfo(String appId, String className, String methodName) {
		checkAppId(appId);
		return DispatchApiServiceHelper.invokeApiService(appId, CustomApiService.class.getSimpleName(),
				"getCustomApiInfo", new Object[]{className, methodName});
	}

	public static Object getRequestObj(String appId, String className, String methodName) {
		// The appId is checked inside getRequest, so an empty appId throws before any conversion.
		return toMap(getRequest(appId, className, methodName));
	}

	/**
	 * 根据类名、方法名获取入参参数
	 */
	public static List<CustomApiParam> getRequest(String appId, String className, String methodName) {
		checkAppId(appId);
		return DispatchApiServiceHelper.invokeApiService(appId, CustomApiService.class.getSimpleName(), "getRequest",
				new Object[]{className, methodName});
	}

	/**
	 * When the response has no parameters, the empty map yields null here.
	 */
	public static Object getResponseObj(String appId, String className, String methodName) {
		// 只取返回结构中的 data 部分
		return toMap(getResponse(appId, className, methodName)).get("data");
	}

	/**
	 * 根据类名、方法名获取出参参数
	 */
	public static List<CustomApiParam> getResponse(String appId, String className, String methodName) {
		checkAppId(appId);
		return DispatchApiServiceHelper.invokeApiService(appId, CustomApiService.class.getSimpleName(), "getResponse",
				new Object[]{className, methodName});
	}

	public static String getNameSpace(String appId, String className) {
		checkAppId(appId);
		return DispatchApiServiceHelper.invokeApiService(appId, WsdlService.class.getSimpleName(), "genNameSpace",
				new Object[]{className});
	}

	/**
	 * 将参数列表转为 Map
	 *
	 * @param paramList 参数列表
	 * @return Map
	 */
	public static Map<Object, Object> toMap(List<CustomApiParam> paramList) {
		// Null or empty lists give an immutable empty map, so callers must not add to the result.
		if (CollectionUtil.isEmpty(paramList)) {
			return Collections.emptyMap();
		}
		Map<Object, Object> map = new LinkedHashMap<>(paramList.size());
		// Two parameters named $key$ and $value$ become a single entry; the first element supplies
		// the key and the second the value, whichever of them carries which name.
		if (paramList.size() == 2) {
			Set<String> paramNames = paramList.stream().map(CustomApiParam::getParamName).collect(Collectors.toSet());
			if (paramNames.contains(MAP_KEY) && paramNames.contains(MAP_VALUE)) {
				Pair<Object, Object> pairKey = toMap(paramList.get(0));
				Pair<Object, Object> pairValue = toMap(paramList.get(1));
				map.put(pairKey.getValue(), pairValue.getValue());
				return map;
			}
		}
		// Otherwise each parameter becomes an entry under its name in list order; a repeated name
		// keeps only the last value.
		for (CustomApiParam param : paramList) {
			Pair<Object, Object> pair = toMap(param);
			map.put(pair.getKey(), pair.getValue());
		}

		return map;
	}

	private static Pair<Object, Object> toMap(CustomApiParam param) {
		// A leaf contributes its example as is; a parameter with children contributes a nested
		// structure.
		if (param.getChildList().isEmpty()) {
			Object value = param.getExample();
			// A multi-valued leaf is wrapped arrayLevel − 1 times, so the example itself serves as
			// the innermost list: arrayLevel 3 with example [1] gives [[[1]]]; a null example
			// becomes [] first.
			if (param.isMulValue()) {
				if (value == null) {
					value = Collections.emptyList();
				}
				for (int i = 1; i < param.getArrayLevel(); i++) {
					value = Collections.singletonList(value);
				}
			}
			return new Pair<>(param.getParamName(), value);
		} else {
			Object value;
			// A map-typed parameter reads its first two children as key and value, giving a
			// one-entry KHashMap; it needs at least two children.
			if (param.isMap()) {
				List<CustomApiParam> childList = param.getChildList();
				Pair<Object, Object> pairKey = toMap(childList.get(0));
				Pair<Object, Object> pairValue = toMap(childList.get(1));
				value = new KHashMap<>(1).set(pairKey.getValue(), pairValue.getValue());
			} else {
				value = toMap(param.getChildList());
			}
			// Unlike a leaf, a structured value is wrapped arrayLevel times, so arrayLevel 2 gives
			// [[{...}]].
			if (param.isMulValue()) {
				value = Collections.singletonList(value);
				for (int i = 1; i < param.getArrayLevel(); i++) {
					value = Collections.singletonList(value);
				}
			}
			return new Pair<>(param.getParamName(), value);
		}
	}

	private static void checkAppId(String appId) {
		// Thrown as Data_Invalid before any dispatch, so nothing reaches the app for an empty
		// appId.
		if (StringUtil.isEmpty(appId)) {
			throw new OpenApiException(ApiErrorCode.Data_Invalid,
					ResManager.loadKDString("应用 appId 不能为空。", "CustomApiUtil_0", "bos-open-base"));
		}
	}

	/**
	 * 自定义 API 交互参数模板
	 *
	 * @return key：参数名称，value：示例值
	 */
	public static Object getCustomParams(String entryKey, DynamicObjectCollection entryEntity) {
		if (entryEntity == null || entryEntity.isEmpty()) {
			return Collections.emptyMap();
		}
		// bodyentryentity selects the request columns; any other key selects the response columns.
		String paramName = "bodyentryentity".equals(entryKey) ? "paramname" : "respparamname";
		String paramType = "bodyentryentity".equals(entryKey) ? "paramtype" : "respparamtype";
		String example = "bodyentryentity".equals(entryKey) ? "example" : "respexample";
		String levelName = "bodyentryentity".equals(entryKey) ? "body_level" : "resp_level";
		String mulValue = "bodyentryentity".equals(entryKey) ? "is_req_mul_value" : "is_resp_mul_value";
		// Rows are grouped by parent id in encounter order, so children keep their entry order;
		// top-level rows are those with pid 0.
		LinkedHashMap<Long, List<DynamicObject>> pidMap = entryEntity.stream().collect(
				Collectors.groupingBy(it -> it.getLong("pid"), LinkedHashMap::new, Collectors.toList()));
		return getCustomParams(paramName, paramType, mulValue, example, levelName, pidMap, 0L, 1);
	}

	/**
	 * 自定义 API 交互参数模板
	 *
	 * @param paramName 参数名称
	 * @param paramType 参数类型
	 * @param mulValue  是否多值
	 * @param example   示例
	 * @param levelName 层级
	 * @param pidMap    参数集合
	 * @param pid       父节点 ID
	 * @param level     当前层级
	 * @return 参数模板
	 */
	private static Object getCustomParams(String paramName, String paramType, String mulValue, String example,
				String levelName, LinkedHashMap<Long, List<DynamicObject>> pidMap, Long pid, int level) {
		// A parent with no rows under it, including a STRUCT without children, gives an empty map.
		List<DynamicObject> current = pidMap.get(pid);
		if (CollectionUtil.isEmpty(current)) {
			return Collections.emptyMap();
		}
		Map<String, Object> map = new LinkedHashMap<>(current.size());
		for (DynamicObject entry : current) {
			String type = entry.getString(paramType);
			// Rows with no type are skipped and never appear in the template.
			if (StringUtil.isEmpty(type)) {
				continue;
			}
			DataType dataType = DataType.getByType(type);
			// A type outside the custom set aborts the whole template with HTTP_NOT_ACCEPTABLE
			// instead of being skipped.
			if (!DataType.getCustomDataType().contains(dataType)) {
				throw new OpenApiException(ApiErrorCode.HTTP_NOT_ACCEPTABLE,
						ResManager.loadKDString("不支持参数类型 %s。", "CustomApiUtil_1", "bos-open-base"),
						type);
			}
			String name = entry.getString(paramName);
			Object value = null;
			// A STRUCT row's own id is the pid of its children; the pid links must form a tree for
			// the recursion to end.
			if (DataType.STRUCT == dataType) {
				// 递归处理子级参数
				value = getCustomParams(paramName, paramType, mulValue, example, levelName, pidMap,
						entry.getLong("id"), ++level);
			} else {
				try {
					// Prefers the example in the current locale and falls back to the default item
					// when that is empty; the text is then parsed as JSON and checked by the data
					// type.
					String strValue = StringUtil.isEmpty(entry.getLocaleString(example).getLocaleValue())
							? entry.getLocaleString(example).getDefaultItem()
							: entry.getLocaleString(example).getLocaleValue();
					Object parsedExample = JsonUtil.parseJson(strValue);
					// Any parse or validation failure is logged and replaced by the type's default
					// value, so one bad example does not stop the template.
					value = dataType.validator(parsedExample);
				} catch (Exception e) {
					LOG.warn("参数" + name + "示例值解析异常：", e);
					// 示例值无法对应
					value = dataType.defaultValue();
				}
			}
			// Multi-valued rows get a single-element list, one level deep only; a repeated name
			// overwrites the earlier entry.
			boolean isMulValue = entry.getBoolean(mulValue);
			map.put(name, isMulValue ? Collections.singletonList(value) : value);
		}
		return map;
	}

	/**
	 * 根据类名获取 API 实例
	 */
	public static <T> T getInstance(String appId, String className) {
		checkAppId(appId);
		// The appId is checked first, so an empty appId throws even when className is empty; an
		// empty className returns null without dispatch.
		if (StringUtil.isEmpty(className)) {
			return null;
		}
		return DispatchApiServiceHelper.invokeApiService(appId, CustomApiService.class.getSimpleName(), "getInstance",
				new Object[]{className});
	}

	/**
	 * 根据类名获取插件实例
	 */
	public static <T> T getPluginInstance(String appId, String className) {
		checkAppId(appId);
		if (StringUtil.isEmpty(className)) {
			return null;
		}
		return DispatchApiServiceHelper.invokeApiService(appId, CustomApiService.class.getSimpleName(),
				"getPluginInstance", new Object[]{className});
	}

	/**
	 * 获取类
	 */
	public static <T> Class<T> getClass(String appId, String className) {
		checkAppId(appId);
		if (StringUtil.isEmpty(className)) {
			return null;
		}
		return DispatchApiServiceHelper.invokeApiService(appId, CustomApiService.class.getSimpleName(), "getClass",
				new Object[]{className});
	}

	/**
	 * 获取插件的执行结果
	 *
	 * @param operation 操作行为
	 * @param className 类名
	 * @return key：插件类，value：对应结果
	 */
	public static Map<Class<?>, Boolean> getApiPluginResult(String appId, String operation, String className) {
		// Sends a null pluginType to the app.
		return getApiPluginResult(appId, operation, className, null);
	}

	public static Map<Class<?>, Boolean> getApiPluginResult(String appId, String operation, String className,
			Integer pluginType) {
		checkAppId(appId);
		// An empty className gives null rather than an empty map.
		if (StringUtil.isEmpty(className)) {
			return null;
		}
		return DispatchApiServiceHelper.invokeApiService(appId, CustomApiService.class.getSimpleName(), "getApiPluginResult",
				new Object[]{operation, className, pluginType});
	}

	/**
	 * 判断是否存在 @ApiController 注解
	 */
	public static Boolean isHasApiControllerAnnotation(String appId, String className) {
		checkAppId(appId);
		if (StringUtil.isEmpty(className)) {
			// An empty className answers false without asking the app.
			return false;
		}
		return DispatchApiServiceHelper.invokeApiService(appId, CustomApiService.class.getSimpleName(),
				"isHasApiControllerAnnotation", new Object[]{className});
	}

}
