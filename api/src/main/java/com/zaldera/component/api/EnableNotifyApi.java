package com.zaldera.component.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 在需要使用此功能的入口处使用 `@EnableNotifyApi` 注解，启用即提供一个可以通过外部访问的 Notify-Api 接口
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(NotifyApiConfiguration.class)
public @interface EnableNotifyApi {
}
