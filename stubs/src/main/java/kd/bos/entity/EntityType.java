// Stand-in for the host platform: an entity or entry row type read from the metadata files.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name, String table, String pkColumn, String parentColumn) {
        super(name, table, pkColumn, parentColumn);
    }
}
