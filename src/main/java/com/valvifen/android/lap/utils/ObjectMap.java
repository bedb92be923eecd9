package com.valvifen.android.lap.utils;

import java.util.HashMap;

/**
 * A cache of loaded assets (drawables, typefaces, colours, sizes, strings) by key, with a
 * fallback for keys that hold no value.
 */
public class ObjectMap<K, V> {
    private final HashMap<K, V> mMap = new HashMap<>();

    public void put(K key, V value) {
        mMap.put(key, value);
    }

    public V get(K key) {
        return mMap.get(key);
    }

    public V get(K key, V defaultValue) {
        V value = mMap.get(key);
        return value != null ? value : defaultValue;
    }

    public boolean containsKey(K key) {
        return mMap.containsKey(key);
    }
}
