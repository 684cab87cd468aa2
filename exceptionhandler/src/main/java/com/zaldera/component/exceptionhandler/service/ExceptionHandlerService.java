/*
 * Contract for pluggable exception handlers: handle receives a throwable with a severity, filter
 * decides whether it is processed, and throwableToString delegates formatting to ExceptionUtil.
 */
package com.zaldera.component.exceptionhandler.service;

import com.zaldera.component.exceptionhandler.model.ErrorLevel;
import com.zaldera.component.exceptionhandler.util.ExceptionUtil;

/**
 * 异常处理服务
 */
public interface ExceptionHandlerService {
    void init();

    String serverName();

    void handle(Throwable e, ErrorLevel level);

    /**
     * 是否过滤处理，即是不是不该处理的异常
     *
     * @param e 异常信息
     * @return true：应当处理；false：应当过滤
     */
    boolean filter(Throwable e);

    default String throwableToString(final Throwable e) {
        return ExceptionUtil.throwableToString(e);
    }
}
