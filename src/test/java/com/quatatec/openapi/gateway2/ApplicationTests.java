/*
 * End-to-end tests of the gateway. Each test calls it over HTTP with WebTestClient or calls the
 * managers directly, then checks either the JSON error body against a CodeMessage or what the
 * downstream reports it received. startDownstream runs once before all tests, so every test
 * depends on its rows, its refreshed routes and the downstream process; stopDownstream ends that
 * process. The helpers sign headers the way a client would: OauthManager's signature over the body
 * plus timestamp, token and nonce, keyed with the account secret. The caches are shared, so each
 * test takes a fresh token and nonce of its own.
 */
package com.quatatec.openapi.gateway2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quatatec.openapi.authentication.consts.CodeMessageConsts.Authentication;
import com.quatatec.openapi.common.exception.OpenApiException;
import com.quatatec.openapi.common.response.CodeMessage;
import com.quatatec.openapi.gateway2.consts.CodeMessageConsts.Gateway;
import com.quatatec.openapi.gateway2.module.request.service.RequestManager;
import com.quatatec.openapi.gateway2.module.service.service.ServiceManager;
import com.quatatec.openapi.gateway2.module.token.service.OauthManager;
import com.quatatec.openapi.gateway2.route.DynamicRouteLocator;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.HttpHeaders;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.reactive.server.WebTestClient;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

