/*
 * Sends WeCom robot messages through QyWechatRobotClient.send to a local webhook server on a free
 * port and checks the parsed QyWechatResponse. One server serves both tests. It is started once
 * before them and stopped after both, and the URL carries the key query parameter that a robot
 * webhook takes.
 */
package com.zaldera.component.notify.qywechat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;
import com.zaldera.component.notify.qywechat.model.request.Message;
import com.zaldera.component.notify.qywechat.model.response.QyWechatResponse;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.RobotWebhookStub;

class QyWechatRobotClientTest {

    static HttpServer webhook;
    static String url;

    @BeforeAll
    static void startWebhook() throws Exception {
        webhook = RobotWebhookStub.start(0);
        url = "http://localhost:" + webhook.getAddress().getPort() + "/cgi-bin/webhook/send?key=test";
    }

    @AfterAll
    static void stopWebhook() {
        webhook.stop(0);
    }

    /**
     * Builds a text message whose JSON is msgtype text plus the given map under text, so each test
     * chooses the content by the map it passes.
     */
    private static Message textMessage(Map<String, Object> text) {
        return new Message() {
            @Override
            public String msgType() {
                return "text";
            }

            @Override
            public String toJsonString() {
                return JSON.toJSONString(Map.of("msgtype", msgType(), "text", text));
            }
        };
    }

    @Test
    void textMessageIsAccepted() {
        QyWechatResponse response = QyWechatRobotClient.send(url, textMessage(Map.of("content", "库存告警")));
        assertEquals(0, response.getErrcode());
        assertEquals("ok", response.getErrmsg());
    }

    @Test
    void messageWithoutContentIsRefused() {
        // An empty text map has no content field, so the webhook server refuses it with a nonzero
        // errcode.
        QyWechatResponse response = QyWechatRobotClient.send(url, textMessage(Map.of()));
        assertNotEquals(0, response.getErrcode());
    }
}
