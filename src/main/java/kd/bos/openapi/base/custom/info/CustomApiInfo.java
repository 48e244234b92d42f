/*
 * Describes one method of a custom API class: the class and method names, the parameter tree of
 * its request and that of its response.
 */
package kd.bos.openapi.base.custom.info;

import java.io.Serializable;
import java.util.List;

public class CustomApiInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String className;
    private final String methodName;
    private final List<CustomApiParam> request;
    private final List<CustomApiParam> response;

    public CustomApiInfo(String className, String methodName, List<CustomApiParam> request,
            List<CustomApiParam> response) {
        this.className = className;
        this.methodName = methodName;
        this.request = request;
        this.response = response;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public List<CustomApiParam> getRequest() {
        return request;
    }

    public List<CustomApiParam> getResponse() {
        return response;
    }
}
