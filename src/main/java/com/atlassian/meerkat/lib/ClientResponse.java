/*
 * Defines the read side of a reply: its status, its headers, and a body that can be read either as
 * raw text or decoded into a Mono of one value or a Flux of values.
 */
package com.atlassian.meerkat.lib;

import com.atlassian.meerkat.lib.utils.BodyExtractor;

import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * A reply as WebClient.RequestHeadersSpec.exchange() hands it back.
 */
public interface ClientResponse {

    HttpStatus statusCode();

    Headers headers();

    /**
     * The tests pass null here and get the raw entity text back, or an empty string when there is
     * no payload.
     */
    String body(BodyExtractor extractor);

    <T> Mono<T> bodyToMono(Class<T> elementClass);

    <T> Flux<T> bodyToFlux(Class<T> elementClass);

    interface Headers {

        OptionalLong contentLength();

        Optional<MediaType> contentType();

        /**
         * The tests expect an empty list, not null, for a header that is absent.
         */
        List<String> header(String headerName);
    }
}
