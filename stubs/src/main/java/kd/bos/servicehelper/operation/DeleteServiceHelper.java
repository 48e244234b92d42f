// Stand-in for the host platform: deletes the records a filter matches, with their entry rows.
package kd.bos.servicehelper.operation;

import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        return OrmStore.delete(entity, filters);
    }
}
