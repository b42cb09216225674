/*
 * Resolves service APIs and clients for the gateway by reading a cache first, then falling back to
 * the database-backed managers and storing what they find. Service APIs live in the Spring cache
 * named service_api, while clients are cached through AuthenticationService. The two-argument
 * getClient builds on the one-argument form and adds credential checks; getService returns null.
 */
package com.quatatec.openapi.gateway2.module.cache.impl;

import com.quatatec.openapi.authentication.AuthenticationService;
import com.quatatec.openapi.authentication.vo.Client;
import com.quatatec.openapi.business.modules.cache.vo.ServiceApiVO;
import com.quatatec.openapi.business.modules.developeraccount.service.OpenapiDeveloperAccountManager;
import com.quatatec.openapi.business.modules.service.entity.OpenapiServiceInfo;
import com.quatatec.openapi.business.modules.service.service.OpenapiServiceManager;
import com.quatatec.openapi.common.exception.OpenApiExceptionSupplier;
import com.quatatec.openapi.common.utils.Assert;
import com.quatatec.openapi.gateway2.consts.CodeMessageConsts;
import com.quatatec.openapi.gateway2.module.cache.GatewayManager;
import com.google.common.base.Strings;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Service;

@Service
public class GatewayCacheManagerImpl implements GatewayManager {

    @Autowired
    OpenapiDeveloperAccountManager developerAccountManager;

    @Autowired
    AuthenticationService authenticationService;

    @Autowired
    CacheManager cacheManager;

    @Autowired
    OpenapiServiceManager serviceManager;

    /**
     * 1.先从缓存拿
     * 2.orElseGet
     * 3.查询db并缓存
     * 4.db中也不存在则抛出异常
     *
     * @param serviceAlias
     * @param apiAlias
     * @return
     */
    @Override
    public ServiceApiVO getServiceApi(String serviceAlias, String apiAlias) {
        // The cache key joins the aliases with a dash, e.g. "order" and "create" give
        // "order-create".
        String key = Strings.lenientFormat("%s-%s", serviceAlias, apiAlias);

        Supplier<ServiceApiVO> getInCache = () -> {
            return cacheManager.getCache("service_api").get(key, ServiceApiVO.class);
        };

        Supplier<ServiceApiVO> getInDb = () -> {
            // An unknown API throws instead of returning null, so only found entries are cached,
            // and a missing API is looked up in the database on every call.
            ServiceApiVO sav = Optional.ofNullable(serviceManager.getServiceApiDetail(serviceAlias, apiAlias))
                    .orElseThrow(OpenApiExceptionSupplier.convert(CodeMessageConsts.Gateway.INVALID_API_NOTFOUND));//不存在此API
            cacheManager.getCache("service_api").put(key, sav);
            return sav;
        };

        // The database supplier runs only when the cache has no entry for the key.
        return Optional.ofNullable(getInCache.get()).orElseGet(getInDb);
    }

    @Override
    public OpenapiServiceInfo getService(String serviceAlias) {
        return null;
    }

    /**
     * 校验appKey和appSecret，并返回对应的Client
     *
     * @param appKey
     * @param appSecret
     * @return
     */
    @Override
    public Client getClient(String appKey, String appSecret) {

        // Both credentials must have text before any lookup; a blank value fails with its own
        // message.
        Assert.hasText(appKey, com.quatatec.openapi.authentication.consts.CodeMessageConsts.Authentication.APP_KEY_EMPTY);
        Assert.hasText(appSecret, com.quatatec.openapi.authentication.consts.CodeMessageConsts.Authentication.APP_SECRET_EMPTY);

        Client client = getClient(appKey);

        // A null here means neither the client cache nor the developer accounts know the app key.
        Assert.notNull(client, com.quatatec.openapi.authentication.consts.CodeMessageConsts.Authentication.INVALID_APP_KEY);//不合法的appKey

        // The given secret must equal the stored one exactly, or the mismatch message is raised.
        Assert.isTrue(appSecret.equals(client.getAppSecret()), com.quatatec.openapi.authentication.consts.CodeMessageConsts.Authentication.APPKEY_APPSECRET_MISMATCH);//appKey与secret不匹配

        return client;
    }

    /**
     * 1.从缓存拿
     * 2.orElseGet
     * 3.查询db并缓存
     *
     * @param appKey
     * @return
     */
    @Override
    public Client getClient(String appKey) {

        // Only null is rejected here; an empty key is passed on to the lookups.
        Assert.notNull(appKey, com.quatatec.openapi.authentication.consts.CodeMessageConsts.Authentication.APP_KEY_EMPTY);

        // The cached client comes first. On a miss, a developer account with this app key is
        // turned into a Client carrying its business_id as an extension and cached, so later calls
        // skip the account lookup. Returns null when no account exists.
        return Optional.ofNullable(authenticationService.getClientWithAppKey(appKey)).orElseGet(() -> {
            AtomicReference<Client> clientRef = new AtomicReference<>();
            Optional.ofNullable(developerAccountManager.getDeveloperAccount(appKey)).ifPresent(da -> {
                Client client = new Client();
                client.setAppKey(da.getAppKey());
                client.setAppSecret(da.getAppSecret());
                client.addExt("business_id", da.getBusinessId());
                //缓存
                authenticationService.cacheClient(client);
                clientRef.set(client);
            });
            return clientRef.get();
        });
    }

}
