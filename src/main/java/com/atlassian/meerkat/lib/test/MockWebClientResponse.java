/*
 * Plain mutable holder for a stub response's status code, JSON entity text and single-valued
 * header map. Entity and headers start null; setters return this so they can be chained after
 * construction.
 */
package com.atlassian.meerkat.lib.test;

import java.util.Map;

public class MockWebClientResponse {

    private int status;
    private String entity;
    private Map<String, String> headers;

    public MockWebClientResponse(final int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public String getEntity() {
        return entity;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public MockWebClientResponse setEntity(final String entity) {
        this.entity = entity;
        return this;
    }

    public MockWebClientResponse setHeaders(final Map<String, String> headers) {
        this.headers = headers;
        return this;
    }
}
