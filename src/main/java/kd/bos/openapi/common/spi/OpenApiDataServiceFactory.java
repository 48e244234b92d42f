/*
 * Hands out the open API's services: one shared instance of each implementation in
 * kd.bos.openapi.base, created on first request.
 */
package kd.bos.openapi.common.spi;

import kd.bos.openapi.base.dataservice.OpenApiAlarmServiceImpl;
import kd.bos.openapi.base.dataservice.OpenApiAsyncDataServiceImpl;
import kd.bos.openapi.base.dataservice.OpenApiBillServiceImpl;
import kd.bos.openapi.base.dataservice.OpenApiDataServiceImpl;
import kd.bos.openapi.base.limit.OpenApiLimitServiceImpl;
import kd.bos.openapi.base.queue.OpenQueueMgrServiceImpl;
import kd.bos.openapi.base.restapi.OpenApiV3ServiceImpl;

public class OpenApiDataServiceFactory {

    private OpenApiDataServiceFactory() {
    }

    public static OpenApiDataService getOpenApiDataService() {
        return Holder.DATA;
    }

    public static OpenApiBillService getOpenApiBillService() {
        return Holder.BILL;
    }

    public static OpenApiAsyncDataService getOpenApiAsyncDataService() {
        return Holder.ASYNC_DATA;
    }

    public static OpenApiAlarmService getOpenApiAlarmService() {
        return Holder.ALARM;
    }

    public static OpenApiLimitService getOpenApiLimitService() {
        return Holder.LIMIT;
    }

    public static OpenQueueMgrService getOpenQueueMgrService() {
        return Holder.QUEUE_MGR;
    }

    public static OpenApiV3Service getOpenApiV3Service() {
        return Holder.V3;
    }

    /** Loaded on the first request for a service, so no implementation is built at class load of the factory. */
    private static final class Holder {
        static final OpenApiDataService DATA = new OpenApiDataServiceImpl();
        static final OpenApiBillService BILL = new OpenApiBillServiceImpl();
        static final OpenApiAsyncDataService ASYNC_DATA = new OpenApiAsyncDataServiceImpl();
        static final OpenApiAlarmService ALARM = new OpenApiAlarmServiceImpl();
        static final OpenApiLimitService LIMIT = new OpenApiLimitServiceImpl();
        static final OpenQueueMgrService QUEUE_MGR = new OpenQueueMgrServiceImpl();
        static final OpenApiV3Service V3 = new OpenApiV3ServiceImpl();
    }
}
