package com.quatatec.openapi.business.modules.service.entity;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A row of openapi_service_info: a provider's service, routed under /request/{alias}; the gateway
 * signs forwarded calls with the provider's appKey/appSecret.
 */
@Data
@Accessors(chain = true)
public class OpenapiServiceInfo {
    private Long id;
    private String alias;
    private String appKey;
    private String appSecret;
}
