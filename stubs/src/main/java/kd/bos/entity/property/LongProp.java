// Stand-in for the host platform: the property kind of the same name, chosen from the metadata type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {
    private boolean refId;

    /** True for the "_id" property that holds a reference's key. */
    public boolean isRefId() {
        return refId;
    }

    public void setRefId(boolean refId) {
        this.refId = refId;
    }
}
