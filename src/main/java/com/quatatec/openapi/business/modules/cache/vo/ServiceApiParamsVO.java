package com.quatatec.openapi.business.modules.cache.vo;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A declared param: its name and where it is forwarded (header, body, path or query).
 */
@Data
@Accessors(chain = true)
public class ServiceApiParamsVO {
    private String paramName;
    private String requestType;
}
