/*
 * Keeps pending keys in a Redisson delayed queue backed by a blocking list, and their values in a
 * Redis map, both named from itemDelayQueueName. offerItem stores the value and schedules the key.
 * Redisson moves the key into the blocking list once its delay passes, and pollItem takes it from
 * there without waiting and removes its value from the map. The Redis objects are fetched lazily
 * from the Spring-held RedissonClient and cached in fields.
 */
package com.zaldera.component.redis.delayqueue;

import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.spring.SpringUtil;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.redisson.api.RBlockingQueue;
import org.redisson.api.RDelayedQueue;
import org.redisson.api.RMap;
import org.redisson.api.RedissonClient;

/**
 * 基于 RedissonDelayedQueue 实现的延迟队列
 *
 * @param <T> T
 */
public class RedissonItemDelayQueue<T extends Serializable> implements ItemDelayQueue<T> {

    private RBlockingQueue<String> blockingQueue;
    private RDelayedQueue<String> delayedQueue;
    private RMap<String, T> map;
    private final String itemDelayQueueName;
    private final int delayMilliseconds;

    public RedissonItemDelayQueue(String itemDelayQueueName, int delayMilliseconds) {
        this.itemDelayQueueName = itemDelayQueueName;
        this.delayMilliseconds = delayMilliseconds;
    }

    /**
     * For the name "order" this gives "ItemDelayQueue:order:Queue"; instances built with the same
     * name share the same Redis list and map.
     */
    public String queueKey() {
        return StrUtil.format("ItemDelayQueue:{}:Queue", itemDelayQueueName);
    }

    public String mapKey() {
        return StrUtil.format("ItemDelayQueue:{}:Map", itemDelayQueueName);
    }

    protected RBlockingQueue<String> getBlockingQueue() {
        if (Objects.nonNull(blockingQueue)) {
            return blockingQueue;
        }
        blockingQueue = redissonClient().getBlockingQueue(queueKey());
        return blockingQueue;
    }

    protected RDelayedQueue<String> getDelayedQueue() {
        if (Objects.nonNull(delayedQueue)) {
            return delayedQueue;
        }
        // Built on the blocking queue, so keys whose delay has elapsed land in the list that
        // pollItem reads.
        delayedQueue = redissonClient().getDelayedQueue(getBlockingQueue());
        return delayedQueue;
    }

    protected RMap<String, T> getMap() {
        if (Objects.nonNull(map)) {
            return map;
        }
        map = redissonClient().getMap(mapKey());
        return map;
    }

    /**
     * Looked up from the Spring context on each call, so the context must be ready before the
     * first offer or poll.
     */
    protected RedissonClient redissonClient() {
        return SpringUtil.getBean(RedissonClient.class);
    }


    @Override
    public String name() {
        return itemDelayQueueName;
    }

    /**
     * 添加一个元素到延迟队列中
     *
     * @param item 键值对
     */
    @Override
    public void offerItem(Item<T> item) {
        RDelayedQueue<String> delayedQueue = getDelayedQueue();
        String key = item.getKey();
        T value = item.getValue();

        // The value is stored even when the key is already pending, so the newest value is the one
        // polled. Only the offer whose put finds no value queues the key; while it is waiting or
        // already due, the first delay stands.
        if (Objects.isNull(getMap().put(key, value))) {
            delayedQueue.remove(key);
            delayedQueue.offer(key, delayMilliseconds, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * 取出元素
     *
     * @return {@link Item }
     */
    @Override
    public Item<T> pollItem() {
        String itemKey = getBlockingQueue().poll();
        if (Objects.isNull(itemKey)) {
            return null;
        }
        // Removing the value lets a later offer of this key queue it again; if the map held
        // nothing, the returned item has a null value.
        T itemValue = getMap().remove(itemKey);
        return Item.of(itemKey, itemValue);
    }
}
