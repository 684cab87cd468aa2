/*
 * Holds one notification target's settings as they are bound from configuration: a business ID and
 * display name, an on/off switch, the robot URL, the users to mention, and nested sub-items keyed
 * by name. NotifyService.filterNotifyItemByBizId searches the values of the items map for a
 * matching bizId and falls back to this object. FeishuNotifyServiceImpl reads these fields to
 * build its PostRequest.
 */
package com.zaldera.component.notify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotifyItemProperties {

    /**
     * 该项目的业务ID
     */
    private String bizId;

    /**
     * 该项目的名称，发送通知的时候，可以在消息中体现出来，方便其他项目人知道该项目的名称
     */
    private String bizName;

    /**
     * 是否开启该项目的通知功能
     */
    private boolean enable = true;

    /**
     * 机器人URL
     */
    private String url;

    /**
     * 要提醒的用户列表
     */
    final List<String> atMentionedList = new ArrayList<>();

    /**
     * true：提醒所有用户
     */
    private boolean atAll;

    /**
     * 同项目下的配置子项
     */
    final Map<String, NotifyItemProperties> items = new HashMap<>();

    public String getBizId() {
        return bizId;
    }

    public String getBizName() {
        return bizName;
    }

    /**
     * Defaults to true, so an item sends unless configuration turns it off.
     */
    public boolean isEnable() {
        return enable;
    }

    public String getUrl() {
        return url;
    }

    /**
     * This list and the items map have no setters and are returned as the live collections, so
     * they are filled in place.
     */
    public List<String> getAtMentionedList() {
        return atMentionedList;
    }

    public boolean isAtAll() {
        return atAll;
    }

    public Map<String, NotifyItemProperties> getItems() {
        return items;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public void setBizName(String bizName) {
        this.bizName = bizName;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAtAll(boolean atAll) {
        this.atAll = atAll;
    }
}
