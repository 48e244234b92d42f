/*
 * One API call as it is kept for later: the called API's definition data and the request body.
 * It is stored as JSON; the API's path-variable model is left out, as it is found again by URL.
 */
package kd.bos.openapi.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

import kd.bos.openapi.common.model.OpenApiData;

public class OpenApiRequest {
    @JsonIgnoreProperties("apiUriModel")
    private OpenApiData serviceApiData;
    private Map<String, Object> body;

    public OpenApiData getServiceApiData() {
        return serviceApiData;
    }

    public void setServiceApiData(OpenApiData serviceApiData) {
        this.serviceApiData = serviceApiData;
    }

    public Map<String, Object> getBody() {
        return body;
    }

    public void setBody(Map<String, Object> body) {
        this.body = body;
    }
}
