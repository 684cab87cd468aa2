/*
 * Runs ConcurrentLinkedDelayQueue with and without an ItemDelayQueueExecutor. The cases cover the
 * delay, a re-offered pending key, retries followed by the error consumer, a key queued without a
 * value, racing offers and polls on the same keys, and the restart of consumers after their pool
 * is shut down. consumed and failed collect what the executor hands out, and the tests wait on
 * them with timeouts.
 */
package com.zaldera.component.redis.delayqueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class ItemDelayQueueExecutorTest {

    /**
     * Bounded at ten, which is enough for each test; poll with a timeout waits for the executor's
     * thread.
     */
    private final BlockingQueue<Item<String>> consumed = new ArrayBlockingQueue<>(10);
    private final BlockingQueue<Map.Entry<Item<String>, Throwable>> failed = new ArrayBlockingQueue<>(10);

    private ItemDelayQueueExecutor<String> start(ItemDelayQueue<String> queue, Consumer<Item<String>> consumer) {
        // Every executor started here records failures into failed as item and exception pairs.
        ItemDelayQueueExecutor<String> executor = new ItemDelayQueueExecutor<>(1, queue, consumer, (item, e) -> failed.add(Map.entry(item, e)));
        executor.start();
        return executor;
    }

    @Test
    void consumerGetsItemOnlyAfterTheDelay() throws InterruptedException {
        ConcurrentLinkedDelayQueue<String> queue = new ConcurrentLinkedDelayQueue<>("memory-delay", 800);
        start(queue, consumed::add);
        long offeredAt = System.currentTimeMillis();
        // The test expects this item no earlier than 800 ms after the offer.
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
        // One first call plus MAX_RETRY_TIMES retries, and the error consumer gets the exception
        // from the last of them.
        assertEquals(ItemDelayQueueExecutor.MAX_RETRY_TIMES + 1, calls.get());
        assertEquals("attempt " + calls.get(), failure.getValue().getMessage());
    }

    @Test
    void nullValueGoesToErrorConsumer() throws InterruptedException {
        ConcurrentLinkedDelayQueue<String> queue = new ConcurrentLinkedDelayQueue<>("memory-null", 10);
        // A key queued without a value.
        queue.delayedQueue.offer(new ItemKeyWrapper("empty", 0));
        start(queue, consumed::add);

        Map.Entry<Item<String>, Throwable> failure = failed.poll(5, TimeUnit.SECONDS);
        assertNotNull(failure);
        assertEquals("empty", failure.getKey().getKey());
        // A key without a value reaches the error consumer as ItemDelayQueueItemNullException, and
        // the consumer is never called.
        assertInstanceOf(ItemDelayQueueItemNullException.class, failure.getValue());
        assertTrue(consumed.isEmpty());
    }

    @Test
    void offersOfOneKeyFromTwoThreadsWhileItIsPolledQueueEachValueOnce() {
        // A delay of 0 makes every key due at once, so polling runs while the two threads keep
        // offering the same twenty keys k0 to k19.
        ConcurrentLinkedDelayQueue<String> queue = new ConcurrentLinkedDelayQueue<>("memory-race", 0);
        List<Item<String>> polled = new ArrayList<>();
        Runnable offer = () -> {
            for (int i = 0; i < 500_000; i++) {
                queue.offerItem(Item.of("k" + i % 20, "v" + i));
            }
        };
        ExecutorService threads = Executors.newFixedThreadPool(2);
        CompletableFuture<Void> offers = CompletableFuture.allOf(CompletableFuture.runAsync(offer, threads),
                CompletableFuture.runAsync(offer, threads));
        // Polls until both offer loops have finished and the queue has drained, so nothing is left
        // in between.
        while (!offers.isDone() || !queue.delayedQueue.isEmpty()) {
            Item<String> item = queue.pollItem();
            if (item != null) {
                polled.add(item);
            }
        }
        threads.shutdown();

        // A key queued twice would be polled a second time after its value was taken, and would
        // then come out with a null value.
        assertTrue(polled.stream().allMatch(it -> it.getValue() != null), "no key was queued twice");
        // An empty map shows that no value was stored without a queued key to fetch it later.
        assertTrue(queue.map.isEmpty(), "no value was left without a queued key");
    }

    @Test
    void monitorPutsConsumersOnTheNewPoolAfterThePoolIsShutDown() throws InterruptedException {
        ConcurrentLinkedDelayQueue<String> queue = new ConcurrentLinkedDelayQueue<>("memory-monitor", 10);
        // Shuts down the executor's package-visible pool right after start, so the item can only
        // be consumed after the monitor sets up a new pool.
        start(queue, consumed::add).executorService.shutdown();
        Thread.sleep(600);
        queue.offerItem(Item.of("order-2", "paid"));

        // the monitor looks at the pool every 15 seconds
        Item<String> item = consumed.poll(25, TimeUnit.SECONDS);
        assertNotNull(item);
        assertEquals("paid", item.getValue());
    }
}
