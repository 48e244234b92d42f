/*
 * The per-thread state of the API request being served: the servlet request, the parsed input
 * parameter text, and the business parameters read from the request (for a form-encoded request,
 * its form fields). The platform's controller fills it when a request arrives and clears it when
 * the request ends.
 */
package kd.bos.openapi.kcf.context;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public final class OpenApiContext {

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<String> INPUT_PARAMETER = new ThreadLocal<>();
    private static final ThreadLocal<Map<String, Object>> CONTEXT_MAP = ThreadLocal.withInitial(LinkedHashMap::new);

    private OpenApiContext() {
    }

    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    public static void setRequest(HttpServletRequest request) {
        REQUEST.set(request);
    }

    /**
     * A header of the current request, or null when there is no request or no such header.
     */
    public static String getRequestHeader(String key) {
        HttpServletRequest request = REQUEST.get();
        return request == null ? null : request.getHeader(key);
    }

    public static String getInputParameter() {
        return INPUT_PARAMETER.get();
    }

    public static void setInputParameter(String inputParameter) {
        INPUT_PARAMETER.set(inputParameter);
    }

    /**
     * The business parameters of the current request, in the order they were put.
     */
    public static Map<String, Object> contextMap() {
        return CONTEXT_MAP.get();
    }

    public static void clear() {
        REQUEST.remove();
        INPUT_PARAMETER.remove();
        CONTEXT_MAP.remove();
    }
}
