/*
 * Null-safe emptiness checks for collections and maps.
 */
package kd.bos.openapi.common.util;

import java.util.Collection;
import java.util.Map;

public class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * Null counts as empty.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * True only for a non-null collection with at least one element.
     */
    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    /**
     * There is no isNotEmpty for maps; callers negate this.
     */
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
