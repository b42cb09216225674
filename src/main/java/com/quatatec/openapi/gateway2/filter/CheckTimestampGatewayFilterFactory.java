/*
 * Rejects a request whose quatatec-timestamp header, in milliseconds, is missing, is not a whole
 * number, or lies further than reject-timeout milliseconds from the gateway clock. It reads the
 * header directly rather than the attribute set by the required-headers check, so it can run at
 * any position on the route.
 */
package com.quatatec.openapi.gateway2.filter;

import com.quatatec.openapi.common.exception.OpenApiException;
import com.quatatec.openapi.common.exception.OpenApiExceptionSupplier;
import com.quatatec.openapi.common.utils.Assert;
import com.quatatec.openapi.gateway2.consts.CodeMessageConsts;
import com.google.common.base.Strings;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;

/**
 * timestamp过期检查
 */
public class CheckTimestampGatewayFilterFactory extends AbstractGatewayFilterFactory<Object> {

    /**
     * Defaults to 900000 ms, which is 15 minutes, allowed in either direction.
     */
    @Value("${quatatec.openapi.gateway.reject-timeout:900000}")
    private long rejectTimeout;

    @Override
    public GatewayFilter apply(Object config) {
        return (exchange, chain) -> {
            String timestamp = Optional.ofNullable(Strings.emptyToNull(exchange.getRequest().getHeaders().getFirst("quatatec-timestamp")))
                    .orElseThrow(OpenApiExceptionSupplier.convert(CodeMessageConsts.Gateway.TIMESTAMP_EMPTY));
            checkTimestamp(timestamp);
            return chain.filter(exchange);
        };
    }

    private long checkTimestamp(String timestampStr) {
        long timestamp;
        try {
            // Only decimal digits with an optional sign parse; text such as 1.5e12 or a value
            // padded with spaces fails and is reported as INVALID_TIMESTAMP.
            timestamp = Long.parseLong(timestampStr);
        } catch (NumberFormatException e) {
            throw new OpenApiException(CodeMessageConsts.Gateway.INVALID_TIMESTAMP);
        }
        // Timestamps too far from now fail either way. With now=1,000,900,000, a timestamp of
        // 1,000,000,000 passes and one 1 ms older fails, as does one more than 900,000 ms ahead.
        Assert.isTrue(Math.abs(System.currentTimeMillis() - timestamp) <= rejectTimeout,
                CodeMessageConsts.Gateway.INVALID_TIMESTAMP);
        return timestamp;
    }
}
