package com.zaldera.component.redis.delayqueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class ItemDelayQueueExecutorTest {

    private final BlockingQueue<Item<String>> consumed = new ArrayBlockingQueue<>(10);
    private final BlockingQueue<Map.Entry<Item<String>, Throwable>> failed = new ArrayBlockingQueue<>(10);

    private void start(ItemDelayQueue<String> queue, Consumer<Item<String>> consumer) {
        new ItemDelayQueueExecutor<>(1, queue, consumer, (item, e) -> failed.add(Map.entry(item, e))).start();
    }

    @Test
    void consumerGetsItemOnlyAfterTheDelay() throws InterruptedException {
        ConcurrentLinkedDelayQueue<String> queue = new ConcurrentLinkedDelayQueue<>("memory-delay", 800);
        start(queue, consumed::add);
        long offeredAt = System.currentTimeMillis();
        queue.offerItem(Item.of("order-1", "paid"));

        Item<String> item = consumed.poll(5, TimeUnit.SECONDS);
        assertNotNull(item);
        assertTrue(System.currentTimeMillis() - offeredAt >= 800);
        assertEquals("order-1", item.getKey());
        assertEquals("paid", item.getValue());
    }

    @Test
    void offeringPendingKeyAgainReplacesValueAndKeepsFirstExpiry() throws InterruptedException {
        ConcurrentLinkedDelayQueue<String> queue = new ConcurrentLinkedDelayQueue<>("memory-replace", 300);
        queue.offerItem(Item.of("k", "first"));
        Thread.sleep(200);
        queue.offerItem(Item.of("k", "second"));
        Thread.sleep(150);

        Item<String> item = queue.pollItem();
        assertNotNull(item, "the first expiry stands");
        assertEquals("second", item.getValue());
        assertNull(queue.pollItem(), "the key was queued once");
    }

    @Test
    void failingConsumerIsRetriedThenErrorConsumerGetsTheLastException() throws InterruptedException {
        AtomicInteger calls = new AtomicInteger();
        ConcurrentLinkedDelayQueue<String> queue = new ConcurrentLinkedDelayQueue<>("memory-retry", 10);
        queue.offerItem(Item.of("bad", "v"));
        start(queue, item -> {
            throw new IllegalStateException("attempt " + calls.incrementAndGet());
        });

        Map.Entry<Item<String>, Throwable> failure = failed.poll(10, TimeUnit.SECONDS);
        assertNotNull(failure);
        assertEquals("bad", failure.getKey().getKey());
        assertEquals(ItemDelayQueueExecutor.MAX_RETRY_TIMES + 1, calls.get());
        assertEquals("attempt " + calls.get(), failure.getValue().getMessage());
    }

    @Test
    void nullValueGoesToErrorConsumer() throws InterruptedException {
        ConcurrentLinkedDelayQueue<String> queue = new ConcurrentLinkedDelayQueue<>("memory-null", 10);
        // A key queued without a value, as when one key is offered twice at once.
        queue.delayedQueue.offer(new ItemKeyWrapper("empty", 0));
        start(queue, consumed::add);

        Map.Entry<Item<String>, Throwable> failure = failed.poll(5, TimeUnit.SECONDS);
        assertNotNull(failure);
        assertEquals("empty", failure.getKey().getKey());
        assertInstanceOf(ItemDelayQueueItemNullException.class, failure.getValue());
        assertTrue(consumed.isEmpty());
    }
}
