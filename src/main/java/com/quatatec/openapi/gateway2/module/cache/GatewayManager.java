/*
 * Lookup contract the gateway uses to resolve clients by app key, and services and service APIs by
 * alias.
 */
package com.quatatec.openapi.gateway2.module.cache;

import com.quatatec.openapi.authentication.vo.Client;
import com.quatatec.openapi.business.modules.cache.vo.ServiceApiVO;
import com.quatatec.openapi.business.modules.service.entity.OpenapiServiceInfo;

public interface GatewayManager {

    Client getClient(String appKey, String appSecret);

    Client getClient(String appKey);

    OpenapiServiceInfo getService(String serviceAlias);

    ServiceApiVO getServiceApi(String serviceAlias, String apiAlias);

}
