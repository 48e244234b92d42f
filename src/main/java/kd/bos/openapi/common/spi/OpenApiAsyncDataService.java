/*
 * Service for asynchronous API calls: accepts a request and queues it, runs it when the queue hands
 * it on, and answers polls for its status and result by request id.
 */
package kd.bos.openapi.common.spi;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.constant.ApiServiceType;

public interface OpenApiAsyncDataService {
    long saveNewRequest(ApiServiceType apiServiceType, long reqId, long apiId, OpenApiRequest openApiRequest);

    ApiServiceData<Object> queryResult(long reqId);

    int getResultStatus(long reqId);

    long updateStatus(long reqId, int newStatus);

    OpenApiRequest getRequestData(long reqId);

    long executeApi(ApiServiceType apiServiceType, long reqId);
}
