/*
 * Collects a stub handler and builds a MockWebClientImpl over it; build can be repeated, each
 * client sharing the handler last set, or null if none was.
 */
package com.atlassian.meerkat.lib.test;

public class MockWebClientBuilder implements WebTestClient.Builder {

    private WebClientStubHandler stubHandler;

    @Override
    public WebTestClient.Builder stubHandler(final WebClientStubHandler stubHandler) {
        this.stubHandler = stubHandler;
        return this;
    }

    @Override
    public WebTestClient build() {
        return new MockWebClientImpl(this.stubHandler);
    }
}
