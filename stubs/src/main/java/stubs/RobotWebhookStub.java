package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Feishu and WeCom custom-robot webhooks, which are outside services. A JDK
 * HttpServer on localhost that prints every message posted to it and answers the way a robot
 * does: a body with "msg_type" is a Feishu message, any other body a WeCom message ("msgtype").
 * Start: {@code mvn -q -pl stubs exec:java -Dexec.mainClass=stubs.RobotWebhookStub} (port 8099,
 * or the first argument).
 */
public class RobotWebhookStub {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", RobotWebhookStub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        start(port);
        System.out.println("robot webhook stand-in listening on http://localhost:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("[robot-webhook] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n" + body);
        byte[] reply = reply(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    static String reply(String body) {
        JSONObject json;
        try {
            json = JSON.parseObject(body);
        } catch (Exception e) {
            json = null;
        }
        if (json == null) {
            json = new JSONObject();
        }
        if (json.containsKey("msg_type")) {
            boolean valid = isNotBlank(json.getString("msg_type")) && json.get("content") instanceof JSONObject;
            return valid ? "{\"code\":0,\"msg\":\"success\"}" : "{\"code\":19002,\"msg\":\"msg_type or content is missing\"}";
        }
        String msgType = json.getString("msgtype");
        if (!isNotBlank(msgType)) {
            return "{\"errcode\":40008,\"errmsg\":\"msgtype is missing\"}";
        }
        Object part = json.get(msgType);
        boolean textual = "text".equals(msgType) || "markdown".equals(msgType);
        if (!(part instanceof JSONObject) || textual && !isNotBlank(((JSONObject) part).getString("content"))) {
            return "{\"errcode\":44004,\"errmsg\":\"" + msgType + " content is missing\"}";
        }
        return "{\"errcode\":0,\"errmsg\":\"ok\"}";
    }

    private static boolean isNotBlank(String text) {
        return text != null && !text.isBlank();
    }
}
