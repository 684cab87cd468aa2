/*
 * Holds the settings for one schema and table pair: an enable flag, an optional topic and a
 * partition. It derives two strings from them, the topic to use and a "schema:table" key.
 */
package com.zaldera.component.mqkafka.canal.server.config;

import cn.hutool.core.util.StrUtil;

public class KafkaCanalItemConfig {
    /**
     * Defaults to false, so an item stays disabled unless the flag is set.
     */
    private Boolean enable = false;
    private String schemaName;
    private String tableName;
    private String topicName;
    private Integer partition;

    /**
     * Returns topicName when it has non-blank text. Otherwise it builds the topic from the schema
     * and table, so schema "shop" and table "orders" give "kafka_canal_item_topic_shop_orders".
     */
    public String itemTopic() {
        if (StrUtil.isNotBlank(topicName)) {
            return topicName;
        }
        return "kafka_canal_item_topic_" + schemaName + "_" + tableName;
    }

    /**
     * Joins schema and table with a colon, so "shop" and "orders" give "shop:orders".
     */
    public String itemKey() {
        return StrUtil.format("{}:{}", schemaName, tableName);
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public void setPartition(Integer partition) {
        this.partition = partition;
    }

    public Boolean getEnable() {
        return enable;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getTopicName() {
        return topicName;
    }

    public Integer getPartition() {
        return partition;
    }
}
