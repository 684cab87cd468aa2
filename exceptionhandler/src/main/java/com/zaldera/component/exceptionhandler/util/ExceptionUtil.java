/*
 * Renders a throwable's whole stack trace as text, and returns null for a null throwable.
 */
package com.zaldera.component.exceptionhandler.util;

public class ExceptionUtil {

    /**
     * 异常的完整堆栈信息，不截断
     */
    public static String throwableToString(Throwable e) {
        if (e == null) {
            return null;
        }
        return cn.hutool.core.exceptions.ExceptionUtil.stacktraceToString(e, -1);
    }
}
