/*
 * Contract for validating one gateway call, addressed by path, service alias and API alias, with
 * its headers and body.
 */
package com.quatatec.openapi.gateway2.module.request.service;

import java.util.Map;

public interface RequestManager {
    Object request(String currentPath, String serviceAlias, String apiAlias, Map<String, String> headers, Map<String, Object> body);
}
