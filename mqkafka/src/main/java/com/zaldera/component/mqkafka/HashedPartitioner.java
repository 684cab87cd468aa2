/*
 * Picks a Kafka partition from the record key: the partition count comes from cluster metadata and
 * the key's hash modulo it is the index, so equal keys share a partition while the count is
 * unchanged.
 */
package com.zaldera.component.mqkafka;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.kafka.clients.producer.Partitioner;
import org.apache.kafka.common.Cluster;
import org.apache.kafka.common.PartitionInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分区规则 - 自定义分区
 * <pre>
 * 按消息键的哈希值对分区数取模来选择分区，
 * 相同键的消息始终分配到同一个分区。
 * </pre>
 *
 */
public class HashedPartitioner implements Partitioner {

    private static final Logger log = LoggerFactory.getLogger(HashedPartitioner.class);

    @Override
    public int partition(String topic, Object key, byte[] keyBytes, Object data, byte[] valueBytes, Cluster cluster) {
        List<PartitionInfo> partitionInfos = cluster.partitionsForTopic(topic);
        int partitionNum = partitionInfos.size();
        // Objects.hash yields 31 + key.hashCode() (31 for null); e.g. hash -7 over 3 partitions:
        // -7 % 3 = -1, abs gives 1.
        int partition = Math.abs(Objects.hash(key) % partitionNum);

        if (log.isDebugEnabled()) {
            log.debug("Topic: 【{}】下的共有【{}】个分区，Key：【{}】消息被分配到【{}】分区，Data：【{}】", topic, partitionNum, key, partition, data);
        }
        return partition;
    }

    @Override
    public void close() {
        //未使用
    }

    @Override
    public void configure(Map<String, ?> configs) {
        //未使用
    }
}