/**
 * Runs the gateway on a random port against MariaDB (database openapi_gateway_test, with the rows of
 * stubs/data.sql) and the downstream stand-in of stubs/, started here on a free port.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/openapi_gateway_test?createDatabaseIfNotExist=true",
        "spring.datasource.data=file:stubs/data.sql",
        "quatatec.skip.signature.validation.services.open.business-id=B-OPEN"})
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@ExtendWith(OutputCaptureExtension.class)
class ApplicationTests {

    // Must match a developer account in stubs/data.sql; token() authenticates with this pair.
    static final String APP_KEY = "demo-app-key";
    static final String APP_SECRET = "demo-app-secret";

    @Autowired
    WebTestClient client;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    DynamicRouteLocator routeLocator;
    @Autowired
    OauthManager oauthManager;
    @Autowired
    RequestManager requestManager;
    @Autowired
    ServiceManager serviceManager;

    // The downstream process, started in startDownstream and destroyed in stopDownstream.
    Process downstream;
    // Base URL with the chosen port; the API rows are rewritten to point under it.
    String downstreamUrl;

    @BeforeAll
    void startDownstream() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port. The socket is closed straight away so
        // that the downstream can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the single-file source with the same JVM as the tests and passes it the port. Error
        // output is merged in, so one reader sees everything the process prints.
        downstream = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DownstreamService.java",
                String.valueOf(port)).redirectErrorStream(true).start();
        // The stand-in prints one line once it listens.
        assertThat(new BufferedReader(new InputStreamReader(downstream.getInputStream())).readLine()).contains("listening");
        downstreamUrl = "http://127.0.0.1:" + port;

        // API 1 is pointed at the downstream, so /request/order/create reaches it at
        // /orders/create.
        jdbc.update("update openapi_api_info set url = ? where id = 1", downstreamUrl + "/orders/create");
        // Rows with id 100 and up belong to these tests; deleting them first lets a rerun on the
        // same database start from the seed rows.
        for (String table : new String[]{"openapi_service_info", "openapi_api_info", "openapi_api_params"}) {
            jdbc.update("delete from " + table + " where id >= 100");
        }
        // "open" is configured to skip signature validation.
        jdbc.update("insert into openapi_service_info (id, alias, app_key, app_secret) values (100, 'open', 'open-key', 'open-secret')");
        // Until routesFollowTheDatabaseAfterRefresh adds more, ping is the only API of service
        // 100.
        jdbc.update("insert into openapi_api_info (id, service_id, alias, url) values (100, 100, 'ping', ?)", downstreamUrl + "/ping");
        // Routes are built from the tables, so the row changes above take effect only after this
        // refresh.
        routeLocator.refresh();
    }

    @AfterAll
    void stopDownstream() {
        // Ends the downstream process so it does not outlive the test JVM.
        downstream.destroy();
    }

    @Test
    void accessTokenIsIssuedForAnAccountOnly() {
        // A valid pair yields both tokens. An empty appKey, an empty appSecret, an unknown appKey
        // and a wrong secret each give their own 400 code.
        assertThat(token().getString("refreshToken")).isNotEmpty();
        assertError(post("/oauth2/accessToken", ImmutableMap.of("appKey", "", "appSecret", APP_SECRET)), Authentication.APP_KEY_EMPTY);
        assertError(post("/oauth2/accessToken", ImmutableMap.of("appKey", APP_KEY, "appSecret", "")), Authentication.APP_SECRET_EMPTY);
        assertError(post("/oauth2/accessToken", ImmutableMap.of("appKey", "nobody", "appSecret", APP_SECRET)), Authentication.INVALID_APP_KEY);
        assertError(post("/oauth2/accessToken", ImmutableMap.of("appKey", APP_KEY, "appSecret", "wrong")), Authentication.APPKEY_APPSECRET_MISMATCH);
    }

    @Test
    void refreshTokenWorksOnceAndOnlyForItsAppKey() {
        // A refresh token sent with another appKey fails the appKey filter before it is evicted,
        // so it still works afterwards for its own appKey. Once used, it is gone, and a reused or
        // unknown token gives the same error.
        String refreshToken = token().getString("refreshToken");
        assertError(post("/oauth2/refreshToken", ImmutableMap.of("appKey", "other", "refreshToken", refreshToken)), Authentication.INVALID_REFRESH_TOKEN);
        JSONObject pair = body(post("/oauth2/refreshToken", ImmutableMap.of("appKey", APP_KEY, "refreshToken", refreshToken)).expectStatus().isOk());
        // The new access token maps to the same client in the access_token cache.
        assertThat(oauthManager.getClient(pair.getString("accessToken")).getAppKey()).isEqualTo(APP_KEY);
        assertError(post("/oauth2/refreshToken", ImmutableMap.of("appKey", APP_KEY, "refreshToken", refreshToken)), Authentication.INVALID_REFRESH_TOKEN);
        assertError(post("/oauth2/refreshToken", ImmutableMap.of("appKey", APP_KEY, "refreshToken", "unknown")), Authentication.INVALID_REFRESH_TOKEN);
    }

    @Test
    void signatureSignsSortedPairsWithoutNulls() throws Exception {
        // Worked case: n is null and dropped, and the keys sort to a, b, m. The String stays as it
        // is, the double becomes 12.5, and the map becomes JSON with its keys sorted, y before z.
        Map<String, Object> params = new HashMap<>();
        params.put("b", 12.5);
        params.put("a", "x y");
        params.put("m", ImmutableMap.of("z", 1, "y", "2"));
        params.put("n", null);
        assertThat(oauthManager.signatureWithAppSecret("key", params)).isEqualTo(hmac("key", "a=x y&b=12.5&m={\"y\":\"2\",\"z\":1}"));
        // A timestamp signs alike as a number and as a String.
        assertThat(oauthManager.signatureWithAppSecret("key", ImmutableMap.of("t", 1700000000000L)))
                .isEqualTo(oauthManager.signatureWithAppSecret("key", ImmutableMap.of("t", "1700000000000")));
    }

    @Test
    void signedCallReachesTheDownstreamOnce() {
        String accessToken = token().getString("accessToken");
        // orderBody has more fields than the body keeps, so the assertions below show which ones
        // are forwarded and where they go.
        Map<String, Object> body = orderBody();
        Consumer<HttpHeaders> headers = signedHeaders(accessToken, body);
        // The trace-id header name is the default from ResponseProperties.
        WebTestClient.ResponseSpec response = call("/request/order/create", body, headers).expectStatus().isOk()
                .expectHeader().exists("quatatec-trace-id");
        JSONObject received = body(response);
        JSONObject receivedHeaders = received.getJSONObject("headers");
        JSONObject receivedBody = JSON.parseObject(received.getString("body"));

        // The path becomes the API url's path. Only item and amount reach the body; lang arrives
        // as the URL-encoded query and channel as a header, while orderId and undeclared are not
        // in the body.
        assertThat(received.getString("path")).isEqualTo("/orders/create");
        assertThat(received.getString("query")).isEqualTo("lang=en%20GB");
        assertThat(receivedBody).containsOnlyKeys("item", "amount").containsEntry("item", "book");
        assertThat(receivedHeaders.getString("channel")).isEqualTo("web");
        // The downstream sees the provider's appKey rather than the caller's token, and the
        // business id that the gateway attaches.
        assertThat(receivedHeaders.getString("quatatec-appkey")).isEqualTo("provider-app-key");
        assertThat(receivedHeaders.getString("quatatec-request-business-id")).isEqualTo("B1001");
        assertThat(receivedHeaders.getString("quatatec-signature-headers").split(","))
                .containsExactlyInAnyOrder("quatatec-appkey", "quatatec-nonce", "quatatec-timestamp");
        // The signature is rebuilt as the downstream would check it: the body, plus lang in
        // decoded form, plus the three headers listed in quatatec-signature-headers, keyed with
        // the provider's secret.
        Map<String, Object> signed = Maps.newHashMap(receivedBody);
        signed.put("lang", "en GB");
        for (String name : new String[]{"quatatec-appkey", "quatatec-nonce", "quatatec-timestamp"}) {
            signed.put(name, receivedHeaders.getString(name));
        }
        assertThat(receivedHeaders.getString("quatatec-signature"))
                .isEqualTo(oauthManager.signatureWithAppSecret("provider-app-secret", signed));

        // The same consumer sends the same nonce again, so the replayed call is refused.
        assertError(call("/request/order/create", body, headers), Gateway.NONCE_USED);
    }

    @Test
    void gatewayRejectsCallsThatFailACheck() {
        String accessToken = token().getString("accessToken");
        Map<String, Object> body = orderBody();
        // Each required header is removed in turn from an otherwise valid signed set, and is
        // paired with the code that its absence gives.
        ImmutableMap.of("quatatec-timestamp", Gateway.TIMESTAMP_EMPTY, "quatatec-access-token", Gateway.ACCESS_TOKEN_EMPTY,
                "quatatec-nonce", Gateway.NONCE_EMPTY, "quatatec-signature", Gateway.SIGNATURE_EMPTY).forEach((missing, code) ->
                assertError(call("/request/order/create", body, signedHeaders(accessToken, body).andThen(h -> h.remove(missing))), code));
        // A timestamp that is not a number is refused as invalid.
        assertError(call("/request/order/create", body, signedHeaders(accessToken, body).andThen(h -> h.set("quatatec-timestamp", "soon"))),
                Gateway.INVALID_TIMESTAMP);
        // Too old, or too far ahead.
        for (long offset : new long[]{-900_001, 960_000}) {
            // Worked bounds: a timestamp 900,001 ms old (15 minutes and 1 ms) fails, and so does
            // one 960,000 ms (16 minutes) ahead.
            String timestamp = String.valueOf(System.currentTimeMillis() + offset);
            assertError(call("/request/order/create", body, signedHeaders(accessToken, body).andThen(h -> h.set("quatatec-timestamp", timestamp))),
                    Gateway.INVALID_TIMESTAMP);
        }
        // The signature is right for its inputs, but the token is in no cache, so the token check
        // fails.
        assertError(call("/request/order/create", body, signedHeaders("unknown-token", body)), Gateway.INVALID_ACCESS_TOKEN);
        // A body changed after signing.
        assertError(call("/request/order/create", body, signedHeaders(accessToken, ImmutableMap.of("item", "pen"))),
                Gateway.SIGNATURE_DOES_NOT_MATCH);
    }

    @Test
    void skippedServiceChecksOnlyTheTimestamp() {
        // Only the timestamp header is sent; no token, nonce or signature.
        Consumer<HttpHeaders> timestamp = h -> h.set("quatatec-timestamp", String.valueOf(System.currentTimeMillis()));
        JSONObject received = body(call("/request/open/ping", ImmutableMap.of("q", 1), timestamp).expectStatus().isOk());
        // B-OPEN is the business id set for service open in the test properties.
        assertThat(received.getJSONObject("headers").getString("quatatec-request-business-id")).isEqualTo("B-OPEN");
        // "1" is one millisecond after the epoch, far outside the window.
        assertError(call("/request/open/ping", ImmutableMap.of("q", 1), h -> h.set("quatatec-timestamp", "1")), Gateway.INVALID_TIMESTAMP);
    }

    @Test
    void routesFollowTheDatabaseAfterRefresh() {
        Consumer<HttpHeaders> timestamp = h -> h.set("quatatec-timestamp", String.valueOf(System.currentTimeMillis()));
        // pong points at a normal path and bad at a URL that contains a space.
        jdbc.update("insert into openapi_api_info (id, service_id, alias, url) values (101, 100, 'pong', ?), (102, 100, 'bad', ?)",
                downstreamUrl + "/pong", downstreamUrl + "/bad path");
        // Before the refresh, the gateway does not know the new row, so the generic 404 body comes
        // back.
        assertError(call("/request/open/pong", ImmutableMap.of("q", 1), timestamp), CodeMessage.newInstance(404, "Not Found"));
        routeLocator.refresh();
        assertThat(body(call("/request/open/pong", ImmutableMap.of("q", 1), timestamp).expectStatus().isOk()).getString("path"))
                .isEqualTo("/pong");
        // Even after the refresh, the row with the space in its URL gives no working route.
        assertError(call("/request/open/bad", ImmutableMap.of("q", 1), timestamp), CodeMessage.newInstance(404, "Not Found"));
        // ping still routes, so one bad row does not keep the other routes from loading.
        call("/request/open/ping", ImmutableMap.of("q", 1), timestamp).expectStatus().isOk();
    }

    @Test
    void unknownPathIsA404JsonWithTheTraceId() {
        // Unmatched paths are also rendered by GlobalExceptionHandler and still carry the trace-id
        // header.
        client.get().uri("/nowhere").exchange().expectStatus().isNotFound()
                .expectHeader().exists("quatatec-trace-id")
                .expectBody().json("{\"code\":404,\"message\":\"Not Found\"}");
    }

    @Test
    void gatewayCallIsLoggedWithTheTokenMasked(CapturedOutput output) {
        Map<String, Object> body = orderBody();
        // The token is unknown, so the call fails, yet the request is still logged, with only the
        // token's first four characters shown.
        call("/request/order/create", body, signedHeaders("secret-token-1234", body));
        assertThat(output.getOut()).contains("/request/order/create", "\"quatatec-access-token\":\"secr****\"", "\"item\":\"book\"")
                .doesNotContain("secret-token-1234");
    }

    @Test
    void requestManagerRunsTheSameChecks() {
        // The same signed headers are flattened into a plain map so that RequestManager can be
        // called directly.
        String accessToken = token().getString("accessToken");
        Map<String, String> headers = new HashMap<>();
        Consumer<HttpHeaders> signed = signedHeaders(accessToken, orderBody());
        HttpHeaders httpHeaders = new HttpHeaders();
        signed.accept(httpHeaders);
        httpHeaders.forEach((name, values) -> headers.put(name, values.get(0)));

        // The passing call returns null and uses up the nonce, so the identical second call fails
        // with NONCE_USED.
        assertThat(requestManager.request("/request/order/create", "order", "create", headers, orderBody())).isNull();
        assertCode(() -> requestManager.request("/request/order/create", "order", "create", headers, orderBody()), Gateway.NONCE_USED);
        // With an already used nonce, an unknown API alias is still reported as not found, so the
        // API lookup comes before the nonce-reuse check.
        assertCode(() -> requestManager.request("/request/order/none", "order", "none", headers, orderBody()), Gateway.INVALID_API_NOTFOUND);
        // The path is not signed, but the empty body no longer matches, and this fails before the
        // used nonce is noticed.
        assertCode(() -> requestManager.request("/other", "order", "create", headers, new HashMap<>()), Gateway.SIGNATURE_DOES_NOT_MATCH);
        // A timestamp 16 minutes ahead is reported rather than the signature mismatch it also
        // causes, so the timestamp is checked first.
        headers.put("quatatec-timestamp", String.valueOf(System.currentTimeMillis() + 960_000));
        assertCode(() -> requestManager.request("/other", "order", "create", headers, orderBody()), Gateway.INVALID_TIMESTAMP);
        // With the nonce gone, the empty-header check comes before the bad timestamp.
        headers.remove("quatatec-nonce");
        assertCode(() -> requestManager.request("/other", "order", "create", headers, orderBody()), Gateway.NONCE_EMPTY);
    }

    @Test
    void serviceManagerReadsTheTables() {
        // The order service in the seed data has one API, create, whose params include a header
        // param and a query param; an unknown alias gives null.
        assertThat(serviceManager.listService()).extracting("alias").contains("order", "open");
        assertThat(serviceManager.getServiceInfo("order").getAppKey()).isEqualTo("provider-app-key");
        assertThat(serviceManager.listApiInfo("order")).extracting("alias").containsExactly("create");
        assertThat(serviceManager.apiInfo("create").getRequestParams()).extracting("paramName", "requestType").contains(
                tuple("channel", "header"), tuple("lang", "query"));
        assertThat(serviceManager.getServiceInfo("none")).isNull();
    }

    private Map<String, Object> orderBody() {
        // A mutable copy, so keys can be added. orderId and undeclared do not show up in the
        // forwarded body.
        Map<String, Object> body = new HashMap<>(ImmutableMap.of("item", "book", "amount", 12.5, "lang", "en GB", "channel", "web"));
        body.put("orderId", "o-1");
        body.put("undeclared", "dropped");
        return body;
    }

    private Consumer<HttpHeaders> signedHeaders(String accessToken, Map<String, Object> body) {
        // The signed set is the body plus the three gateway headers, all as Strings.
        Map<String, Object> params = new HashMap<>(body);
        params.put("quatatec-timestamp", String.valueOf(System.currentTimeMillis()));
        params.put("quatatec-access-token", accessToken);
        params.put("quatatec-nonce", UUID.randomUUID().toString());
        // Signed with the developer's secret, not the provider's.
        String signature = oauthManager.signatureWithAppSecret(APP_SECRET, params);
        // The values are fixed when the consumer is made, so applying it twice sends the same
        // nonce and timestamp; the replay checks rely on this.
        return h -> {
            for (String name : new String[]{"quatatec-timestamp", "quatatec-access-token", "quatatec-nonce"}) {
                h.set(name, (String) params.get(name));
            }
            h.set("quatatec-signature", signature);
        };
    }

    private JSONObject token() {
        return body(post("/oauth2/accessToken", ImmutableMap.of("appKey", APP_KEY, "appSecret", APP_SECRET)).expectStatus().isOk());
    }

    // A no-op header consumer sends the request without any gateway headers.
    private WebTestClient.ResponseSpec post(String path, Object body) {
        return call(path, body, h -> { });
    }

    private WebTestClient.ResponseSpec call(String path, Object body, Consumer<HttpHeaders> headers) {
        return client.post().uri(path).headers(headers).bodyValue(body).exchange();
    }

    private static JSONObject body(WebTestClient.ResponseSpec response) {
        // The body is read as text and then parsed, so both error bodies and downstream reports
        // can be inspected as JSON.
        return JSON.parseObject(response.expectBody(String.class).returnResult().getResponseBody());
    }

    private static void assertError(WebTestClient.ResponseSpec response, CodeMessage codeMessage) {
        // Status and body must both match the CodeMessage, for example 400 with code 400 and
        // message Invalid.RefreshToken.
        assertThat(body(response.expectStatus().isEqualTo(codeMessage.getCode())))
                .isEqualTo(ImmutableMap.of("code", codeMessage.getCode(), "message", codeMessage.getMessage()));
    }

    private static void assertCode(Runnable call, CodeMessage codeMessage) {
        // CodeMessage is a value class, so this compares both code and message.
        assertThatThrownBy(call::run).isInstanceOfSatisfying(OpenApiException.class,
                e -> assertThat(e.getCodeMessage()).isEqualTo(codeMessage));
    }

    // A separate HMAC-SHA256 built on the JDK, in lowercase hex, to check the Guava-based
    // signature against.
    private static String hmac(String key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            // %02x keeps leading zeros, so each byte becomes exactly two characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
