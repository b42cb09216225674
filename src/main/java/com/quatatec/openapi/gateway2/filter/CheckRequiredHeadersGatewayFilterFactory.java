/*
 * Requires the four quatatec headers, timestamp, access token, nonce and signature, and copies
 * them into exchange attributes under the same names. The headers are checked in that order, so a
 * request missing several of them fails with the code for the first missing one, and an empty
 * header counts as missing. Later checks for the token, replay and signature read these attributes
 * instead of the headers.
 */
package com.quatatec.openapi.gateway2.filter;

import com.quatatec.openapi.common.exception.OpenApiExceptionSupplier;
import com.quatatec.openapi.gateway2.consts.CodeMessageConsts;
import com.google.common.base.Strings;

import java.util.Optional;

import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;
import org.springframework.http.HttpHeaders;

/**
 * OPENAPI头部必填项检查, 放入exchanage attribute便于后续使用
 */
public class CheckRequiredHeadersGatewayFilterFactory extends AbstractGatewayFilterFactory<Object> {

    @Override
    public GatewayFilter apply(Object config) {
        return (exchange, chain) -> {
            HttpHeaders headers = exchange.getRequest().getHeaders();

            // getFirst means only the first value of a repeated header is checked and kept.
            String timestamp = Optional.ofNullable(Strings.emptyToNull(headers.getFirst("quatatec-timestamp")))
                    .orElseThrow(OpenApiExceptionSupplier.convert(CodeMessageConsts.Gateway.TIMESTAMP_EMPTY));

            String accessToken = Optional.ofNullable(Strings.emptyToNull(headers.getFirst("quatatec-access-token")))
                    .orElseThrow(OpenApiExceptionSupplier.convert(CodeMessageConsts.Gateway.ACCESS_TOKEN_EMPTY));

            String nonce = Optional.ofNullable(Strings.emptyToNull(headers.getFirst("quatatec-nonce")))
                    .orElseThrow(OpenApiExceptionSupplier.convert(CodeMessageConsts.Gateway.NONCE_EMPTY));

            String signature = Optional.ofNullable(Strings.emptyToNull(headers.getFirst("quatatec-signature")))
                    .orElseThrow(OpenApiExceptionSupplier.convert(CodeMessageConsts.Gateway.SIGNATURE_EMPTY));

            // The attributes are written only after all four checks pass, so a failed request
            // leaves none of them set.
            exchange.getAttributes().put("quatatec-timestamp", timestamp);
            exchange.getAttributes().put("quatatec-access-token", accessToken);
            exchange.getAttributes().put("quatatec-nonce", nonce);
            exchange.getAttributes().put("quatatec-signature", signature);

            return chain.filter(exchange);
        };
    }
}
