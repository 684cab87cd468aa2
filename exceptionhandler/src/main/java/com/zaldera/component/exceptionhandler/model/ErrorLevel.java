/*
 * Severity levels for handle; the logging service writes nothing for NONE.
 */
package com.zaldera.component.exceptionhandler.model;

public enum ErrorLevel {
    NONE, INFO, WARN, ERROR,
}
