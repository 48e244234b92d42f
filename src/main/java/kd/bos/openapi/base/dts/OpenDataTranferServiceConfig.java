/*
 * Config of the open-API data transfer: names the handler for each entity. Operation APIs
 * (openapi_apilist) get OperateApiDynamicObjectHandler, which merges extended entries; every other
 * entity, the other API forms and the data they reference, gets BaseApiDynamicObjectHandler. A new
 * handler is built on every call.
 */
package kd.bos.openapi.base.dts;

import kd.bos.openapi.base.dts.handler.BaseApiDynamicObjectHandler;
import kd.bos.openapi.base.dts.handler.OpenDynamicObjectHandler;
import kd.bos.openapi.base.dts.handler.OperateApiDynamicObjectHandler;

public class OpenDataTranferServiceConfig {

    private static final String OPERATE_API = "openapi_apilist";

    public OpenDynamicObjectHandler getHandler(String entity) {
        if (OPERATE_API.equals(entity)) {
            return new OperateApiDynamicObjectHandler(entity);
        }
        return new BaseApiDynamicObjectHandler(entity);
    }
}
