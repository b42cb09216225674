/*
 * Binds per-service settings for skipping the signature check, each entry holding a business id
 * and an enabled flag, keyed by the name used under services.
 */
package com.quatatec.openapi.gateway2.config;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "quatatec.skip.signature.validation")
@Data
@Accessors(chain = true)
public class SkipSignatureValidationProperties {

    /**
     * Bound from quatatec.skip.signature.validation.services.<key>.*; stays null when nothing is
     * configured.
     */
    Map<String, ServiceProperties> services;

    @Data
    @Accessors(chain = true)
    public static class ServiceProperties {
        private String businessId;

        /**
         * Defaults to true, so a listed service without an explicit enabled value counts as
         * enabled.
         */
        private boolean enabled = true;
    }
}
