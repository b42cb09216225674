/*
 * Spring Cloud Gateway filter factory that turns an incoming POST into the request a downstream
 * service expects. The route id names the service and API, and GatewayManager looks them up. The
 * cached JSON body is then split into headers, query parameters and body fields, following each
 * configured parameter's request type. The result is signed again with the downstream app key and
 * secret through OauthManager. The new body is written into a CachedBodyOutputMessage, and a
 * decorated request carrying the new URI, headers and body is passed down the chain.
 */
package com.quatatec.openapi.gateway2.filter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.MapDeserializer;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.quatatec.openapi.business.modules.cache.vo.ServiceApiParamsVO;
import com.quatatec.openapi.business.modules.cache.vo.ServiceApiVO;
import com.quatatec.openapi.common.exception.OpenApiException;
import com.quatatec.openapi.common.response.CodeMessage;
import com.quatatec.openapi.gateway2.module.cache.GatewayManager;
import com.quatatec.openapi.gateway2.module.request.vo.RequestVO;
import com.quatatec.openapi.gateway2.module.token.service.OauthManager;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;
import org.springframework.cloud.gateway.filter.factory.rewrite.CachedBodyOutputMessage;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.support.BodyInserterContext;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpRequestDecorator;
import org.springframework.util.CollectionUtils;
import org.springframework.web.reactive.function.BodyInserter;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@SuppressWarnings("Duplicates")
public class ModifyRequestGatewayFilterFactory extends AbstractGatewayFilterFactory<Object> {

    private static final Logger log = LoggerFactory.getLogger(ModifyRequestGatewayFilterFactory.class);

    @Autowired
    GatewayManager gatewayManager;

    @Autowired
    OauthManager oauthManager;

    public ModifyRequestGatewayFilterFactory() {
    }


    /**
     * Parser config whose Map deserializer builds a TreeMap, so objects parsed with it keep their
     * keys in sorted order.
     */
    static final ParserConfig JSON_CONFIG = new ParserConfig();

    static {
        JSON_CONFIG.getDeserializers().put(Map.class, new MapDeserializer() {
            @Override
            public Map<Object, Object> createMap(Type type) {
                return new TreeMap<>();
            }
        });
    }


    @Override
    public GatewayFilter apply(Object config) {

        return (exchange, chain) -> {

            // Only POST is accepted; any other method ends the exchange with a client error before
            // the route is read.
            if (!exchange.getRequest().getMethod().equals(HttpMethod.POST)) {
                throw OpenApiException.newInstance(CodeMessage.newClientInstance("不支持的请求方式"));
            }

            Route route = exchange.getAttribute(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR);
            String routeId = route.getId();
            // Route ids must have the form service::api, e.g. "order::create" gives serviceAlias
            // "order" and apiAlias "create"; any other number of parts is a server error.
            String[] split = routeId.split("::");
            if (split.length != 2) {
                throw OpenApiException.newInstance(CodeMessage.newServerInstance("RouteID.Error"));
            }
            String serviceAlias = split[0];
            String apiAlias = split[1];

            //验证服务接口
            ServiceApiVO serviceApiVO = checkServiceApi(serviceAlias, apiAlias);

            //build request
            //如果不使用alibaba json会丢失精度
            Map<String, Object> cachedRequestBodyObject = exchange.getAttribute("cachedRequestBodyObject");
            // The cached body is serialized again with sorted map fields and parsed back with
            // fastjson, so numbers keep full precision and nested objects come back as TreeMaps.
            String requestBody = JSON.toJSONString(cachedRequestBodyObject, SerializerFeature.MapSortField);

            JSONObject jsonObject = JSON.parseObject(requestBody, JSONObject.class, JSON_CONFIG, Feature.CustomMapDeserializer);

            //使用已校验参数的服务api，重组请求
            RequestVO requestVO = buildRequestParams(serviceApiVO.getRequestParams(), jsonObject);

            //二次签名
            secondSignature(requestVO, serviceApiVO.getAppKey(), serviceApiVO.getAppSecret(), exchange.getAttribute("business_id"));

            //headers
            HttpHeaders headers = new HttpHeaders();
            // Incoming headers are copied first so that the mapped and signature headers from
            // requestVO replace any with the same name; Content-Length is dropped because the
            // rewritten body has a different size.
            headers.putAll(exchange.getRequest().getHeaders());
            headers.putAll(requestVO.getHeadersMap());
            headers.remove(HttpHeaders.CONTENT_LENGTH);

            //query: the params of the other request types, as signed above
            UriComponentsBuilder query = UriComponentsBuilder.fromUri(exchange.getRequest().getURI()).replaceQuery(null);
            // The incoming query string is discarded and rebuilt only from the mapped params; null
            // values are skipped, strings are used as they are, and other values become sorted
            // JSON, all percent-encoded in UTF-8.
            Maps.filterValues(requestVO.getParamsMap(), Objects::nonNull).forEach((key, val) -> query.queryParam(UriUtils.encode(key, StandardCharsets.UTF_8),
                    UriUtils.encode(val instanceof String ? (String) val : JSON.toJSONString(val, SerializerFeature.MapSortField), StandardCharsets.UTF_8)));
            // build(true) marks the components as already encoded, so the values encoded above are
            // not encoded a second time.
            ServerWebExchange queried = exchange.mutate().request(r -> r.uri(query.build(true).toUri())).build();

            //body
            BodyInserter bodyInserter = BodyInserters.fromObject(requestVO.getBodyMap());

            // The body inserter writes into this message, which buffers the new body and may set
            // the content type on the shared headers.
            CachedBodyOutputMessage outputMessage = new CachedBodyOutputMessage(exchange, headers);
            //the new content type will be computed by bodyInserter
            //and then set in the request decorator
            return bodyInserter.insert(outputMessage, new BodyInserterContext())
                    .then(Mono.defer(() -> {
                        // Deferred so the decorator is built only after the body has been fully
                        // inserted into outputMessage.
                        ServerHttpRequest decorator = decorate(queried, headers, outputMessage);
                        return chain.filter(queried.mutate().request(decorator).build());
                    }));

        };
    }


