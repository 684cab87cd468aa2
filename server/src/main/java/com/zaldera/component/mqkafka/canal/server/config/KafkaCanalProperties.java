/*
 * Spring binds the settings under the "component.kafka-canal" prefix into this bean: topic,
 * partition, group id, broker servers and a list of per-table items. The broker list and item list
 * start with defaults until binding or the setters replace them.
 */
package com.zaldera.component.mqkafka.canal.server.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@ConfigurationProperties(prefix = "component.kafka-canal")
@Component
public class KafkaCanalProperties {
    private String topic;
    private Integer partition;

    private String groupId;
    /**
     * Starts as a mutable list holding the single entry "localhost:9092".
     */
    private List<String> servers = new ArrayList<>(Collections.singletonList("localhost:9092"));

    /**
     * Starts empty, so no per-table items exist unless they are configured.
     */
    private List<KafkaCanalItemConfig> items = new ArrayList<>();

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setPartition(Integer partition) {
        this.partition = partition;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Replaces the whole list, so a configured server list does not keep the "localhost:9092"
     * default.
     */
    public void setServers(List<String> servers) {
        this.servers = servers;
    }

    public void setItems(List<KafkaCanalItemConfig> items) {
        this.items = items;
    }

    public String getTopic() {
        return topic;
    }

    public Integer getPartition() {
        return partition;
    }

    public String getGroupId() {
        return groupId;
    }

    public List<String> getServers() {
        return servers;
    }

    public List<KafkaCanalItemConfig> getItems() {
        return items;
    }
}
