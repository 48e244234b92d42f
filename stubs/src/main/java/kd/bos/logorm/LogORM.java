// Stand-in for the host platform: the log ORM, over the same database and metadata as the ORM stand-in.
package kd.bos.logorm;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public class LogORM {
    public static LogORM create() {
        return new LogORM();
    }

    public Object[] insert(List<DynamicObject> objects) {
        DynamicObject[] array = objects.toArray(new DynamicObject[0]);
        OrmStore.save(array);
        Object[] ids = new Object[array.length];
        for (int i = 0; i < array.length; i++) {
            ids[i] = array[i].getPkValue();
        }
        return ids;
    }

    /** At most limit rows from start, ordered by key. */
    public DataSet queryDataSet(String entity, String selectFields, QFilter[] filters, int limit, int start) {
        List<java.util.Map<String, Object>> rows = OrmStore.query(entity, selectFields, filters, null, -1);
        int from = Math.min(start, rows.size());
        int to = limit > 0 ? Math.min(rows.size(), from + limit) : rows.size();
        return OrmStore.toDataSet(rows.subList(from, to));
    }

    public int delete(String entity, QFilter[] filters) {
        return OrmStore.delete(entity, filters);
    }
}
