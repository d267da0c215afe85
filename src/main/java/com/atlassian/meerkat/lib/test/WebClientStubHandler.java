/*
 * Binds the generic stub library to this client's request and response types. bind wraps a status
 * and payload function in a MockResponseSupplier, and unapply hands back the request itself, since
 * MockWebClientRequest already implements Request.
 */
package com.atlassian.meerkat.lib.test;

import com.atlassian.ta.stub.core.Request;
import com.atlassian.ta.stub.core.StubHandler;
import com.atlassian.ta.stub.core.dsl.builder.BuilderDslSupport;

import java.util.function.Function;

public class WebClientStubHandler extends
        StubHandler<MockWebClientRequest, MockWebClientResponse>
        implements BuilderDslSupport<MockWebClientRequest, MockWebClientResponse> {

    @Override
    public Function<? super MockWebClientRequest, ? extends MockWebClientResponse> bind(
            final int status,
            final Function<? super MockWebClientRequest, ?> payloadSupplier) {
        return new MockResponseSupplier(status, payloadSupplier);
    }

    @Override
    public Request unapply(final MockWebClientRequest mockWebClientRequest) {
        return mockWebClientRequest;
    }
}
