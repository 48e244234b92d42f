/*
 * Wraps the metadata of one entity, looked up by its number, and lazily builds read-only lookup
 * tables from it. The tables hold field items by key for the main item list, field items by key
 * for each entity, link set items by linked entity key, and the set of link identities that count
 * as original. Each table is built on first use inside its own lock, checked before and after
 * locking, and then reused for the life of the object. isOriLink compares an item's parent entity
 * id and table name against the original set, which is taken from the extension's base metadata
 * when an extension form exists.
 */
package kd.bos.openapi.base.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.LinkSet;
import kd.bos.metadata.entity.LinkSetItem;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EntityMetadataBean {
    /**
     * Loaded once in the constructor; every cached table below is derived from it.
     */
    private final EntityMetadata meta;

    private Map<String, EntityItem<?>> keyItemMap;
    private Map<String, Map<String, EntityItem<?>>> entryKeyItemMap;
    private Map<String, LinkSetItem> keyLinkItemMap;
    private Set<String> oriLinkSetItems;

    /**
     * Each cache has its own lock, so building one table does not wait on another.
     */
    private final Object keyItemMapLock = new Object();
    private final Object entryKeyItemMapLock = new Object();
    private final Object keyLinkItemMapLock = new Object();
    private final Object oriLinkSetItemsLock = new Object();

    public EntityMetadataBean(String entityName) {
        // The entity number is resolved to a metadata id, and IsvExtUtil loads the metadata for
        // that id.
        String id = MetadataDao.getIdByNumber(entityName, MetaCategory.Entity);
        meta = IsvExtUtil.getEntityMetadata(id);
    }

    public Map<String, EntityItem<?>> getKeyItemMap() {
        if (keyItemMap != null) {
            return keyItemMap;
        }
        synchronized (keyItemMapLock) {
            if (keyItemMap != null) {
                return keyItemMap;
            }
            // Each item is stored under its own key, and date or time range fields also under
            // their start and end keys. A later item with the same key replaces an earlier one.
            List<EntityItem<?>> items = meta.getItems();
            Map<String, EntityItem<?>> temp = null;
            if (CollectionUtil.isNotEmpty(items)) {
                temp = new HashMap<>(items.size());
                for (EntityItem<?> item : items) {
                    temp.put(item.getKey(), item);
                    putExtItem(temp, item);
                }
            }
            // An empty or null item list yields an empty map. Otherwise the cache holds an
            // unmodifiable view, so callers cannot alter it.
            keyItemMap = temp == null ? Collections.emptyMap() : Collections.unmodifiableMap(temp);
            return keyItemMap;
        }
    }

    /**
     * For example, a DateRangeField whose start and end keys are s and e ends up under three keys:
     * its own key, s and e, all pointing to the same item.
     */
    private void putExtItem(Map<String, EntityItem<?>> temp, EntityItem<?> item) {
        if (item instanceof DateRangeField) {
            temp.put(((DateRangeField) item).getStartDateFieldKey(), item);
            temp.put(((DateRangeField) item).getEndDateFieldKey(), item);
        } else if (item instanceof TimeRangeField) {
            temp.put(((TimeRangeField) item).getStartDateFieldKey(), item);
            temp.put(((TimeRangeField) item).getEndDateFieldKey(), item);
        }
    }

    public Map<String, Map<String, EntityItem<?>>> getEntryKeyItemMap() {
        if (entryKeyItemMap != null) {
            return entryKeyItemMap;
        }
        synchronized (entryKeyItemMapLock) {
            if (entryKeyItemMap != null) {
                return entryKeyItemMap;
            }

            // Each entity gets its own key-to-item map, built with the same range-field rule as
            // the main map. The outer map is unmodifiable, but the inner maps are plain HashMaps.
            List<Entity<?, ?>> entitys = meta.getEntitys();
            Map<String, Map<String, EntityItem<?>>> temp = null;
            if (CollectionUtil.isNotEmpty(entitys)) {
                temp = new HashMap<>(entitys.size());
                for (Entity<?, ?> entity : entitys) {
                    String entityKey = entity.getKey();
                    Map<String, EntityItem<?>> itemMap = new HashMap<>(entity.getItems().size());
                    for (EntityItem<?> item : entity.getItems()) {
                        itemMap.put(item.getKey(), item);
                        putExtItem(itemMap, item);
                    }
                    temp.put(entityKey, itemMap);
                }
            }
            entryKeyItemMap = temp == null ? Collections.emptyMap() : Collections.unmodifiableMap(temp);
            return entryKeyItemMap;
        }
    }

    public Map<String, LinkSetItem> getKeyLinkItemMap() {
        if (keyLinkItemMap != null) {
            return keyLinkItemMap;
        }
        synchronized (keyLinkItemMapLock) {
            if (keyLinkItemMap != null) {
                return keyLinkItemMap;
            }
            // The root entity must be a BillEntity; any other kind fails the cast.
            BillEntity rootEntity = (BillEntity) meta.getRootEntity();
            LinkSet linkSet = rootEntity.getLinkSet();
            List<LinkSetItem> items = linkSet.getItems();
            Map<String, LinkSetItem> temp = null;
            if (CollectionUtil.isNotEmpty(items)) {
                temp = new HashMap<>(items.size());
                for (LinkSetItem item : items) {
                    // Items are keyed by linked entity key, so when two link items name the same
                    // entity, only the last is kept.
                    temp.put(item.getLinkEntityKey(), item);
                }
            }
            keyLinkItemMap = temp == null ? Collections.emptyMap() : Collections.unmodifiableMap(temp);
            return keyLinkItemMap;
        }
    }

    public Set<String> getOriLinkSetItems(IPageCache pageCache) {
        if (oriLinkSetItems != null) {
            return oriLinkSetItems;
        }
        synchronized (oriLinkSetItemsLock) {
            if (oriLinkSetItems != null) {
                return oriLinkSetItems;
            }

            Set<String> temp;
            // Without an extension form, the original set comes from this entity's own link set.
            // With one, ExtensibleDao computes it from the extension's metadata id and parent id
            // for the LinkSet part, mapping each LinkSet through the same string conversion.
            DynamicObject ext = getExtFormMeta();
            if (ext == null) {
                Map<String, LinkSetItem> itemMap = getKeyLinkItemMap();
                temp = getOriLinkSetItems(itemMap.values());
            } else {
                AbstractMetadata metadata = IsvExtUtil.getEntityMetadata(ext.getString("id"));
                temp = ExtensibleDao.getBasePropIds(pageCache, MetaCategory.Entity, metadata.getId(), metadata.getParentId(), "LinkSet", false, o -> {
                    List<LinkSetItem> items = ((LinkSet) o).getItems();
                    return getOriLinkSetItems(items);
                });
            }
            // Only the page cache of the first call is used. Later calls return the stored set
            // whatever cache they pass.
            oriLinkSetItems = temp == null ? Collections.emptySet() : Collections.unmodifiableSet(temp);
            return oriLinkSetItems;
        }
    }



    private Set<String> getOriLinkSetItems(Collection<LinkSetItem> items) {
        if (CollectionUtil.isEmpty(items)) {
            return Collections.emptySet();
        }
        Set<String> temp = new HashSet<>(items.size());
        for (LinkSetItem item : items) {
            // Items with the same parent entity id and table name collapse into one entry.
            temp.add(getLinkString(item));
        }
        return temp;
    }

    public boolean isOriLink(IPageCache pageCache, LinkSetItem item) {
        return getOriLinkSetItems(pageCache).contains(getLinkString(item));
    }



    private static String getLinkString(LinkSetItem item) {
        // The identity string is parentEntityId@tableName, for example 123@t_x for parent id 123
        // and table t_x.
        return String.format("%1$s@%2$s", item.getParentEntityId(), item.getTableName());
    }

    public DynamicObject getExtFormMeta() {
        // Looks up bos_formmeta for a row whose masterid is this entity's metadata id and whose
        // type is 2, reading only its id. The result is not cached, so every call runs the query.
        return QueryServiceHelper.queryOne("bos_formmeta", "id", new QFilter("masterid", "=", meta.getId()).and("type", "=", "2").toArray());
    }

}
