/*
 * Fans a text out to every registered NotifyService and waits for all their replies. The sendText
 * overloads fill in a null bizId, a null executor and async=true, then funnel into the
 * four-argument form, which hands off to _sendText. That method starts one future per service
 * through getNotifyServiceFuture, joins them all, and logs the results at debug level. The service
 * list is a static field shared by every instance, and it is filled through addNotifyService,
 * which implementations call from addMeToManager.
 */
package com.zaldera.component.notify;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class NotifyManagerService {
    private static final Logger log = LoggerFactory.getLogger(NotifyManagerService.class);
    /**
     * Static, so a NotifyManagerService created with new, as RobotNotify does when the bean lookup
     * fails, sees the same services as the Spring bean.
     */
    private static final List<NotifyService> NOTIFY_SERVICE_LIST = new ArrayList<>();

    /**
     * With no executor, the four-argument form takes the non-async branch even though async
     * defaults to true, because that branch needs both.
     */
    public void sendText(String text) {
        sendText(text, null);
    }

    public void sendText(String text, ExecutorService executorService) {
        sendText(null, text, executorService);
    }

    public void sendText(String bizId, String text, ExecutorService executorService) {
        sendText(bizId, text, executorService, true);
    }

    public void sendText(String text, ExecutorService executorService, boolean async) {
        sendText(null, text, executorService, async);
    }

    /**
     * Does nothing when no service is registered. Sends run on the caller thread unless async is
     * true and an executor is given; then the sends run on that executor, and the wait for them on
     * the common ForkJoinPool, so a busy or single-thread executor never waits on itself.
     */
    public void sendText(String bizId, String text, ExecutorService executorService, boolean async) {
        if (CollectionUtils.isEmpty(NOTIFY_SERVICE_LIST)) {
            return;
        }
        if (async && Objects.nonNull(executorService)) {
            CompletableFuture.runAsync(() -> _sendText(bizId, text, executorService));
        } else {
            _sendText(bizId, text, executorService);
        }
    }

    public List<NotifyService> getNotifyServiceList() {
        return NOTIFY_SERVICE_LIST;
    }

    /**
     * Duplicates are kept, so a service added twice receives each text twice, while the removeAll
     * in removeNotifyService drops every copy.
     */
    public void addNotifyService(NotifyService... services) {
        NOTIFY_SERVICE_LIST.addAll(Arrays.asList(services));
    }

    public void removeNotifyService(NotifyService... services) {
        NOTIFY_SERVICE_LIST.removeAll(Arrays.asList(services));
    }

    /**
     * Every send goes through supplyAsync, so even on the non-async path the work runs on the
     * executor or the common pool, and the calling thread only blocks in join.
     */
    private void _sendText(String bizId, String text, ExecutorService executorService) {
        // 让每一个发送动作都单独做一件事，让内部异常不影响外部的执行
        List<CompletableFuture<String>> futureList = NOTIFY_SERVICE_LIST.stream().map(it -> getNotifyServiceFuture(it, bizId, text, executorService)).collect(Collectors.toList());
        // 等待并获取所有发送结果
        List<String> list = futureList.stream().map(CompletableFuture::join).collect(Collectors.toList());
        // Results are turned into maps only when debug logging is on; the joins above run either
        // way, so the wait happens regardless.
        if (!log.isDebugEnabled()) {
            return;
        }
        List<Map<String, String>> sendResultList = new ArrayList<>();
        // Index i matches futureList, which follows the order of the service list when the stream
        // ran; bizId and text are the same in every entry.
        for (int i = 0; i < futureList.size(); i++) {
            Map<String, String> itemMap = new LinkedHashMap<>(3);
            itemMap.put("bizId", bizId);
            itemMap.put("text", text);
            itemMap.put("result", list.get(i));
            sendResultList.add(itemMap);
        }
        log.debug("[sendText] result:\n{}", JSON.toJSONString(sendResultList));
    }

    private CompletableFuture<String> getNotifyServiceFuture(NotifyService notifyService, String bizId, String text, ExecutorService executorService) {
        if (executorService != null) {
            return CompletableFuture.supplyAsync(() -> sendTextWithoutException(notifyService, bizId, text), executorService);
        } else {
            return CompletableFuture.supplyAsync(() -> sendTextWithoutException(notifyService, bizId, text));
        }
    }

    /**
     * Catching here turns an Exception from one service into a result string, its toString, so
     * join does not rethrow it and the other services' sends go on; a null result, such as the one
     * Feishu returns for a disabled item, is passed through unchanged.
     */
    private String sendTextWithoutException(NotifyService notifyService, String bizId, String text) {
        try {
            return notifyService.sendText(bizId, text);
        } catch (Exception e) {
            log.warn("[sendTextWithoutException] error occured", e);
            return e.toString();
        }
    }
}
