/*
 * Hands out the open API's services: one shared instance of each implementation in
 * kd.bos.openapi.base, created when the factory is first used.
 */
package kd.bos.openapi.common.spi;

import kd.bos.openapi.base.dataservice.OpenApiAlarmServiceImpl;
import kd.bos.openapi.base.dataservice.OpenApiAsyncDataServiceImpl;
import kd.bos.openapi.base.dataservice.OpenApiBillServiceImpl;
import kd.bos.openapi.base.dataservice.OpenApiDataServiceImpl;
import kd.bos.openapi.base.limit.OpenApiLimitServiceImpl;
import kd.bos.openapi.base.queue.OpenQueueMgrServiceImpl;
import kd.bos.openapi.base.restapi.OpenApiV3ServiceImpl;

/**
 * Each field is built once, in the order written, when the class is first used, and every getter
 * returns that same object, never null.
 */
public class OpenApiDataServiceFactory {
    /**
     * If one of these constructors throws, class setup fails with ExceptionInInitializerError, and
     * later uses of the factory fail with NoClassDefFoundError, so every service becomes
     * unreachable, not only the one that threw.
     */
    private static final OpenApiDataService DATA = new OpenApiDataServiceImpl();
    private static final OpenApiBillService BILL = new OpenApiBillServiceImpl();
    private static final OpenApiAsyncDataService ASYNC_DATA = new OpenApiAsyncDataServiceImpl();
    private static final OpenApiAlarmService ALARM = new OpenApiAlarmServiceImpl();
    private static final OpenApiLimitService LIMIT = new OpenApiLimitServiceImpl();
    private static final OpenQueueMgrService QUEUE_MGR = new OpenQueueMgrServiceImpl();
    private static final OpenApiV3Service V3 = new OpenApiV3ServiceImpl();

    /**
     * Private, so the class holds only static getters and is never instantiated.
     */
    private OpenApiDataServiceFactory() {
    }

    /**
     * All callers get the same instance, so any state the implementation keeps is shared by every
     * caller and thread.
     */
    public static OpenApiDataService getOpenApiDataService() {
        return DATA;
    }

    public static OpenApiBillService getOpenApiBillService() {
        return BILL;
    }

    public static OpenApiAsyncDataService getOpenApiAsyncDataService() {
        return ASYNC_DATA;
    }

    public static OpenApiAlarmService getOpenApiAlarmService() {
        return ALARM;
    }

    public static OpenApiLimitService getOpenApiLimitService() {
        return LIMIT;
    }

    public static OpenQueueMgrService getOpenQueueMgrService() {
        return QUEUE_MGR;
    }

    public static OpenApiV3Service getOpenApiV3Service() {
        return V3;
    }
}
