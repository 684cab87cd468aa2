/*
 * Builds the producer chain from the spring.kafka properties. The producer factory uses
 * HashedPartitioner, a KafkaTemplate is built on that factory, and a SyncKafkaProducer is built on
 * that template. Each bean receives the previous one as a parameter.
 */
package com.zaldera.component.mqkafka;

import java.util.Map;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;

/**
 * 生产者：spring.kafka 的配置，键和值为字符串，按 key 的哈希选择分区
 */
@Configuration
public class SyncKafkaProducerConfig {

    @Bean
    public ProducerFactory<String, String> syncKafkaProducerFactory(KafkaProperties kafkaProperties) {
        Map<String, Object> configs = kafkaProperties.buildProducerProperties();
        // This entry is written after the properties are built, so it replaces any partitioner set
        // in spring.kafka.
        configs.put(ProducerConfig.PARTITIONER_CLASS_CONFIG, HashedPartitioner.class);
        return new DefaultKafkaProducerFactory<>(configs);
    }

    @Bean
    public KafkaTemplate<String, String> syncKafkaTemplate(ProducerFactory<String, String> syncKafkaProducerFactory) {
        return new KafkaTemplate<>(syncKafkaProducerFactory);
    }

    @Bean
    public SyncKafkaProducer syncKafkaProducer(KafkaTemplate<String, String> syncKafkaTemplate) {
        return new SyncKafkaProducer(syncKafkaTemplate);
    }
}
