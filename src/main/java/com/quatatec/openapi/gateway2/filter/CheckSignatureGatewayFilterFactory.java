/*
 * Verifies quatatec-signature against a map built from the cached request body plus the timestamp,
 * nonce and access token, and hands the comparison itself to OauthManager. The body is
 * re-serialised with sorted fields and parsed back using a map deserializer that builds TreeMaps.
 * Every value is read from exchange attributes, so the required-headers check must have run first.
 */
package com.quatatec.openapi.gateway2.filter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.MapDeserializer;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.quatatec.openapi.common.utils.Assert;
import com.quatatec.openapi.gateway2.consts.CodeMessageConsts;
import com.quatatec.openapi.gateway2.module.token.service.OauthManager;
import com.google.common.collect.Maps;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;

public class CheckSignatureGatewayFilterFactory extends AbstractGatewayFilterFactory<Object> {

    @Autowired
    OauthManager oauthManager;

    static final ParserConfig JSON_CONFIG = new ParserConfig();

    // parse JSON objects into sorted maps so the signed body has a stable key order
    static {
        JSON_CONFIG.getDeserializers().put(Map.class, new MapDeserializer() {
            public Map<Object, Object> createMap(Type type) {
                return new TreeMap<>();
            }
        });
    }

    @Override
    public GatewayFilter apply(Object config) {
        return (exchange, chain) -> {

            String signature = exchange.getAttribute("quatatec-signature");
            String accessToken = exchange.getAttribute("quatatec-access-token");
            String timestamp = exchange.getAttribute("quatatec-timestamp");
            String nonce = exchange.getAttribute("quatatec-nonce");
            // The body object is whatever an earlier step cached under cachedRequestBodyObject;
            // this filter never reads the request stream.
            Map<String, Object> cachedRequestBodyObject = exchange.getAttribute("cachedRequestBodyObject");

            // Serialising with MapSortField writes the keys in sorted order before the text is
            // parsed back into a map for signing.
            String requestBody = JSON.toJSONString(cachedRequestBodyObject, SerializerFeature.MapSortField);
            JSONObject jsonObject = JSON.parseObject(requestBody, JSONObject.class, JSON_CONFIG, Feature.CustomMapDeserializer);

            checkSignature(jsonObject, accessToken, timestamp, nonce, signature);
            return chain.filter(exchange);
        };
    }

    private void checkSignature(Map<String, Object> body, String accessToken, String timestamp, String nonce, String signature) {
        // A null body becomes an empty map, so the signature then covers only the three header
        // values; the header values overwrite any body fields that have the same names.
        body = body == null ? Maps.newHashMapWithExpectedSize(4) : body;
        body.put("quatatec-timestamp", timestamp);
        body.put("quatatec-nonce", nonce);
        body.put("quatatec-access-token", accessToken);

        boolean verifySignature = oauthManager.verifySignature(signature, accessToken, body);
        Assert.isTrue(verifySignature, CodeMessageConsts.Gateway.SIGNATURE_DOES_NOT_MATCH);
    }
}
