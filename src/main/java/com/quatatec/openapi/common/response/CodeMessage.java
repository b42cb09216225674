package com.quatatec.openapi.common.response;

import com.quatatec.openapi.common.consts.CodeConsts;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * A code from CodeConsts with its message key; rendered as the error body {"code": …, "message": …}.
 */
@Value
@AllArgsConstructor(staticName = "newInstance")
public class CodeMessage {
    int code;
    String message;

    public static CodeMessage newClientInstance(String message) {
        return newInstance(CodeConsts.CLIENT_ERROR, message);
    }

    public static CodeMessage newServerInstance(String message) {
        return newInstance(CodeConsts.SERVER_ERROR, message);
    }
}
