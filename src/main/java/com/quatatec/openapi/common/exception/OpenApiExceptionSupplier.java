/*
 * Holder of a static factory; the private constructor keeps it from being created.
 */
package com.quatatec.openapi.common.exception;

import com.quatatec.openapi.common.response.CodeMessage;

import java.util.function.Supplier;

/**
 * For Optional.orElseThrow: supplies the OpenApiException of a CodeMessage.
 */
public final class OpenApiExceptionSupplier {

    private OpenApiExceptionSupplier() {
    }

    public static Supplier<OpenApiException> convert(CodeMessage codeMessage) {
        // The exception is built only when orElseThrow finds the Optional empty.
        return () -> OpenApiException.newInstance(codeMessage);
    }
}
