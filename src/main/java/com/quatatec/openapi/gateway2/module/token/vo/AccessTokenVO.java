/*
 * Body of an access-token request: the credentials to check.
 */
package com.quatatec.openapi.gateway2.module.token.vo;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AccessTokenVO {
    private String appKey;
    private String appSecret;
}
