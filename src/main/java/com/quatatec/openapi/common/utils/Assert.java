/*
 * Guard helpers that all pass through isTrue, so every failed check throws an OpenApiException
 * with the given CodeMessage.
 */
package com.quatatec.openapi.common.utils;

import com.quatatec.openapi.common.exception.OpenApiException;
import com.quatatec.openapi.common.response.CodeMessage;

import org.apache.commons.lang3.StringUtils;

/**
 * Each check throws OpenApiException with the given CodeMessage when it fails.
 */
public final class Assert {

    private Assert() {
    }

    /**
     * The only method that throws; the other checks just build its condition.
     */
    public static void isTrue(boolean expression, CodeMessage codeMessage) {
        if (!expression) {
            throw OpenApiException.newInstance(codeMessage);
        }
    }

    public static void isNull(Object object, CodeMessage codeMessage) {
        isTrue(object == null, codeMessage);
    }

    public static void notNull(Object object, CodeMessage codeMessage) {
        isTrue(object != null, codeMessage);
    }

    public static void hasText(String text, CodeMessage codeMessage) {
        // isNotBlank fails on null, on empty text and on whitespace-only text, so "  " throws.
        isTrue(StringUtils.isNotBlank(text), codeMessage);
    }
}
