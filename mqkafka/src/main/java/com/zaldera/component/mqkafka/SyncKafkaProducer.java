/*
 * Wraps a KafkaTemplate with string keys and values. send waits on the returned future and returns
 * the broker's result. Interruption and send failure both become a KafkaException whose message
 * names the topic and the key.
 */
package com.zaldera.component.mqkafka;

import java.util.concurrent.ExecutionException;

import org.springframework.kafka.KafkaException;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.SendResult;

/**
 * 同步发送：broker 确认收到消息后才返回
 */
public class SyncKafkaProducer {

    private final KafkaTemplate<String, String> kafkaTemplate;

    public SyncKafkaProducer(KafkaTemplate<String, String> kafkaTemplate) {
        this.kafkaTemplate = kafkaTemplate;
    }

    /**
     * @param partition 为空时由分区器（{@link HashedPartitioner}）按 key 选择分区
     */
    public SendResult<String, String> send(String topic, Integer partition, String key, String data) {
        try {
            return kafkaTemplate.send(topic, partition, key, data).get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so code further up the stack can still see that the
            // thread was interrupted.
            Thread.currentThread().interrupt();
            throw new KafkaException("发送被中断, topic:" + topic + ", key:" + key, e);
        } catch (ExecutionException e) {
            // Passes on the cause rather than the ExecutionException wrapper, so the real send
            // error is the one reported.
            throw new KafkaException("发送失败, topic:" + topic + ", key:" + key, e.getCause());
        }
    }
}
