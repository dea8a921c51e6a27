/*
 * A map entry whose key is fixed at construction and whose value can change; the one-argument
 * constructor leaves the value null.
 */
package com.ixbetro.android.gradle

class KeyValue<K, V> implements Map.Entry<K, V> {
    private final K key

    private V value

    KeyValue(final K key) {
        this(key, null)
    }

    KeyValue(final K key, final V value) {
        this.key = key
        this.value = value
    }

    @Override
    K getKey() {
        return key
    }

    @Override
    V getValue() {
        return value
    }

    @Override
    V setValue(final V value) {
        // Returns the replaced value, as the Map.Entry contract expects.
        final def oldValue = this.value
        this.value = value
        return oldValue
    }

    @Override
    String toString() {
        // Key a with value 1 renders as a=1; an unset value renders as a=null.
        return "${key}=${value}"
    }
}
