package com.quatatec.openapi.business.modules.api.entity;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A row of openapi_api_info: an API of a service, routed under /request/{serviceAlias}/{alias} and
 * forwarded to url.
 */
@Data
@Accessors(chain = true)
public class OpenapiApiInfo {
    private Long id;
    private Long serviceId;
    private String alias;
    private String url;
}
