/*
 * Defines a webhook message as a type name plus the JSON body that gets posted.
 */
package com.zaldera.component.notify.qywechat.model.request;

public interface Message {
    String msgType();

    String toJsonString();
}
