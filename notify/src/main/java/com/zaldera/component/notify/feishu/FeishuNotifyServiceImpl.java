/*
 * Feishu implementation of NotifyService. Once Spring has injected its properties and the manager,
 * the @PostConstruct method addMeToManager registers it. sendText then turns a
 * NotifyItemProperties into a PostRequest that FeishuRobotClient sends. The class has no component
 * annotation, so it is created through the bean method in FeishuNotifyConfiguration.
 */
package com.zaldera.component.notify.feishu;

import cn.hutool.core.util.StrUtil;

import com.zaldera.component.notify.NotifyItemProperties;
import com.zaldera.component.notify.NotifyManagerService;
import com.zaldera.component.notify.NotifyService;

import java.util.Objects;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;

@Primary
public class FeishuNotifyServiceImpl implements NotifyService {
    private static final Logger log = LoggerFactory.getLogger(FeishuNotifyServiceImpl.class);

    @Autowired
    @Qualifier("feishuNotifyProperties")
    private NotifyItemProperties feishuNotifyProperties;

    @Autowired
    private NotifyManagerService notifyManagerService;

    @Override
    @PostConstruct
    public void addMeToManager() {
        notifyManagerService.addNotifyService(this);
    }

    @Override
    public NotifyItemProperties notifyItem() {
        return feishuNotifyProperties;
    }

    @Override
    public String sendText(NotifyItemProperties properties, String text) {
        // A null or disabled item returns null without sending, and the manager records that null
        // as this service's result.
        if (Objects.isNull(properties) || !properties.isEnable()) {
            return null;
        }
        if (StrUtil.isEmpty(properties.getUrl())) {
            // 如果没有机器人地址，就不允许发送消息
            log.warn("[feishu-sendText] default url is null, can not send text, text is: {}", text);
            return null;
        }

        PostRequest postRequest = new PostRequest();
        postRequest.setUrl(properties.getUrl());
        postRequest.setAtAll(properties.isAtAll());
        // The URL, mention settings and name come from the item chosen by bizId, which is either a
        // sub-item or the top-level Feishu properties.
        postRequest.setAtMentionedList(properties.getAtMentionedList());
        // The item's bizName becomes the message title.
        postRequest.setTitle(properties.getBizName());
        postRequest.setText(text);
        return FeishuRobotClient.sendPost(postRequest);
    }
}
