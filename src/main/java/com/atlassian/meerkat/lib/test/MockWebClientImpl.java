/*
 * Implements the test WebClient by routing each request to a WebClientStubHandler instead of the
 * network. Every verb method starts a new DefaultRequestBodyUriSpec that records method, URI and
 * headers. Then retrieve or exchange builds a MockWebClientRequest, asks the handler for a
 * MockWebClientResponse and wraps it in a MockClientResponse. The handler runs at once when
 * retrieve or exchange is called, not when the returned publisher is subscribed, so stubs must be
 * registered before that call.
 */
package com.atlassian.meerkat.lib.test;

import com.atlassian.meerkat.lib.ClientResponse;
import com.atlassian.meerkat.lib.WebClient;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.reactivestreams.Publisher;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.annotation.Nullable;

public class MockWebClientImpl implements WebTestClient {

    /**
     * Shared by every spec this client creates; the inner spec class reaches it through the
     * enclosing instance.
     */
    private final WebClientStubHandler handler;

    public MockWebClientImpl(final WebClientStubHandler handler) {
        this.handler = handler;
    }

    @Override
    public RequestHeadersUriSpec<?> get() {
        // Every method shares one spec type.
        return methodInternal(HttpMethod.GET);
    }

    @Override
    public RequestHeadersUriSpec<?> head() {
        return methodInternal(HttpMethod.HEAD);
    }

    @Override
    public RequestBodyUriSpec post() {
        return methodInternal(HttpMethod.POST);
    }

    @Override
    public RequestBodyUriSpec put() {
        return methodInternal(HttpMethod.PUT);
    }

    @Override
    public RequestBodyUriSpec patch() {
        return methodInternal(HttpMethod.PATCH);
    }

    @Override
    public RequestHeadersUriSpec<?> delete() {
        return methodInternal(HttpMethod.DELETE);
    }

    @Override
    public RequestHeadersUriSpec<?> options() {
        return methodInternal(HttpMethod.OPTIONS);
    }

    @Override
    public RequestBodyUriSpec method(final HttpMethod method) {
        return methodInternal(method);
    }

    /**
     * A fresh spec per call, so headers or URI from one request do not carry into the next.
     */
    private RequestBodyUriSpec methodInternal(final HttpMethod httpMethod) {
        return new DefaultRequestBodyUriSpec(httpMethod);
    }

    /**
     * Setters store into fields and return this same spec, so one chain of calls builds one
     * request.
     */
    private class DefaultRequestBodyUriSpec implements RequestBodyUriSpec {

        private final HttpMethod httpMethod;

        @Nullable
        private URI uri;

        /**
         * Keyed by header name; values keep their original types, such as MediaType, Charset or
         * Long, rather than being rendered as strings.
         */
        @Nullable
        private Map<String, List<Object>> headers = new HashMap<>();

        DefaultRequestBodyUriSpec(final HttpMethod httpMethod) {
            this.httpMethod = httpMethod;
        }

        /**
         * A later uri call replaces the stored URI.
         */
        @Override
        public RequestBodySpec uri(final URI uri) {
            this.uri = uri;
            return this;
        }

        @Override
        public RequestBodySpec uri(final String uri, final Object... uriVariables) {
            // The template is parsed into path and query and variables expand in order, e.g.
            // "/users/{id}?a={a}" with 7 and 1 gives "/users/7?a=1".
            return uri(UriComponentsBuilder.fromUriString(uri)
                    .buildAndExpand(uriVariables)
                    .toUri());
        }

        @Override
        public RequestBodySpec uri(final String uri, final Map<String, ?> uriVariables) {
            // Variables are matched by name, e.g. "/users/{id}" with {id=7} gives "/users/7".
            return uri(UriComponentsBuilder.fromUriString(uri)
                    .buildAndExpand(uriVariables)
                    .toUri());
        }

        @Override
        public RequestBodySpec accept(final MediaType... acceptableMediaTypes) {
            headers.put("Accept", Arrays.asList(acceptableMediaTypes));
            return this;
        }

        @Override
        public RequestBodySpec acceptCharset(final Charset... acceptableCharsets) {
            headers.put("Accept-Charset", Arrays.asList(acceptableCharsets));
            return this;
        }

        @Override
        public RequestBodySpec header(
                final String headerName,
                final String... headerValues) {
            // Map.put replaces values already stored under the same name, so repeated calls keep
            // only the last set; names match case-sensitively, so "accept" and the "Accept" set by
            // accept() are separate entries.
            headers.put(headerName, Arrays.asList(headerValues));
            return this;
        }

        @Override
        public ResponseSpec retrieve() {
            // Each call to retrieve or exchange asks the handler again, so each gets a fresh stub
            // lookup.
            return new DefaultResponseSpec(new MockClientResponse(exchangeInternal()));
        }

        @Override
        public Mono<ClientResponse> exchange() {
            return Mono.just(new MockClientResponse(exchangeInternal()));
        }

        private MockWebClientResponse exchangeInternal() {
            MockWebClientRequest request = new MockWebClientRequest(httpMethod.name(), uri);
            // The request holds this same map, not a copy, so header calls made on the spec
            // afterwards still show in it.
            request.setHeaders(headers);
            return MockWebClientImpl.this.handler.handle(request);
        }

        @Override
        public RequestBodySpec contentLength(final long contentLength) {
            // Stored as a boxed Long in a one-element list.
            headers.put("Content-Length", Arrays.asList(contentLength));
            return this;
        }

        @Override
        public RequestBodySpec contentType(final MediaType contentType) {
            headers.put("Content-Type", Arrays.asList(contentType));
            return this;
        }

        @Override
        public <T, P extends Publisher<T>> RequestHeadersSpec<?> body(final P publisher,
                                                                      final Class<T> elementClass) {
            return this;
        }
    }


    /**
     * Both body methods delegate, so their empty and error rules are those of MockClientResponse.
     */
    private static class DefaultResponseSpec implements ResponseSpec {

        private final MockClientResponse response;

        DefaultResponseSpec(final MockClientResponse response) {
            this.response = response;
        }

        @Override
        public <T> Mono<T> bodyToMono(final Class<T> bodyType) {
            return response.bodyToMono(bodyType);
        }

        @Override
        public <T> Flux<T> bodyToFlux(final Class<T> elementType) {
            return response.bodyToFlux(elementType);
        }
    }
}
