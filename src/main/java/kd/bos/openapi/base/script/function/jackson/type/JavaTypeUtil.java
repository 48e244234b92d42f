/*
 * Resolves type names written as text into Jackson types. TYPE_MAP holds fixed
 * simple-name-to-Class entries for primitives, wrappers, String, BigDecimal, BigInteger, Date,
 * List, Set, Map and Object. Names it lacks are passed to `CustomApiCacheUtil.getOrRegister`.
 * `getJavaTypeByTypeName` strips spaces, then `parseTypeName` recursively handles array suffixes
 * and generic brackets, and each result is cached by its space-free name.
 * `getBasicClassByTypeName` consults only TYPE_MAP.
 */
package kd.bos.openapi.base.script.function.jackson.type;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.openapi.base.custom.cache.CustomApiCacheUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

public class JavaTypeUtil {
    private static final String ARRAY_SUFFIX = "[]";

    /**
     * Parsed-type cache keyed by the space-free name; ConcurrentHashMap lets `computeIfAbsent` run
     * from several threads, and entries are never removed.
     */
    private static final Map<String, JavaType> JAVA_TYPE_MAP = new ConcurrentHashMap<>(8);

    /**
     * Filled only in the static block and read afterwards. Keys are simple names, so "Date" means
     * java.util.Date, and "int" and "Integer" map to different classes.
     */
    private static final Map<String, Class<?>> TYPE_MAP = new HashMap<>(16);

    private static final TypeFactory typeFactory = TypeFactory.defaultInstance();

    static {
        // 初始化基本类型映射
        TYPE_MAP.put(byte.class.getSimpleName(), byte.class);
        TYPE_MAP.put(short.class.getSimpleName(), short.class);
        TYPE_MAP.put(int.class.getSimpleName(), int.class);
        TYPE_MAP.put(long.class.getSimpleName(), long.class);
        TYPE_MAP.put(double.class.getSimpleName(), double.class);
        TYPE_MAP.put(float.class.getSimpleName(), float.class);
        TYPE_MAP.put(boolean.class.getSimpleName(), boolean.class);
        TYPE_MAP.put(char.class.getSimpleName(), char.class);
        TYPE_MAP.put(String.class.getSimpleName(), String.class);

        // 初始化包装类型
        TYPE_MAP.put(Byte.class.getSimpleName(), Byte.class);
        TYPE_MAP.put(Short.class.getSimpleName(), Short.class);
        TYPE_MAP.put(Integer.class.getSimpleName(), Integer.class);
        TYPE_MAP.put(Long.class.getSimpleName(), Long.class);
        TYPE_MAP.put(Double.class.getSimpleName(), Double.class);
        TYPE_MAP.put(Float.class.getSimpleName(), Float.class);
        TYPE_MAP.put(Boolean.class.getSimpleName(), Boolean.class);
        TYPE_MAP.put(Character.class.getSimpleName(), Character.class);

        // 初始化其他类型
        TYPE_MAP.put(BigDecimal.class.getSimpleName(), BigDecimal.class);
        TYPE_MAP.put(BigInteger.class.getSimpleName(), BigInteger.class);
        TYPE_MAP.put(Date.class.getSimpleName(), Date.class);


        // 集合类型
        TYPE_MAP.put(List.class.getSimpleName(), List.class);
        TYPE_MAP.put(Set.class.getSimpleName(), Set.class);
        TYPE_MAP.put(Map.class.getSimpleName(), Map.class);

        // Object 类型
        TYPE_MAP.put(Object.class.getSimpleName(), Object.class);


    }



    public static JavaType getJavaTypeByTypeName(String typeName) {
        // Removing every space makes "Map<String, Long>" and "Map<String,Long>" share one cache
        // entry.
        typeName = typeName.replace(" ", ""); // 去除所有空格
        // If parsing throws, the exception is rewrapped as a Data_Invalid OpenApiException and
        // `computeIfAbsent` stores nothing, so the same name is parsed again on the next call.
        return JAVA_TYPE_MAP.computeIfAbsent(typeName, name -> {
            try {
                return parseTypeName(name);
            } catch (Exception e) {
                throw new OpenApiException(e, ApiErrorCode.Data_Invalid, "JavaTypeUtil.parseTypeName error: " + e.getMessage());
            }
        });
    }

    private static JavaType parseTypeName(String typeName) {
        // 检查是否是数组类型
        if (typeName.endsWith(ARRAY_SUFFIX)) {
            String componentTypeName = typeName.substring(0, typeName.length() - ARRAY_SUFFIX.length()).trim();
            Class<?> componentClass = getClassByTypeName(componentTypeName);
            return typeFactory.constructArrayType(componentClass);
        }

        // 检查是否是泛型类型
        if (typeName.endsWith(">")) {
            String rawTypeName = typeName.substring(0, typeName.indexOf("<")).trim();
            Class<?> rawClass = getClassByTypeName(rawTypeName);

            String genericPart = typeName.substring(typeName.indexOf("<") + 1, typeName.lastIndexOf(">")).trim();
            if (Map.class.isAssignableFrom(rawClass)) {
                // Only commas outside nested brackets separate the type arguments.
                List<String> genericTypes = new ArrayList<>();
                int depth = 0;
                int start = 0;
                for (int i = 0; i < genericPart.length(); i++) {
                    char c = genericPart.charAt(i);
                    depth += c == '<' ? 1 : c == '>' ? -1 : 0;
                    if (c == ',' && depth == 0) {
                        genericTypes.add(genericPart.substring(start, i));
                        start = i + 1;
                    }
                }
                genericTypes.add(genericPart.substring(start));
                JavaType[] actualTypeArguments = new JavaType[genericTypes.size()];
                for (int i = 0; i < genericTypes.size(); i++) {
                    actualTypeArguments[i] = parseTypeName(genericTypes.get(i).trim());
                }
                return typeFactory.constructParametricType(rawClass, actualTypeArguments);
            } else {
                // List & Set & other
                return typeFactory.constructParametricType(rawClass, parseTypeName(genericPart));
            }
        }

        // 处理非数组、非泛型类型
        return typeFactory.constructType(getClassByTypeName(typeName));
    }

    /**
     * Checks the fixed TYPE_MAP first and falls back to `CustomApiCacheUtil.getOrRegister` only
     * for names it lacks.
     */
    private static Class<?> getClassByTypeName(String typeName) {
        Class<?> clazz = TYPE_MAP.get(typeName);

        if (clazz == null) {
            clazz = CustomApiCacheUtil.getOrRegister(typeName);
        }
        return clazz;
    }

    public static Class<?> getBasicClassByTypeName(String typeName){
        return TYPE_MAP.get(typeName.trim());
    }

}
