// Stand-in for the host platform: an entity of the design metadata (the bill head or an entry)
// with its field items; T is its runtime type, I the kind of its items.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class Entity<T, I> extends EntityItem<T> {
    private final List<EntityItem<?>> items = new ArrayList<>();

    public Entity(String key) {
        super(key);
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
