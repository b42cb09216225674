package com.quatatec.openapi.business.modules.cache.vo;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * What a forwarded call needs of its API: the provider's credentials and the declared params.
 */
@Data
@Accessors(chain = true)
public class ServiceApiVO {
    private String appKey;
    private String appSecret;
    private List<ServiceApiParamsVO> requestParams;
}
