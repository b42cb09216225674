package com.quatatec.openapi.business.modules.developeraccount.service;

import com.quatatec.openapi.business.modules.developeraccount.entity.OpenapiDeveloperAccount;

public interface OpenapiDeveloperAccountManager {
    /**
     * The account with this appKey, or null.
     */
    OpenapiDeveloperAccount getDeveloperAccount(String appKey);
}
