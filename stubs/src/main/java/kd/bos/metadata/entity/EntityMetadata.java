// Stand-in for the host platform: the design metadata of an entity: its entities (the bill head
// first, then the entries) and all their items.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;

public class EntityMetadata extends AbstractMetadata {
    private final List<Entity<?, ?>> entitys = new ArrayList<>();

    public EntityMetadata(String id, String parentId, String isv) {
        super(id, parentId, isv);
    }

    public List<Entity<?, ?>> getEntitys() {
        return entitys;
    }

    public Entity<?, ?> getRootEntity() {
        return entitys.get(0);
    }

    /** Every entity and every field item, in order. */
    public List<EntityItem<?>> getItems() {
        List<EntityItem<?>> items = new ArrayList<>();
        for (Entity<?, ?> entity : entitys) {
            items.add(entity);
            items.addAll(entity.getItems());
        }
        return items;
    }
}
