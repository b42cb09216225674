/*
 * Builds the gateway's routes from the services and APIs that ServiceManager lists, and reloads
 * them on a fixed schedule. getRoutes makes one route per API. Each route matches a request path,
 * rewrites the path to the path of the API's URL, and forwards the request to that URL. Each route
 * gets a chain of filters. Services that the skip-signature settings enable get a shorter chain.
 * refresh publishes the event that makes the gateway call getRoutes again, so changes in the
 * service data take effect on the next reload.
 */
package com.quatatec.openapi.gateway2.route;

import com.quatatec.openapi.gateway2.config.SkipSignatureValidationProperties;
import com.quatatec.openapi.gateway2.filter.CheckAccessTokenGatewayFilterFactory;
import com.quatatec.openapi.gateway2.filter.CheckReplayAttackGatewayFilterFactory;
import com.quatatec.openapi.gateway2.filter.CheckRequiredHeadersGatewayFilterFactory;
import com.quatatec.openapi.gateway2.filter.CheckSignatureGatewayFilterFactory;
import com.quatatec.openapi.gateway2.filter.CheckTimestampGatewayFilterFactory;
import com.quatatec.openapi.gateway2.filter.LogRequestBodyGatewayFilterFactory;
import com.quatatec.openapi.gateway2.filter.ModifyRequestGatewayFilterFactory;
import com.quatatec.openapi.gateway2.filter.SkipSignatureValidationGatewayFilterFactory;
import com.quatatec.openapi.gateway2.module.service.service.ServiceManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.event.RefreshRoutesEvent;
import org.springframework.cloud.gateway.filter.factory.SetPathGatewayFilterFactory;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.route.RouteLocator;
import org.springframework.cloud.gateway.route.builder.RouteLocatorBuilder;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;

@Slf4j
public class DynamicRouteLocator implements RouteLocator, ApplicationEventPublisherAware {

    private ApplicationEventPublisher publisher;

    @Autowired
    RouteLocatorBuilder builder;
    @Autowired
    ServiceManager serviceManager;
    @Autowired
    SetPathGatewayFilterFactory setPathGatewayFilterFactory;
    @Autowired
    LogRequestBodyGatewayFilterFactory logRequestBodyGatewayFilterFactory;
    @Autowired
    CheckRequiredHeadersGatewayFilterFactory checkRequiredHeadersGatewayFilterFactory;
    @Autowired
    CheckTimestampGatewayFilterFactory checkTimestampGatewayFilterFactory;
    @Autowired
    CheckAccessTokenGatewayFilterFactory checkAccessTokenGatewayFilterFactory;
    @Autowired
    CheckReplayAttackGatewayFilterFactory checkReplayAttackGatewayFilterFactory;
    @Autowired
    CheckSignatureGatewayFilterFactory checkSignatureGatewayFilterFactory;
    @Autowired
    ModifyRequestGatewayFilterFactory modifyRequestGatewayFilterFactory;
    @Autowired
    SkipSignatureValidationGatewayFilterFactory skipSignatureValidationGatewayFilterFactory;
    @Autowired
    SkipSignatureValidationProperties skipSignatureValidationProperties;


    /**
     * Spring calls this before the scheduled refresh can run, which needs the publisher to be set.
     */
    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.publisher = applicationEventPublisher;
    }

    /**
     * The first reload runs 60 seconds after startup, and each later one runs 60 seconds after the
     * previous one ends.
     */
    @Scheduled(initialDelay = 60000L, fixedDelay = 60000L)
    public void refresh() {
        log.info("refresh~~~~");
        this.publisher.publishEvent(new RefreshRoutesEvent(this));
    }

    @Override
    public Flux<Route> getRoutes() {
        // The routes are rebuilt from scratch on every call, so services or APIs removed from
        // ServiceManager drop out on the next reload.
        RouteLocatorBuilder.Builder routes = builder.routes();
        serviceManager.listService().forEach(service -> {
            // These holders carry the per-service settings into the filter lambda below, which
            // runs later. If the service has no settings entry, both stay null and the full check
            // chain applies.
            AtomicReference<String> businessIdRef = new AtomicReference<>();
            AtomicReference<Boolean> enabledRef = new AtomicReference<>();
            Map<String, SkipSignatureValidationProperties.ServiceProperties> services = skipSignatureValidationProperties.getServices();
            if (services != null && services.get(service.getAlias()) != null) {
                businessIdRef.set(services.get(service.getAlias()).getBusinessId());
                enabledRef.set(services.get(service.getAlias()).isEnabled());
            }

            serviceManager.listApiInfo(service.getAlias()).forEach(api -> {
                try {
                    URI uri = new URI(api.getUrl());
                    SetPathGatewayFilterFactory.Config config = new SetPathGatewayFilterFactory.Config();
                    config.setTemplate(uri.getPath());

                    routes.route(String.format("%s::%s", service.getAlias(), api.getAlias()),
                            r -> r.path(String.format("/request/%s/%s", service.getAlias(), api.getAlias()))
                                    .and().readBody(Map.class, requestBody -> true)
                                    .filters(f -> {
                                        f.filter(setPathGatewayFilterFactory.apply(config));
                                        f.filter(logRequestBodyGatewayFilterFactory.apply(new Object()));
                                        // The shorter chain needs a non-blank businessId and
                                        // enabled set to true. In that case only the timestamp
                                        // check runs before the skip-signature filter, which
                                        // receives the businessId.
                                        if (StringUtils.hasText(businessIdRef.get()) && null != enabledRef.get() && enabledRef.get().equals(true)) {
                                            f.filter(checkTimestampGatewayFilterFactory.apply(new Object()));
                                            f.filter(skipSignatureValidationGatewayFilterFactory.apply(new SkipSignatureValidationGatewayFilterFactory.Config(businessIdRef.get())));
                                        } else {
                                            // Filters are added in this order: required headers,
                                            // timestamp, access token, replay, then signature.
                                            f.filter(checkRequiredHeadersGatewayFilterFactory.apply(new Object()));
                                            f.filter(checkTimestampGatewayFilterFactory.apply(new Object()));
                                            f.filter(checkAccessTokenGatewayFilterFactory.apply(new Object()));
                                            f.filter(checkReplayAttackGatewayFilterFactory.apply(new Object()));
                                            f.filter(checkSignatureGatewayFilterFactory.apply(new Object()));
                                        }
                                        // The request-modifying filter is added last in both
                                        // branches, after every check.
                                        f.filter(modifyRequestGatewayFilterFactory.apply(new Object()));

                                        return f;
                                    })
                                    .uri(uri));
                } catch (URISyntaxException e) {
                    log.error("URI异常", e);
                }
            });
        });
        return routes.build().getRoutes();
    }

}
