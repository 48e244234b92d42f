/*
 * Runs the conversion scripts of an API. The API's model is found by URL, and its input script
 * is run on the request data, its output script on the response data, each bound as "$data"
 * through OpenApiScript.eval; an API without such a script gets its data back unchanged.
 * isEmptyScript tells a missing or blank script from one that does something.
 */
package kd.bos.openapi.base.script;

import java.util.Map;

import kd.bos.openapi.base.dataservice.OpenApiDataUtil;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.common.util.StringUtil;

public class OpenApiScriptUtil {

    private static final String DATA = "$data";

    private OpenApiScriptUtil() {
    }

    public static boolean isEmptyScript(OpenApiScript script) {
        return script == null || StringUtil.isEmpty(script.toString().trim());
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseInScript(String apiUrl, Map<String, Object> reqData,
            Map<String, String> queryString, Map<String, String> reqHeaders) {
        ApiModel model = OpenApiDataUtil.getApiModelFromCache(apiUrl);
        return (Map<String, Object>) OpenApiScript.eval(model.getInScript(), DATA, reqData);
    }

    public static Object parseOutScript(String apiUrl, Map<String, Object> reqData, Map<String, String> queryString,
            Map<String, String> reqHeaders, Object respData, Map<String, String> respHeaders) {
        ApiModel model = OpenApiDataUtil.getApiModelFromCache(apiUrl);
        return OpenApiScript.eval(model.getOutScript(), DATA, respData);
    }
}
