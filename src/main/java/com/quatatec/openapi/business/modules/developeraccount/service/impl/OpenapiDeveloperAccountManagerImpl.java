/*
 * Looks up a developer account by appKey with a single-row MyBatis-Plus query and returns the row,
 * or null.
 */
package com.quatatec.openapi.business.modules.developeraccount.service.impl;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.quatatec.openapi.business.modules.developeraccount.entity.OpenapiDeveloperAccount;
import com.quatatec.openapi.business.modules.developeraccount.mapper.OpenapiDeveloperAccountMapper;
import com.quatatec.openapi.business.modules.developeraccount.service.OpenapiDeveloperAccountManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OpenapiDeveloperAccountManagerImpl implements OpenapiDeveloperAccountManager {

    @Autowired
    OpenapiDeveloperAccountMapper developerAccountMapper;

    @Override
    public OpenapiDeveloperAccount getDeveloperAccount(String appKey) {
        // selectOne gives null when nothing matches and throws when more than one row has this
        // appKey, so an appKey must appear in at most one row.
        return developerAccountMapper.selectOne(Wrappers.<OpenapiDeveloperAccount>lambdaQuery()
                .eq(OpenapiDeveloperAccount::getAppKey, appKey));
    }
}
