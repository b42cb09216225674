/*
 * REST endpoints under /oauth2 that issue and refresh client tokens. Each handler logs the appKey,
 * calls OauthManager synchronously with the credentials from the JSON body, wraps the returned
 * Token in a Mono and logs it.
 */
package com.quatatec.openapi.gateway2.module.token.controller;

import com.alibaba.fastjson.JSON;
import com.quatatec.openapi.gateway2.module.token.service.OauthManager;
import com.quatatec.openapi.gateway2.module.token.vo.AccessTokenVO;
import com.quatatec.openapi.gateway2.module.token.vo.RefreshTokenVO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@Slf4j
@RequestMapping("/oauth2")
@Api(tags = "令牌")
public class OauthController {
    @Autowired
    OauthManager oauthManager;

    @ApiOperation(value = "获取token")
    @PostMapping("/accessToken")
    public Mono<Object> getToken(@RequestBody AccessTokenVO vo){
        // Only the appKey is logged, which keeps the appSecret from the body out of the log.
        log.info("accessToken:param:appKey={}", vo.getAppKey());
        // Mono.just takes an already computed value, so accessToken runs on the calling thread and
        // any exception it throws escapes before a Mono exists.
        Mono<Object> result = Mono.just(oauthManager.accessToken(vo.getAppKey(), vo.getAppSecret()));
        log.info("accessToken:result:{}", JSON.toJSON(result));
        return result;
    }

    @ApiOperation(value = "刷新token")
    @PostMapping("/refreshToken")
    public Mono<Object> refreshToken(@RequestBody RefreshTokenVO vo){
        log.info("refreshToken:param:appKey={}", vo.getAppKey());
        // Same eager pattern as getToken: refreshToken runs before the Mono is built.
        Mono<Object> result = Mono.just(oauthManager.refreshToken(vo.getAppKey(), vo.getRefreshToken()));
        log.info("refreshToken:result:{}", JSON.toJSON(result));
        return result;
    }

}
