/*
 * Handler for open-API records and the data they reference: export, import and save as
 * BaseOpenDynamicObjectHandler does them.
 */
package kd.bos.openapi.base.dts.handler;

public class BaseApiDynamicObjectHandler extends BaseOpenDynamicObjectHandler {

    public BaseApiDynamicObjectHandler(String entity) {
        super(entity);
    }
}
