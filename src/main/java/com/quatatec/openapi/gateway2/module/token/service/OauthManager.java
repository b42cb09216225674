/*
 * Token and signing operations keyed by appKey, secret or access token: issuing and refreshing
 * tokens, resolving a token to its client, and creating or verifying body signatures.
 */
package com.quatatec.openapi.gateway2.module.token.service;

import com.quatatec.openapi.authentication.vo.Client;
import com.quatatec.openapi.authentication.vo.Token;

import java.util.Map;

public interface OauthManager {
    Token accessToken(String appKey, String secret);

    Token refreshToken(String appKey, String refreshToken);

    boolean verifySignature(String signature, String accessToken, Map<String, Object> body);

    String signatureWithAppKey(String appKey, Map<String, Object> body);

    Client getClient(String accessToken);

    String signatureWithAppSecret(String appSecret, Map<String, Object> body);
}