    private ServiceApiVO checkServiceApi(String serviceAlias, String apiAlias) {
        return gatewayManager.getServiceApi(serviceAlias, apiAlias);
    }


    /**
     * Routes each configured parameter by its request type. Header values become single-element
     * lists via String.valueOf, so a missing value is sent as "null". Body keeps the raw value,
     * path parameters are dropped, and every other type goes to the query params. Keys absent from
     * the body still get an entry.
     */
    private RequestVO buildRequestParams(List<ServiceApiParamsVO> requestParams, Map<String, Object> body) {
        RequestVO vo = new RequestVO();
        if (!CollectionUtils.isEmpty(requestParams)) {
            for (ServiceApiParamsVO params : requestParams) {
                String key = params.getParamName();
                Object val = body.get(key);
                switch (params.getRequestType()) {
                    case "header": {
                        vo.getHeadersMap().put(key, Lists.newArrayList(String.valueOf(val)));
                        break;
                    }
                    case "body": {
                        vo.getBodyMap().put(key, val);
                        break;
                    }
                    case "path": {
                        break;
                    }
                    default: {
                        vo.getParamsMap().put(key, val);
                        break;
                    }
                }
            }
        }
        return vo;
    }


    /**
     * 使用下游的appKey/appSecret对params、body及签名头重新签名，
     * 并把签名相关的头写入requestVO的headers。
     *
     * @param requestVO
     * @param providerAppKey 下游ClientId
     * @param providerAppSecret 下游ClientSecret
     * @param requestBusinessId 上游businessId
     */
    private void secondSignature(RequestVO requestVO, String providerAppKey, String providerAppSecret, Object requestBusinessId) {

        Map<String, Object> signatureHeadersMap = Maps.newHashMap();

        // A fresh eight-letter nonce and a millisecond timestamp on each call make every signature
        // differ, even for identical requests.
        String nonce = RandomStringUtils.randomAlphabetic(8);
        String timestamp = String.valueOf(System.currentTimeMillis());

        signatureHeadersMap.put("quatatec-nonce", nonce);
        signatureHeadersMap.put("quatatec-timestamp", timestamp);
        signatureHeadersMap.put("quatatec-appkey", providerAppKey);

        // Merge order matters: body fields overwrite query params, and the signature headers
        // overwrite both when names collide, e.g. a body field named quatatec-nonce is replaced by
        // the generated nonce before signing.
        Map<String, Object> params = Maps.newHashMap();
        params.putAll(requestVO.getParamsMap());
        params.putAll(requestVO.getBodyMap());
        params.putAll(signatureHeadersMap);

        //加密
        String signatureWithAppSecret = oauthManager.signatureWithAppSecret(providerAppSecret, params);

        Map<String, List<String>> headersMap = Maps.newHashMap();
        headersMap.put("quatatec-nonce", Lists.newArrayList(nonce));
        headersMap.put("quatatec-timestamp", Lists.newArrayList(timestamp));
        headersMap.put("quatatec-appkey", Lists.newArrayList(providerAppKey));
        // Names of the signed headers, joined with commas from signatureHeaders.
        headersMap.put("quatatec-signature-headers", Lists.newArrayList(signatureHeadersValue));
        //增加业务标识:businessId
        headersMap.put("quatatec-request-business-id", Lists.newArrayList(String.valueOf(requestBusinessId)));

        headersMap.put("quatatec-signature", Lists.newArrayList(signatureWithAppSecret));

        // Merged last, so these headers replace any mapped header params with the same name.
        requestVO.getHeadersMap().putAll(headersMap);

    }




    /**
     * Wraps the request so that downstream reads see the rebuilt headers and the buffered body
     * instead of the original ones.
     */
    ServerHttpRequestDecorator decorate(ServerWebExchange exchange, HttpHeaders headers, CachedBodyOutputMessage outputMessage) {
        return new ServerHttpRequestDecorator(exchange.getRequest()) {
            @Override
            public HttpHeaders getHeaders() {
                long contentLength = headers.getContentLength();
                // Content-Length was removed earlier, so the length is unknown (-1) and chunked
                // transfer encoding is set; repeating this on each call is harmless because set
                // replaces the value.
                if (contentLength <= 0) {
                    headers.set(HttpHeaders.TRANSFER_ENCODING, "chunked");
                }
                return headers;
            }

            @Override
            public Flux<DataBuffer> getBody() {
                return outputMessage.getBody();
            }
        };
    }


    /**
     * Comma-joined names of the headers covered by the signature, built once at class load from
     * the set below.
     */
    static String signatureHeadersValue;

    static Set<String> signatureHeaders;

    static {
        signatureHeaders = Sets.newHashSet("quatatec-appkey", "quatatec-timestamp", "quatatec-nonce");
        signatureHeadersValue = Joiner.on(',').join(signatureHeaders);
    }


}
