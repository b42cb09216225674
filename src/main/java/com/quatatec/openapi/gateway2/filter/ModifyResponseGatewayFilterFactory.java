/*
 * Gateway filter factory whose filter passes each exchange to the chain unchanged.
 */
package com.quatatec.openapi.gateway2.filter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;
import org.springframework.core.Ordered;

/**
 * 对response进行修正:
 * 目前什么都不用做，直接放行
 */
public class ModifyResponseGatewayFilterFactory extends AbstractGatewayFilterFactory<Object> implements Ordered {
    private static final Logger log = LoggerFactory.getLogger(ModifyResponseGatewayFilterFactory.class);

    @Override
    public GatewayFilter apply(Object config) {
        return (exchange, chain) -> {
            return chain.filter(exchange);
        };
    }

    @Override
    public int getOrder() {
        // Reports order -2; under Spring's Ordered contract lower values sort first.
        return -2;
    }

}
