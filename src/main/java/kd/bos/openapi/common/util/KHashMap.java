/*
 * A HashMap whose set puts an entry and returns the map itself, so entries can be chained.
 */
package kd.bos.openapi.common.util;

import java.util.HashMap;

public class KHashMap<K, V> extends HashMap<K, V> {

    private static final long serialVersionUID = 1L;

    public KHashMap(int initialCapacity) {
        super(initialCapacity);
    }

    public KHashMap<K, V> set(K key, V value) {
        put(key, value);
        return this;
    }
}
