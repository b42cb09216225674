/*
 * Rejects a request whose access token, nonce and original URL were seen before, by storing that
 * combination in the request_path cache. The token and nonce come from exchange attributes set by
 * the required-headers check. Blank or absent values fail with the matching empty-value code
 * before the cache is touched.
 */
package com.quatatec.openapi.gateway2.filter;

import com.quatatec.openapi.common.exception.OpenApiExceptionSupplier;
import com.quatatec.openapi.common.utils.Assert;
import com.quatatec.openapi.gateway2.consts.CodeMessageConsts;
import com.quatatec.openapi.gateway2.consts.GatewayCacheConsts;
import com.google.common.base.Strings;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;

public class CheckReplayAttackGatewayFilterFactory extends AbstractGatewayFilterFactory<Object> {
	@Autowired
	CacheManager cacheManager;

	@Override
	public GatewayFilter apply(Object config) {
		return (exchange, chain) -> {
			// The original-URL attribute is turned into text with String.valueOf, so an absent
			// attribute still produces a key, the text null, rather than an error.
			Object requestUrl = exchange.getAttribute(ServerWebExchangeUtils.GATEWAY_ORIGINAL_REQUEST_URL_ATTR);

			String accessToken = Optional.ofNullable(Strings.emptyToNull(exchange.getAttribute("quatatec-access-token")))
					.orElseThrow(OpenApiExceptionSupplier.convert(CodeMessageConsts.Gateway.ACCESS_TOKEN_EMPTY));

			String nonce = Optional.ofNullable(Strings.emptyToNull(exchange.getAttribute("quatatec-nonce")))
					.orElseThrow(OpenApiExceptionSupplier.convert(CodeMessageConsts.Gateway.NONCE_EMPTY));

			checkReplayAttack(String.valueOf(requestUrl),accessToken, nonce);
			return chain.filter(exchange);
		};
	}

	private void checkReplayAttack(String currentPath, String accessToken, String nonce) {
		Cache pathCache = cacheManager.getCache(GatewayCacheConsts.REQUEST_PATH);
		// Example: token abc, nonce n1 and URL text /x give the key abc-n1-/x; the same three
		// values again find that entry and fail with NONCE_USED, while a new nonce gives a new
		// key.
		String path = Strings.lenientFormat("%s-%s-%s", accessToken,nonce,currentPath);
		// The key is stored and any earlier entry returned in one step, so of two concurrent
		// requests only the first goes through; how long the key stays depends on the cache setup.
		Cache.ValueWrapper replay = pathCache.putIfAbsent(path, true);
		Assert.isNull(replay, CodeMessageConsts.Gateway.NONCE_USED);
	}
}
