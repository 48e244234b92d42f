// Stand-in for the host platform: the design metadata of a form, its id, the id of the form it
// extends (null for a form of its own) and its developer (ISV).
package kd.bos.metadata;

public abstract class AbstractMetadata {
    private final String id;
    private final String parentId;
    private final String isv;

    protected AbstractMetadata(String id, String parentId, String isv) {
        this.id = id;
        this.parentId = parentId;
        this.isv = isv;
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public String getIsv() {
        return isv;
    }
}
