/*
 * Turns records into plain maps and back, following the entity type: simple fields keep their
 * values, a reference is written as the referenced key, a multi-value reference as the list of
 * referenced keys, and an entry as the list of its rows, each a map of the same kind. The export
 * leaves out every value that a new record already holds, and the import skips keys the type does
 * not know.
 */
package kd.bos.openapi.base.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;

public class DynamicObjectUtil {

    /**
     * Column inside each multi-value reference row that holds the referenced record; toMap reads
     * its key through the "_id" suffix, while fromMap sets the column itself.
     */
    private static final String MUL_REF = "fbasedataid";

    private DynamicObjectUtil() {
    }

    /**
     * The result keeps the order of objects, one map per record. Each record is read through the
     * given type, not its own, so they should all be of that type.
     */
    public static List<Map<String, Object>> serializeToMapWithOutDefaultValue(DynamicObject[] objects, DynamicObjectType type) {
        List<Map<String, Object>> list = new ArrayList<>(objects.length);
        for (DynamicObject object : objects) {
            list.add(toMap(object, type));
        }
        return list;
    }

    /**
     * Each map yields a new record of the type, so fields the map leaves out, names as null or the
     * type does not know keep the values a new record starts with.
     */
    public static List<DynamicObject> deserializeFromMap(List<Map<String, Object>> mapList, DynamicObjectType type) {
        List<DynamicObject> list = new ArrayList<>(mapList.size());
        for (Map<String, Object> map : mapList) {
            DynamicObject object = new DynamicObject(type);
            fromMap(map, object);
            list.add(object);
        }
        return list;
    }

    /**
     * The fresh record is the baseline: a reference or plain field equal to its value there is
     * dropped, and empty lists are dropped too, so a record that matches a new one field by field
     * yields an empty map.
     */
    private static Map<String, Object> toMap(DynamicObject object, DynamicObjectType type) {
        DynamicObject defaults = new DynamicObject(type);
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) ip;
            String name = property.getName();
            // A key column such as "customer_id" is skipped only when the type also has "customer"
            // (the name less its last three characters), because the reference branch writes that
            // key; without such a reference it is written as a plain field.
            if (property instanceof LongProp && ((LongProp) property).isRefId() && type.getProperty(name.substring(0, name.length() - 3)) != null) {
                // The key is written under the reference's own name.
                continue;
            }
            Object value;
            // Tested before the entry and reference branches, so a multi-value reference is
            // written as keys, not as row maps.
            if (property instanceof MulBasedataProp) {
                List<Object> keys = new ArrayList<>();
                for (DynamicObject row : object.getDynamicObjectCollection(name)) {
                    keys.add(row.get(MUL_REF + "_id"));
                }
                // Lists are not compared with the baseline; only an empty one is dropped.
                value = keys.isEmpty() ? null : keys;
            } else if (property instanceof EntryProp) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : object.getDynamicObjectCollection(name)) {
                    // Rows recurse with the entry's item type, so each row map also leaves out
                    // values equal to a new row's.
                    rows.add(toMap(row, property.getItemType()));
                }
                value = rows.isEmpty() ? null : rows;
            } else if (property.isRef()) {
                value = object.get(name + "_id");
                // The reference is compared by key, not by the referenced record.
                if (Objects.equals(value, defaults.get(name + "_id"))) {
                    value = null;
                }
            } else {
                value = object.get(name);
                // The comparison runs before any conversion, on the raw value.
                if (Objects.equals(value, defaults.get(name))) {
                    value = null;
                } else if (value instanceof ILocaleString) {
                    value = ((ILocaleString) value).getLocaleValue();
                } else if (value instanceof Date) {
                    // A date leaves as epoch milliseconds, e.g. one second after
                    // 1970-01-01T00:00:00Z gives 1000.
                    value = ((Date) value).getTime();
                }
            }
            // Null here covers both an unset value and one equal to the default; either way the
            // key is absent.
            if (value != null) {
                map.put(name, value);
            }
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static void fromMap(Map<String, Object> map, DynamicObject object) {
        // The type comes from the record, so recursion into an entry row reads the row's own type.
        DynamicObjectType type = object.getDynamicObjectType();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            DynamicProperty property = type.getProperty(entry.getKey());
            if (property == null || entry.getValue() == null) {
                continue;
            }
            // Covers entries and multi-value references alike; the value must be a List, and its
            // items are appended after any rows the collection already has.
            if (property.isCollection()) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(property.getName());
                for (Object item : (List<Object>) entry.getValue()) {
                    DynamicObject row = rows.addNew();
                    if (property instanceof MulBasedataProp) {
                        // Each item is a referenced key as toMap writes it, set on the column
                        // without the "_id" suffix.
                        row.set(MUL_REF, item);
                    } else {
                        // An entry item must be a Map; it fills the new row by the row's own type.
                        fromMap((Map<String, Object>) item, row);
                    }
                }
            } else {
                // The value is set as given, with no conversion.
                object.set(property.getName(), entry.getValue());
            }
        }
    }
}
