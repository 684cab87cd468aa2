/*
 * Boots a Spring context with the Feishu robot client enabled and a local HTTP server as the
 * webhook, then checks through captured stdout where RobotNotify sends each message. The
 * properties give a top-level URL and items keyed by biz-id: order has its own URL, off is
 * disabled and nourl has none. Each test reads either what the webhook server printed (its
 * [robot-webhook] lines) or the warnings logged. All tests share one server and the output
 * capture.
 */
package com.zaldera.component.notify;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;
import com.zaldera.component.notify.feishu.EnableFeishuRobotClient;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stubs.RobotWebhookStub;

@SpringBootTest(properties = {
        "spring.application.name=notify-demo",
        "component.notify.feishu.biz-name=订单系统",
        "component.notify.feishu.at-all=true",
        "component.notify.feishu.at-mentioned-list[0]=ou_alice",
        "component.notify.feishu.items.order.biz-id=order",
        "component.notify.feishu.items.off.biz-id=off",
        "component.notify.feishu.items.off.enable=false",
        "component.notify.feishu.items.nourl.biz-id=nourl",
})
@ActiveProfiles("test")
@ExtendWith(OutputCaptureExtension.class)
class RobotNotifyTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableFeishuRobotClient
    static class App {
    }

    static HttpServer webhook;

    // Spring runs this before it builds the context, so the server is started here and the URLs
    // are registered once its real port is known; port 0 lets the OS pick a free one.
    @DynamicPropertySource
    static void webhookUrls(DynamicPropertyRegistry registry) throws IOException {
        webhook = RobotWebhookStub.start(0);
        String base = "http://localhost:" + webhook.getAddress().getPort();
        registry.add("component.notify.feishu.url", () -> base + "/top");
        registry.add("component.notify.feishu.items.order.url", () -> base + "/order");
        registry.add("component.notify.feishu.items.off.url", () -> base + "/off");
    }

    // The server is static and shared by every test of the class, so it is stopped only once,
    // after all of them, with no delay.
    @AfterAll
    static void stopWebhook() {
        webhook.stop(0);
    }

    @Test
    void appMessageReachesWebhookAsOneFeishuPost(CapturedOutput output) {
        RobotNotify.sendAppMessage("库存不足", new IllegalStateException("stock is negative"));

        // Cuts the output at the first POST to /top, so the assertions see only what the webhook
        // received and not the application log before it.
        String received = output.getOut().substring(output.getOut().indexOf("[robot-webhook] POST /top"));
        assertThat(received).contains("\"msg_type\":\"post\"", "\"title\":\"订单系统\"", "notify-demo", "—— 环境：test",
                "—— 来源：http://", "—— 时间：", "—— 内容：库存不足", "java.lang.IllegalStateException: stock is negative",
                "at " + getClass().getName());
        // Exactly one webhook line shows the app message was posted once, to the top URL only.
        assertThat(output.getOut()).containsOnlyOnce("[robot-webhook]");
    }

    @Test
    void messageGoesToTheItemOfItsBizIdElseToTheTopUrl(CapturedOutput output) {
        RobotNotify.sendMessage("order", "order text");
        RobotNotify.sendMessage("unknown", "fallback text");

        // Mentions follow the text: the configured user ou_alice first, then all, because at-all
        // is true.
        assertThat(output.getOut()).containsPattern("POST /order\\s+\\{.*order text")
                .containsPattern("POST /top\\s+\\{.*fallback text")
                .contains("{\"tag\":\"at\",\"user_id\":\"ou_alice\"},{\"tag\":\"at\",\"user_id\":\"all\"}");
    }

    @Test
    void disabledItemAndItemWithoutUrlSendNothing(CapturedOutput output) {
        RobotNotify.sendMessage("off", "disabled text");
        RobotNotify.sendMessage("nourl", "lost text");

        // Neither message reaches the webhook. The disabled item sends nothing, and the item
        // without a URL does not fall back to the top URL; it logs a warning holding the text.
        assertThat(output.getOut()).doesNotContain("[robot-webhook]")
                .containsPattern("WARN .*\\[feishu-sendText] default url is null, can not send text, text is: lost text");
    }

    @Test
    void asyncMessageThroughASingleThreadExecutorIsSent(CapturedOutput output) throws InterruptedException {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        RobotNotify.sendMessage("order", "async text", executor);
        // The send runs on the executor thread, so the loop polls the output up to 50 times at 100
        // ms (about five seconds) and stops as soon as the text appears.
        for (int i = 0; i < 50 && !output.getOut().contains("async text"); i++) {
            Thread.sleep(100);
        }
        executor.shutdown();

        assertThat(output.getOut()).containsPattern("POST /order\\s+\\{.*async text");
    }
}
