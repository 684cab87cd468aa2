/*
 * Spring Boot entry point that starts the application context with the EnableApi and
 * EnableSyncKafkaClient annotations applied.
 */
package com.zaldera.component.mqkafka.canal.server;

import com.zaldera.component.api.EnableApi;
import com.zaldera.component.mqkafka.EnableSyncKafkaClient;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
@EnableApi
@EnableSyncKafkaClient
public class KafkaCanalServerBootApplication {

    public static void main(String[] args) {
        SpringApplication.run(KafkaCanalServerBootApplication.class, args);
    }
}
