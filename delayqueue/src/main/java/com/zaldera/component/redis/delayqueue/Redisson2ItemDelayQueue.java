package com.zaldera.component.redis.delayqueue;

import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.spring.SpringUtil;

import java.io.Serializable;
import java.util.Objects;

import org.redisson.api.RBlockingQueue;
import org.redisson.api.RMap;
import org.redisson.api.RedissonClient;

/**
 * 基于 Redisson 阻塞队列实现的延迟队列
 *
 * @param <T> T
 */
public class Redisson2ItemDelayQueue<T extends Serializable> implements ItemDelayQueue<T> {

    private RBlockingQueue<ItemKeyWrapper> blockingQueue;
    private RMap<String, T> map;
    private final String itemDelayQueueName;
    private final int delayMilliseconds;

    public Redisson2ItemDelayQueue(String itemDelayQueueName, int delayMilliseconds) {
        this.itemDelayQueueName = itemDelayQueueName;
        this.delayMilliseconds = delayMilliseconds;
    }

    /**
     * One list per queue name: the name "order" gives "ItemDelayQueue:order:Queue". Instances with
     * the same name share it.
     */
    public String queueKey() {
        return StrUtil.format("ItemDelayQueue:{}:Queue", itemDelayQueueName);
    }

    public String mapKey() {
        return StrUtil.format("ItemDelayQueue:{}:Map", itemDelayQueueName);
    }

    /**
     * Looked up on first use, so a constructor call needs no Spring context; later calls reuse the
     * handle.
     */
    protected RBlockingQueue<ItemKeyWrapper> getBlockingQueue() {
        if (Objects.nonNull(blockingQueue)) {
            return blockingQueue;
        }
        blockingQueue = redissonClient().getBlockingQueue(queueKey());
        return blockingQueue;
    }

    protected RMap<String, T> getMap() {
        if (Objects.nonNull(map)) {
            return map;
        }
        map = redissonClient().getMap(mapKey());
        return map;
    }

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
        RBlockingQueue<ItemKeyWrapper> blockingQueue = getBlockingQueue();
        String key = item.getKey();
        T value = item.getValue();

        ItemKeyWrapper itemKeyWrapper = new ItemKeyWrapper(key, delayMilliseconds);
        RMap<String, T> map = getMap();
        // The value is stored even when the key is already pending, so the newest value wins at
        // poll time. Only the offer whose put finds no stored value queues the key.
        if (Objects.isNull(map.put(key, value))) {
            blockingQueue.remove(itemKeyWrapper);
            blockingQueue.offer(itemKeyWrapper);
        }
    }

    /**
     * 取出元素
     *
     * @return {@link Item }
     */
    @Override
    public Item<T> pollItem() {
        // Returns null at once when the list is empty or its head is not yet due; it does not
        // wait. Only the poller whose remove succeeds takes the head.
        ItemKeyWrapper itemKeyWrapper = getBlockingQueue().peek();
        if (Objects.isNull(itemKeyWrapper) || System.currentTimeMillis() < itemKeyWrapper.getExpiredTime()
                || !getBlockingQueue().remove(itemKeyWrapper)) {
            return null;
        }

        String itemKey = itemKeyWrapper.getItemKey();
        // Removing the value lets a later offer of this key be queued again.
        T itemValue = getMap().remove(itemKey);
        return Item.of(itemKey, itemValue);
    }
}
