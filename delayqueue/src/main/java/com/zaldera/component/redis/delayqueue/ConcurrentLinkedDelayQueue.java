package com.zaldera.component.redis.delayqueue;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 基于ConcurrentLinkedQueue的延迟队列实现
 */
public class ConcurrentLinkedDelayQueue<T extends Serializable> implements ItemDelayQueue<T> {

    private final String itemDelayQueueName;
    private final int delayMilliseconds;
    final Queue<ItemKeyWrapper> delayedQueue = new ConcurrentLinkedQueue<>();
    final Map<String, T> map = new ConcurrentHashMap<>();

    public ConcurrentLinkedDelayQueue(String itemDelayQueueName, int delayMilliseconds) {
        this.itemDelayQueueName = itemDelayQueueName;
        this.delayMilliseconds = delayMilliseconds;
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
        String itemKey = item.getKey();
        ItemKeyWrapper itemKeyWrapper = new ItemKeyWrapper(itemKey, delayMilliseconds);
        // A key is queued only once while pending; offering it again just replaces the value and
        // keeps the first expiry. Only the offer whose put finds no value queues the key.
        if (Objects.isNull(map.put(itemKey, item.getValue()))) {
            delayedQueue.offer(itemKeyWrapper);
        }
    }

    /**
     * 取出元素
     *
     * @return {@link Item }
     */
    @Override
    public synchronized Item<T> pollItem() {
        // Synchronized so the peek, the expiry check and the remove run as one step; two pollers
        // cannot both take the same head.
        ItemKeyWrapper itemKeyWrapper = delayedQueue.peek();
        if (Objects.isNull(itemKeyWrapper)) {
            return null;
        }

        long expiredTime = itemKeyWrapper.getExpiredTime();
        // Every wrapper gets the same delay, so the head is the earliest offered key; if it is not
        // yet due, the poll returns null without looking further.
        if (System.currentTimeMillis() < expiredTime) {
            return null;
        }

        // 提前取出，防止其他线程拿到这个重复消费
        delayedQueue.remove(itemKeyWrapper);

        String itemKey = itemKeyWrapper.getItemKey();
        // The value is dropped here, so a later offer of the same key is queued again with a fresh
        // delay.
        T itemValue = map.remove(itemKey);
        return Item.of(itemKey, itemValue);
    }
}
