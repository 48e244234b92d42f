/*
 * The type-name parsing that convertValue rests on: maps and other generics, class names outside
 * the fixed table inside generics, the space-free cache key, the fixed-table lookup and the
 * invalid-name error.
 */
package kd.bos.openapi.base.script.function.jackson.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JavaType;

import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

/**
 * The tests call the static JavaTypeUtil methods directly, with no setup. getJavaTypeByTypeName
 * turns a type name into a Jackson JavaType, whose raw, key and content classes are checked level
 * by level. getBasicClassByTypeName looks a short name up in the fixed table.
 */
class JavaTypeUtilTest {

    @Test
    void parsesGenericsWithOneCacheEntryPerName() {
        JavaType map = JavaTypeUtil.getJavaTypeByTypeName("Map<String, List<Long>>");
        assertEquals(Map.class, map.getRawClass());
        assertEquals(String.class, map.getKeyType().getRawClass());
        assertEquals(List.class, map.getContentType().getRawClass());
        assertEquals(Long.class, map.getContentType().getContentType().getRawClass());
        // The name without the space returns the same instance, so spaces are dropped from the
        // cache key before lookup.
        assertSame(map, JavaTypeUtil.getJavaTypeByTypeName("Map<String,List<Long>>"));

        JavaType nested = JavaTypeUtil.getJavaTypeByTypeName("Map<String, Map<String, List<Long>>>");
        assertEquals(Map.class, nested.getContentType().getRawClass());
        assertEquals(List.class, nested.getContentType().getContentType().getRawClass());

        JavaType set = JavaTypeUtil.getJavaTypeByTypeName("Set<BigDecimal>");
        assertEquals(Set.class, set.getRawClass());
        assertEquals(BigDecimal.class, set.getContentType().getRawClass());
    }

    @Test
    void resolvesOtherClassNamesThroughTheCustomCache() {
        // java.util.TreeMap is not a short name, yet it resolves inside a generic, with Integer as
        // its value type.
        JavaType tree = JavaTypeUtil.getJavaTypeByTypeName("java.util.TreeMap<String,Integer>");
        assertEquals(TreeMap.class, tree.getRawClass());
        assertEquals(Integer.class, tree.getContentType().getRawClass());
        assertEquals(Long.class, JavaTypeUtil.getBasicClassByTypeName(" Long "));
        // Long is found under its short name, but its full class name is not in the fixed table.
        assertNull(JavaTypeUtil.getBasicClassByTypeName("java.lang.Long"));
    }

    @Test
    void rejectsUnknownNamesEveryTime() {
        // Parsing the same bad name twice shows a failure is not cached as a result. Each call
        // throws Data_Invalid.
        for (int i = 0; i < 2; i++) {
            OpenApiException e = assertThrows(OpenApiException.class, () -> JavaTypeUtil.getJavaTypeByTypeName("List<NoSuch>"));
            assertEquals(ApiErrorCode.Data_Invalid, e.getApiErrorCode());
        }
    }
}
