// Stand-in for the host platform: entity types built from the metadata files on the class path
// (host-entities.json in stubs/, openapi-entities.json in the product's resources).
//
// Each entity: {"table": "t_x", "pk": "text" (optional, default long), "like": "other" (optional:
// same table and fields as another entity), "operations": {"save": "save"}, "fields": {key: spec}}.
// A field spec is "<type>[ <entity>][ @<column>]": text, localetext, long, int, decimal, boolean,
// date, createdate, basedata/creater/flex <entity>, mulbasedata/attachment
// <entity> (column: its table, default <table>_<key>). An entry is {"entry": "<table>", "type":
// "entry|subentry|treeentry|linkentry|treesubentry", "fields": {...}}. The column defaults to "f" +
// key; the key is "fid" (main), "fentryid" (entry, with "fid" to the owner and "fseq"), "fpkid"
// (multi-value rows, with "fid" and "fbasedataid").
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.entity.property.TreeSubEntryProp;

public final class EntityMetadataCache {
    private static final String[] FILES = {"host-entities.json", "openapi-entities.json"};
    private static final Map<String, JSONObject> DEFINITIONS = load();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    private static Map<String, JSONObject> load() {
        Map<String, JSONObject> all = new HashMap<>();
        for (String file : FILES) {
            try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(file)) {
                if (in != null) {
                    JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    json.forEach((k, v) -> all.put(k, (JSONObject) v));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return all;
    }

    public static boolean exists(String entity) {
        return entity != null && DEFINITIONS.containsKey(entity);
    }

    public static MainEntityType getDataEntityType(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            type = build(entity);
            TYPES.put(entity, type);
        }
        return type;
    }

    /** The operation's metadata; "type" is its operation type. */
    public static Map<String, Object> getDataEntityOperate(String entity, String operation) {
        String type = getDataEntityType(entity).getOperations().get(operation);
        if (type == null) {
            throw new IllegalArgumentException("No operation " + operation + " on " + entity);
        }
        Map<String, Object> op = new HashMap<>();
        op.put("key", operation);
        op.put("type", type);
        return op;
    }

    private static MainEntityType build(String entity) {
        JSONObject def = DEFINITIONS.get(entity);
        if (def == null) {
            throw new IllegalArgumentException("No entity metadata for " + entity);
        }
        JSONObject fields = def.getJSONObject("fields");
        String table = def.getString("table");
        boolean textPk = "text".equals(def.getString("pk"));
        if (def.containsKey("like")) {
            JSONObject like = DEFINITIONS.get(def.getString("like"));
            fields = like.getJSONObject("fields");
            table = like.getString("table");
            textPk = "text".equals(like.getString("pk"));
            def = def.containsKey("operations") ? def : like;
        }
        Map<String, String> operations = new HashMap<>();
        JSONObject ops = def.getJSONObject("operations");
        if (ops != null) {
            ops.forEach((k, v) -> operations.put(k, String.valueOf(v)));
        }
        MainEntityType type = new MainEntityType(entity, table, operations);
        type.addProperty(pk("id", "fid", textPk));
        addFields(type, table, fields);
        return type;
    }

    private static PKFieldProp pk(String name, String column, boolean text) {
        PKFieldProp pk = new PKFieldProp();
        pk.init(name, column, text ? String.class : Long.class, null);
        return pk;
    }

    private static void addFields(DynamicObjectType type, String table, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String key = field.getKey();
            if (field.getValue() instanceof JSONObject) {
                JSONObject entry = (JSONObject) field.getValue();
                DynamicObjectType rows = new DynamicObjectType(key, entry.getString("entry"), "fentryid", "fid");
                rows.addProperty(pk("id", "fentryid", false));
                DynamicProperty seq = new IntegerProp();
                seq.init("seq", "fseq", Integer.class, null);
                rows.addProperty(seq);
                addFields(rows, entry.getString("entry"), entry.getJSONObject("fields"));
                DynamicProperty prop = entryProp(entry.getString("type"));
                prop.init(key, entry.getString("entry"), Object.class, null);
                prop.setItemType(rows);
                type.addProperty(prop);
                continue;
            }
            String[] spec = String.valueOf(field.getValue()).trim().split("\\s+");
            String column = "f" + key;
            String ref = null;
            for (int i = 1; i < spec.length; i++) {
                if (spec[i].startsWith("@")) {
                    column = spec[i].substring(1);
                } else {
                    ref = spec[i];
                }
            }
            switch (spec[0]) {
                case "mulbasedata":
                case "attachment":
                    String itemTable = column.equals("f" + key) ? table + "_" + key : column;
                    DynamicObjectType items = new DynamicObjectType(key, itemTable, "fpkid", "fid");
                    items.addProperty(pk("pkid", "fpkid", false));
                    addRef(items, new BasedataProp(), "fbasedataid", "fbasedataid", ref);
                    DynamicProperty mul = "attachment".equals(spec[0]) ? new AttachmentProp() : new MulBasedataProp();
                    mul.init(key, itemTable, Object.class, ref);
                    mul.setItemType(items);
                    type.addProperty(mul);
                    break;
                case "basedata":
                    addRef(type, new BasedataProp(), key, column, ref);
                    break;
                case "creater":
                    addRef(type, new CreaterProp(), key, column, ref == null ? "bos_user" : ref);
                    break;
                case "flex":
                    addRef(type, new FlexProp(), key, column, ref);
                    break;
                default:
                    DynamicProperty prop = simple(spec[0]);
                    prop.init(key, column, valueClass(spec[0]), null);
                    type.addProperty(prop);
            }
        }
    }

    private static void addRef(DynamicObjectType type, DynamicProperty prop, String key, String column, String ref) {
        prop.init(key, column, Object.class, ref);
        type.addProperty(prop);
        boolean textKey = exists(ref) && "text".equals(DEFINITIONS.get(ref).getString("pk"));
        PKFieldProp id = pk(key + "_id", column, textKey);
        id.setRefId(true);
        type.addProperty(id);
    }

    private static DynamicProperty entryProp(String kind) {
        if (kind == null) {
            return new EntryProp();
        }
        switch (kind) {
            case "subentry":
                return new SubEntryProp();
            case "treeentry":
                return new TreeEntryProp();
            case "linkentry":
                return new LinkEntryProp();
            case "treesubentry":
                return new TreeSubEntryProp();
            default:
                return new EntryProp();
        }
    }

    private static DynamicProperty simple(String kind) {
        switch (kind) {
            case "localetext":
                return new MuliLangTextProp();
            case "long":
                return new LongProp();
            case "int":
                return new IntegerProp();
            case "decimal":
                return new DecimalProp();
            case "boolean":
                return new BooleanProp();
            case "date":
                return new DateTimeProp();
            case "createdate":
                return new CreateDateProp();
            case "text":
                return new TextProp();
            default:
                throw new IllegalArgumentException("Unknown field type " + kind);
        }
    }

    private static Class<?> valueClass(String kind) {
        switch (kind) {
            case "localetext":
                return LocaleString.class;
            case "long":
                return Long.class;
            case "int":
                return Integer.class;
            case "decimal":
                return BigDecimal.class;
            case "boolean":
                return Boolean.class;
            case "date":
            case "createdate":
                return Date.class;
            default:
                return String.class;
        }
    }
}
