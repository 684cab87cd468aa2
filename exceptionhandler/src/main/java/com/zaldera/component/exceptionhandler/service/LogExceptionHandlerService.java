/*
 * Writes exceptions to the SLF4J log at the severity chosen by the ErrorLevel argument, prefixed
 * with the application name. After injection, init registers this instance with the injected
 * CommonExceptionHandler through addHandlerService. handle asks filter first, and filter here
 * accepts every throwable.
 */
package com.zaldera.component.exceptionhandler.service;

import com.zaldera.component.exceptionhandler.handler.CommonExceptionHandler;
import com.zaldera.component.exceptionhandler.model.ErrorLevel;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class LogExceptionHandlerService implements ExceptionHandlerService {

    private static final Logger log = LoggerFactory.getLogger(LogExceptionHandlerService.class);

    /**
     * Defaults to "app" when spring.application.name is not set.
     */
    @Value("${spring.application.name:app}")
    String appName;

    @Autowired
    CommonExceptionHandler globalExceptionHandler;

    @PostConstruct
    @Override
    public void init() {
        globalExceptionHandler.addHandlerService(this);
    }

    @Override
    public String serverName() {
        return appName;
    }

    @Override
    public void handle(final Throwable e, final ErrorLevel level) {
        if (!filter(e)) {
            return;
        }
        // A null level throws NullPointerException here; NONE falls to default and logs nothing.
        switch (level) {
            case INFO:
                // Each branch logs the short message, which may be null, and the full text from
                // throwableToString.
                log.info("[{}]: briefMsg: {}\n detailMsg: {}", serverName(), e.getMessage(), throwableToString(e));
                break;

            case WARN:
                log.warn("[{}]: briefMsg: {}\n detailMsg: {}", serverName(), e.getMessage(), throwableToString(e));
                break;

            case ERROR:
                log.error("[{}]: briefMsg: {}\n detailMsg: {}", serverName(), e.getMessage(), throwableToString(e));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean filter(final Throwable e) {
        return true;
    }

}
