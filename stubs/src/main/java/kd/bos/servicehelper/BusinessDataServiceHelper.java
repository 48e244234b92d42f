// Stand-in for the host platform: loads whole records through the ORM stand-in (the cache forms
// read the database too).
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return OrmStore.loadByPk(entity, pk);
    }

    /**
     * The selectFields argument is ignored here, so the record comes back with every field, while
     * the platform fills only the listed fields.
     */
    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> list = OrmStore.load(entity, filters);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadSingle(entity, selectFields, filters);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return OrmStore.load(entity, filters).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : OrmStore.load(entity, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
