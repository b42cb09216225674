/*
 * Reads services and their APIs for the gateway, handing each lookup to the service or API mapper.
 * apiInfo finds an API by its alias alone, then attaches its declared params with a second query.
 */
package com.quatatec.openapi.gateway2.module.service.service.impl;

import com.quatatec.openapi.business.modules.api.entity.OpenapiApiInfo;
import com.quatatec.openapi.business.modules.api.mapper.OpenapiApiInfoMapper;
import com.quatatec.openapi.business.modules.api.vo.ApiInfoVO;
import com.quatatec.openapi.business.modules.service.entity.OpenapiServiceInfo;
import com.quatatec.openapi.business.modules.service.mapper.OpenapiServiceInfoMapper;
import com.quatatec.openapi.gateway2.module.service.service.ServiceManager;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ServiceManagerImpl implements ServiceManager {

    @Autowired
    OpenapiServiceInfoMapper serviceInfoMapper;

    @Autowired
    OpenapiApiInfoMapper apiInfoMapper;

    @Override
    public List<OpenapiServiceInfo> listService() {
        // A null wrapper means no condition, so every service row is returned.
        return serviceInfoMapper.selectList(null);
    }

    @Override
    public OpenapiServiceInfo getServiceInfo(String serviceAlias) {
        return serviceInfoMapper.selectByAlias(serviceAlias);
    }

    @Override
    public List<OpenapiApiInfo> listApiInfo(String serviceAlias) {
        // An unknown alias gives an empty list, not null.
        return apiInfoMapper.listByServiceAlias(serviceAlias);
    }

    /**
     * The API with its params, or null; when several services have an API of this alias, one of
     * them.
     */
    @Override
    public ApiInfoVO apiInfo(String apiAlias) {
        // The setter chains and returns the VO, so the params are set on the object that
        // selectByAlias returned, and that object is the result. When no row is found, the params
        // query never runs.
        return Optional.ofNullable(apiInfoMapper.selectByAlias(apiAlias))
                .map(api -> api.setRequestParams(apiInfoMapper.listParams(api.getId())))
                .orElse(null);
    }
}
