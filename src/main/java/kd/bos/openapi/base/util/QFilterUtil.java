/*
 * Builds a filter array step by step: each put adds one condition, and build returns them as the
 * array the query services take (all conditions must hold).
 */
package kd.bos.openapi.base.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public final class QFilterUtil {

    private QFilterUtil() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private final List<QFilter> filters = new ArrayList<>(4);

        private Builder() {
        }

        public Builder put(String property, String compare, Object value) {
            return put(new QFilter(property, compare, value));
        }

        public Builder put(QFilter filter) {
            filters.add(filter);
            return this;
        }

        public QFilter[] build() {
            return filters.toArray(new QFilter[0]);
        }
    }
}
