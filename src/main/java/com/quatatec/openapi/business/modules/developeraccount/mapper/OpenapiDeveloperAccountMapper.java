/*
 * MyBatis-Plus mapper for openapi_developer_account; only the inherited queries are used.
 */
package com.quatatec.openapi.business.modules.developeraccount.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.quatatec.openapi.business.modules.developeraccount.entity.OpenapiDeveloperAccount;

public interface OpenapiDeveloperAccountMapper extends BaseMapper<OpenapiDeveloperAccount> {
}
