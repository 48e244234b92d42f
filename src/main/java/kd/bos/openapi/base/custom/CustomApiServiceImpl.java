/*
 * The CustomApiService every app offers, working by reflection on the named class. A method's
 * request is its parameters, its response the fields of the OpenApiResult envelope with the
 * method's return type as data (none for void). Each parameter gets the DataType of its Java type
 * and that type's default value as example; lists and arrays mark it multi-valued with their
 * depth, and a multi-valued leaf's example is a one-element list; a map is a Struct with the
 * children $key$ and $value$; any other class is a Struct whose children are its fields, except a
 * JDK class or a class already being described higher up, which stays without children and has
 * an empty object as example. A class counts as an API controller when it carries an annotation
 * named ApiController.
 */
package kd.bos.openapi.base.custom;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.api.CustomApiService;
import kd.bos.openapi.api.plugin.ApiDeserializerPlugin;
import kd.bos.openapi.api.plugin.ApiSerializerPlugin;
import kd.bos.openapi.base.custom.info.CustomApiInfo;
import kd.bos.openapi.base.custom.info.CustomApiParam;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.OpenApiResult;

/**
 * Nothing is cached here: every method loads the class again by name and repeats the reflection.
 */
public class CustomApiServiceImpl implements CustomApiService {

    private static final String BOS_OPEN_BASE = "bos-open-base";

    @Override
    public Set<String> getMethodNames(String className) {
        // The TreeSet sorts the names and merges overloads, so two public methods named save give
        // one entry. Only declared methods are read, so inherited public methods are left out,
        // while findMethod does search them.
        Set<String> names = new TreeSet<>();
        for (Method method : loadClass(className).getDeclaredMethods()) {
            if (Modifier.isPublic(method.getModifiers()) && !method.isSynthetic()) {
                names.add(method.getName());
            }
        }
        return names;
    }

    @Override
    public CustomApiInfo getCustomApiInfo(String className, String methodName) {
        return new CustomApiInfo(className, methodName, getRequest(className, methodName),
                getResponse(className, methodName));
    }

    @Override
    public List<CustomApiParam> getRequest(String className, String methodName) {
        Parameter[] parameters = findMethod(className, methodName).getParameters();
        List<CustomApiParam> params = new ArrayList<>(parameters.length);
        for (int i = 0; i < parameters.length; i++) {
            // Each parameter starts at level 1 with its index as position and its own empty path
            // set, so cycle detection is per parameter. Without the -parameters compiler flag,
            // Java reports the names as arg0, arg1 and so on.
            params.add(describe(parameters[i].getName(), parameters[i].getParameterizedType(), 1, i, new HashSet<>()));
        }
        return params;
    }

    @Override
    public List<CustomApiParam> getResponse(String className, String methodName) {
        Method method = findMethod(className, methodName);
        List<CustomApiParam> params = new ArrayList<>(4);
        for (Field field : fields(OpenApiResult.class)) {
            boolean data = "data".equals(field.getName());
            // The data field is replaced by the method's generic return type and skipped for void.
            // Positions come from params.size(), so they stay contiguous when data is left out.
            if (!data || method.getReturnType() != void.class) {
                Type type = data ? method.getGenericReturnType() : field.getGenericType();
                params.add(describe(field.getName(), type, 1, params.size(), new HashSet<>()));
            }
        }
        return params;
    }

    @Override
    public <T> T getInstance(String className) {
        return newInstance(className);
    }

