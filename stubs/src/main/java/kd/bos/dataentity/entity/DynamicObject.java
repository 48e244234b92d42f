// Stand-in for the host platform: one record (or entry row) of an entity type. A reference holds
// its key under "<name>_id" and loads the referenced record when read; dotted names follow
// references; entries of a stored record are read from the database when first asked for.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.OrmStore;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, DynamicObject> refs = new HashMap<>();
    private boolean stored;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            Object empty = ObjectConverter.convert(null, p.getPropertyType(), true);
            if (empty != null) {
                values.put(p.getName(), empty);
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** Marks the record as read from or written to the database. */
    public void setStored(boolean stored) {
        this.stored = stored;
    }

    /** True when the rows of the named entry are held in memory (a stored record reads them when first asked). */
    public boolean hasRows(String name) {
        return values.get(name) != null;
    }

    public Object getPkValue() {
        return values.get(type.getPrimaryKey().getName());
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    private DynamicProperty property(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("Property " + name + " is not in " + type.getName());
        }
        return p;
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            int dot = name.indexOf('.');
            if (dot > 0 && type.getProperties().containsKey(name.substring(0, dot))) {
                Object head = get(name.substring(0, dot));
                String rest = name.substring(dot + 1);
                if (head instanceof DynamicObject) {
                    return ((DynamicObject) head).get(rest);
                }
                if (head == null && "id".equals(rest)) {
                    return values.get(name.substring(0, dot) + "_id");
                }
                return null;
            }
            property(name);
        }
        if (p.isCollection()) {
            Object rows = values.get(p.getName());
            if (rows == null) {
                rows = p instanceof MulBasedataProp ? new MulBasedataDynamicObjectCollection(p.getItemType())
                        : new DynamicObjectCollection(p.getItemType());
                if (stored) {
                    OrmStore.loadRows(this, p, (DynamicObjectCollection) rows);
                }
                values.put(p.getName(), rows);
            }
            return rows;
        }
        if (p.isRef()) {
            DynamicObject ref = refs.get(p.getName());
            if (ref == null) {
                Object id = values.get(p.getName() + "_id");
                if (id != null && !"".equals(id) && !Long.valueOf(0L).equals(id)) {
                    ref = OrmStore.loadRef(p.getRefEntity(), id);
                    if (ref != null) {
                        refs.put(p.getName(), ref);
                    }
                }
            }
            return ref;
        }
        return values.get(p.getName());
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(String name, Object value) {
        DynamicProperty p = property(name);
        if (p.isCollection()) {
            DynamicObjectCollection rows = (DynamicObjectCollection) get(name);
            rows.clear();
            if (value != null) {
                rows.addAll((DynamicObjectCollection) value);
            }
            return;
        }
        if (p.isRef()) {
            refs.remove(p.getName());
            Object id = value;
            if (value instanceof DynamicObject) {
                refs.put(p.getName(), (DynamicObject) value);
                id = ((DynamicObject) value).getPkValue();
            }
            DynamicProperty idProp = type.getProperty(p.getName() + "_id");
            values.put(idProp.getName(), id == null ? null : ObjectConverter.convert(id, idProp.getPropertyType(), false));
            return;
        }
        if (p instanceof LongProp && ((LongProp) p).isRefId()) {
            refs.remove(p.getName().substring(0, p.getName().length() - 3));
        }
        values.put(p.getName(), value == null ? null : ObjectConverter.convert(value, p.getPropertyType(), false));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        return (Long) ObjectConverter.convert(get(name), Long.class, true);
    }

    public int getInt(String name) {
        return (Integer) ObjectConverter.convert(get(name), Integer.class, true);
    }

    public boolean getBoolean(String name) {
        return (Boolean) ObjectConverter.convert(get(name), Boolean.class, true);
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value == null ? null : (Date) ObjectConverter.convert(value, Date.class, false);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new LocaleString(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(int index) {
        return (DynamicObject) get(index);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
