package com.quatatec.openapi.business.modules.developeraccount.entity;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A row of openapi_developer_account: the appKey/appSecret a developer gets tokens with.
 */
@Data
@Accessors(chain = true)
public class OpenapiDeveloperAccount {
    private Long id;
    private String appKey;
    private String appSecret;
    private String businessId;
}
