package com.zaldera.component.dbmybatis.dml;

import com.zaldera.component.dbmybatis.dml.mapper.DmlMapper;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the DmlMapper and the two services over it; each service backs off if the application
 * already has one.
 */
@Configuration
@MapperScan(basePackageClasses = DmlMapper.class)
public class DynamicDmlApiConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public DynamicDmlApiService dynamicDmlApiService() {
        return new DynamicDmlApiService();
    }

    @Bean
    @ConditionalOnMissingBean
    public DynamicIncrService dynamicIncrService() {
        return new DynamicIncrService();
    }
}
