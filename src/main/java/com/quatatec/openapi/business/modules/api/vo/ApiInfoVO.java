/*
 * Filled in two steps: selectByAlias maps the row's columns, then requestParams is set from
 * listParams.
 */
package com.quatatec.openapi.business.modules.api.vo;

import com.quatatec.openapi.business.modules.api.entity.OpenapiApiInfo;
import com.quatatec.openapi.business.modules.cache.vo.ServiceApiParamsVO;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * An API with the params it declares.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class ApiInfoVO extends OpenapiApiInfo {
    /**
     * Null until it is set; equality also covers the inherited fields.
     */
    private List<ServiceApiParamsVO> requestParams;
}
