/*
 * Builds NewTopic definitions for Kafka admin topic creation: a default of 10 partitions with
 * replication factor 3, or an ordered topic with one partition and one replica, both routed
 * through createNewTopic.
 */
package com.zaldera.component.mqkafka;

import org.apache.kafka.clients.admin.NewTopic;

public class SyncKafkaTopicUtil {


    /**
     * 创建默认的topic
     *
     * @param topicName topic名字
     * @return NewTopic
     */
    public static NewTopic createDefaultTopic(String topicName) {
        int numPartitions = 10;
        short replicationFactor = 3;
        return createNewTopic(topicName, numPartitions, replicationFactor);
    }

    public static NewTopic createNewTopic(String name, int numPartitions, short replicationFactor) {
        return new NewTopic(name, numPartitions, replicationFactor);
    }

    /**
     * 创建有序的topic
     * <p>
     * 为了保证数据有序，使用一个分区，一个副本
     * </p>
     *
     * @param topicName topic名字
     * @return NewTopic
     */
    public static NewTopic createOrderlyTopic(String topicName) {
        // A single partition keeps one total order for all records in the topic.
        int numPartitions = 1;
        short replicationFactor = 1;
        return createNewTopic(topicName, numPartitions, replicationFactor);
    }

}
