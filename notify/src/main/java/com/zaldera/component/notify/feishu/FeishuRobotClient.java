/*
 * Builds a post-type robot message as JSON, posts it to the request's URL with Hutool, and returns
 * the response text. The body nests msg_type post and content.post.zh_cn, which carries the title
 * and one content line. That line holds the text element followed by the at elements.
 */
package com.zaldera.component.notify.feishu;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FeishuRobotClient {

    /**
     * 发送富文本消息：一段文本，其后每个被提醒的用户一个 at 元素，atAll 时再加一个 at 所有人
     *
     * @return 机器人的应答
     */
    public static String sendPost(PostRequest request) {
        // Only one line is built. singletonList wraps it because content is a list of lines.
        List<JSONObject> line = new ArrayList<>();
        // JSONObject(true) keeps insertion order, so each element's keys are written in the order
        // they were added.
        line.add(new JSONObject(true).fluentPut("tag", "text").fluentPut("text", request.getText()));
        // A null mention list is treated as empty, which leaves only the text element and, if
        // asked for, the all mention.
        for (String userId : CollUtil.emptyIfNull(request.getAtMentionedList())) {
            line.add(new JSONObject(true).fluentPut("tag", "at").fluentPut("user_id", userId));
        }
        if (request.isAtAll()) {
            // The user id "all" is what the existing comment calls at-everyone. It is always
            // placed after the individual mentions.
            line.add(new JSONObject(true).fluentPut("tag", "at").fluentPut("user_id", "all"));
        }
        JSONObject zhCn = new JSONObject(true).fluentPut("title", request.getTitle()).fluentPut("content", Collections.singletonList(line));
        JSONObject body = new JSONObject(true)
                .fluentPut("msg_type", "post")
                .fluentPut("content", new JSONObject().fluentPut("post", new JSONObject().fluentPut("zh_cn", zhCn)));
        return HttpUtil.post(request.getUrl(), body.toJSONString());
    }
}
