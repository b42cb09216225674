/*
 * Checks an incoming gateway call against its quatatec-* headers before anything else happens to
 * it. request requires timestamp, access token, nonce and signature headers, then runs fixed-order
 * checks: timestamp freshness, token-to-client lookup, a replay key in the request_path cache, a
 * signature over the body merged with those header values, and a service/API lookup by alias. Each
 * check rejects with a Gateway error code, so the first failure decides the response. A
 * business_id is also read from the ext map of the client found by appKey and then by token.
 */
package com.quatatec.openapi.gateway2.module.request.service.impl;

import brave.Tracer;

import com.quatatec.openapi.authentication.vo.Client;
import com.quatatec.openapi.business.modules.cache.vo.ServiceApiVO;
import com.quatatec.openapi.common.exception.OpenApiException;
import com.quatatec.openapi.common.exception.OpenApiExceptionSupplier;
import com.quatatec.openapi.common.utils.Assert;
import com.quatatec.openapi.gateway2.consts.CodeMessageConsts;
import com.quatatec.openapi.gateway2.consts.GatewayCacheConsts;
import com.quatatec.openapi.gateway2.module.cache.GatewayManager;
import com.quatatec.openapi.gateway2.module.request.service.RequestManager;
import com.quatatec.openapi.gateway2.module.token.service.OauthManager;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Service;

@Service
public class RequestManagerImpl implements RequestManager {
    /**
     * Milliseconds, compared with the distance from System.currentTimeMillis; the default 900000
     * allows 15 minutes either side of the server clock.
     */
    @Value("${quatatec.openapi.gateway.reject-timeout:900000}")
    private long rejectTimeout;

    @Autowired
    OauthManager oauthManager;

    @Autowired
    CacheManager cacheManager;

    @Autowired
    GatewayManager gatewayManager;

    @Autowired
    Tracer tracer;

    @Value("${spring.application.name}")
    String appName;

    @Override
    public Object request(String currentPath, String serviceAlias, String apiAlias, Map<String, String> headers, Map<String, Object> body) {
        // A holder is needed because the lambdas below cannot assign a local; the token's client
        // overwrites any value taken from the appKey client.
        AtomicReference<Object> businessIdRef = new AtomicReference<>();

        // 从请求header中检查 appKey
        String appKey = Strings.emptyToNull(headers.get("quatatec-appkey"));
        Optional.ofNullable(appKey)
                .map(gatewayManager::getClient)
                .map(Client::getExt)
                .ifPresent(ext -> {
                    Optional.ofNullable(ext.get("business_id"))
                            .ifPresent(businessIdRef::set);
                });

        // 检查 各个参数都有
        String timestampStr = Optional.ofNullable(Strings.emptyToNull(headers.get("quatatec-timestamp")))
                .orElseThrow(OpenApiExceptionSupplier.convert(CodeMessageConsts.Gateway.TIMESTAMP_EMPTY));
        // The required headers are checked in this order, and the first missing one picks the
        // error: a request lacking both token and nonce gets ACCESS_TOKEN_EMPTY.
        String accessToken = Optional.ofNullable(Strings.emptyToNull(headers.get("quatatec-access-token")))
                .orElseThrow(OpenApiExceptionSupplier.convert(CodeMessageConsts.Gateway.ACCESS_TOKEN_EMPTY));
        String nonce = Optional.ofNullable(Strings.emptyToNull(headers.get("quatatec-nonce")))
                .orElseThrow(OpenApiExceptionSupplier.convert(CodeMessageConsts.Gateway.NONCE_EMPTY));
        String signature = Optional.ofNullable(Strings.emptyToNull(headers.get("quatatec-signature")))
                .orElseThrow(OpenApiExceptionSupplier.convert(CodeMessageConsts.Gateway.SIGNATURE_EMPTY));

        // 检查 timestamp数值
        long timestamp = checkTimestamp(timestampStr);

        // 检查 accessToken
        Client client = checkAccessToken(accessToken);

        // Optional.of is enough here because checkAccessToken never returns null.
        Optional.of(client)
                .map(Client::getExt)
                .ifPresent(ext -> {
                    Optional.ofNullable(ext.get("business_id"))
                            .ifPresent(businessIdRef::set);
                });

        // 检查 requestPath
        checkReplayAttack(currentPath, accessToken, nonce);

        // 检查签名
        checkSignature(body, accessToken, timestamp, nonce, signature);

        // 检查路由是否存在
        checkServiceApi(serviceAlias, apiAlias);

        return null;
    }

