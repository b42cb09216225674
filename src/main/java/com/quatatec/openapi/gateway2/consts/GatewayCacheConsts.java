/*
 * Names the cache the replay check uses to remember token, nonce and path combinations.
 */
package com.quatatec.openapi.gateway2.consts;

public interface GatewayCacheConsts {
	String REQUEST_PATH = "request_path";
}
