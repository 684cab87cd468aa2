/*
 * Pairs a queue key with the absolute time it becomes due, fixed when the object is built.
 * Equality and hash use only the key, so removing a wrapper from a queue matches any entry with
 * the same key, whatever its expiry.
 */
package com.zaldera.component.redis.delayqueue;

import cn.hutool.core.util.StrUtil;

import java.io.Serializable;
import java.util.Objects;

/**
 * 延迟队列对应的键包装类
 */
public class ItemKeyWrapper implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 延迟队列对应的键的名称，其值应该可以取到对应的值，即 map 能取到对应的值
     */
    private final String itemKey;

    /**
     * 过期时间
     */
    private final long expiredTime;

    public ItemKeyWrapper(String itemKey, int delayMilliseconds) {
        this.itemKey = itemKey;
        // Example: built at 1000 ms with a 500 ms delay, the wrapper is due at 1500 ms.
        this.expiredTime = System.currentTimeMillis() + delayMilliseconds;
    }

    public String getItemKey() {
        return itemKey;
    }

    public long getExpiredTime() {
        return expiredTime;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(itemKey);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ItemKeyWrapper)) {
            return false;
        }
        return StrUtil.equals(itemKey, ((ItemKeyWrapper) obj).getItemKey());
    }
}
