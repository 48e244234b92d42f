// Stand-in for the host platform: one item of a link set: the key of its link entity, the id of
// the entity it hangs on and its table.
package kd.bos.metadata.entity;

public class LinkSetItem {
    private final String linkEntityKey;
    private final String parentEntityId;
    private final String tableName;

    public LinkSetItem(String linkEntityKey, String parentEntityId, String tableName) {
        this.linkEntityKey = linkEntityKey;
        this.parentEntityId = parentEntityId;
        this.tableName = tableName;
    }

    public String getLinkEntityKey() {
        return linkEntityKey;
    }

    public String getParentEntityId() {
        return parentEntityId;
    }

    public String getTableName() {
        return tableName;
    }
}
