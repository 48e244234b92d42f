// Stand-in for the host platform: a property read from the entity metadata files; its subclass in
// kd.bos.entity.property tells its kind, and it knows its column, value type and referenced type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private String alias;
    private Class<?> propertyType = String.class;
    private String refEntity;
    private DynamicObjectType itemType;

    public void init(String name, String alias, Class<?> propertyType, String refEntity) {
        this.name = name;
        this.alias = alias;
        this.propertyType = propertyType;
        this.refEntity = refEntity;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The column that holds the value; for a multi-value reference, its table. */
    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    /** The entity a reference points at, or null. */
    public String getRefEntity() {
        return refEntity;
    }

    /** The row type of an entry or of a multi-value reference, or null. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public boolean isRef() {
        return refEntity != null && itemType == null;
    }

    public boolean isCollection() {
        return itemType != null;
    }

    @Override
    public String toString() {
        return name;
    }
}
