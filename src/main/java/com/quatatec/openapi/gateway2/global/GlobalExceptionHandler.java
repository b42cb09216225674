/*
 * Replaces Spring Boot's default reactive error rendering with a CodeMessage as the JSON body.
 * Every request is routed to renderErrorResponse. That method takes the CodeMessage of an
 * OpenApiException as it is, or for any other failure builds one from the default error
 * attributes. The code of that CodeMessage is then the response status, so a maintainer who adds a
 * code must use a valid HTTP status.
 */
package com.quatatec.openapi.gateway2.global;

import com.quatatec.openapi.common.exception.OpenApiException;
import com.quatatec.openapi.common.response.CodeMessage;

import java.util.Map;

import org.springframework.boot.autoconfigure.web.ErrorProperties;
import org.springframework.boot.autoconfigure.web.ResourceProperties;
import org.springframework.boot.autoconfigure.web.reactive.error.DefaultErrorWebExceptionHandler;
import org.springframework.boot.web.reactive.error.ErrorAttributes;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

/**
 * Renders every error as JSON {"code": …, "message": …}: an OpenApiException with its CodeMessage,
 * whose code is the HTTP status; any other error with the status it carries.
 */
public class GlobalExceptionHandler extends DefaultErrorWebExceptionHandler {

    public GlobalExceptionHandler(ErrorAttributes errorAttributes, ResourceProperties resourceProperties,
                                  ErrorProperties errorProperties,
                                  ApplicationContext applicationContext) {
        super(errorAttributes, resourceProperties, errorProperties, applicationContext);
    }

    @Override
    protected RouterFunction<ServerResponse> getRoutingFunction(ErrorAttributes errorAttributes) {
        // Routing every request here means the JSON body is chosen whatever the Accept header asks
        // for.
        return RouterFunctions.route(RequestPredicates.all(), this::renderErrorResponse);
    }

    @Override
    protected Mono<ServerResponse> renderErrorResponse(ServerRequest request) {
        Throwable error = getError(request);
        CodeMessage codeMessage;
        // An OpenApiException keeps its own code and message; APP_KEY_EMPTY, for example, gives
        // status 400 and the message Empty.AppKey.
        if (error instanceof OpenApiException) {
            codeMessage = ((OpenApiException) error).getCodeMessage();
        } else {
            // server.error.include-message decides whether the exception's message is shown.
            Map<String, Object> attributes = getErrorAttributes(request, getErrorAttributeOptions(request, MediaType.ALL));
            String message = (String) attributes.get("message");
            // The status comes from the error attributes. When the message attribute is empty, the
            // reason phrase under error is used instead, so an unmatched path gives code 404 with
            // message Not Found.
            codeMessage = CodeMessage.newInstance(getHttpStatus(attributes),
                    StringUtils.hasText(message) ? message : String.valueOf(attributes.get("error")));
        }
        // The status and the body come from the same CodeMessage, so they cannot disagree.
        return ServerResponse.status(codeMessage.getCode()).contentType(MediaType.APPLICATION_JSON)
                .body(BodyInserters.fromValue(codeMessage));
    }
}
