// Stand-in for the host platform: flat query rows (one per entry row a select path crosses), keyed
// by the select paths; references give their keys.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBys) {
        return query(entity, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBys,
            int top) {
        List<Map<String, Object>> rows = OrmStore.query(entity, selectFields, filters, orderBys, top);
        DynamicObjectType type = new DynamicObjectType(entity, null, null, null);
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        for (Map<String, Object> row : rows) {
            if (type.getProperties().isEmpty()) {
                for (String key : row.keySet()) {
                    DynamicProperty p = new DynamicProperty();
                    p.init(key, key, Object.class, null);
                    type.addProperty(p);
                }
            }
            DynamicObject obj = new DynamicObject(type);
            row.forEach(obj::set);
            result.add(obj);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !OrmStore.load(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return OrmStore.loadByPk(entity, pk) != null;
    }
}
