/*
 * Mapper for openapi_service_info, with one extra lookup by alias.
 */
package com.quatatec.openapi.business.modules.service.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.quatatec.openapi.business.modules.service.entity.OpenapiServiceInfo;

import org.apache.ibatis.annotations.Select;

public interface OpenapiServiceInfoMapper extends BaseMapper<OpenapiServiceInfo> {

    /**
     * Returns null when no row matches; more than one match makes MyBatis throw.
     */
    @Select("select * from openapi_service_info where alias = #{alias}")
    OpenapiServiceInfo selectByAlias(String alias);
}
