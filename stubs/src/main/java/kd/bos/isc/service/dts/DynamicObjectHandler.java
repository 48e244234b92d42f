// Stand-in for the integration library: the handler that turns one entity's records to and from
// JSON and saves them during a data transfer.
package kd.bos.isc.service.dts;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public interface DynamicObjectHandler {
    String forEntity();

    void addIgnoreField(String... fieldNames);

    Set<String> excludedFields();

    void beforeExport(DynamicObject obj);

    String objectToJson(DynamicObject object);

    DynamicObject jsonToObject(String json);

    void save(DynamicObject object, boolean isNew, Map<String, Object> externInfo);

    void afterSave(List<DynamicObject> batch);
}
