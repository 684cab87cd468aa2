/*
 * Passed to the error callback when a due key carries no value.
 */
package com.zaldera.component.redis.delayqueue;

/**
 * 表示延迟队列的对应键下的元素为空抛出的异常
 */
public class ItemDelayQueueItemNullException extends RuntimeException {
    public ItemDelayQueueItemNullException(String message) {
        super(message);
    }
}
