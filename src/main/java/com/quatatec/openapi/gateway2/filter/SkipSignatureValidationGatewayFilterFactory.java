package com.quatatec.openapi.gateway2.filter;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;

/**
 * Stands in for the token and signature checks of a service configured under
 * quatatec.skip.signature.validation: the configured business id is what ModifyRequest forwards.
 */
public class SkipSignatureValidationGatewayFilterFactory extends AbstractGatewayFilterFactory<SkipSignatureValidationGatewayFilterFactory.Config> {

    public SkipSignatureValidationGatewayFilterFactory() {
        super(Config.class);
    }

    @Override
    public GatewayFilter apply(Config config) {
        return (exchange, chain) -> {
            exchange.getAttributes().put("business_id", config.getBusinessId());
            return chain.filter(exchange);
        };
    }

    @Data
    @AllArgsConstructor
    public static class Config {
        private String businessId;
    }
}
