/*
 * Holds the inputs of one Feishu custom-robot post (rich text) message: the webhook to post to, a
 * title and a body, and who to mention. It is a plain mutable bean with no checks. Each field
 * stays null or false until its setter is called.
 */
package com.zaldera.component.notify.feishu;

import java.util.List;

/**
 * 飞书自定义机器人的富文本（post）消息请求
 */
public class PostRequest {

    /**
     * 机器人URL
     */
    private String url;

    private String title;

    private String text;

    /**
     * true：提醒所有用户
     */
    private boolean atAll;

    /**
     * 要提醒的用户ID列表
     */
    private List<String> atMentionedList;

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public boolean isAtAll() {
        return atAll;
    }

    public List<String> getAtMentionedList() {
        return atMentionedList;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setAtAll(boolean atAll) {
        this.atAll = atAll;
    }

    public void setAtMentionedList(List<String> atMentionedList) {
        this.atMentionedList = atMentionedList;
    }
}
