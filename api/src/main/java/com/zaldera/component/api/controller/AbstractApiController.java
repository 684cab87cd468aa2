/*
 * Routes GET and POST requests at {apiName}/{methodName} to a public one-Map-argument method of
 * the Api bean named apiName, and returns that method's map or just its RESPONSE_BODY value.
 * invoke first builds the parameter map from request parameters and the raw body. It then resolves
 * the bean and method, sending any lookup failure to catchOuterException. Finally it invokes the
 * method, sending an exception thrown inside it to catchInnerException. Both hooks run before the
 * exception is rethrown, so a subclass can report the failure together with the request's
 * parameters.
 */
package com.zaldera.component.api.controller;

import com.zaldera.component.api.Api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * 把 {@code {apiName}/{methodName}} 的请求转给名为 apiName 的 {@link Api} bean 的 methodName 方法
 */
public abstract class AbstractApiController {

    /**
     * Used only to find the target Api bean by name on every request.
     */
    @Autowired
    private ApplicationContext applicationContext;

    @RequestMapping(value = "{apiName}/{methodName}", method = {RequestMethod.GET, RequestMethod.POST})
    public Object invoke(@PathVariable String apiName,
                         @PathVariable String methodName,
                         @RequestBody(required = false) String body,
                         HttpServletRequest request) throws Exception {
        Map<String, Object> parameterMap = new HashMap<>();
        // getParameter keeps only the first value of a repeated name, so ?id=1&id=2 passes "1",
        // and every value arrives as a String.
        request.getParameterMap().keySet().forEach(name -> parameterMap.put(name, request.getParameter(name)));
        // Put after the parameters, so a query parameter named like REQUEST_BODY is overwritten by
        // the body; the body is null when the request has none.
        parameterMap.put(Api.REQUEST_BODY, body);

        Api api;
        Method method;
        try {
            // Throws when no bean has this name or the bean is not an Api, which the catch below
            // sends to catchOuterException.
            api = applicationContext.getBean(apiName, Api.class);
            // getMethod sees only public methods, and the parameter type must erase to exactly
            // Map, so a method declared with HashMap is not found.
            method = api.getClass().getMethod(methodName, Map.class);
            // Needed because the bean's class may be non-public, such as a package-private nested
            // class, and a reflective call would then be refused.
            ReflectionUtils.makeAccessible(method);
        } catch (Exception e) {
            catchOuterException(e, parameterMap);
            throw e;
        }

        Map<?, ?> resultMap;
        try {
            resultMap = (Map<?, ?>) method.invoke(api, parameterMap);
        } catch (InvocationTargetException e) {
            // Only exceptions thrown inside the Api method arrive wrapped here; the cause is
            // unwrapped and rethrown as itself, while an Error cause stays inside the wrapper.
            catchInnerException(e.getCause(), parameterMap);
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        // With RESPONSE_BODY present only its value is written, so a method can answer with a
        // plain string instead of a JSON object.
        return resultMap.containsKey(Api.RESPONSE_BODY) ? resultMap.get(Api.RESPONSE_BODY) : resultMap;
    }

    /**
     * Api 方法内部抛出的异常
     */
    public abstract void catchInnerException(Throwable innerException, Map<String, Object> parameterMap);

    /**
     * 找不到 Api bean 或方法等外部异常
     */
    public abstract void catchOuterException(Throwable outerException, Map<String, Object> parameterMap);
}
