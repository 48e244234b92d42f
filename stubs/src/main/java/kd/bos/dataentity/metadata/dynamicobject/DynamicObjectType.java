// Stand-in for the host platform: an entity or row type, with its table and key columns.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private final String table;
    private final String pkColumn;
    private final String parentColumn;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    /**
     * @param parentColumn the column that points at the owning row, null for a main entity
     */
    public DynamicObjectType(String name, String table, String pkColumn, String parentColumn) {
        this.name = name;
        this.table = table;
        this.pkColumn = pkColumn;
        this.parentColumn = parentColumn;
    }

    public String getName() {
        return name;
    }

    /** The table that holds the rows. */
    public String getAlias() {
        return table;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    public String getParentColumn() {
        return parentColumn;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public IDataEntityProperty getPrimaryKey() {
        return properties.get(0);
    }

    public void addProperty(DynamicProperty property) {
        properties.add(property);
    }
}
