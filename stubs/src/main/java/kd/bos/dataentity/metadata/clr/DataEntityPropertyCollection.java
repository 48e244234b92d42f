// Stand-in for the host platform: the ordered properties of an entity type, also found by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;
    private final Map<String, IDataEntityProperty> byName = new LinkedHashMap<>();

    @Override
    public boolean add(IDataEntityProperty property) {
        byName.put(property.getName().toLowerCase(), property);
        return super.add(property);
    }

    public boolean containsKey(String name) {
        return name != null && byName.containsKey(name.toLowerCase());
    }

    public IDataEntityProperty get(String name) {
        return name == null ? null : byName.get(name.toLowerCase());
    }
}
