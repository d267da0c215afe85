/*
 * Declares a fluent request builder. A verb method opens a spec, uri(...) fixes the target, header
 * setters return the same spec type, and retrieve() or exchange() ends the chain. Only post, put,
 * patch and method(...) return RequestBodyUriSpec, so content headers and a body publisher are not
 * offered after get, head, delete or options.
 */
package com.atlassian.meerkat.lib;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.Map;

import org.reactivestreams.Publisher;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Sends HTTP requests: pick a method, set the uri and headers, then retrieve() or exchange().
 */
public interface WebClient {

    RequestHeadersUriSpec<?> get();

    RequestHeadersUriSpec<?> head();

    RequestBodyUriSpec post();

    RequestBodyUriSpec put();

    RequestBodyUriSpec patch();

    RequestHeadersUriSpec<?> delete();

    RequestHeadersUriSpec<?> options();

    RequestBodyUriSpec method(HttpMethod method);

    /**
     * S is the concrete spec type, so accept, acceptCharset and header chain without casts and
     * keep body methods visible on a RequestBodySpec.
     */
    interface RequestHeadersSpec<S extends RequestHeadersSpec<S>> {

        S accept(MediaType... acceptableMediaTypes);

        S acceptCharset(Charset... acceptableCharsets);

        S header(String headerName, String... headerValues);

        /**
         * retrieve() only decodes the body, while exchange() also exposes the status and headers.
         */
        ResponseSpec retrieve();

        Mono<ClientResponse> exchange();
    }

    interface RequestHeadersUriSpec<S extends RequestHeadersSpec<S>>
            extends RequestHeadersSpec<S> {

        S uri(URI uri);

        /**
         * The tests show positional filling: "/users/{id}?active={a}" with 9 and true gives path
         * /users/9 and query active=true.
         */
        S uri(String uri, Object... uriVariables);

        S uri(String uri, Map<String, ?> uriVariables);
    }

    interface RequestBodySpec extends RequestHeadersSpec<RequestBodySpec> {

        RequestBodySpec contentLength(long contentLength);

        RequestBodySpec contentType(MediaType contentType);

        <T, P extends Publisher<T>> RequestHeadersSpec<?> body(P publisher, Class<T> elementClass);
    }

    /**
     * Binding S to RequestBodySpec means uri(...) after post() still offers contentType and body.
     */
    interface RequestBodyUriSpec extends RequestBodySpec, RequestHeadersUriSpec<RequestBodySpec> {
    }

    interface ResponseSpec {

        <T> Mono<T> bodyToMono(Class<T> elementClass);

        <T> Flux<T> bodyToFlux(Class<T> elementClass);
    }
}
