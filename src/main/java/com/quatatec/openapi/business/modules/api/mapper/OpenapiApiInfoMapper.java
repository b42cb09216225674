/*
 * MyBatis mapper over openapi_api_info. Besides the BaseMapper queries, it adds lookups by service
 * alias and by API alias, and a query for an API's declared params.
 */
package com.quatatec.openapi.business.modules.api.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.quatatec.openapi.business.modules.api.entity.OpenapiApiInfo;
import com.quatatec.openapi.business.modules.api.vo.ApiInfoVO;
import com.quatatec.openapi.business.modules.cache.vo.ServiceApiParamsVO;

import java.util.List;

import org.apache.ibatis.annotations.Select;

public interface OpenapiApiInfoMapper extends BaseMapper<OpenapiApiInfo> {

    /**
     * The join is on the service id, so an unknown service alias gives an empty list.
     */
    @Select("select a.* from openapi_api_info a join openapi_service_info s on s.id = a.service_id where s.alias = #{serviceAlias}")
    List<OpenapiApiInfo> listByServiceAlias(String serviceAlias);

    /**
     * limit 1 keeps a single row when several services share an API alias, and no order is given.
     */
    @Select("select * from openapi_api_info where alias = #{apiAlias} limit 1")
    ApiInfoVO selectByAlias(String apiAlias);

    @Select("select param_name, request_type from openapi_api_params where api_id = #{apiId}")
    List<ServiceApiParamsVO> listParams(Long apiId);
}
