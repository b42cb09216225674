/*
 * The pair that newToken issues; each value is a key into its own cache.
 */
package com.quatatec.openapi.authentication.vo;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Token {
    private String accessToken;
    private String refreshToken;
}
