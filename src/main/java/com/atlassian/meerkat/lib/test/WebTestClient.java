/*
 * Test variant of WebClient whose builder takes a stub handler and yields a client that answers
 * from it.
 */
package com.atlassian.meerkat.lib.test;

import com.atlassian.meerkat.lib.WebClient;

public interface WebTestClient extends WebClient {

    static WebTestClient.Builder builder() {
        return new MockWebClientBuilder();
    }

    interface Builder {

        Builder stubHandler(
                WebClientStubHandler handler
        );

        WebTestClient build();
    }
}
