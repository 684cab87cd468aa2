/*
 * Runs both Redis-backed delay queues against a local Redis server through Redisson. The Spring
 * context registers SpringUtil next to the RedissonClient bean, and the queues are built from only
 * a name and a delay. Each test uses a queue name with a fresh UUID so runs never share Redis
 * keys. The checks cover the delay, a key offered twice while pending and a key offered again once
 * it is due.
 */
package com.zaldera.component.redis.delayqueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.util.IdUtil;
import cn.hutool.extra.spring.SpringUtil;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * Runs against the local Redis started by stubs/services.sh.
 */
class RedisItemDelayQueueTest {

    static AnnotationConfigApplicationContext context;

    static class RedisConfig {
        /**
         * shutdown closes the Redisson connections when the context is closed in closeContext.
         */
        @Bean(destroyMethod = "shutdown")
        RedissonClient redissonClient() {
            Config config = new Config();
            config.useSingleServer().setAddress("redis://localhost:6379");
            return Redisson.create(config);
        }
    }

    @BeforeAll
    static void startContext() {
        context = new AnnotationConfigApplicationContext(SpringUtil.class, RedisConfig.class);
    }

    @AfterAll
    static void closeContext() {
        context.close();
    }

    /**
     * Shared by both implementations; the factory turns a queue name and a delay in milliseconds
     * into a queue, here the two constructors.
     */
    private void consumerGetsItemOnlyAfterTheDelay(BiFunction<String, Integer, ItemDelayQueue<String>> queueFactory)
            throws InterruptedException {
        BlockingQueue<Item<String>> consumed = new ArrayBlockingQueue<>(10);
        ItemDelayQueue<String> queue = queueFactory.apply("redis-" + IdUtil.fastSimpleUUID(), 1500);
        new ItemDelayQueueExecutor<>(1, queue, consumed::add, (item, e) -> {
        }).start();

        long offeredAt = System.currentTimeMillis();
        queue.offerItem(Item.of("order-7", "shipped"));
        // The second offer comes while the key is still pending, so one delivery carrying the
        // newer value is expected.
        queue.offerItem(Item.of("order-7", "delivered"));

        Item<String> item = consumed.poll(10, TimeUnit.SECONDS);
        assertNotNull(item);
        assertTrue(System.currentTimeMillis() - offeredAt >= 1500);
        assertEquals("order-7", item.getKey());
        assertEquals("delivered", item.getValue());
        // Waits two more seconds to make sure no second item for the key arrives.
        assertNull(consumed.poll(2, TimeUnit.SECONDS), "a key offered twice while pending is handed out once");
    }

    @Test
    void redissonDelayedQueue() throws InterruptedException {
        consumerGetsItemOnlyAfterTheDelay(RedissonItemDelayQueue::new);
    }

    @Test
    void redissonBlockingQueueWithExpiry() throws InterruptedException {
        consumerGetsItemOnlyAfterTheDelay(Redisson2ItemDelayQueue::new);
    }

    @Test
    void keyOfferedAgainOnceDueIsHandedOutOnce() throws InterruptedException {
        RedissonItemDelayQueue<String> queue = new RedissonItemDelayQueue<>("redis-" + IdUtil.fastSimpleUUID(), 300);
        queue.offerItem(Item.of("order-8", "paid"));
        // After 1500 ms the 300 ms delay has long passed, so the key is due but not yet polled
        // when it is offered again.
        Thread.sleep(1500);
        queue.offerItem(Item.of("order-8", "shipped"));

        // pollItem is called directly, without an executor, and returns the replaced value
        // "shipped".
        assertEquals("shipped", queue.pollItem().getValue());
        Thread.sleep(1500);
        // After another wait nothing is left, so the second offer did not queue the key again.
        assertNull(queue.pollItem(), "the due key was not queued again");
    }
}
