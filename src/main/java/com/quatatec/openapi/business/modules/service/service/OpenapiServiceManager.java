package com.quatatec.openapi.business.modules.service.service;

import com.quatatec.openapi.business.modules.cache.vo.ServiceApiVO;

public interface OpenapiServiceManager {
    /**
     * The API of the service with its provider credentials and params, or null when the service or
     * the API does not exist.
     */
    ServiceApiVO getServiceApiDetail(String serviceAlias, String apiAlias);
}
