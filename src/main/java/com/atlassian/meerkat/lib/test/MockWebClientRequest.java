/*
 * Carries one request from the test WebClient to the stub matcher, exposing method name, path,
 * parsed query and headers through the stub library's Request interface. Method and URI are fixed
 * at construction; headers are attached afterwards by setHeaders.
 */
package com.atlassian.meerkat.lib.test;

import com.atlassian.ta.stub.core.Request;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class MockWebClientRequest implements Request {

    private Map<String, List<Object>> headers;
    private String method;
    private URI uri;

    public MockWebClientRequest(final String method, final URI uri) {
        this.method = method;
        this.uri = uri;
    }

    /**
     * Stores the caller's map without copying; until called, getHeaders returns null.
     */
    public MockWebClientRequest setHeaders(
            final Map<String, List<Object>> headers) {
        this.headers = headers;
        return this;
    }

    @Override
    public String getMethod() {
        return method;
    }

    /**
     * URI.getPath returns the decoded path, e.g. "/a%20b" gives "/a b"; uri must be non-null here
     * and in getQuery.
     */
    @Override
    public String getPath() {
        return uri.getPath();
    }

    /**
     * URI.getQuery decodes before the split, so "a=x%26y" becomes "a=x&y" and gives {a=x, y=}.
     */
    @Override
    public Map<String, String> getQuery() {
        // Each "&" part splits at its first '=', e.g. "a=1&b=x=y" gives {a=1, b=x=y}. A part
        // without '=' gives an empty value, and a repeated key keeps its first value.
        return Optional.ofNullable(uri.getQuery())
                .map(query ->
                        Arrays.stream(query.split("&"))
                                .map(param -> param.split("=", 2))
                                .collect(Collectors.toMap(
                                        parts -> parts[0],
                                        parts -> parts.length > 1 ? parts[1] : "",
                                        (first, later) -> first
                )))
                .orElse(Collections.emptyMap());
    }

    @Override
    public Map<String, List<Object>> getHeaders() {
        return this.headers;
    }
}
