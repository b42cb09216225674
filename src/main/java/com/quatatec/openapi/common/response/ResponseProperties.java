package com.quatatec.openapi.common.response;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "quatatec.response")
@Data
@Accessors(chain = true)
public class ResponseProperties {

    /**
     * Name of the response header that carries the trace id.
     */
    private String id = "quatatec-trace-id";
}
