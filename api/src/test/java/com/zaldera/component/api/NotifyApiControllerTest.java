/*
 * Starts the web application on a random port with the Api endpoints, the Feishu robot client and
 * one OrderApi bean. A local webhook server started by RobotWebhookStub receives what the robot
 * client posts. The tests call OrderApi through TestRestTemplate to check parameter conversion,
 * JSON bodies and unwrapping of RESPONSE_BODY. They also check that a failure inside an Api
 * method, and a missing bean or method, each give a 500, are logged with the request parameters
 * and are posted to the webhook.
 */
package com.zaldera.component.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;
import com.zaldera.component.notify.feishu.EnableFeishuRobotClient;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stubs.RobotWebhookStub;

/**
 * A real port is needed so TestRestTemplate goes through the servlet stack and the exception
 * handling.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class NotifyApiControllerTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableApi
    @EnableFeishuRobotClient
    @Import(OrderApi.class)
    static class App {
    }

    /**
     * The bean name is the apiName segment of the URL, here /notify-api/orderApi/....
     */
    @Component("orderApi")
    static class OrderApi implements Api {
        /**
         * Shows the helper conversions: "7" from the query becomes Long 7, an absent parameter
         * becomes null, and the body is parsed as a Map or stays null when there is none.
         */
        public Map<String, Object> echo(Map<String, Object> parameterMap) {
            Map<String, Object> result = resultMap();
            result.put("id", requestParamValueByParameterMap(parameterMap, "id", Long.class));
            result.put("missing", requestParamValueByParameterMap(parameterMap, "missing", Long.class));
            result.put("body", requestBody(parameterMap, Map.class));
            return result;
        }

        /**
         * Puts the reply under the RESPONSE_BODY key and returns the parameter map itself, so the
         * controller writes only that string.
         */
        public Map<String, Object> status(Map<String, Object> parameterMap) {
            parameterMap.put("result.response.body", "order " + parameterMap.get("id") + " is open");
            return parameterMap;
        }

        /**
         * Throws inside the invoked method, so the exception reaches the controller wrapped and
         * goes to catchInnerException.
         */
        public Map<String, Object> lock(Map<String, Object> parameterMap) {
            throw new IllegalStateException("order is locked");
        }
    }

    /**
     * Static because the DynamicPropertySource method runs before the context and the instance
     * exist.
     */
    static HttpServer webhook;

    @DynamicPropertySource
    static void webhookUrl(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the system pick a free port, which the property below then reads.
        webhook = RobotWebhookStub.start(0);
        registry.add("component.notify.feishu.url", () -> "http://localhost:" + webhook.getAddress().getPort() + "/hook");
    }

    @AfterAll
    static void stopWebhook() {
        // A delay of zero stops the server at once.
        webhook.stop(0);
    }

    @Autowired
    TestRestTemplate rest;

    @Test
    void callsApiMethodWithParametersAndJsonBody() {
        // The reply's JSON number 7 is read back into a Map as Integer, hence 7 and not 7L.
        assertThat(rest.getForObject("/notify-api/orderApi/echo?id=7", Map.class))
                .containsEntry("id", 7).containsEntry("missing", null).containsEntry("body", null);
        // The Map is sent as the JSON body {"sku":"A-1"}, which requestBody parses back into an
        // equal Map.
        assertThat(rest.postForObject("/notify-api/orderApi/echo?id=8", Map.of("sku", "A-1"), Map.class))
                .containsEntry("id", 8).containsEntry("body", Map.of("sku", "A-1"));
        assertThat(rest.getForObject("/notify-api/orderApi/status?id=9", String.class)).isEqualTo("order 9 is open");
    }

    @Test
    void failingApiMethodIsLoggedAndSentToTheRobot(CapturedOutput output) {
        // TestRestTemplate returns error responses instead of throwing, so the 500 can be
        // asserted.
        ResponseEntity<String> response = rest.getForEntity("/notify-api/orderApi/lock?id=5", String.class);

        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        // The parameter map is logged as JSON, and id shows as the string "5" because request
        // parameters stay strings.
        assertThat(output.getOut()).containsPattern("ERROR .*\\[notify-api] error occurred: java.lang.IllegalStateException: order is locked")
                .contains("\"id\":\"5\"")
                .containsPattern("\\[robot-webhook] POST /hook\\s+\\{\"msg_type\":\"post\".*order is locked");
    }

    @Test
    void unknownBeanOrMethodGoesThroughCatchOuterException(CapturedOutput output) {
        // An unknown bean fails in getBean and an unknown method fails in getMethod, so both take
        // the outer path.
        assertThat(rest.getForEntity("/notify-api/noSuchApi/echo", String.class).getStatusCode())
                .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(rest.getForEntity("/notify-api/orderApi/noSuchMethod", String.class).getStatusCode())
                .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);

        assertThat(output.getOut()).containsPattern("POST /hook\\s+\\{.*NoSuchBeanDefinitionException")
                .containsPattern("POST /hook\\s+\\{.*NoSuchMethodException");
    }
}
