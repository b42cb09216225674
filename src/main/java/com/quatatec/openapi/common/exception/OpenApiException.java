/*
 * Unchecked exception that carries a CodeMessage. GlobalExceptionHandler uses its code as the HTTP
 * status and its fields as the JSON body.
 */
package com.quatatec.openapi.common.exception;

import com.quatatec.openapi.common.response.CodeMessage;

import lombok.Getter;

/**
 * A failure the caller is told of with its CodeMessage.
 */
@Getter
public class OpenApiException extends RuntimeException {

    private final CodeMessage codeMessage;

    public OpenApiException(CodeMessage codeMessage) {
        // The message key is also the exception message, so logs show it.
        super(codeMessage.getMessage());
        this.codeMessage = codeMessage;
    }

    public static OpenApiException newInstance(CodeMessage codeMessage) {
        return new OpenApiException(codeMessage);
    }
}
