// Stand-in for the host platform: a time-range field of the design metadata, which makes two
// runtime fields, its start and its end.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class TimeRangeField extends EntityItem<Object> {
    private final String startDateFieldKey;
    private final String endDateFieldKey;

    public TimeRangeField(String key, String startDateFieldKey, String endDateFieldKey) {
        super(key);
        this.startDateFieldKey = startDateFieldKey;
        this.endDateFieldKey = endDateFieldKey;
    }

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }
}
