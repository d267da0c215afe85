/*
 * Turns a stub's payload function into a response function: each request goes to the payload
 * function, and its result becomes a MockWebClientResponse with the configured status and the
 * result serialized as JSON.
 */
package com.atlassian.meerkat.lib.test;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.guava.GuavaModule;

import java.util.function.Function;

public class MockResponseSupplier implements Function<MockWebClientRequest,
        MockWebClientResponse> {

    private final ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new GuavaModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final int status;
    private final Function<? super MockWebClientRequest, ?> entitySupplier;

    MockResponseSupplier(final int status,
                         final Function<? super MockWebClientRequest, ?> entitySupplier) {
        this.status = status;
        this.entitySupplier = entitySupplier;
    }

    @Override
    public MockWebClientResponse apply(final MockWebClientRequest request) {
        Object response = entitySupplier.apply(request);
        // A payload that is already a response passes through unchanged, so its own status and
        // headers win over the configured status.
        if (response instanceof MockWebClientResponse) {
            return (MockWebClientResponse) response;
        }
        return toClientResponse(response);
    }

    /**
     * Headers are never set here, so MockClientResponse.headers() returns null for these
     * responses. A null or unserializable payload gets the empty entity, which MockClientResponse
     * turns into an empty body.
     */
    private MockWebClientResponse toClientResponse(final Object response) {
        MockWebClientResponse mockWebClientResponse = new MockWebClientResponse(status);
        if (null == response) {
            mockWebClientResponse.setEntity("");
        } else {
            try {
                mockWebClientResponse.setEntity(objectMapper.writeValueAsString(response));
            } catch (
                    JsonProcessingException e) {
                mockWebClientResponse.setEntity("");
            }
        }

        return mockWebClientResponse;
    }
}
