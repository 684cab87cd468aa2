package com.zaldera.component.cache.datacache;

/**
 * Keys and values are both strings. pruneCache defaults to doing nothing, so an implementation
 * whose entries never expire need not override it.
 */
public interface DataCache {
    /**
     * 保存数据到缓存
     *
     * @param key   key
     * @param value value
     */
    void set(String key, String value);

    /**
     * 保存数据到缓存
     *
     * @param key        key
     * @param value      value
     * @param expireSecs 过期时间
     */
    void set(String key, String value, long expireSecs);

    /**
     * 从缓存中获取值
     *
     * @param key key
     * @return 获取到的 value
     */
    String get(String key);

    /**
     * 从缓存中移除数据
     *
     * @param key key
     */
    void remove(String key);

    /**
     * 缓存中是否包含某个key
     *
     * @param key key
     * @return bool
     */
    boolean containsKey(String key);

    /**
     * 去掉失效的缓存数据
     */
    default void pruneCache() {
        // do nothing
    }
}
