/*
 * Record functions for scripts, through DynamicObjectUtil. serializeToMap(records, entity) turns
 * one record or a list of them into a list of maps; deserializeFromMap(maps, entity) turns one map
 * or a list of them into a list of new records. The entity is an entity number or an entity type
 * (an ENTITY resource).
 */
package kd.bos.openapi.base.script.function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.openapi.base.script.core.BaseToolKit;
import kd.bos.openapi.base.script.core.OpenApiNativeFunction;
import kd.bos.openapi.base.util.DynamicObjectUtil;

/**
 * 动态对象工具类
 */
public class DynamicObjectUtilToolKit extends BaseToolKit implements OpenApiNativeFunction {

    public DynamicObjectUtilToolKit() {
        register(new SerializeToMap());
        register(new DeserializeFromMap());
    }

    private static DynamicObjectType type(Object entity) {
        return entity instanceof DynamicObjectType ? (DynamicObjectType) entity
                : EntityMetadataCache.getDataEntityType(String.valueOf(entity));
    }

    private static List<?> list(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        return value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : Collections.singletonList(value);
    }

    private static class SerializeToMap implements OpenApiNativeFunction {
        @Override
        public String name() {
            return "serializeToMap";
        }

        @Override
        public Object call(ScriptContext scriptContext, Object[] args) {
            return DynamicObjectUtil.serializeToMapWithOutDefaultValue(list(args[0]).toArray(new DynamicObject[0]),
                    type(args[1]));
        }
    }

    private static class DeserializeFromMap implements OpenApiNativeFunction {
        @Override
        @SuppressWarnings("unchecked")
        public Object call(ScriptContext scriptContext, Object[] args) {
            return DynamicObjectUtil.deserializeFromMap((List<Map<String, Object>>) list(args[0]), type(args[1]));
        }

        @Override
        public String name() {
            return "deserializeFromMap";
        }
    }
}
