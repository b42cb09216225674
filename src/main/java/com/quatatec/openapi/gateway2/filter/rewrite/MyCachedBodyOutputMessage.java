package com.quatatec.openapi.gateway2.filter.rewrite;

import org.springframework.cloud.gateway.filter.factory.rewrite.CachedBodyOutputMessage;
import org.springframework.http.HttpHeaders;
import org.springframework.web.server.ServerWebExchange;

/**
 * Keeps the rewritten request body that a BodyInserter writes, for getBody() to hand on.
 */
public class MyCachedBodyOutputMessage extends CachedBodyOutputMessage {

    public MyCachedBodyOutputMessage(ServerWebExchange exchange, HttpHeaders httpHeaders) {
        super(exchange, httpHeaders);
    }
}
