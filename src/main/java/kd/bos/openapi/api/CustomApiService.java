/*
 * The service an app offers for its custom API classes, reached through
 * DispatchApiServiceHelper.invokeApiService by its simple name: it describes a class's methods and
 * their parameters, and loads and creates the class and its plug-ins.
 */
package kd.bos.openapi.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.openapi.base.custom.info.CustomApiInfo;
import kd.bos.openapi.base.custom.info.CustomApiParam;

public interface CustomApiService {

    Set<String> getMethodNames(String className);

    CustomApiInfo getCustomApiInfo(String className, String methodName);

    List<CustomApiParam> getRequest(String className, String methodName);

    List<CustomApiParam> getResponse(String className, String methodName);

    <T> T getInstance(String className);

    <T> T getPluginInstance(String className);

    <T> Class<T> getClass(String className);

    Map<Class<?>, Boolean> getApiPluginResult(String operation, String className, Integer pluginType);

    Boolean isHasApiControllerAnnotation(String className);
}
