/*
 * Consumes canal messages from a Kafka topic on one worker thread, converts their entries to
 * RowItems, keeps only the rows whose itemKey matches an enabled configured item, and republishes
 * each row through SyncKafkaProducer. The target is that item's topic and partition, with a key
 * derived from the row's columns. The AtomicBoolean running is the only signal between callers and
 * the worker: start sets it and submits process, and stop merely clears it. The worker then leaves
 * its loop and releases the connector itself. init starts the service when the bean is created and
 * registers a JVM shutdown hook. Each fetched list is acked only after it has been fully pushed,
 * and it is rolled back on failure.
 */
package com.zaldera.component.mqkafka.canal.server;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.BooleanUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.otter.canal.client.kafka.KafkaCanalConnector;
import com.alibaba.otter.canal.protocol.Message;
import com.zaldera.component.mqkafka.SyncKafkaProducer;
import com.zaldera.component.mqkafka.canal.common.convertor.KafkaCanalConvertor;
import com.zaldera.component.mqkafka.canal.common.model.ColumnItem;
import com.zaldera.component.mqkafka.canal.common.model.RowItem;
import com.zaldera.component.mqkafka.canal.server.config.KafkaCanalItemConfig;
import com.zaldera.component.mqkafka.canal.server.config.KafkaCanalProperties;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class KafkaCanalService {
    private static final Logger log = LoggerFactory.getLogger(KafkaCanalService.class);

    @Autowired
    private KafkaCanalProperties kafkaCanalProperties;
    /**
     * Replaced on every start. The worker sets it to null once it has unsubscribed and
     * disconnected.
     */
    private KafkaCanalConnector connector;

    /**
     * Read by the worker on every poll. Clearing it is how stop ends the loop.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private ExecutorService executorService;

    @Autowired
    private SyncKafkaProducer syncKafkaProducer;


    /**
     * A failure to start ends the whole process with exit code 1 rather than leaving the bean
     * without a consumer.
     */
    @PostConstruct
    public void init() {
        try {
            start();
            addShutdownHook();
        } catch (Throwable e) {
            log.error("## Something goes wrong when starting up the kafka consumer:", e);
            System.exit(1);
        }
    }

    private void addShutdownHook() {
        // The hook only clears the running flag; it does not wait for the worker to disconnect.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                log.info("## stop the kafka consumer");
                stop();
            } catch (Throwable e) {
                log.warn("## something goes wrong when stopping kafka consumer:", e);
            } finally {
                log.info("## kafka consumer is down.");
            }
        }));
    }

    /**
     * Any earlier worker is released first the way stop() does, and start waits until it has
     * unsubscribed and disconnected on its own thread, so a second call reconnects with the
     * current properties.
     */
    public void start() {
        //停机后释放之前的内容
        if (Objects.nonNull(executorService)) {
            // The order matters: clearing the flag lets the worker finish its current poll and
            // clean up, shutdown refuses new tasks, and the 100 ms sleep loop blocks until that
            // cleanup has finished.
            stop();
            executorService.shutdown();
            while (!executorService.isTerminated()) {
                ThreadUtil.sleep(100);
            }
        }
        // This is normally already null after the worker's own cleanup; here any connector still
        // held is released before a new one is built.
        if (Objects.nonNull(connector)) {
            connector.unsubscribe();
            connector.disconnect();
            connector = null;
        }

        // The configured servers are joined into one bootstrap string, for example
        // ["a:9092","b:9092"] becomes "a:9092,b:9092".
        connector = new KafkaCanalConnector(StrUtil.join(",", kafkaCanalProperties.getServers())
                , kafkaCanalProperties.getTopic()
                , kafkaCanalProperties.getPartition()
                , kafkaCanalProperties.getGroupId()
                , null
                , false
        );

        // A single thread means only one worker ever uses the connector at a time.
        executorService = ThreadUtil.newExecutor(1);
        // running is set before the worker is submitted, so process finds it set and polls at once.
        // A worker still waiting for the flag would also keep the next start() waiting.
        running.set(true);
        executorService.submit(this::process);
        log.info("## start the kafka consumer: {}-{}", kafkaCanalProperties.getTopic(), kafkaCanalProperties.getGroupId());
    }

    /**
     * Returns immediately without waiting. The worker notices the cleared flag after its current
     * poll of up to 100 ms, plus any push in progress.
     */
    public void stop() {
        if (!running.get()) {
            return;
        }
        running.set(false);
    }

    private void process() {
        // 等待 start() 将 running 置为 true
        while (!running.get()) {
            ThreadUtil.sleep(1000);
        }
        // An exception from connect, subscribe or the inner loop is logged, and the service
        // connects and subscribes again for as long as running stays set.
        while (running.get()) {
            try {
                connector.connect();
                connector.subscribe();
                while (running.get()) {
                    List<Message> messages = null;
                    try {
                        // Waits at most 100 ms. An empty result loops straight back, so the
                        // running flag is rechecked at least that often.
                        messages = connector.getListWithoutAck(100L, TimeUnit.MILLISECONDS); // 获取message
                        if (CollUtil.isEmpty(messages)) {
                            continue;
                        }
                        doMessages(messages);
                        // The ack comes only after every message in the list has been pushed. If
                        // doMessages throws, this batch is rolled back and polled again.
                        connector.ack(); // 提交确认
                    } catch (Exception e) {
                        log.error("[KafkaCanalService#process]: " + e.getMessage(), e);
                        // Only a batch that was fetched is rolled back; a failed poll moved nothing.
                        if (CollUtil.isNotEmpty(messages)) {
                            connector.rollback();
                        }
                    }
                }
            } catch (Exception e) {
                log.error("[KafkaCanalService#process]: " + e.getMessage(), e);
            }
        }

        // Runs on the worker thread after running is cleared. start waits for this through
        // isTerminated before it builds a new connector.
        connector.unsubscribe();
        connector.disconnect();
        connector = null;
    }


    /**
     * Converts, filters and pushes each message in order. A message with id -1 or with no entries
     * is skipped. An exception from a push propagates to process, which rolls back the whole list,
     * so messages already pushed earlier in it are pushed again when the list is redelivered.
     */
    private void doMessages(List<Message> messages) {
        for (Message message : messages) {
            long batchId = message.getId();
            int size = message.getEntries().size();
            if (batchId == -1 || size == 0) {
                continue;
            }

            List<RowItem> rowItemList = KafkaCanalServerConvertor.convertToRowItemList(message.getEntries());
            if (log.isDebugEnabled()) {
                log.debug("all messages ===>\n" + JSON.toJSONString(rowItemList, true));
            }

            rowItemList = filterRowItem(rowItemList);
            if (CollUtil.isEmpty(rowItemList)) {
                continue;
            }

            if (log.isDebugEnabled()) {
                log.debug("filter messages ===>\n" + JSON.toJSONString(rowItemList, true));
            }
            pushListToKafka(rowItemList);
        }
    }

    /**
     * Sends one record per row. Rows with no matching config, or with a blank configured topic,
     * are skipped; the blank-topic case is logged with the row.
     */
    private void pushListToKafka(List<RowItem> rowItemList) {
        if (CollUtil.isEmpty(rowItemList)) {
            return;
        }
        for (RowItem rowItem : rowItemList) {
            KafkaCanalItemConfig itemConfig = getItemConfig(rowItem);
            if (Objects.isNull(itemConfig)) {
                continue;
            }
            String topic = itemConfig.itemTopic();
            if (StrUtil.isBlank(topic)) {
                log.warn("[KafkaCanalService#pushListToKafka]: invalid config for kafka canal item topic, data:" + JSON.toJSONString(rowItem));
                continue;
            }
            String key = getKey(rowItem);
            Integer partition = itemConfig.getPartition();
            String data = KafkaCanalConvertor.convertToString(rowItem);
            syncKafkaProducer.send(topic, partition, key, data);
        }
    }

    /**
     * The key falls back through before columns, then after columns, then the table name. A delete
     * therefore keys on its old values and an insert on its new ones, and a row with no usable
     * values is keyed by table, so its records share one key.
     */
    private String getKey(RowItem rowItem) {
        String key = getKeyByColumnItemList(rowItem.getBeforeColumnItemList());
        if (StrUtil.isBlank(key)) {
            key = getKeyByColumnItemList(rowItem.getAfterColumnItemList());
        }
        if (StrUtil.isBlank(key)) {
            key = rowItem.getTableName();
        }
        return key;
    }

    /**
     * Key-flagged column values are joined with "_", for example id=7 and org=3 give "7_3". If
     * that is blank, the first non-null value of any column is used. A blank result becomes null
     * so that the caller falls back.
     */
    private String getKeyByColumnItemList(List<ColumnItem> columnItemList) {
        if (CollUtil.isEmpty(columnItemList)) {
            return null;
        }
        String key = columnItemList.stream()
                .filter(it -> BooleanUtil.isTrue(it.getIsKey()))
                .map(ColumnItem::getValue)
                .collect(Collectors.joining("_"));
        if (StrUtil.isNotBlank(key)) {
            return key;
        }

        key = columnItemList.stream()
                .map(ColumnItem::getValue)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
        if (StrUtil.isNotBlank(key)) {
            return key;
        }
        return null;
    }

    /**
     * If no items are configured, every row is dropped. The set of enabled item keys is rebuilt on
     * each call, so property changes apply from the next message.
     */
    private List<RowItem> filterRowItem(List<RowItem> rowItemList) {
        List<KafkaCanalItemConfig> items = kafkaCanalProperties.getItems();
        if (CollUtil.isEmpty(items)) {
            return Collections.emptyList();
        }

        Set<String> itemKeySet = new HashSet<>();
        for (KafkaCanalItemConfig item : items) {
            if (BooleanUtil.isTrue(item.getEnable())) {
                itemKeySet.add(item.itemKey());
            }
        }

        return rowItemList.stream()
                .filter(it -> isValidRowItem(it, itemKeySet))
                .collect(Collectors.toList());
    }

    /**
     * Returns the first config in list order whose itemKey equals the row's itemKey. The enable
     * flag is not rechecked here because filterRowItem has already applied it.
     */
    private KafkaCanalItemConfig getItemConfig(RowItem rowItem) {
        List<KafkaCanalItemConfig> items = kafkaCanalProperties.getItems();
        if (CollUtil.isEmpty(items)) {
            return null;
        }
        for (KafkaCanalItemConfig itemConfig : items) {
            if (StrUtil.equals(itemConfig.itemKey(), rowItem.itemKey())) {
                return itemConfig;
            }
        }
        return null;
    }

    private boolean isValidRowItem(RowItem rowItem, Set<String> itemKeySet) {
        return itemKeySet.contains(rowItem.itemKey());
    }

}
