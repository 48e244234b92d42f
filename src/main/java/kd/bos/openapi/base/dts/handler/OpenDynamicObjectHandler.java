/*
 * Handler contract for open-API imports, which adds a beforeSave that knows whether the data is
 * referenced.
 */
package kd.bos.openapi.base.dts.handler;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.isc.service.dts.DynamicObjectHandler;
import kd.bos.openapi.base.dts.bean.OpenDtsSymbol;

public interface OpenDynamicObjectHandler extends DynamicObjectHandler {

    /**
     * 保存前处理
     *
     * @param isRef 是否为引用数据
     */
    DynamicObject beforeSave(DynamicObject source, boolean isNew, Map<String, Object> externInfo, boolean isRef);


    /**
     * Unwraps isRef from the symbol, so a class implementing only the boolean form also serves
     * callers that pass a symbol.
     */
    default DynamicObject beforeSave(DynamicObject source, boolean isNew, Map<String, Object> externInfo, OpenDtsSymbol openDtsSymbol) {
        return beforeSave(source, isNew, externInfo, openDtsSymbol.isRef());
    }
}
