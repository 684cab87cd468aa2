/*
 * Spring configuration imported by EnableFeishuRobotClient. It registers the Feishu NotifyService,
 * its NotifyItemProperties bound from component.notify.feishu.*, and a NotifyManagerService unless
 * one already exists.
 */
package com.zaldera.component.notify.feishu;

import com.zaldera.component.notify.NotifyItemProperties;
import com.zaldera.component.notify.NotifyManagerService;
import com.zaldera.component.notify.NotifyService;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FeishuNotifyConfiguration {

    @Bean
    @Qualifier("feishuNotifyService")
    public NotifyService feishuNotifyService() {
        return new FeishuNotifyServiceImpl();
    }

    @Bean
    @Qualifier("feishuNotifyProperties")
    @ConfigurationProperties(prefix = "component.notify.feishu")
    public NotifyItemProperties feishuNotifyProperties() {
        return new NotifyItemProperties();
    }

    /**
     * ConditionalOnMissingBean keeps an application-defined NotifyManagerService, and
     * FeishuNotifyServiceImpl registers itself into whichever one is injected.
     */
    @Bean
    @ConditionalOnMissingBean
    public NotifyManagerService notifyManagerService() {
        return new NotifyManagerService();
    }
}
