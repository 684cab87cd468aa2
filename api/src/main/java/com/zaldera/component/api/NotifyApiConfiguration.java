/*
 * Registers a NotifyManagerService and a NotifyApiController as beans, each only when the context
 * holds no bean of that type yet, so an application can supply its own replacement for either.
 */
package com.zaldera.component.api;

import com.zaldera.component.notify.NotifyManagerService;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class NotifyApiConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public NotifyManagerService notifyManagerService() {
        return new NotifyManagerService();
    }

    @Bean
    @ConditionalOnMissingBean
    public NotifyApiController notifyApiController() {
        return new NotifyApiController();
    }

}
