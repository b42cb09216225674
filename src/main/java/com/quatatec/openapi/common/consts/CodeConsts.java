package com.quatatec.openapi.common.consts;

/**
 * Codes of CodeMessage; each is also the HTTP status of the error response.
 */
public interface CodeConsts {
    int CLIENT_ERROR = 400;

    int NOT_FOUND = 404;

    int SERVER_ERROR = 500;
}
