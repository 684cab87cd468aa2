/*
 * Binds IncrCursorProperties and registers the consumer manager, the cursor item service and the
 * API bean, each only when the context has no bean of that type yet, so an application can supply
 * its own.
 */
package com.zaldera.component.dbmybatis.incr;

import com.zaldera.component.dbmybatis.dml.DynamicDmlApiService;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(IncrCursorProperties.class)
public class MapIncrUpdaterApiConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public MapIncrUpdaterConsumerManager mapIncrUpdaterConsumerManager(){
        return new MapIncrUpdaterConsumerManager();
    }

    @Bean
    @ConditionalOnMissingBean
    public IncrCursorItemService incrCursorItemService(IncrCursorProperties incrCursorProperties, DynamicDmlApiService dynamicDmlApiService) {
        return new IncrCursorItemServiceImpl(incrCursorProperties, dynamicDmlApiService);
    }

    @Bean
    @ConditionalOnMissingBean
    public MapIncrUpdaterApi mapIncrUpdaterApi() {
        // Although it is created with new, Spring still injects its @Autowired fields and calls
        // its @PostConstruct init on the returned bean.
        return new MapIncrUpdaterApi();
    }
}
