// Stand-in for the host platform: a field of an entity as a filter sees it; a dotted name follows
// references and entries, and the field's kind gives its compare types.
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;

public class FilterField {
    private final String fieldName;
    private final FilterMetadata.CompareCategory category;

    private FilterField(String fieldName, FilterMetadata.CompareCategory category) {
        this.fieldName = fieldName;
        this.category = category;
    }

    public static FilterField create(MainEntityType entityType, String fieldName) {
        DynamicObjectType type = entityType;
        DynamicProperty prop = null;
        for (String name : fieldName.split("\\.")) {
            if (prop != null) {
                type = prop.getItemType() != null ? prop.getItemType()
                        : prop.getRefEntity() != null ? EntityMetadataCache.getDataEntityType(prop.getRefEntity()) : null;
            }
            prop = type == null ? null : type.getProperty(name);
            if (prop == null) {
                throw new IllegalArgumentException("No field " + fieldName + " on " + entityType.getName());
            }
        }
        return new FilterField(fieldName, categoryOf(prop));
    }

    private static FilterMetadata.CompareCategory categoryOf(DynamicProperty prop) {
        if (prop instanceof EntryProp) {
            return FilterMetadata.NONE;
        } else if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
            return FilterMetadata.BASEDATA;
        } else if (prop instanceof DateTimeProp) {
            return FilterMetadata.DATE;
        } else if (prop instanceof BooleanProp) {
            return FilterMetadata.BOOLEAN;
        } else if ((prop instanceof LongProp && prop.getPropertyType() != String.class)
                || prop instanceof IntegerProp || prop instanceof DecimalProp) {
            return FilterMetadata.NUMBER;
        }
        return FilterMetadata.TEXT;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<CompareType> getCompareTypes() {
        return category.getCompareTypes();
    }
}
