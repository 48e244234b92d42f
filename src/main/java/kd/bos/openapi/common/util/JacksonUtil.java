/*
 * The open API's one Jackson mapper: unknown properties are ignored and beans without properties
 * are written as {}. Failures to write or read JSON become Data_Invalid OpenApiExceptions;
 * convertValue throws IllegalArgumentException for a value that does not fit the type.
 */
package kd.bos.openapi.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

/**
 * Holds one mapper built once when the class loads, so every caller in the package reads and
 * writes JSON with the same settings. JsonUtil takes it through getMapper and derives readers and
 * writers with extra features, which leaves the mapper's own settings unchanged.
 */
public class JacksonUtil {

    /**
     * Configured fully before any use; Jackson's ObjectMapper is thread-safe once configured, so
     * this one instance serves all threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private JacksonUtil() {
    }

    /**
     * Package-private, so only code here, such as JsonUtil, can reach it; reconfiguring it would
     * change every caller's JSON.
     */
    static ObjectMapper getMapper() {
        return MAPPER;
    }

    public static String writeValueAsString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            // getOriginalMessage leaves out the location text Jackson appends, so the error
            // message carries only the cause.
            throw new OpenApiException(e, ApiErrorCode.Data_Invalid, e.getOriginalMessage());
        }
    }

    public static <T> T readValue(String json, Class<T> clazz) {
        try {
            return MAPPER.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            throw new OpenApiException(e, ApiErrorCode.Data_Invalid, e.getOriginalMessage());
        }
    }

    /**
     * Keeps generic arguments, so a List<Map<String, Object>> reads with typed elements, which the
     * Class form loses to erasure.
     */
    public static <T> T readValue(String json, TypeReference<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new OpenApiException(e, ApiErrorCode.Data_Invalid, e.getOriginalMessage());
        }
    }

    /**
     * Converts in memory through Jackson's token buffer without producing JSON text, so no
     * OpenApiException is raised here.
     */
    public static <T> T convertValue(Object value, Class<T> clazz) {
        return MAPPER.convertValue(value, clazz);
    }

    public static <T> T convertValue(Object value, JavaType type) {
        return MAPPER.convertValue(value, type);
    }
}
