/*
 * The service an app offers for its web-service (WSDL) API classes, reached through
 * DispatchApiServiceHelper.invokeApiService by its simple name.
 */
package kd.bos.openapi.api;

public interface WsdlService {

    String genNameSpace(String className);
}
