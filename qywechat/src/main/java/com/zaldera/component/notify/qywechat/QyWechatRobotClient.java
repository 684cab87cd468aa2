/*
 * Posts a message's JSON to a webhook URL with Hutool and parses the reply body into a
 * QyWechatResponse.
 */
package com.zaldera.component.notify.qywechat;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.zaldera.component.notify.qywechat.model.request.Message;
import com.zaldera.component.notify.qywechat.model.response.QyWechatResponse;

public class QyWechatRobotClient {
    public static QyWechatResponse send(String webhookUrl, Message message) {
        // Uses a default timeout of 60 * 200 = 12000, which Hutool reads as milliseconds.
        return send(webhookUrl, message, 60 * 200);
    }

    public static QyWechatResponse send(String webhookUrl, Message message, int timeout) {
        // 机器人url
        String result = HttpUtil.post(webhookUrl, message.toJsonString(), timeout);
        return JSON.parseObject(result, QyWechatResponse.class);
    }
}
