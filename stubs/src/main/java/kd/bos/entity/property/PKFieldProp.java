// Stand-in for the host platform: the property kind of the same name, chosen from the metadata type.
package kd.bos.entity.property;

public class PKFieldProp extends LongProp {
}
