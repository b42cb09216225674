/*
 * Writes one info log line per request with the original-URL attribute, the request path, selected
 * quatatec headers and the cached body object, then passes the request on unchanged. Only the
 * access token is shortened by mask; the other headers, the signature included, are logged as
 * sent, and absent ones appear as null.
 */
package com.quatatec.openapi.gateway2.filter;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.codec.HttpMessageReader;
import org.springframework.web.reactive.function.server.HandlerStrategies;

/**
 * 记录ClientRequest
 */
public class LogRequestBodyGatewayFilterFactory extends AbstractGatewayFilterFactory<Object> {

    private static final Logger log = LoggerFactory.getLogger(LogRequestBodyGatewayFilterFactory.class);
    private static final List<HttpMessageReader<?>> MESSAGE_READERS = HandlerStrategies.withDefaults().messageReaders();

    @Override
    public GatewayFilter apply(Object config) {
        return (exchange, chain) -> {

            // Only what an earlier step cached is logged; the body stream itself is not read here,
            // so later filters are not affected by this one.
            Object cachedRequestBodyObject = exchange.getAttribute("cachedRequestBodyObject");

            HttpHeaders headers = exchange.getRequest().getHeaders();
            Map<String, Object> headersMap = Maps.newHashMap();
            headersMap.put("quatatec-timestamp", headers.getFirst("quatatec-timestamp"));
            // Example: the token abcdef123 is logged as abcd****, and a token of four characters
            // or fewer becomes **** so no part of it shows.
            headersMap.put("quatatec-access-token", mask(headers.getFirst("quatatec-access-token")));
            headersMap.put("quatatec-appkey", headers.getFirst("quatatec-appkey"));
            headersMap.put("quatatec-nonce", headers.getFirst("quatatec-nonce"));
            headersMap.put("quatatec-signature", headers.getFirst("quatatec-signature"));

            log.info("{} | {} | headers: {} | body: {}", JSON.toJSONString(exchange.getAttribute(ServerWebExchangeUtils.GATEWAY_ORIGINAL_REQUEST_URL_ATTR)),
                    exchange.getRequest().getPath(),
                    JSON.toJSONString(headersMap),
                    JSON.toJSONString(cachedRequestBodyObject));
            return chain.filter(exchange);
        };
    }

    // keeps only a short prefix of a credential for logging
    private static String mask(String value) {
        // A missing header stays null rather than becoming ****, so the log still shows that the
        // token was absent.
        if (value == null) {
            return null;
        }
        return value.length() <= 4 ? "****" : value.substring(0, 4) + "****";
    }
}
