/*
 * Resolves the access token stored by the required-headers check to a client and fails with
 * INVALID_ACCESS_TOKEN when OauthManager returns none. When the client's extra data carries a
 * business_id, that id is put on the exchange under the business_id attribute for later filters.
 */
package com.quatatec.openapi.gateway2.filter;

import com.quatatec.openapi.authentication.vo.Client;
import com.quatatec.openapi.common.exception.OpenApiExceptionSupplier;
import com.quatatec.openapi.gateway2.consts.CodeMessageConsts;
import com.quatatec.openapi.gateway2.module.token.service.OauthManager;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;

public class CheckAccessTokenGatewayFilterFactory extends AbstractGatewayFilterFactory<Object> {

    @Autowired
    OauthManager oauthManager;

    @Override
    public GatewayFilter apply(Object config) {
        return (exchange, chain) -> {
            String val = exchange.getAttribute("quatatec-access-token");
            Client client = checkAccessToken(val);
            // The client cannot be null at this point because checkAccessToken throws first; a
            // null ext map or a missing business_id just leaves the attribute unset.
            Optional.of(client).map(Client::getExt).ifPresent(ext -> {
                Optional.ofNullable(ext.get("business_id"))
                        .ifPresent(s -> exchange.getAttributes().put("business_id", s));
            });
            return chain.filter(exchange);
        };
    }

    private Client checkAccessToken(String accessToken) {
        return Optional.ofNullable(oauthManager.getClient(accessToken)).orElseThrow(
                OpenApiExceptionSupplier.convert(CodeMessageConsts.Gateway.INVALID_ACCESS_TOKEN)
        );
    }
}
