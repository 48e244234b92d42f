// Stand-in for the host platform: the ORM's work on the database stand-in. Records are read and
// written through the tables the entity metadata names; filters and select paths are evaluated on
// loaded records, one row per combination of the entry and multi-value rows that a path crosses.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class OrmStore {
    private OrmStore() {
    }

    private static List<Row> select(String sql, Object... params) {
        List<Row> rows = new ArrayList<>();
        for (Row row : DB.queryDataSet("orm", DBRoute.basedata, sql, params)) {
            rows.add(row);
        }
        return rows;
    }

    /** True for a property held in a column of its record's table: not an entry, not a reference's key twin. */
    private static boolean ownColumn(DynamicProperty p) {
        return !p.isCollection() && !(p instanceof LongProp && ((LongProp) p).isRefId());
    }

    private static DynamicObject fromRow(DynamicObjectType type, Row row) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (!ownColumn(p)) {
                continue;
            }
            Object value = row.get(p.getAlias());
            if (value instanceof String && p.getPropertyType() != String.class && ((String) value).trim().isEmpty()) {
                value = null;
            }
            obj.set(p.getName(), value);
        }
        obj.setStored(true);
        return obj;
    }

    /** Reads the rows of an entry or multi-value reference of a stored record. */
    public static void loadRows(DynamicObject owner, DynamicProperty p, DynamicObjectCollection rows) {
        DynamicObjectType type = p.getItemType();
        String order = type.getPkColumn().equals("fpkid") ? "fpkid" : "fseq";
        for (Row row : select("select * from " + type.getAlias() + " where " + type.getParentColumn() + " = ? order by "
                + order, owner.getPkValue())) {
            rows.add(fromRow(type, row));
        }
    }

    public static DynamicObject loadRef(String entity, Object id) {
        return EntityMetadataCache.exists(entity) ? loadByPk(entity, id) : null;
    }

    public static DynamicObject loadByPk(String entity, Object pk) {
        if (pk == null) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Object key = ObjectConverter.convert(pk, type.getPrimaryKey().getPropertyType(), false);
        List<Row> rows = select("select * from " + type.getAlias() + " where fid = ?", key);
        return rows.isEmpty() ? null : fromRow(type, rows.get(0));
    }

    private static List<DynamicObject> loadAll(MainEntityType type) {
        List<DynamicObject> all = new ArrayList<>();
        for (Row row : select("select * from " + type.getAlias() + " order by fid")) {
            all.add(fromRow(type, row));
        }
        return all;
    }

    /**
     * Each row of the entity's table is loaded and every filter is tested in Java on the loaded
     * records, unlike the platform ORM, which turns a QFilter into a SQL where clause for the
     * database.
     */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> paths = filterPaths(filters);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : loadAll(type)) {
            for (Map<String, DynamicObject> binding : bindings(obj, paths)) {
                if (matches(obj, binding, filters)) {
                    result.add(obj);
                    break;
                }
            }
        }
        return result;
    }

    /** Flat rows keyed by each select path (or its alias after "as"); references give their keys. */
    public static List<Map<String, Object>> query(String entity, String selectFields, QFilter[] filters, String orderBys,
            int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, String> select = new LinkedHashMap<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+(?i:as)\\s+");
            if (!parts[0].isEmpty()) {
                select.put(parts.length > 1 ? parts[1].trim() : parts[0], parts[0]);
            }
        }
        List<String> paths = new ArrayList<>(select.values());
        paths.addAll(filterPaths(filters));
        Set<String> selectPrefixes = prefixes(type, select.values());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject obj : loadAll(type)) {
            Set<List<DynamicObject>> seen = new HashSet<>();
            for (Map<String, DynamicObject> binding : bindings(obj, paths)) {
                if (!matches(obj, binding, filters)) {
                    continue;
                }
                List<DynamicObject> identity = new ArrayList<>();
                for (String prefix : selectPrefixes) {
                    identity.add(binding.get(prefix));
                }
                if (!seen.add(identity)) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                select.forEach((key, path) -> row.put(key, value(obj, binding, path)));
                rows.add(row);
            }
        }
        if (orderBys != null && !orderBys.trim().isEmpty()) {
            rows.sort(order(orderBys));
        }
        return top > 0 && rows.size() > top ? new ArrayList<>(rows.subList(0, top)) : rows;
    }

    private static Comparator<Map<String, Object>> order(String orderBys) {
        Comparator<Map<String, Object>> all = null;
        for (String part : orderBys.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<Map<String, Object>> one = (a, b) -> {
                Object x = a.get(words[0]);
                Object y = b.get(words[0]);
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : -1) : 1;
                }
                Integer c = QFilter.compare(x, y);
                return c == null ? 0 : c;
            };
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            all = all == null ? one : all.thenComparing(one);
        }
        return all;
    }

    public static DataSet toDataSet(List<Map<String, Object>> rows) {
        List<Row> list = new ArrayList<>();
        rows.forEach(r -> list.add(DataSet.row(r)));
        return new DataSet(list);
    }

    private static List<String> filterPaths(QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    paths.addAll(f.getProperties());
                }
            }
        }
        return paths;
    }

    private static boolean matches(DynamicObject obj, Map<String, DynamicObject> binding, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        Function<String, Object> fields = path -> value(obj, binding, path);
        return Arrays.stream(filters).allMatch(f -> f == null || f.test(fields));
    }

    /** The entry and multi-value paths ("entryentity", "entryentity.subentry") the given paths cross. */
    private static Set<String> prefixes(DynamicObjectType root, Collection<String> paths) {
        Set<String> prefixes = new TreeSet<>(Comparator.comparingInt(String::length).thenComparing(s -> s));
        for (String path : paths) {
            DynamicObjectType type = root;
            String[] segs = path.split("\\.");
            for (int i = 0; i < segs.length && type != null; i++) {
                DynamicProperty p = type.getProperty(segs[i]);
                if (p == null) {
                    break;
                }
                if (p.isCollection()) {
                    prefixes.add(String.join(".", Arrays.copyOfRange(segs, 0, i + 1)));
                    type = p.getItemType();
                } else {
                    type = p.isRef() && EntityMetadataCache.exists(p.getRefEntity())
                            ? EntityMetadataCache.getDataEntityType(p.getRefEntity()) : null;
                }
            }
        }
        return prefixes;
    }

    private static List<Map<String, DynamicObject>> bindings(DynamicObject obj, List<String> paths) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<>());
        for (String prefix : prefixes(obj.getDynamicObjectType(), paths)) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> binding : result) {
                int dot = prefix.lastIndexOf('.');
                Object owner = dot < 0 ? obj : ownerOf(obj, binding, prefix.substring(0, dot));
                Object rows = owner instanceof DynamicObject ? ((DynamicObject) owner).get(prefix.substring(dot + 1)) : null;
                if (rows instanceof DynamicObjectCollection && !((DynamicObjectCollection) rows).isEmpty()) {
                    for (DynamicObject row : (DynamicObjectCollection) rows) {
                        Map<String, DynamicObject> b = new HashMap<>(binding);
                        b.put(prefix, row);
                        next.add(b);
                    }
                } else {
                    Map<String, DynamicObject> b = new HashMap<>(binding);
                    b.put(prefix, null);
                    next.add(b);
                }
            }
            result = next;
        }
        return result;
    }

    private static Object ownerOf(DynamicObject obj, Map<String, DynamicObject> binding, String path) {
        return binding.containsKey(path) ? binding.get(path) : value(obj, binding, path, false);
    }

    private static Object value(DynamicObject obj, Map<String, DynamicObject> binding, String path) {
        return value(obj, binding, path, true);
    }

    private static Object value(DynamicObject obj, Map<String, DynamicObject> binding, String path, boolean keys) {
        String[] segs = path.split("\\.");
        Object cur = obj;
        for (int i = 0; i < segs.length; i++) {
            if (!(cur instanceof DynamicObject)) {
                return null;
            }
            DynamicObject d = (DynamicObject) cur;
            DynamicProperty p = d.getDynamicObjectType().getProperty(segs[i]);
            if (p == null) {
                throw new IllegalArgumentException("Property " + segs[i] + " of " + path + " is not in "
                        + d.getDynamicObjectType().getName());
            }
            boolean last = i == segs.length - 1;
            if (p.isCollection()) {
                String prefix = String.join(".", Arrays.copyOfRange(segs, 0, i + 1));
                cur = last ? d.get(segs[i]) : binding.get(prefix);
            } else if (p.isRef()) {
                if (last && keys) {
                    return d.get(segs[i] + "_id");
                }
                if (!last && "id".equals(segs[i + 1]) && i + 1 == segs.length - 1) {
                    return d.get(segs[i] + "_id");
                }
                cur = d.get(segs[i]);
            } else {
                Object v = d.get(segs[i]);
                return v instanceof ILocaleString ? v.toString() : v;
            }
        }
        return cur;
    }

    public static void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            saveRecord(obj, null);
        }
    }

    private static Object newKey(DynamicObjectType type) {
        long id = ID.genLongId();
        return type.getPrimaryKey().getPropertyType() == String.class ? String.valueOf(id) : id;
    }

    private static boolean emptyKey(Object pk) {
        return pk == null || "".equals(pk.toString().trim()) || "0".equals(pk.toString());
    }

    private static void saveRecord(DynamicObject obj, Object parentKey) {
        DynamicObjectType type = obj.getDynamicObjectType();
        String pkName = type.getPrimaryKey().getName();
        if (emptyKey(obj.getPkValue())) {
            obj.set(pkName, newKey(type));
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (!ownColumn(p)) {
                continue;
            }
            columns.add(p.getAlias());
            Object v = p.isRef() ? obj.get(p.getName() + "_id") : obj.get(p.getName());
            if (v instanceof Boolean) {
                v = (Boolean) v ? "1" : "0";
            } else if (v instanceof ILocaleString) {
                v = ((ILocaleString) v).getLocaleValue();
            }
            values.add(v);
        }
        if (type.getParentColumn() != null) {
            columns.add(type.getParentColumn());
            values.add(parentKey);
        }
        boolean exists = parentKey == null && !select("select " + type.getPkColumn() + " from " + type.getAlias()
                + " where " + type.getPkColumn() + " = ?", obj.getPkValue()).isEmpty();
        if (exists) {
            StringBuilder sql = new StringBuilder("update " + type.getAlias() + " set ");
            for (int i = 0; i < columns.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(columns.get(i)).append(" = ?");
            }
            values.add(obj.getPkValue());
            DB.update(DBRoute.basedata, sql + " where " + type.getPkColumn() + " = ?", values.toArray());
        } else {
            DB.update(DBRoute.basedata, "insert into " + type.getAlias() + " (" + String.join(", ", columns)
                    + ") values (" + "?, ".repeat(columns.size() - 1) + "?)", values.toArray());
        }
        obj.setStored(true);
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (!p.isCollection() || !obj.hasRows(p.getName())) {
                continue;
            }
            deleteRows(p.getItemType(), List.of(obj.getPkValue()));
            int seq = 1;
            for (DynamicObject row : (DynamicObjectCollection) obj.get(p.getName())) {
                if (row.containsProperty("seq")) {
                    row.set("seq", seq++);
                }
                saveRecord(row, obj.getPkValue());
            }
        }
    }

    private static void deleteRows(DynamicObjectType type, List<Object> parentKeys) {
        if (parentKeys.isEmpty()) {
            return;
        }
        String in = " in (" + "?, ".repeat(parentKeys.size() - 1) + "?)";
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.isCollection()) {
                List<Object> keys = new ArrayList<>();
                for (Row row : select("select " + type.getPkColumn() + " from " + type.getAlias() + " where "
                        + type.getParentColumn() + in, parentKeys.toArray())) {
                    keys.add(row.get(0));
                }
                deleteRows(p.getItemType(), keys);
            }
        }
        DB.update(DBRoute.basedata, "delete from " + type.getAlias() + " where " + type.getParentColumn() + in,
                parentKeys.toArray());
    }

    public static int delete(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        int count = 0;
        for (DynamicObject obj : load(entity, filters)) {
            for (IDataEntityProperty ip : type.getProperties()) {
                DynamicProperty p = (DynamicProperty) ip;
                if (p.isCollection()) {
                    deleteRows(p.getItemType(), List.of(obj.getPkValue()));
                }
            }
            count += DB.update(DBRoute.basedata, "delete from " + type.getAlias() + " where fid = ?", obj.getPkValue());
        }
        return count;
    }
}
