/*
 * Holds the errcode and errmsg a WeCom robot answers with; an accepted message gives errcode 0 and
 * errmsg ok.
 */
package com.zaldera.component.notify.qywechat.model.response;

/**
 * 企业微信机器人的应答
 */
public class QyWechatResponse {
    private Integer errcode;
    private String errmsg;

    public Integer getErrcode() {
        return errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public void setErrcode(Integer errcode) {
        this.errcode = errcode;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }
}
