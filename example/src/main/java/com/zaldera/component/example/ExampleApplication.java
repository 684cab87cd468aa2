/*
 * Starts a Spring application that enables the notify API, the dynamic DML API, the Feishu robot
 * client and the sync Kafka client. It also imports the incremental-updater API configuration, the
 * exception handler and its logging service. Two hooks show how an application consumes these
 * components. addIncrConsumer registers a callback for one incremental-update cursor key.
 * onRowItems takes batches of change messages from a Kafka topic and converts each one against
 * OrderRow. Both hooks only log what they receive.
 */
package com.zaldera.component.example;

import com.alibaba.fastjson.JSON;
import com.zaldera.component.api.EnableNotifyApi;
import com.zaldera.component.dbmybatis.dml.EnableDynamicDmlApi;
import com.zaldera.component.dbmybatis.incr.MapIncrUpdaterApiConfiguration;
import com.zaldera.component.dbmybatis.incr.MapIncrUpdaterConsumerManager;
import com.zaldera.component.exceptionhandler.handler.CommonExceptionHandler;
import com.zaldera.component.exceptionhandler.service.LogExceptionHandlerService;
import com.zaldera.component.mqkafka.EnableSyncKafkaClient;
import com.zaldera.component.mqkafka.SyncKafkaConstant;
import com.zaldera.component.mqkafka.canal.common.convertor.KafkaCanalConvertor;
import com.zaldera.component.notify.feishu.EnableFeishuRobotClient;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;
import org.springframework.kafka.annotation.KafkaListener;

/**
 * An application that enables the components the way a user's application would.
 */
@SpringBootApplication
@EnableNotifyApi
@EnableDynamicDmlApi
@EnableFeishuRobotClient
@EnableSyncKafkaClient
@Import({MapIncrUpdaterApiConfiguration.class, CommonExceptionHandler.class, LogExceptionHandlerService.class})
public class ExampleApplication {
    // Shared by both hooks. Their lines begin with "[example]", which is what the application test
    // searches for in the captured output.
    private static final Logger log = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * Logs each batch that the incremental update hands over for the cursor named in application.yml.
     */
    @Autowired
    public void addIncrConsumer(MapIncrUpdaterConsumerManager consumerManager, @Value("${example.incr-cursor-key}") String cursorKey) {
        // Spring calls this method once, when it injects the bean, so exactly one consumer is
        // registered for the configured key. Every batch handed over later is logged with the
        // cursor's unique key, the row count and the rows as JSON.
        consumerManager.addConsumer(cursorKey, (cursorItem, rows) ->
                log.info("[example] cursor {} got {} rows: {}", cursorItem.uniqKey(), rows.size(), JSON.toJSONString(rows)));
    }

    /**
     * Logs each row change that the kafka-canal relay publishes to the item topic of application.yml.
     */
    @KafkaListener(topics = "${example.item-topic}", containerFactory = SyncKafkaConstant.BATCH_CONTAINER_FACTORY)
    public void onRowItems(List<String> messages) {
        // The batch container factory delivers a whole list per call, so each message is handled
        // in turn. Each message is converted twice: once into an entity change with old and new
        // OrderRow values, and once from its row item into a map of per-field changes.
        for (String message : messages) {
            log.info("[example] row change: {}, fields: {}",
                    JSON.toJSONString(KafkaCanalConvertor.convertToEntityChangeInfo(OrderRow.class, message)),
                    JSON.toJSONString(KafkaCanalConvertor.convertToChangeInfoMap(OrderRow.class, KafkaCanalConvertor.convertToRowItem(message))));
        }
    }

    /**
     * A row of shop.orders.
     */
    public static class OrderRow {
        /**
         * Conversion fills these public fields from the message's columns. In the application
         * test, a message carrying id and status fills id and status.
         */
        public Long id;
        public Long shopId;
        public String status;
    }
}
