// Stand-in for the host platform: the rows of a multi-value reference; each row's property 1 is
// the referenced object ("fbasedataid") and "fbasedataid_id" its key.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection(DynamicObjectType type) {
        super(type);
    }
}
