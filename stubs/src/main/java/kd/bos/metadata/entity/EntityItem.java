// Stand-in for the host platform: an item of an entity's design metadata (a field or an entity),
// found by its key; T is the kind of runtime property it makes.
package kd.bos.metadata.entity;

public class EntityItem<T> {
    private final String key;

    public EntityItem(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
