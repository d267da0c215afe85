/*
 * Adapts a stubbed MockWebClientResponse to the library's ClientResponse interface, so code under
 * test reads status, headers and body as it would from a real call. Status maps through
 * HttpStatus, and headers come through one lazily built view that reads the wrapped map live.
 * Bodies are parsed from the JSON entity text by a private ObjectMapper into Reactor Mono or Flux
 * values. An entity that fails to parse becomes an empty publisher when it is the empty string and
 * an error otherwise.
 */
package com.atlassian.meerkat.lib.test;

import com.atlassian.meerkat.lib.ClientResponse;
import com.atlassian.meerkat.lib.utils.BodyExtractor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.google.common.collect.ImmutableList;

import io.netty.handler.codec.http.HttpHeaderNames;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;

import org.springframework.http.HttpStatus;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class MockClientResponse implements ClientResponse {

    /**
     * The wrapped stub response; every accessor reads from it on each call, so later changes to it
     * show through.
     */
    private MockWebClientResponse response;
    private Headers headers;
    /**
     * The Guava module lets Guava collection types in target classes be bound, and JSON fields the
     * target class lacks are ignored instead of failing the parse.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new GuavaModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);


    public MockClientResponse(MockWebClientResponse response) {
        this.response = response;
    }

    @Override
    public HttpStatus statusCode() {
        // HttpStatus.valueOf throws IllegalArgumentException for a code with no matching constant,
        // e.g. 299.
        return HttpStatus.valueOf(response.getStatus());
    }

    @Override
    public Headers headers() {
        // A response whose header map was never set, as with MockResponseSupplier's output, gives
        // null here rather than an empty view.
        if (null == response.getHeaders()) {
            return null;
        }
        // The view is built once and cached; it holds no copied values, so each call re-reads the
        // map.
        if (null == headers) {
            headers = new Headers() {

                @Override
                public OptionalLong contentLength() {
                    try {
                        // A missing header passes null to parseLong, which throws
                        // NumberFormatException just as non-numeric text does, so both give empty;
                        // "12" gives 12.
                        return OptionalLong.of(Long.parseLong(response.getHeaders()
                                .get(HttpHeaderNames.CONTENT_LENGTH.toString())));
                    } catch (NumberFormatException e) {
                        return OptionalLong.empty();
                    }
                }

                @Override
                public Optional<MediaType> contentType() {
                    try {
                        return Optional.ofNullable(
                                MediaType.valueOf(response.getHeaders()
                                                .get(HttpHeaderNames.CONTENT_TYPE.toString())));
                    } catch (InvalidMediaTypeException ex) {
                        return Optional.empty();
                    }
                }

                @Override
                public List<String> header(String headerName) {
                    // The map holds one string per name, so the list has at most one element; an
                    // absent name gives an empty list.
                    return response.getHeaders().get(headerName) == null ? ImmutableList.of() :
                            ImmutableList.of(response.getHeaders().get(headerName));
                }
            };
        }
        return headers;
    }

    @Override
    public String body(BodyExtractor extractor) {
        return response.getEntity();
    }

    @Override
    public <T> Mono<T> bodyToMono(Class<T> elementClass) {
        // Void targets give empty without reading the entity.
        if (Void.class.isAssignableFrom(elementClass)) {
            return Mono.empty();
        }
        try {
            return Mono.just(objectMapper.readValue(response.getEntity(), elementClass));
        } catch (IOException e) {
            // Jackson reports the empty entity, which MockResponseSupplier writes for a null or
            // unserializable payload, as an IOException, so it maps to an empty Mono; other bad
            // JSON becomes an error signal.
            return response.getEntity().isEmpty() ? Mono.empty() : Mono.error(e);
        }
    }

    @Override
    public <T> Flux<T> bodyToFlux(Class<T> elementClass) {
        if (Void.class.isAssignableFrom(elementClass)) {
            return Flux.empty();
        }
        // A JSON array gives one item per element, any other entity a single item.
        try {
            // The entity is parsed twice: once as a tree to test its shape, then again into the
            // target type.
            if (objectMapper.readTree(response.getEntity()).isArray()) {
                return Flux.fromIterable(objectMapper.readerForListOf(elementClass)
                        .<List<T>>readValue(response.getEntity()));
            }
            return Flux.just(objectMapper.readValue(response.getEntity(), elementClass));
        } catch (IOException e) {
            return response.getEntity().isEmpty() ? Flux.empty() : Flux.error(e);
        }
    }
}
