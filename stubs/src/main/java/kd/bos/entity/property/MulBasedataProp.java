// Stand-in for the host platform: the property kind of the same name, chosen from the metadata type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
}
