// Stand-in for the host platform: the type of a main entity (a form or base data).
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final Map<String, String> operations;

    public MainEntityType(String name, String table, Map<String, String> operations) {
        super(name, table, "fid", null);
        this.operations = operations;
    }

    /** Operation key to operation type, as the metadata lists them. */
    public Map<String, String> getOperations() {
        return operations;
    }
}
