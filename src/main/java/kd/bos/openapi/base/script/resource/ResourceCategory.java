/*
 * Kinds of resource a script API names in its resource rows, by the category stored there. Each
 * creates the object its script sees under the row's alias: ENTITY gives the entity type of the
 * entity number in the reference (for the record functions), DB the database route of the route
 * key in the reference (for the database functions). An unknown entity fails the API's load.
 */
package kd.bos.openapi.base.script.resource;

import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;

public enum ResourceCategory {
    ENTITY {
        @Override
        public Object createResource(String ref, String alias) {
            return EntityMetadataCache.getDataEntityType(ref);
        }
    },
    DB {
        @Override
        public Object createResource(String ref, String alias) {
            return DBRoute.of(ref);
        }
    };

    /**
     * The resource for the reference; the caller binds it under the alias.
     */
    public abstract Object createResource(String ref, String alias);
}
