/*
 * Lookups for published services and their APIs: all services, one service or its APIs by service
 * alias, and one API's details by API alias.
 */
package com.quatatec.openapi.gateway2.module.service.service;

import com.quatatec.openapi.business.modules.api.entity.OpenapiApiInfo;
import com.quatatec.openapi.business.modules.api.vo.ApiInfoVO;
import com.quatatec.openapi.business.modules.service.entity.OpenapiServiceInfo;

import java.util.List;

public interface ServiceManager {
    List<OpenapiServiceInfo> listService();

    OpenapiServiceInfo getServiceInfo(String serviceAlias);

    List<OpenapiApiInfo> listApiInfo(String serviceAlias);

    ApiInfoVO apiInfo(String apiAlias);
}
