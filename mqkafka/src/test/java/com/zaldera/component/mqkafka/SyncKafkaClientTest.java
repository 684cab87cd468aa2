/*
 * Runs the sync Kafka client against an embedded broker. The nested App declares the topics and
 * two listeners, one per container factory, and they collect what they receive in thread-safe
 * collections that the tests poll with await. The tests check three things: the key's hash picks
 * the partition unless a partition is given, the batch factory can deliver several records in one
 * call, and the sequence factory keeps send order on one thread. The earliest offset reset lets
 * listeners read records that were sent before they joined.
 */
package com.zaldera.component.mqkafka;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.kafka.clients.admin.NewTopic;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.kafka.test.context.EmbeddedKafka;

@SpringBootTest(properties = {"spring.kafka.bootstrap-servers=${spring.embedded.kafka.brokers}",
        "spring.kafka.consumer.group-id=sync-kafka-test", "spring.kafka.consumer.auto-offset-reset=earliest"})
@EmbeddedKafka
class SyncKafkaClientTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableSyncKafkaClient
    static class App {
        /**
         * Copy-on-write collections, because listener threads add to them while the test thread
         * reads them.
         */
        final List<List<String>> batches = new CopyOnWriteArrayList<>();
        final List<String> sequence = new CopyOnWriteArrayList<>();
        final Set<String> sequenceThreads = new CopyOnWriteArraySet<>();

        @Bean
        NewTopic partitionedTopic() {
            // Four partitions, so a key's hash modulo 4 chooses among them.
            return SyncKafkaTopicUtil.createNewTopic("partitioned", 4, (short) 1);
        }

        @Bean
        NewTopic orderlyTopic() {
            return SyncKafkaTopicUtil.createOrderlyTopic("orderly");
        }

        /**
         * autoStartup is false, so this container starts only after all five records are waiting,
         * which lets one poll fetch several of them at once.
         */
        @KafkaListener(id = "batch", topics = "batched", autoStartup = "false",
                containerFactory = SyncKafkaConstant.BATCH_CONTAINER_FACTORY)
        void onBatch(List<String> values) {
            batches.add(values);
        }

        @KafkaListener(id = "sequence", topics = "orderly", containerFactory = SyncKafkaConstant.SEQUENCE_CONTAINER_FACTORY)
        void onRecord(String value) {
            sequence.add(value);
            sequenceThreads.add(Thread.currentThread().getName());
        }
    }

    @Autowired
    SyncKafkaProducer producer;

    @Autowired
    App app;

    @Autowired
    KafkaListenerEndpointRegistry registry;

    // Checks up to 100 times, 100 ms apart (about 10 s). The final assertion turns a timeout into
    // a test failure.
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertThat(condition.getAsBoolean()).isTrue();
    }

    @Test
    void keyHashChoosesThePartition() {
        for (String key : new String[]{"order-1", "order-2", "order-3", "order-4"}) {
            // Sends three records per key and collects their partitions. A single partition per
            // key shows that the key alone decides.
            Set<Integer> partitions = IntStream.range(0, 3)
                    .mapToObj(i -> producer.send("partitioned", null, key, "v" + i).getRecordMetadata().partition())
                    .collect(Collectors.toSet());
            // The test expects Math.abs(Objects.hash(key) % 4). Taking the absolute value after
            // the modulo keeps a negative hash inside 0 to 3.
            assertThat(partitions).containsExactly(Math.abs(Objects.hash(key) % 4));
        }
        // An explicit partition wins over the key's hash.
        assertThat(producer.send("partitioned", 2, "order-1", "pinned").getRecordMetadata().partition()).isEqualTo(2);
    }

    @Test
    void batchFactoryHandsSeveralRecordsInOneCall() throws InterruptedException {
        // All five records go to partition 0 with the same key, so they can come back together in
        // one poll.
        IntStream.range(0, 5).forEach(i -> producer.send("batched", 0, "k", "b" + i));
        registry.getListenerContainer("batch").start();

        await(() -> app.batches.stream().mapToInt(List::size).sum() == 5);
        // At least one call must have received more than one record.
        assertThat(app.batches).anySatisfy(batch -> assertThat(batch).hasSizeGreaterThan(1));
    }

    @Test
    void sequenceFactoryKeepsArrivalOrderOnOneThread() throws InterruptedException {
        List<String> sent = new ArrayList<>();
        // Each record has a different key, so the order must hold across keys and not only within
        // one key.
        for (int i = 0; i < 20; i++) {
            producer.send("orderly", null, "key-" + i, "s" + i);
            sent.add("s" + i);
        }

        await(() -> app.sequence.size() == 20);
        assertThat(app.sequence).isEqualTo(sent);
        // One thread name for all twenty records shows they were handled by a single consumer
        // thread.
        assertThat(app.sequenceThreads).hasSize(1);
    }
}
