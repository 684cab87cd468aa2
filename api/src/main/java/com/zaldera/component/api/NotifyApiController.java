/*
 * Mapped under the notify-api path, the controller overrides both exception hooks of
 * AbstractApiController so that each one logs the error, with a timestamp and the pretty-printed
 * request parameters, and then forwards the same text to RobotNotify.
 */
package com.zaldera.component.api;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.zaldera.component.api.controller.AbstractApiController;
import com.zaldera.component.notify.RobotNotify;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("notify-api")
public class NotifyApiController extends AbstractApiController {

    private static final Logger log = LoggerFactory.getLogger(NotifyApiController.class);

    @Override
    public void catchInnerException(Throwable innerException, Map<String, Object> parameterMap) {
        final String errorMsg = innerException.toString();
        final String parameterJson = JSON.toJSONString(parameterMap, true);
        // The placeholders are filled in order: exception text, current time as yyyy-MM-dd
        // HH:mm:ss, and the parameter JSON.
        final String errorMessage = StrUtil.format("[notify-api] error occurred: {}, at: {} \n parameterJson: {}", errorMsg, DateUtil.formatDateTime(new Date()), parameterJson);
        log.error(errorMessage, innerException);

        // Logging comes first, so the log entry exists even if sending the message fails.
        RobotNotify.sendAppMessage(errorMessage, innerException);
    }

    @Override
    public void catchOuterException(Throwable outerException, Map<String, Object> parameterMap) {
        catchInnerException(outerException, parameterMap);
    }

    /**
     * Builds the exception text followed by one tab-indented "at" line per stack frame, and
     * returns null for a null throwable.
     */
    private static String throwableToString(Throwable e) {
        if (e == null) {
            return null;
        }
        StringBuilder trace = new StringBuilder(e.toString());
        trace.append("\n");
        for (StackTraceElement element : e.getStackTrace()) {
            trace.append("\t at ").append(element.toString()).append("\n");
        }
        return trace.toString();
    }

}
