/*
 * JSON conversions: parseJson reads any JSON value (object, array, text, number, boolean; decimals as
 * BigDecimal) and throws for text that is not JSON; toJSON turns an object into its JSON tree
 * (maps and lists); toStringBySortField writes JSON with the keys of every object sorted, so equal
 * content gives equal text.
 */
package kd.bos.openapi.common.util;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

public class JsonUtil {

    private JsonUtil() {
    }

    public static Object parseJson(String json) {
        try {
            return JacksonUtil.getMapper().reader().with(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
                    .with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
                    .forType(Object.class).readValue(json);
        } catch (JsonProcessingException e) {
            throw new OpenApiException(e, ApiErrorCode.Data_Invalid, e.getOriginalMessage());
        }
    }

    public static Object toJSON(Object value) {
        return JSON.toJSON(value);
    }

    public static String toStringBySortField(Object value) {
        try {
            return JacksonUtil.getMapper().writer().with(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
                    .writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new OpenApiException(e, ApiErrorCode.Data_Invalid, e.getOriginalMessage());
        }
    }
}
