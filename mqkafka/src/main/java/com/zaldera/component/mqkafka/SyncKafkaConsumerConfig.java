/*
 * Defines the two listener container factories named in SyncKafkaConstant. Both are built by
 * containerFactory, so both start from Spring Boot's spring.kafka settings. The batch factory
 * hands a listener a list of records per call. The sequence factory hands one record per call and
 * runs a single consumer thread. Listeners choose one by name through their containerFactory
 * attribute.
 */
package com.zaldera.component.mqkafka;

import org.springframework.boot.autoconfigure.kafka.ConcurrentKafkaListenerContainerFactoryConfigurer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory;
import org.springframework.kafka.core.ConsumerFactory;

/**
 * 消费者容器：在 spring.kafka 的配置之上，{@link SyncKafkaConstant} 所列的两种容器
 */
@Configuration
public class SyncKafkaConsumerConfig {

    @Bean(SyncKafkaConstant.BATCH_CONTAINER_FACTORY)
    public ConcurrentKafkaListenerContainerFactory<Object, Object> batchContainerFactory(
            ConcurrentKafkaListenerContainerFactoryConfigurer configurer, ConsumerFactory<Object, Object> consumerFactory) {
        // Keeps whatever concurrency the spring.kafka settings give, so several threads may each
        // deliver their own batches.
        ConcurrentKafkaListenerContainerFactory<Object, Object> factory = containerFactory(configurer, consumerFactory);
        factory.setBatchListener(true);
        return factory;
    }

    /**
     * 只有一个消费线程，按消息到来的顺序逐条处理
     */
    @Bean(SyncKafkaConstant.SEQUENCE_CONTAINER_FACTORY)
    public ConcurrentKafkaListenerContainerFactory<Object, Object> sequenceContainerFactory(
            ConcurrentKafkaListenerContainerFactoryConfigurer configurer, ConsumerFactory<Object, Object> consumerFactory) {
        ConcurrentKafkaListenerContainerFactory<Object, Object> factory = containerFactory(configurer, consumerFactory);
        factory.setBatchListener(false);
        // Without this, a concurrency value from spring.kafka could start several threads that
        // split the partitions between them.
        factory.setConcurrency(1);
        return factory;
    }

    private static ConcurrentKafkaListenerContainerFactory<Object, Object> containerFactory(
            ConcurrentKafkaListenerContainerFactoryConfigurer configurer, ConsumerFactory<Object, Object> consumerFactory) {
        ConcurrentKafkaListenerContainerFactory<Object, Object> factory = new ConcurrentKafkaListenerContainerFactory<>();
        // The configurer applies Boot's listener and container properties to the new factory and
        // attaches the given consumer factory.
        configurer.configure(factory, consumerFactory);
        return factory;
    }
}