    @Override
    public <T> T getPluginInstance(String className) {
        // Works like getInstance: the class needs an accessible no-argument constructor, or the
        // call fails with Data_Invalid.
        return newInstance(className);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Class<T> getClass(String className) {
        return (Class<T>) loadClass(className);
    }

    /**
     * For each plug-in role an API plug-in class can take, whether the named class takes it.
     */
    @Override
    public Map<Class<?>, Boolean> getApiPluginResult(String operation, String className, Integer pluginType) {
        Class<?> clazz = loadClass(className);
        Map<Class<?>, Boolean> result = new LinkedHashMap<>(4);
        // The map always has exactly these two entries, serializer first and deserializer second;
        // a class implementing both interfaces gets true for each.
        for (Class<?> role : Arrays.asList(ApiSerializerPlugin.class, ApiDeserializerPlugin.class)) {
            result.put(role, role.isAssignableFrom(clazz));
        }
        return result;
    }

    @Override
    public Boolean isHasApiControllerAnnotation(String className) {
        // Only the simple name is compared, so an annotation called ApiController in any package
        // counts. Only annotations retained at runtime are visible here.
        return Arrays.stream(loadClass(className).getAnnotations())
                .anyMatch(it -> "ApiController".equals(it.annotationType().getSimpleName()));
    }

    static Class<?> loadClass(String className) {
        try {
            // Passing true runs the class's static initializer. Because
            // ExceptionInInitializerError is a LinkageError, a failing initializer is reported as
            // Data_Invalid too.
            return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            throw new OpenApiException(e, ApiErrorCode.Data_Invalid,
                    ResManager.loadKDString("找不到类 %s。", "CustomApiServiceImpl_0", BOS_OPEN_BASE), className);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            // A missing no-argument constructor, an abstract class, a denied access or a throwing
            // constructor all fall under ReflectiveOperationException. The unchecked cast means a
            // wrong T fails only at the caller's assignment.
            return (T) loadClass(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new OpenApiException(e, ApiErrorCode.Data_Invalid,
                    ResManager.loadKDString("无法创建类 %s 的实例。", "CustomApiServiceImpl_1", BOS_OPEN_BASE), className);
        }
    }

    private static Method findMethod(String className, String methodName) {
        // getMethods includes inherited public methods and the first name match wins. Java gives
        // getMethods no fixed order, so for an overloaded name it is not fixed which overload gets
        // described.
        for (Method method : loadClass(className).getMethods()) {
            if (method.getName().equals(methodName)) {
                return method;
            }
        }
        throw new OpenApiException(ApiErrorCode.Data_Invalid,
                ResManager.loadKDString("类 %1$s 没有方法 %2$s。", "CustomApiServiceImpl_2", BOS_OPEN_BASE), className,
                methodName);
    }

    private static CustomApiParam describe(String name, Type type, int level, int position, Set<Class<?>> path) {
        CustomApiParam param = new CustomApiParam();
        param.setParamName(name);
        param.setLevel(level);
        param.setPosition(position);
        // Array and collection layers are peeled off and counted; List<String[]> goes List to
        // String[] to String, which gives depth 2.
        int depth = 0;
        while (true) {
            Class<?> raw = rawClass(type);
            if (type instanceof GenericArrayType) {
                type = ((GenericArrayType) type).getGenericComponentType();
            } else if (raw.isArray()) {
                type = raw.getComponentType();
            } else if (Collection.class.isAssignableFrom(raw)) {
                // A raw collection has no type argument, so its element becomes Object, which ends
                // up as a childless Struct.
                type = typeArgument(type, 0);
            } else {
                break;
            }
            depth++;
        }
        if (depth > 0) {
            param.setMulValue(true);
            param.setArray(true);
            param.setArrayLevel(depth);
        }
        Class<?> raw = rawClass(type);
        DataType dataType = leafType(raw);
        if (dataType != null) {
            param.setParamType(dataType.type());
            // A multi-valued leaf's example is a one-element list whatever the depth, so
            // List<List<Integer>> gets a flat single-element list, not a nested one.
            param.setExample(depth > 0 ? Collections.singletonList(dataType.defaultValue()) : dataType.defaultValue());
            return param;
        }
        param.setParamType(DataType.STRUCT.type());
        if (Map.class.isAssignableFrom(raw)) {
            param.setMap(true);
            // Key and value take positions 0 and 1 and share the current path, so a cycle that
            // passes through a map value is still stopped.
            param.addChild(describe(CustomApiUtil.MAP_KEY, typeArgument(type, 0), level + 1, 0, path));
            param.addChild(describe(CustomApiUtil.MAP_VALUE, typeArgument(type, 1), level + 1, 1, path));
        } else if (!raw.getName().startsWith("java.") && path.add(raw)) {
            for (Field field : fields(raw)) {
                param.addChild(describe(field.getName(), field.getGenericType(), level + 1,
                        param.getChildList().size(), path));
            }
            path.remove(raw);
        }
        // A map never reaches this with no children, but a class with no instance fields, a java.*
        // class and a repeated class all get the empty-object example.
        if (param.getChildList().isEmpty()) {
            Object example = DataType.STRUCT.defaultValue();
            param.setExample(depth > 0 ? Collections.singletonList(example) : example);
        }
        return param;
    }

    private static DataType leafType(Class<?> clazz) {
        // Enums and chars count as strings, and short and byte count as integers; any class not
        // listed here, Object included, gives null and is treated as a Struct.
        if (clazz == String.class || clazz == char.class || clazz == Character.class || clazz.isEnum()) {
            return DataType.STRING;
        } else if (clazz == int.class || clazz == Integer.class || clazz == short.class || clazz == Short.class
                || clazz == byte.class || clazz == Byte.class) {
            return DataType.INTEGER;
        } else if (clazz == long.class || clazz == Long.class) {
            return DataType.LONG;
        } else if (clazz == BigDecimal.class || clazz == BigInteger.class || clazz == double.class
                || clazz == Double.class || clazz == float.class || clazz == Float.class) {
            return DataType.DECIMAL;
        } else if (clazz == boolean.class || clazz == Boolean.class) {
            return DataType.BOOLEAN;
        } else if (Date.class.isAssignableFrom(clazz) || Temporal.class.isAssignableFrom(clazz)) {
            return DataType.DATE;
        }
        return null;
    }

    /** The instance fields of a class, those of its superclasses first. */
    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            List<Field> own = new ArrayList<>();
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !field.isSynthetic()) {
                    own.add(field);
                }
            }
            // Each class's fields are put in front of those already collected, so for C extends B
            // extends A the order is A's, B's, then C's. Within one class, getDeclaredFields order
            // is not specified by Java.
            fields.addAll(0, own);
        }
        return fields;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        } else if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        } else if (type instanceof GenericArrayType) {
            // Type variables and wildcards fall through to Object.class, so a parameter of type T
            // is described as a childless Struct.
            return Object[].class;
        }
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        // A raw type, or an index beyond the declared arguments, gives Object.
        if (type instanceof ParameterizedType && ((ParameterizedType) type).getActualTypeArguments().length > index) {
            return ((ParameterizedType) type).getActualTypeArguments()[index];
        }
        return Object.class;
    }
}
