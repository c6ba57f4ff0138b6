/*
 * Fills a HashMap through chained put calls. build returns that same backing map rather than a
 * copy, so it stays mutable, and later puts on the builder change it.
 */
package com.pax.poscomm.posapi.internal;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder<K, V> {
    public final Map<K, V> map;

    public MapBuilder(HashMap<K, V> hashMap) {
        this.map = hashMap;
    }

    public static <K, V> MapBuilder<K, V> create() {
       return new MapBuilder<>(new HashMap<K, V>());
    }

    public static <K, V> MapBuilder<K, V> create(int init) {
        return new MapBuilder<>(new HashMap<K, V>(init));
    }

    public MapBuilder<K, V> put(K k, V v) {
        this.map.put(k, v);
        return this;
    }

    public Map<K, V> build() {
        return this.map;
    }
}
