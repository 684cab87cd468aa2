/*
 * Contract for a named queue that hands back each offered key-value item once its delay has
 * passed.
 */
package com.zaldera.component.redis.delayqueue;

import java.io.Serializable;

/**
 * 代表一个延迟队列
 *
 * @param <T> T
 */
public interface ItemDelayQueue<T extends Serializable> {

    String name();

    void offerItem(Item<T> item);

    Item<T> pollItem();

}
