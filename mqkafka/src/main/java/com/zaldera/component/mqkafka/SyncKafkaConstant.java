package com.zaldera.component.mqkafka;

/**
 * Interface fields are implicitly public static final; changing a value changes the factory name
 * that listeners refer to.
 */
public interface SyncKafkaConstant {

    /**
     * 支持批量消费的容器
     */
    String BATCH_CONTAINER_FACTORY = "batchContainerFactory";

    /**
     * <p>
     * 按顺序消费的容器<br />
     * 和【{@link SyncKafkaConstant#BATCH_CONTAINER_FACTORY}】使用区别 <br />
     * 【{@link SyncKafkaConstant#BATCH_CONTAINER_FACTORY}】通过控制消息批量数量来控制消息可并发性，<br />
     * 本容器是真正按照消息到来的顺序来处理消息，但这样降低了消息的并发能力，需要酌情选择
     * </p>
     */
    String SEQUENCE_CONTAINER_FACTORY = "sequenceContainerFactory";
}
