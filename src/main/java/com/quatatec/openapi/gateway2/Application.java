/*
 * Starts the gateway and registers its request checks. Each check is a gateway filter factory bean
 * that route definitions refer to by name. CheckRequiredHeaders copies the quatatec headers into
 * exchange attributes, and the access-token, replay and signature checks then read those
 * attributes, so it has to come before them on a route. Errors those checks throw go to the error
 * handler built here. ResponseProperties drives the trace-id web filter, and DynamicRouteLocator
 * supplies the routes.
 */
package com.quatatec.openapi.gateway2;

import com.quatatec.openapi.common.response.ResponseProperties;
import com.quatatec.openapi.gateway2.config.SkipSignatureValidationProperties;
import com.quatatec.openapi.gateway2.filter.CheckAccessTokenGatewayFilterFactory;
import com.quatatec.openapi.gateway2.filter.CheckReplayAttackGatewayFilterFactory;
import com.quatatec.openapi.gateway2.filter.CheckRequiredHeadersGatewayFilterFactory;
import com.quatatec.openapi.gateway2.filter.CheckSignatureGatewayFilterFactory;
import com.quatatec.openapi.gateway2.filter.CheckTimestampGatewayFilterFactory;
import com.quatatec.openapi.gateway2.filter.LogRequestBodyGatewayFilterFactory;
import com.quatatec.openapi.gateway2.filter.ModifyRequestGatewayFilterFactory;
import com.quatatec.openapi.gateway2.filter.ModifyResponseGatewayFilterFactory;
import com.quatatec.openapi.gateway2.filter.SkipSignatureValidationGatewayFilterFactory;
import com.quatatec.openapi.gateway2.global.GlobalExceptionHandler;
import com.quatatec.openapi.gateway2.route.DynamicRouteLocator;
import com.quatatec.openapi.gateway2.webfilter.ReactiveAddTraceIdFilter;

import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.web.ResourceProperties;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.reactive.error.ErrorAttributes;
import org.springframework.boot.web.reactive.error.ErrorWebExceptionHandler;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cloud.gateway.route.RouteLocator;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.codec.ServerCodecConfigurer;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.reactive.result.view.ViewResolver;

/**
 * 启动类
 */
@SpringBootApplication(scanBasePackages = "com.quatatec.openapi")
@EnableCaching
@EnableScheduling
@EnableConfigurationProperties({SkipSignatureValidationProperties.class, ResponseProperties.class})
public class Application {

    // Component scanning starts at com.quatatec.openapi, so components in any package under that
    // root become beans, not only those under gateway2.
    public static void main(final String[] args) {
        SpringApplication.run(Application.class, args);
    }

    // Spring Cloud Gateway names a filter after its factory class minus the GatewayFilterFactory
    // suffix, so routes refer to this one as CheckAccessToken; the other factory beans below
    // follow the same rule.
    @Bean
    public CheckAccessTokenGatewayFilterFactory checkAccessTokenGatewayFilterFactory() {
        return new CheckAccessTokenGatewayFilterFactory();
    }

    @Bean
    public LogRequestBodyGatewayFilterFactory logRequestBodyGatewayFilterFactory() {
        return new LogRequestBodyGatewayFilterFactory();
    }

    @Bean
    public CheckTimestampGatewayFilterFactory checkTimestampGatewayFilterFactory() {
        return new CheckTimestampGatewayFilterFactory();
    }

    @Bean
    public CheckRequiredHeadersGatewayFilterFactory checkRequiredHeadersGatewayFilterFactory() {
        return new CheckRequiredHeadersGatewayFilterFactory();
    }

    @Bean
    public CheckReplayAttackGatewayFilterFactory checkReplayAttackGatewayFilterFactory() {
        return new CheckReplayAttackGatewayFilterFactory();
    }

    @Bean
    public ModifyRequestGatewayFilterFactory modifyRequestGatewayFilterFactory() {
        return new ModifyRequestGatewayFilterFactory();
    }

    @Bean
    public CheckSignatureGatewayFilterFactory checkSignatureGatewayFilterFactory() {
        return new CheckSignatureGatewayFilterFactory();
    }

    @Bean
    public SkipSignatureValidationGatewayFilterFactory skipSignatureValidationGatewayFilterFactory() {
        return new SkipSignatureValidationGatewayFilterFactory();
    }

    @Bean
    public ModifyResponseGatewayFilterFactory modifyResponseGatewayFilterFactory() {
        return new ModifyResponseGatewayFilterFactory();
    }

    // ResponseProperties is bound because this class enables it, so the trace-id filter takes its
    // settings from configuration.
    @Bean
    public ReactiveAddTraceIdFilter reactiveAddTraceIdFilter(final ResponseProperties responseProperties) {
        return new ReactiveAddTraceIdFilter(responseProperties);
    }

    // Marked primary and given the highest order so that this handler, rather than Boot's default
    // one, renders the errors the filters throw.
    @Primary
    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public ErrorWebExceptionHandler errorWebExceptionHandler(final ErrorAttributes errorAttributes, final ServerProperties serverProperties,
                                                             final ResourceProperties resourceProperties, final ApplicationContext applicationContext,
                                                             final ObjectProvider<ViewResolver> viewResolversProvider,
                                                             final ServerCodecConfigurer serverCodecConfigurer) {
        // The error settings come from the server properties, so configuration under server.error
        // still shapes the error response.
        GlobalExceptionHandler exceptionHandler = new GlobalExceptionHandler(errorAttributes, resourceProperties,
                serverProperties.getError(), applicationContext);
        // The handler writes its response through these readers, writers and view resolvers;
        // Boot's base error handler refuses to start when no message writers are set, so all three
        // are filled in before the bean is returned.
        exceptionHandler.setViewResolvers(viewResolversProvider.orderedStream().collect(Collectors.toList()));
        exceptionHandler.setMessageWriters(serverCodecConfigurer.getWriters());
        exceptionHandler.setMessageReaders(serverCodecConfigurer.getReaders());
        return exceptionHandler;
    }

    // Exposed as a RouteLocator bean, so the gateway merges these routes with those from any other
    // locator.
    @Bean
    public RouteLocator dynamicRouteLocator() {
        return new DynamicRouteLocator();
    }
}
