CREATE TABLE IF NOT EXISTS openapi_developer_account (
    id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    app_key     VARCHAR(64)  NOT NULL UNIQUE,
    app_secret  VARCHAR(128) NOT NULL,
    business_id VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS openapi_service_info (
    id         BIGINT AUTO_INCREMENT PRIMARY KEY,
    alias      VARCHAR(64)  NOT NULL UNIQUE,
    app_key    VARCHAR(64)  NOT NULL COMMENT 'the provider''s appKey the gateway signs with',
    app_secret VARCHAR(128) NOT NULL
);

CREATE TABLE IF NOT EXISTS openapi_api_info (
    id         BIGINT AUTO_INCREMENT PRIMARY KEY,
    service_id BIGINT       NOT NULL,
    alias      VARCHAR(64)  NOT NULL,
    url        VARCHAR(512) NOT NULL,
    UNIQUE (service_id, alias)
);

CREATE TABLE IF NOT EXISTS openapi_api_params (
    id           BIGINT AUTO_INCREMENT PRIMARY KEY,
    api_id       BIGINT      NOT NULL,
    param_name   VARCHAR(64) NOT NULL,
    request_type VARCHAR(16) NOT NULL COMMENT 'header, body, path, or query (any other value)'
);
