package com.zaldera.component.mqkafka;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 激活Kafka客户端
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({SyncKafkaConsumerConfig.class, SyncKafkaProducerConfig.class})
public @interface EnableSyncKafkaClient {
}