    private Client checkAccessToken(String accessToken) {
        // A null client from OauthManager means an unknown or expired token and becomes
        // INVALID_ACCESS_TOKEN.
        return Optional.ofNullable(oauthManager.getClient(accessToken))
                .orElseThrow(OpenApiExceptionSupplier.convert(CodeMessageConsts.Gateway.INVALID_ACCESS_TOKEN));
    }

    /**
     * Header names joined for signature use; HashSet iteration order is unspecified, so the order
     * is not the order written here.
     */
    static Set<String> signatureHeaders = Sets.newHashSet("quatatec-appkey", "quatatec-timestamp", "quatatec-nonce");

    /**
     * Built once at class load from signatureHeaders, so later changes to the set are not
     * reflected in this string.
     */
    static String signatureHeadersValue = Joiner.on(',').join(signatureHeaders);

    /**
     * Parses epoch milliseconds and rejects non-numeric values. With now = 1,000,000 and timestamp
     * = 99,999, the age is 900,001 and is rejected under the default timeout; so is a timestamp
     * more than the timeout ahead.
     */
    private long checkTimestamp(String timestampStr) {
        // 判断timestamp是数字
        long timestamp;
        try {
            // Only plain decimal longs parse; "1.7e12", " 123" or "" throw and become
            // INVALID_TIMESTAMP.
            timestamp = Long.parseLong(timestampStr);
        } catch (NumberFormatException e) {
            throw new OpenApiException(CodeMessageConsts.Gateway.INVALID_TIMESTAMP);
        }

        // 判断 timestamp 在操作的timeout时间内
        Assert.isTrue(Math.abs(System.currentTimeMillis() - timestamp) <= rejectTimeout, CodeMessageConsts.Gateway.INVALID_TIMESTAMP);

        // The parsed long is returned so checkSignature signs the numeric value, not the header
        // text.
        return timestamp;
    }

    /**
     * A token/nonce/path triple is accepted once while its key, such as "token-nonce-path", stays
     * in the request_path cache; it is stored and checked in one step, so of two concurrent
     * requests only the first passes.
     */
    private void checkReplayAttack(String currentPath, String accessToken, String nonce) {
        // This runs before the signature check, so a triple is recorded even when the signature
        // then fails, and a resend with the same nonce and path gets NONCE_USED.
        Cache pathCache = cacheManager.getCache(GatewayCacheConsts.REQUEST_PATH);
        String path = Strings.lenientFormat("%s-%s-%s", accessToken, nonce, currentPath);
        Cache.ValueWrapper replay = pathCache.putIfAbsent(path, Boolean.TRUE);
        Assert.isNull(replay, CodeMessageConsts.Gateway.NONCE_USED);
    }

    private void checkSignature(Map<String, Object> body, String accessToken, long timestamp, String nonce, String signature) {
        // A null body gets a new map sized for the three added entries; a non-null body is the
        // caller's own map and gains those keys in place.
        body = Optional.ofNullable(body).orElseGet(() -> Maps.newHashMapWithExpectedSize(4));
        // Header values overwrite body fields of the same name: a body quatatec-nonce of "x" sent
        // with header nonce "n1" is verified as "n1".
        body.put("quatatec-timestamp", timestamp);
        body.put("quatatec-nonce", nonce);
        body.put("quatatec-access-token", accessToken);
        // The signature is verified over the merged map, so a client must sign its body fields
        // together with the timestamp, nonce and token.
        boolean verifySignature = oauthManager.verifySignature(signature, accessToken, body);
        Assert.isTrue(verifySignature, CodeMessageConsts.Gateway.SIGNATURE_DOES_NOT_MATCH);
    }

    private ServiceApiVO checkServiceApi(String serviceAlias, String apiAlias) {
        return gatewayManager.getServiceApi(serviceAlias, apiAlias);
    }
}
