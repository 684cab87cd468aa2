/*
 * Runs the canal-to-Kafka relay in a Spring Boot app against an embedded broker. Canal packets are
 * written to canal_topic, and a test consumer reads what the relay publishes on ITEM_TOPIC. Items
 * for shop.orders and shop.users are enabled and the one for shop.logs is disabled. The orders
 * item names no topic, yet its records arrive on ITEM_TOPIC, the topic the users item names. The
 * producer is a spy so that one test can make a publish fail. Every test first waits until the
 * relay is consuming, then sends changes and checks keys, payloads and the start and stop
 * endpoints.
 */
package com.zaldera.component.mqkafka.canal.server;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;

import com.zaldera.component.mqkafka.SyncKafkaProducer;

import com.zaldera.component.mqkafka.canal.common.convertor.KafkaCanalConvertor;
import com.zaldera.component.mqkafka.canal.common.model.RowItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.kafka.KafkaException;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;

import stubs.CanalServerStub;

/**
 * The relay against an embedded broker, fed by the canal server stand-in.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.kafka.bootstrap-servers=${spring.embedded.kafka.brokers}",
        "component.kafka-canal.servers=${spring.embedded.kafka.brokers}",
        "component.kafka-canal.topic=canal_topic",
        "component.kafka-canal.group-id=relay-test",
        "component.kafka-canal.items[0].enable=true",
        "component.kafka-canal.items[0].schema-name=shop",
        "component.kafka-canal.items[0].table-name=orders",
        "component.kafka-canal.items[1].enable=true",
        "component.kafka-canal.items[1].schema-name=shop",
        "component.kafka-canal.items[1].table-name=users",
        "component.kafka-canal.items[1].topic-name=" + KafkaCanalRelayTest.ITEM_TOPIC,
        "component.kafka-canal.items[2].enable=false",
        "component.kafka-canal.items[2].schema-name=shop",
        "component.kafka-canal.items[2].table-name=logs",
        "component.kafka-canal.items[2].topic-name=" + KafkaCanalRelayTest.ITEM_TOPIC,
})
@EmbeddedKafka(topics = "canal_topic", partitions = 1)
class KafkaCanalRelayTest {

    // The name matches the default topic the relay gives shop.orders, so records of both enabled
    // tables are read from this one topic.
    static final String ITEM_TOPIC = "kafka_canal_item_topic_shop_orders";

    @Autowired
    EmbeddedKafkaBroker broker;

    @Autowired
    TestRestTemplate rest;

    @SpyBean
    SyncKafkaProducer producer;

    // A new consumer per test, in group reader with auto-commit off. Since nothing is committed
    // and KafkaTestUtils.consumerProps sets the earliest reset, each reader starts at the topic's
    // beginning and sees earlier tests' records until they are drained.
    Consumer<String, String> reader;

    @BeforeEach
    void subscribeToItemTopic() {
        reader = new KafkaConsumer<>(KafkaTestUtils.consumerProps("reader", "false", broker), new StringDeserializer(), new StringDeserializer());
        reader.subscribe(Collections.singletonList(ITEM_TOPIC));
    }

    @AfterEach
    void closeReader() {
        reader.close();
    }

    // Publishes one canal packet for shop.<table> to canal_topic; columns use CanalServerStub's
    // form name*=before>after.
    void canal(String table, String eventType, String... columns) throws Exception {
        CanalServerStub.send(broker.getBrokersAsString(), "canal_topic", CanalServerStub.packet("shop", table, eventType, columns));
    }

    // Polls one second at a time, up to the given number of polls, and stops once a record with
    // the key has arrived. It returns every record read on the way, so a missing key gives
    // whatever else came, possibly nothing. A key never sent, such as none, simply reads for the
    // full time.
    List<ConsumerRecord<String, String>> readUntilKey(String key, int seconds) {
        List<ConsumerRecord<String, String>> records = new ArrayList<>();
        for (int i = 0; i < seconds && records.stream().noneMatch(it -> it.key().equals(key)); i++) {
            reader.poll(Duration.ofSeconds(1)).forEach(records::add);
        }
        return records;
    }

    /**
     * The relay's consumer starts at the latest offset, so changes are sent until one comes through.
     */
    void awaitRelayRunning() throws Exception {
        // Makes the reader join its group and get its partition; the records this poll returns are
        // left over from earlier tests and are dropped.
        reader.poll(Duration.ofSeconds(1));
        // Each round sends a primer insert and waits two seconds for it, up to 15 rounds (about 30
        // s). Inserts sent before the relay's consumer is assigned fall before its latest offset
        // and are never relayed.
        for (int i = 0; i < 15 && readUntilKey("primer", 2).isEmpty(); i++) {
            canal("orders", "INSERT", "id*=primer");
        }
        // Drains, for two seconds, the primers of earlier rounds that arrive late, so the test's
        // own reads start after them.
        readUntilKey("none", 2);
    }

    @Test
    void relaysEnabledTablesKeyedByKeyColumns() throws Exception {
        awaitRelayRunning();
        // Of the five changes, only the users insert and the orders update may be published: logs
        // is disabled, other has no item, and the orders ALTER is a DDL entry.
        canal("logs", "INSERT", "id*=2");
        canal("other", "INSERT", "id*=3");
        canal("orders", "ALTER", "ALTER TABLE orders ADD COLUMN note VARCHAR(32)");
        canal("users", "INSERT", "id*=4", "name=bob");
        canal("orders", "UPDATE", "id*=7", "shop_id*=3", "status=NEW>PAID");

        // Keys join the key-column values with an underscore in column order: id 7 and shop_id 3
        // give 7_3, and the single key id 4 gives 4.
        List<ConsumerRecord<String, String>> records = readUntilKey("7_3", 10);
        assertThat(records).extracting(ConsumerRecord::key).containsExactly("4", "7_3");
        RowItem rowItem = KafkaCanalConvertor.convertToRowItem(records.get(1).value());
        assertThat(rowItem.itemKey()).isEqualTo("shop:orders");
        assertThat(rowItem.getEventType()).isEqualTo("UPDATE");
        // Index 2 is status, the third column given. Its before and after values come from
        // NEW>PAID, and isUpdated is true because they differ.
        assertThat(rowItem.getBeforeColumnItemList().get(2).getValue()).isEqualTo("NEW");
        assertThat(rowItem.getAfterColumnItemList().get(2).getValue()).isEqualTo("PAID");
        assertThat(rowItem.getAfterColumnItemList().get(2).getIsUpdated()).isTrue();
    }

    @Test
    void stopServiceHoldsChangesUntilStartService() throws Exception {
        awaitRelayRunning();
        assertThat(rest.getForObject("/notify-api/kafkaCanalApi/stopService", String.class)).isEqualTo("{}");
        // Gives the relay's consumer time to stop, so the insert below is not picked up by a poll
        // still in progress.
        Thread.sleep(2000);
        canal("orders", "INSERT", "id*=9");
        assertThat(readUntilKey("9", 3)).isEmpty();

        assertThat(rest.getForObject("/notify-api/kafkaCanalApi/startService", String.class)).isEqualTo("{}");
        // After startService, the change sent while stopped is still published, once, so a restart
        // does not skip it.
        assertThat(readUntilKey("9", 20)).extracting(ConsumerRecord::key).containsExactly("9");
    }

    @Test
    void startServiceOnARunningRelayRestartsItAndRelaysOnce() throws Exception {
        awaitRelayRunning();
        // Two startService calls on a running relay must leave only one consumer; the insert below
        // is expected exactly once.
        assertThat(rest.getForObject("/notify-api/kafkaCanalApi/startService", String.class)).isEqualTo("{}");
        assertThat(rest.getForObject("/notify-api/kafkaCanalApi/startService", String.class)).isEqualTo("{}");
        canal("orders", "INSERT", "id*=11");

        List<ConsumerRecord<String, String>> records = readUntilKey("11", 20);
        // Reads three more seconds after key 11 to catch a duplicate, which containsExactly would
        // reject.
        records.addAll(readUntilKey("none", 3));
        assertThat(records).extracting(ConsumerRecord::key).containsExactly("11");
    }

    @Test
    void batchWhosePublishFailsIsPolledAgain() throws Exception {
        awaitRelayRunning();
        // The spy throws on the first send whose third argument is 13, then runs the real send.
        // The record still arrives once, so the batch whose publish failed was polled again and
        // not lost.
        doThrow(new KafkaException("broker briefly unavailable")).doCallRealMethod()
                .when(producer).send(anyString(), any(), eq("13"), anyString());
        canal("orders", "INSERT", "id*=13");

        assertThat(readUntilKey("13", 20)).extracting(ConsumerRecord::key).containsExactly("13");
    }
}
