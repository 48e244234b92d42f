/*
 * JSON functions for scripts, through fastjson. toJSONString(value, features...) writes a value
 * with the registered FJ_ serializer features; parseJSON(text) reads JSON text into maps and
 * lists.
 */
package kd.bos.openapi.base.script.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import javax.script.ScriptContext;

import kd.bos.openapi.base.script.core.BaseToolKit;
import kd.bos.openapi.base.script.core.OpenApiNativeFunction;

/**
 * JSON 工具类
 */
public class JSONToolKit extends BaseToolKit implements OpenApiNativeFunction {

    /**
     * Each construction calls register for both functions, putting toJSONString and parseJSON on
     * the shared engine under those names.
     */
    public JSONToolKit() {
        register(new ToJSONString());
        register(new ParseJSON());
    }

    private static class ToJSONString implements OpenApiNativeFunction {
        @Override
        public String name() {
            return "toJSONString";
        }

        @Override
        public Object call(ScriptContext scriptContext, Object[] args) {
            // Every argument after the first must already be a SerializerFeature, or the cast
            // fails; toJSONString(obj, f1, f2) gives features [f1, f2], and a lone value gives an
            // empty array, so no extra features are added.
            SerializerFeature[] features = new SerializerFeature[args.length - 1];
            for (int i = 1; i < args.length; i++) {
                features[i - 1] = (SerializerFeature) args[i];
            }
            return JSON.toJSONString(args[0], features);
        }
    }

    private static class ParseJSON implements OpenApiNativeFunction {
        @Override
        public String name() {
            return "parseJSON";
        }

        @Override
        public Object call(ScriptContext scriptContext, Object[] args) {
            // A null argument gives null; anything else is turned into text with toString before
            // parsing, and JSON objects and arrays come back as fastjson's JSONObject and
            // JSONArray.
            return args[0] == null ? null : JSON.parse(args[0].toString());
        }
    }
}
