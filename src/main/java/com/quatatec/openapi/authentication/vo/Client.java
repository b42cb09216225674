package com.quatatec.openapi.authentication.vo;

import com.google.common.collect.Maps;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A developer account as the gateway knows it; ext carries extra values such as business_id.
 */
@Data
@Accessors(chain = true)
public class Client {
    private String appKey;
    private String appSecret;
    private Map<String, Object> ext = Maps.newHashMap();

    public Client addExt(String key, Object value) {
        ext.put(key, value);
        return this;
    }
}
