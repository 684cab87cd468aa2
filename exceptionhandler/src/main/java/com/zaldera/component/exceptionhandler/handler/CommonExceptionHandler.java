/*
 * Catches any exception a controller throws and passes it at ERROR level to each
 * ExceptionHandlerService registered through addHandlerService, in registration order. It then
 * answers with status 500, using the exception's message as the body.
 */
package com.zaldera.component.exceptionhandler.handler;

import com.zaldera.component.exceptionhandler.model.ErrorLevel;
import com.zaldera.component.exceptionhandler.service.ExceptionHandlerService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 全局异常处理：把控制器抛出的异常交给每一个已注册的 ExceptionHandlerService
 */
@RestControllerAdvice
public class CommonExceptionHandler {

    /**
     * A copy-on-write list lets services be added while requests are iterating it. With no service
     * registered, the exception is answered but not reported anywhere.
     */
    private final List<ExceptionHandlerService> handlerServiceList = new CopyOnWriteArrayList<>();

    public void addHandlerService(ExceptionHandlerService handlerService) {
        handlerServiceList.add(handlerService);
    }

    @ExceptionHandler(Exception.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public String handleException(Exception e) {
        handlerServiceList.forEach(it -> it.handle(e, ErrorLevel.ERROR));
        return e.getMessage();
    }
}
