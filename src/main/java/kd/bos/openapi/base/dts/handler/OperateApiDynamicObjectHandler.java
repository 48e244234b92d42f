/*
 * Handler for operation-API entities that runs IsvExtUtil.getMerge on the incoming record before
 * the inherited save preparation.
 */
package kd.bos.openapi.base.dts.handler;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.base.dts.bean.OpenDtsSymbol;
import kd.bos.openapi.base.util.IsvExtUtil;

public class OperateApiDynamicObjectHandler extends BaseApiDynamicObjectHandler {

    public OperateApiDynamicObjectHandler(String entity) {
        super(entity);
    }

    @Override
    public DynamicObject beforeSave(DynamicObject source, boolean isNew, Map<String, Object> externInfo, OpenDtsSymbol openDtsSymbol) {
        // Runs before the superclass call, so getMerge receives the source as it arrived, along
        // with the full symbol.
        IsvExtUtil.getMerge(source, isNew, externInfo, openDtsSymbol);
        return super.beforeSave(source, isNew, externInfo, openDtsSymbol);
    }
}
