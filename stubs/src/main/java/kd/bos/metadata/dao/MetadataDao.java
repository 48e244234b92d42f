// Stand-in for the host platform: reads design metadata. A form is a bos_formmeta row (id, number,
// masterid: the form an extension extends, type "2" for an extension, isv, data); an entity with
// no row is known by its number as its id. The fields and entries come from the entity metadata
// files; a row's data (JSON) adds what only the designer knows: "linkset" items {"key", "entity",
// "table"} and range fields in "items" {"type": "daterange"|"timerange", "key", "start", "end",
// "entity" (default the head)}; an entity's id is its key. Runtime metadata also takes in the data
// of every extension.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.LinkSetItem;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class MetadataDao {
    private static final String FORM = "bos_formmeta";
    private static final String COLUMNS = "id,number,masterid,type,isv,data";

    private MetadataDao() {
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        DynamicObject row = QueryServiceHelper.queryOne(FORM, "id", new QFilter("number", "=", number).toArray());
        if (row != null) {
            return row.getString("id");
        }
        return EntityMetadataCache.exists(number) ? number : null;
    }

    /** The metadata as it runs: with what every extension of the form adds. */
    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        return read(id, true);
    }

    /** The metadata as designed: the form and the forms it extends, without other extensions. */
    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        return read(id, false);
    }

    private static EntityMetadata read(String id, boolean runtime) {
        DynamicObject row = row(id);
        if (row == null && !EntityMetadataCache.exists(id)) {
            return null;
        }
        String isv = row == null ? null : row.getString("isv");
        String parentId = row == null || "".equals(row.getString("masterid")) ? null : row.getString("masterid");
        List<String> datas = new ArrayList<>();
        if (row != null) {
            datas.add(row.getString("data"));
        }
        String baseId = id;
        DynamicObject base = row;
        while (base != null && "2".equals(base.getString("type"))) {
            baseId = base.getString("masterid");
            base = row(baseId);
            if (base != null) {
                datas.add(0, base.getString("data"));
            }
        }
        String number = base == null ? baseId : base.getString("number");
        if (runtime) {
            for (DynamicObject ext : QueryServiceHelper.query(FORM, COLUMNS,
                    new QFilter("masterid", "=", baseId).and("type", "=", "2").toArray())) {
                if (!ext.getString("id").equals(id)) {
                    datas.add(ext.getString("data"));
                }
            }
        }
        EntityMetadata meta = new EntityMetadata(id, parentId, isv);
        BillEntity head = new BillEntity(number);
        meta.getEntitys().add(head);
        if (EntityMetadataCache.exists(number)) {
            addItems(meta, head, EntityMetadataCache.getDataEntityType(number));
        }
        for (String data : datas) {
            addDesign(meta, head, data == null || data.isBlank() ? new JSONObject() : JSON.parseObject(data));
        }
        return meta;
    }

    private static DynamicObject row(String id) {
        if (id == null || !id.matches("\\d+")) {
            return null;
        }
        return QueryServiceHelper.queryOne(FORM, COLUMNS, new QFilter("id", "=", Long.valueOf(id)).toArray());
    }

    private static void addItems(EntityMetadata meta, Entity<?, ?> entity, DynamicObjectType type) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p == type.getPrimaryKey() || (p instanceof LongProp && ((LongProp) p).isRefId())) {
                continue;
            }
            if (p instanceof EntryProp) {
                Entity<Object, EntityItem<?>> entry = new Entity<>(p.getName());
                meta.getEntitys().add(entry);
                addItems(meta, entry, ((DynamicProperty) p).getItemType());
            } else {
                entity.getItems().add(new EntityItem<>(p.getName()));
            }
        }
    }

    private static void addDesign(EntityMetadata meta, BillEntity head, JSONObject data) {
        JSONArray links = data.getJSONArray("linkset");
        for (int i = 0; links != null && i < links.size(); i++) {
            JSONObject link = links.getJSONObject(i);
            String entity = link.containsKey("entity") ? link.getString("entity") : head.getKey();
            head.getLinkSet().getItems().add(new LinkSetItem(link.getString("key"), entity, link.getString("table")));
        }
        JSONArray items = data.getJSONArray("items");
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            Entity<?, ?> owner = head;
            for (Entity<?, ?> entity : meta.getEntitys()) {
                if (entity.getKey().equals(item.getString("entity"))) {
                    owner = entity;
                }
            }
            String key = item.getString("key");
            owner.getItems().add("timerange".equals(item.getString("type"))
                    ? new TimeRangeField(key, item.getString("start"), item.getString("end"))
                    : new DateRangeField(key, item.getString("start"), item.getString("end")));
        }
    }
}
