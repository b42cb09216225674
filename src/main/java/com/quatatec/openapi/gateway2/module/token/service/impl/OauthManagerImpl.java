package com.quatatec.openapi.gateway2.module.token.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.quatatec.openapi.authentication.consts.CodeMessageConsts;
import com.quatatec.openapi.authentication.vo.Client;
import com.quatatec.openapi.authentication.vo.Token;
import com.quatatec.openapi.common.exception.OpenApiExceptionSupplier;
import com.quatatec.openapi.common.utils.Assert;
import com.quatatec.openapi.gateway2.module.cache.GatewayManager;
import com.quatatec.openapi.gateway2.module.token.service.OauthManager;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Service;

/**
 * Tokens are random and kept in the access_token and refresh_token caches, each mapping the token to
 * its client.
 */
@Service
public class OauthManagerImpl implements OauthManager {

    static final String ACCESS_TOKEN = "access_token";

    static final String REFRESH_TOKEN = "refresh_token";

    @Autowired
    GatewayManager gatewayManager;

    @Autowired
    CacheManager cacheManager;

    @Override
    public Token accessToken(String appKey, String secret) {
        return newToken(gatewayManager.getClient(appKey, secret));
    }

    /**
     * The refresh token must belong to the appKey; it is used up, and a new pair is issued.
     */
    @Override
    public Token refreshToken(String appKey, String refreshToken) {
        Cache refreshTokenCache = cacheManager.getCache(REFRESH_TOKEN);
        Client client = Optional.ofNullable(refreshToken)
                .map(token -> refreshTokenCache.get(token, Client.class))
                .filter(c -> c.getAppKey().equals(appKey))
                .orElseThrow(OpenApiExceptionSupplier.convert(CodeMessageConsts.Authentication.INVALID_REFRESH_TOKEN));
        // Only the call that removes it gets the new pair when the same refresh token comes twice.
        Assert.isTrue(refreshTokenCache.evictIfPresent(refreshToken), CodeMessageConsts.Authentication.INVALID_REFRESH_TOKEN);
        return newToken(client);
    }

    @Override
    public boolean verifySignature(String signature, String accessToken, Map<String, Object> body) {
        return Optional.ofNullable(getClient(accessToken))
                .map(client -> signatureWithAppSecret(client.getAppSecret(), body).equals(signature))
                .orElse(false);
    }

    @Override
    public String signatureWithAppKey(String appKey, Map<String, Object> body) {
        Client client = Optional.ofNullable(gatewayManager.getClient(appKey))
                .orElseThrow(OpenApiExceptionSupplier.convert(CodeMessageConsts.Authentication.INVALID_APP_KEY));
        return signatureWithAppSecret(client.getAppSecret(), body);
    }

    @Override
    public Client getClient(String accessToken) {
        return cacheManager.getCache(ACCESS_TOKEN).get(accessToken, Client.class);
    }

    /**
     * HMAC-SHA256 in lowercase hex, keyed with the app secret, over "key=value" pairs sorted by key
     * and joined by "&", e.g. "amount=12.5&name=tom&quatatec-nonce=n1". Null values are left out; a
     * String is taken as it is, any other value as its JSON text with sorted map keys.
     */
    @Override
    public String signatureWithAppSecret(String appSecret, Map<String, Object> body) {
        Map<String, Object> params = Maps.transformValues(Maps.filterValues(new TreeMap<>(body), Objects::nonNull),
                value -> value instanceof String ? value : JSON.toJSONString(value, SerializerFeature.MapSortField));
        String text = Joiner.on('&').withKeyValueSeparator('=').join(params);
        return Hashing.hmacSha256(appSecret.getBytes(StandardCharsets.UTF_8)).hashString(text, StandardCharsets.UTF_8).toString();
    }

    private Token newToken(Client client) {
        Token token = new Token().setAccessToken(randomToken()).setRefreshToken(randomToken());
        cacheManager.getCache(ACCESS_TOKEN).put(token.getAccessToken(), client);
        cacheManager.getCache(REFRESH_TOKEN).put(token.getRefreshToken(), client);
        return token;
    }

    private static String randomToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
