/*
 * Immutable key-value pair that the delay queues carry; instances are built only through the
 * static of method.
 */
package com.zaldera.component.redis.delayqueue;

/**
 * 延迟队列中的键值对元素
 *
 * @param <T> T
 */
public class Item<T> {
    private final String key;
    private final T value;

    private Item(String key, T value) {
        this.key = key;
        this.value = value;
    }

    public static <T> Item<T> of(String key, T value) {
        return new Item<>(key, value);
    }

    public String getKey() {
        return key;
    }

    public T getValue() {
        return value;
    }
}
