/*
 * Resolves the class names that custom APIs and their scripts use for their own types. A name is
 * loaded once, as a fully qualified class name through the thread's class loader, and kept; a
 * name that names no class is an invalid-data error.
 */
package kd.bos.openapi.base.custom.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

public class CustomApiCacheUtil {

    private static final Map<String, Class<?>> CLASS_MAP = new ConcurrentHashMap<>(16);

    private CustomApiCacheUtil() {
    }

    public static Class<?> getOrRegister(String className) {
        return CLASS_MAP.computeIfAbsent(className, name -> {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            try {
                return Class.forName(name, false, loader != null ? loader : CustomApiCacheUtil.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new OpenApiException(e, ApiErrorCode.Data_Invalid,
                        ResManager.loadKDString("类 %s 不存在。", "CustomApiCacheUtil_0", "bos-open-base"), name);
            }
        });
    }
}
