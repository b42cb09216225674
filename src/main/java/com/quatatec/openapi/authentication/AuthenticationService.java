package com.quatatec.openapi.authentication;

import com.quatatec.openapi.authentication.vo.Client;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Service;

/**
 * Clients cached by appKey in the "client" cache.
 */
@Service
public class AuthenticationService {

    static final String CLIENT = "client";

    @Autowired
    CacheManager cacheManager;

    /**
     * The cached client of the appKey, or null.
     */
    public Client getClientWithAppKey(String appKey) {
        return cacheManager.getCache(CLIENT).get(appKey, Client.class);
    }

    public void cacheClient(Client client) {
        cacheManager.getCache(CLIENT).put(client.getAppKey(), client);
    }
}
