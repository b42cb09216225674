/*
 * Turns a service alias and an API alias into the provider credentials and declared params that a
 * forwarded call needs. The service is loaded by alias first, then its API by service id and
 * alias, then that API's params. A miss at either of the first two lookups ends with null.
 */
package com.quatatec.openapi.business.modules.service.service.impl;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.quatatec.openapi.business.modules.api.entity.OpenapiApiInfo;
import com.quatatec.openapi.business.modules.api.mapper.OpenapiApiInfoMapper;
import com.quatatec.openapi.business.modules.cache.vo.ServiceApiVO;
import com.quatatec.openapi.business.modules.service.entity.OpenapiServiceInfo;
import com.quatatec.openapi.business.modules.service.mapper.OpenapiServiceInfoMapper;
import com.quatatec.openapi.business.modules.service.service.OpenapiServiceManager;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OpenapiServiceManagerImpl implements OpenapiServiceManager {

    @Autowired
    OpenapiServiceInfoMapper serviceInfoMapper;

    @Autowired
    OpenapiApiInfoMapper apiInfoMapper;

    @Override
    public ServiceApiVO getServiceApiDetail(String serviceAlias, String apiAlias) {
        OpenapiServiceInfo service = serviceInfoMapper.selectByAlias(serviceAlias);
        // A mapper that returns null makes the Optional empty, so each later query runs only when
        // the earlier one found a row. For example, service order with API none stops after the
        // second query, and listParams never runs.
        return Optional.ofNullable(service)
                .map(s -> apiInfoMapper.selectOne(Wrappers.<OpenapiApiInfo>lambdaQuery()
                        .eq(OpenapiApiInfo::getServiceId, s.getId())
                        .eq(OpenapiApiInfo::getAlias, apiAlias)))
                .map(api -> new ServiceApiVO()
                        .setAppKey(service.getAppKey())
                        .setAppSecret(service.getAppSecret())
                        .setRequestParams(apiInfoMapper.listParams(api.getId())))
                .orElse(null);
    }
}
