-- Sample rows for the README's start: a developer account, a provider's service, and its API
-- "create" that forwards to the downstream stand-in (stubs/DownstreamService.java on port 9090).
INSERT IGNORE INTO openapi_developer_account (id, app_key, app_secret, business_id)
VALUES (1, 'demo-app-key', 'demo-app-secret', 'B1001');

INSERT IGNORE INTO openapi_service_info (id, alias, app_key, app_secret)
VALUES (1, 'order', 'provider-app-key', 'provider-app-secret');

INSERT IGNORE INTO openapi_api_info (id, service_id, alias, url)
VALUES (1, 1, 'create', 'http://127.0.0.1:9090/orders/create');

INSERT IGNORE INTO openapi_api_params (id, api_id, param_name, request_type)
VALUES (1, 1, 'channel', 'header'),
       (2, 1, 'item', 'body'),
       (3, 1, 'amount', 'body'),
       (4, 1, 'orderId', 'path'),
       (5, 1, 'lang', 'query');
