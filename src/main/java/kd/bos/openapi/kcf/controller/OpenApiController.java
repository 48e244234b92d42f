/*
 * Runs one API call of a service type outside the request that made it, and returns its result.
 */
package kd.bos.openapi.kcf.controller;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.result.ApiServiceData;

public interface OpenApiController {
    ApiServiceData<Object> asyncExecute(OpenApiRequest request);
}
