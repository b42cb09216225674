/*
 * Adds the current trace id to each response as a header, using the header name that
 * ResponseProperties gives, and then passes the request on unchanged.
 */
package com.quatatec.openapi.gateway2.webfilter;

import brave.Span;

import com.quatatec.openapi.common.response.ResponseProperties;

import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * @desc 添加traceId 到响应header中
 */
public class ReactiveAddTraceIdFilter implements WebFilter {
    /**
     * Its getId() names the response header that carries the trace id.
     */
    private ResponseProperties properties;

    public ReactiveAddTraceIdFilter(ResponseProperties properties) {
        this.properties = properties;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        // Reads the tracing span from the exchange attribute under this key.
        Span span = exchange.getAttribute("org.springframework.cloud.sleuth.instrument.web.TraceWebFilter.TRACE");
        // If there is no span or span context, the header is skipped and the request still
        // continues down the chain.
        if (span != null && span.context() != null) {
            String traceId = span.context().traceIdString();
            exchange.getResponse().getHeaders().add(properties.getId(), traceId);
        }
        return chain.filter(exchange);
    }
}
