/*
 * Runs a fixed number of consumer threads that each loop forever, polling an ItemDelayQueue and
 * handing due items to a consumer callback. start builds the pool, submits one endless consume
 * task per thread, then schedules a monitor that rebuilds the pool when it finds it shut down. A
 * failing item is offered back to the queue and its failures are counted per key in
 * errorRetryTimesMap. Once the retry limit is passed, or when the item's value is null, the item
 * goes to the error callback instead. Nothing is consumed until start is called.
 */
package com.zaldera.component.redis.delayqueue;

import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.StrUtil;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 延迟队列的执行器
 *
 * @param <T> T
 */
public class ItemDelayQueueExecutor<T extends Serializable> {
    private static final Logger log = LoggerFactory.getLogger(ItemDelayQueueExecutor.class);

    // 最大错误重试次数
    protected static final int MAX_RETRY_TIMES = 3;
    // 延迟队列错误重试次数记录
    protected Map<String, Integer> errorRetryTimesMap = new ConcurrentHashMap<>();
    private final int executorNum;
    private final ItemDelayQueue<T> itemDelayQueue;
    private final Consumer<Item<T>> delayQueueConsumer;
    private final BiConsumer<Item<T>, Throwable> delayQueueErrorConsumer;
    /**
     * Null until start runs; the monitor replaces it with a new pool whenever it finds it null or
     * shut down.
     */
    protected ExecutorService executorService;

    /**
     * Fails fast on a non-positive thread count or any null collaborator; no thread is created
     * here.
     */
    public ItemDelayQueueExecutor(int executorNum,
                                  ItemDelayQueue<T> itemDelayQueue,
                                  Consumer<Item<T>> delayQueueConsumer,
                                  BiConsumer<Item<T>, Throwable> delayQueueErrorConsumer) {
        Assert.isTrue(executorNum > 0, "线程数量不可小于等于0");
        this.executorNum = executorNum;
        this.itemDelayQueue = Objects.requireNonNull(itemDelayQueue, "itemDelayQueue 不可为空");
        this.delayQueueConsumer = Objects.requireNonNull(delayQueueConsumer, "delayQueueConsumer 不可为空");
        this.delayQueueErrorConsumer = Objects.requireNonNull(delayQueueErrorConsumer, "delayQueueErrorConsumer 不可为空");
    }

    public void start() {
        // 这里可以抽离成一个 Starter
        executorService = newDelayQueueExecutorService();

        // Each consume task never returns, so submitting executorNum of them into a pool of
        // executorNum threads gives every thread exactly one consumer loop; threadIndex only
        // labels the logs.
        for (int i = 0; i < executorNum; i++) {
            final int threadIndex = i;
            executorService.submit(() -> doConsume(threadIndex, executorService));
        }

        // 每15秒检测一次线程池状况
        ThreadUtil.createScheduledExecutor(1).scheduleAtFixedRate(() -> {
            // 因为种种原因，线程池可能失效，重新初始化
            log.debug("[AbstractDelayQueueService#initDelayQueue]: 监控延迟队列线程池正在运行");
            // Runs every 15 s after a first wait of 15 s. A new pool gets new consumers; the old
            // ones keep waiting on the pool they were given.
            if (Objects.isNull(executorService) || executorService.isShutdown()) {
                log.warn("[AbstractDelayQueueService#initDelayQueue]: 延迟队列线程池已无效，重新初始化");
                executorService = newDelayQueueExecutorService();
                for (int i = 0; i < executorNum; i++) {
                    final int threadIndex = i;
                    executorService.submit(() -> doConsume(threadIndex, executorService));
                }
            }
        }, 15, 15, TimeUnit.SECONDS);
    }

    private ExecutorService newDelayQueueExecutorService() {
        // 创建一个线程池
        ThreadFactory threadFactory = ThreadUtil.newNamedThreadFactory(itemDelayQueue.name(), false);
        // The pool size equals executorNum so each submitted loop gets its own thread; threads are
        // named after the queue and are not daemon threads.
        return Executors.newFixedThreadPool(executorNum, threadFactory);
    }

    /**
     * 消费者执行
     *
     * @param threadIndex     线程的索引(从 0 到 executorNum - 1 的一个值)
     * @param executorService 执行服务
     */
    private void doConsume(int threadIndex, ExecutorService executorService) {
        log.info("分配延迟队列处理线程 delayQueueName:{} thirdIndex:{}", itemDelayQueue.name(), threadIndex);
        // 这里是个死循环，会一直监听、获取延迟队列的任务，对于非关键任务，可以这样直接如此死板的处理
        for (; ; ) {
            // Tests the pool this task was submitted with, not the field; while that pool reports
            // shutdown, the loop sleeps one second per turn without polling.
            if (executorService.isShutdown()) {
                log.warn("[AbstractDelayQueueService#initDelayQueue]: 延迟队列线程池已无效，等待重新初始化");
                // 线程池处于无效状态，则线程不可自行销毁，要等新的线程池被初始化
                ThreadUtil.sleep(1000L);
                continue;
            }

            // 拿到键值元素
            Item<T> item = itemDelayQueue.pollItem();
            // pollItem returns null when nothing is due; the 500 ms pause keeps an empty queue
            // from being polled in a tight loop.
            if (Objects.isNull(item)) {
                ThreadUtil.sleep(500);
                continue;
            }

            String itemKey = item.getKey();
            if (Objects.isNull(itemKey)) {
                ThreadUtil.sleep(500);
                continue;
            }

            log.debug("开始处理任务，threadIndex-{} itemKey:{}", threadIndex, itemKey);
            T itemValue = item.getValue();
            // A key whose value is missing goes straight to the error callback with an
            // ItemDelayQueueItemNullException and is neither retried nor offered again.
            if (Objects.isNull(itemValue)) {
                delayQueueErrorConsumer.accept(
                        item,
                        new ItemDelayQueueItemNullException(StrUtil.format("itemKey:{} 对应的 itemValue为空", itemKey))
                );
                continue;
            }

            try {
                // 委派给消费者处理
                delayQueueConsumer.accept(item);
                // Success clears any failure count, so a later failure of the same key starts
                // again at 1.
                errorRetryTimesMap.remove(itemKey);
            } catch (Exception e) {
                // A key with no entry counts as 1. Trace: failures one, two and three each
                // re-offer the item and store 2, 3 and 4. The fourth failure reads 4, which
                // exceeds MAX_RETRY_TIMES, and the item goes to the error callback, so it is tried
                // at most four times.
                Integer retryTimes = errorRetryTimesMap.getOrDefault(itemKey, 1);
                if (retryTimes <= MAX_RETRY_TIMES) {
                    log.warn("延迟处理异常，当前重试:{}/{} name:{}, threadIndex:{}, itemKey:{}, itemValue:{}, exception:{}",
                            retryTimes,
                            MAX_RETRY_TIMES,
                            itemDelayQueue.name(),
                            threadIndex,
                            itemKey,
                            itemValue,
                            ExceptionUtil.stacktraceToString(e, 5000)
                    );

                    // In the queue implementations shown, polling removed the key's value, so this
                    // offer queues the key again with a fresh delay rather than retrying at once.
                    itemDelayQueue.offerItem(item);
                    errorRetryTimesMap.put(itemKey, retryTimes + 1);
                    continue;
                }
                // Once the retries are used up, the error callback receives the last exception,
                // and the count is dropped so a new offer of the key starts clean.
                delayQueueErrorConsumer.accept(item, e);
                errorRetryTimesMap.remove(itemKey);
            }
        }
    }
}
