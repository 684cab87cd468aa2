/*
 * Static entry points for sending notifications without injecting anything. sendAppMessage builds
 * a multi-line message with the application name, the active profiles, a local http address, the
 * current time, and optional text and stack trace, then passes it to sendMessage. The sendMessage
 * overloads fill in default values for bizId, executor and async, then look up the
 * NotifyManagerService. If no service is registered they only log the text; otherwise they
 * delegate to the manager's sendText.
 */
package com.zaldera.component.notify;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.net.NetUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.spring.SpringUtil;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 机器人通知
 *
 */
public class RobotNotify {

    private static final Logger log = LoggerFactory.getLogger(RobotNotify.class);

    public static void main(String[] args) {
        String baseUrl = StrUtil.format("http://{}:{}", NetUtil.getLocalhostStr(), Optional.ofNullable(SpringUtil.getProperty("server.port")).orElse("80"));
        sendMessage("asdf");
        System.out.println(baseUrl);
    }

    /**
     * Falls back to a fresh instance when the bean lookup throws, for example with no Spring
     * context; because the service list is static, that instance still sees any services already
     * registered.
     */
    public static NotifyManagerService notifyManagerService() {
        NotifyManagerService service;
        try {
            service = SpringUtil.getBean(NotifyManagerService.class);
        } catch (Exception e) {
            service = new NotifyManagerService();
        }

        return service;
    }

    /**
     * 发送消息
     *
     * @param message 消息内容
     */
    public static void sendAppMessage(String message) {
        sendAppMessage(message, null);
    }

    public static void sendAppMessage(String message, Throwable e) {
        sendAppMessage(null, message, e);
    }

    /**
     * 发送消息
     *
     * @param biz 业务ID
     */
    public static void sendAppMessage(String biz, String text, Throwable t) {
        String baseUrl = StrUtil.format("http://{}:{}", NetUtil.getLocalhostStr(), Optional.ofNullable(SpringUtil.getProperty("server.port")).orElse("80"));
        // The true flag makes concat treat null parts, such as a missing application name, as
        // empty strings.
        String msg = StrUtil.concat(true,
                "—— 名称：", SpringUtil.getApplicationName(), "\n",
                "—— 环境：", ArrayUtil.join(SpringUtil.getActiveProfiles(), ","), "\n",
                "—— 来源：", baseUrl, "\n",
                "—— 时间：", DateUtil.now());
        if (StrUtil.isNotBlank(text)) {
            msg = msg.concat("\n").concat("—— 内容：").concat(text);
        }
        // The header is logged with the throwable before the trace is appended, so the log line
        // stays short while the notification carries the full stack trace.
        if (Objects.nonNull(t)) {
            log.error(msg, t);
            msg = msg.concat("\n").concat("—— 异常：").concat(ExceptionUtil.stacktraceToString(t));
        }
        sendMessage(biz, msg);
    }


    public static void sendMessage(String text) {
        sendMessage(null, text);
    }

    /**
     * 发送消息
     *
     * @param bizId 业务ID
     * @param text  消息内容
     */
    public static void sendMessage(String bizId, String text) {
        sendMessage(bizId, text, null);
    }

    public static void sendMessage(String bizId, String text, ExecutorService executorService) {
        // Through sendMessage(bizId, text) the executor is null, so despite async=true the manager
        // runs synchronously and the caller waits for every send.
        sendMessage(bizId, text, executorService, true);
    }

    /**
     * 发送消息
     *
     * @param bizId           业务ID
     * @param text            消息内容
     * @param executorService 需要异步的时候用的异步任务线程池
     * @param async           是否异步发送
     */
    public static void sendMessage(String bizId, String text, ExecutorService executorService, boolean async) {
        NotifyManagerService notifyManagerService = notifyManagerService();
        // Checked here as well as in the manager so that, with no service registered, the text
        // still reaches the log instead of being dropped silently.
        if (CollUtil.isEmpty(notifyManagerService.getNotifyServiceList())) {
            log.info("[RobotNotify#sendMessage]: 没有具体通知实现类，打印消息，来自bizId:{}的消息, text:{}", bizId, text);
            return;
        }
        notifyManagerService.sendText(bizId, text, executorService, async);
    }

}
