/*
 * Mutable holder for a request's body, query parameters and multi-valued headers; each map starts
 * empty, and Lombok's chained setters return this.
 */
package com.quatatec.openapi.gateway2.module.request.vo;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RequestVO {
    private Map<String, Object> bodyMap = Maps.newHashMap();
    private Map<String, Object> paramsMap = Maps.newHashMap();
    private Map<String, List<String>> headersMap = Maps.newHashMap();
}
