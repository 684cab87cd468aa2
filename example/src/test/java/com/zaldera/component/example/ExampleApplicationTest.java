/*
 * Drives the example application end to end over HTTP, a local database, a webhook stub and an
 * embedded Kafka broker. It covers incremental updates of example_orders through the map
 * incremental-updater API, an unknown cursor whose failure must reach both the webhook and the
 * log, and a Kafka message that the listener must log. The webhook stub starts before the context
 * so its port can become component.notify.feishu.url, and it stops after all tests. The cursor-key
 * property matches the key the HTTP test registers its own consumer under, so the example's
 * logging consumer and the test's collecting consumer see the same batches.
 */
package com.zaldera.component.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;
import com.zaldera.component.dbmybatis.incr.MapIncrUpdaterConsumerManager;
import com.zaldera.component.mqkafka.SyncKafkaProducer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stubs.RobotWebhookStub;

/**
 * The example over HTTP, on the local MariaDB (stubs/services.sh), the webhook stand-in and an
 * embedded Kafka broker.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "example.incr-cursor-key=_orders_sync_demo_example_orders", "spring.kafka.bootstrap-servers=${spring.embedded.kafka.brokers}"})
@EmbeddedKafka
@ExtendWith(OutputCaptureExtension.class)
class ExampleApplicationTest {

    // Base path of the updater API. CURSOR selects the cursor by name, database and table, and
    // each call appends it to an endpoint name.
    static final String API = "/notify-api/mapIncrUpdaterApi/";
    static final String CURSOR = "?name=orders_sync&dbName=demo&tableName=example_orders";

    // Static because the property source method runs before the context and the test instance
    // exist, and the after-all hook must reach the same server.
    static HttpServer webhook;

    @DynamicPropertySource
    static void webhookUrl(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the system choose a free port. The real port is read back from the server's
        // address to build the hook URL.
        webhook = RobotWebhookStub.start(0);
        registry.add("component.notify.feishu.url", () -> "http://localhost:" + webhook.getAddress().getPort() + "/hook");
    }

    @AfterAll
    static void stopWebhook() {
        webhook.stop(0);
    }

    @Autowired
    TestRestTemplate rest;

    @Autowired
    JdbcTemplate jdbcTemplate;

    @Autowired
    MapIncrUpdaterConsumerManager consumerManager;

    @Test
    void incrementalUpdateOverHttp(CapturedOutput output) {
        jdbcTemplate.execute("DROP TABLE IF EXISTS example_orders");
        jdbcTemplate.execute("CREATE TABLE example_orders (id BIGINT PRIMARY KEY, item VARCHAR(32), update_time DATETIME)");
        jdbcTemplate.execute("INSERT INTO example_orders VALUES (1, 'pen', '2026-05-01 08:00:00'), (2, 'ink', '2026-05-01 08:00:00'), "
                + "(3, 'pad', '2026-05-02 08:00:00'), (4, 'cup', '2026-05-03 08:00:00'), (5, 'mug', '2026-05-03 08:00:00')");
        // Removes any stored cursor for orders_sync so that init and the first update start from
        // nothing, whatever an earlier run left behind.
        jdbcTemplate.update("DELETE FROM incr_cursor WHERE name = 'orders_sync'");
        List<List<Object>> pages = new ArrayList<>();
        // Records only the ids of each page, in order, so the expected list shows exactly how the
        // rows were split into pages.
        consumerManager.addConsumer("_orders_sync_demo_example_orders",
                (cursor, rows) -> pages.add(rows.stream().map(it -> it.get("id")).collect(Collectors.toList())));

        Map<String, Object> cursor = rest.getForObject(API + "initIncrUpdateCursor" + CURSOR, Map.class);
        // Initialising returns a cursor map whose columnNames lists the table's columns in order.
        // That map is then edited and posted back as the cursor item.
        assertThat(cursor).containsEntry("columnNames", "id,item,update_time");

        // An unknown last-id column must be refused with status 500 before the valid settings are
        // saved.
        cursor.put("columnLastIdName", "nope");
        assertThat(rest.postForEntity(API + "insertOrUpdateIncrCursorItem", cursor, String.class).getStatusCode())
                .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        cursor.put("columnLastIdName", "id");
        cursor.put("columnLastModifyTimeName", "update_time");
        // A maxLimit of 2 makes the five rows arrive as the pages [1,2], [3,4] and [5].
        cursor.put("maxLimit", 2);
        assertThat(rest.postForObject(API + "insertOrUpdateIncrCursorItem", cursor, Map.class)).containsEntry("columnLastIdName", "id");

        assertThat(rest.getForObject(API + "incrUpdate" + CURSOR, String.class)).startsWith("本次耗时");
        // Rows 1 and 2 share a time, and so do rows 4 and 5. The page boundaries fall inside those
        // pairs, so the last id has to carry the position from one page to the next.
        assertThat(pages).containsExactly(List.of(1L, 2L), List.of(3L, 4L), List.of(5L));
        assertThat(output.getOut()).contains("[example] cursor _orders_sync_demo_example_orders got 2 rows: [{\"id\":1,");
        // The stored last_modify_time ends up later than the newest row time, 2026-05-03 08:00:00.
        // That is why the next plain update finds no rows.
        assertThat(jdbcTemplate.queryForObject("SELECT last_modify_time > '2026-05-03 08:00:00' FROM incr_cursor WHERE name = 'orders_sync'",
                Boolean.class)).isTrue();

        pages.clear();
        rest.getForObject(API + "incrUpdate" + CURSOR, String.class);
        assertThat(pages).isEmpty();
        // Resetting to 2026-05-02 00:00:00 brings back rows 3, 4 and 5, which are dated on or
        // after that time, but not rows 1 and 2, which are dated 2026-05-01.
        rest.getForObject(API + "incrUpdate" + CURSOR + "&resetLastUpdateTime={time}", String.class, "2026-05-02 00:00:00");
        assertThat(pages).containsExactly(List.of(3L, 4L), List.of(5L));
    }

    @Test
    void unknownCursorFailsToRobotAndLog(CapturedOutput output) {
        // The name nope matches no cursor, so the call fails with status 500, and the logged
        // message names a null "incrCursorItem".
        assertThat(rest.getForEntity(API + "incrUpdate?name=nope&dbName=demo&tableName=nope", String.class).getStatusCode())
                .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        // The first pattern is the stub's own log of the POST, which shows the exception reached
        // the robot webhook. The second pattern is the ERROR line written by
        // LogExceptionHandlerService.
        assertThat(output.getOut()).containsPattern("\\[robot-webhook] POST /hook\\s+\\{.*NullPointerException")
                .containsPattern("ERROR .*LogExceptionHandlerService +: \\[example]: briefMsg: .*\"incrCursorItem\" is null");
    }

    @Autowired
    SyncKafkaProducer producer;

    @Test
    void listenerLogsRelayedRowChanges(CapturedOutput output) throws InterruptedException {
        // Sends to partition null with key 7 a canal-style UPDATE of shop.orders, in which status
        // goes from NEW to PAID.
        producer.send("kafka_canal_item_topic_shop_orders", null, "7", "{\"eventType\":\"UPDATE\",\"schemaName\":\"shop\","
                + "\"tableName\":\"orders\",\"beforeColumnItemList\":[{\"name\":\"id\",\"value\":\"7\"},{\"name\":\"status\",\"value\":\"NEW\"}],"
                + "\"afterColumnItemList\":[{\"name\":\"id\",\"value\":\"7\"},{\"name\":\"status\",\"value\":\"PAID\"}]}");

        // Consumption happens on another thread, so the test polls up to 100 times, 100 ms apart
        // (about 10 s), for the listener's line.
        for (int i = 0; i < 100 && !output.getOut().contains("[example] row change"); i++) {
            Thread.sleep(100);
        }
        // Expects the entity change with old status NEW and new status PAID, and a field map that
        // marks status as changed.
        assertThat(output.getOut()).contains("[example] row change: {\"eventType\":\"UPDATE\",\"newEntity\":{\"id\":7,\"status\":\"PAID\"},"
                        + "\"oldEntity\":{\"id\":7,\"status\":\"NEW\"}}")
                .containsPattern("\"status\":\\{\"changed\":true,\"columnName\":\"status\"");
    }
}
