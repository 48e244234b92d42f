// Stand-in for the host platform: the head entity of a bill, which holds the bill's link set.
package kd.bos.metadata.entity;

public class BillEntity extends Entity<Object, EntityItem<?>> {
    private final LinkSet linkSet = new LinkSet();

    public BillEntity(String key) {
        super(key);
    }

    public LinkSet getLinkSet() {
        return linkSet;
    }
}
