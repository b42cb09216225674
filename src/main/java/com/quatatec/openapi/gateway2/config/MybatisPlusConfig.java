/*
 * Registers MyBatis-Plus pagination and scans mapper interfaces in packages matching
 * com.quatatec.openapi.*.modules.*.mapper.
 */
package com.quatatec.openapi.gateway2.config;

import com.baomidou.mybatisplus.extension.plugins.PaginationInterceptor;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * @Description: Mybatis-plus配置
 */
@Configuration
@MapperScan(value = {"com.quatatec.openapi.*.modules.*.mapper"})
public class MybatisPlusConfig {

    // The interceptor applies paging to queries issued through the scanned mappers.
    @Bean
    public PaginationInterceptor paginationInterceptor() {
        return new PaginationInterceptor();
    }
}
