/*
 * Stand-in for the stub library's StubHandler, which can't be had here; written from its callers
 * in this project (see README).
 */
package com.atlassian.ta.stub.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Keeps stubs in the order added and answers a request with the first one that matches it.
 */
public class StubHandler<Req, Resp> {

    private final List<Stub<Req, Resp>> stubs = new ArrayList<>();

    public void addStub(final Predicate<? super Req> matcher,
                        final Function<? super Req, ? extends Resp> responder) {
        stubs.add(new Stub<>(matcher, responder));
    }

    public Resp handle(final Req request) {
        for (Stub<Req, Resp> stub : stubs) {
            if (stub.matcher.test(request)) {
                return stub.responder.apply(request);
            }
        }
        throw new IllegalStateException("No stub matches the request");
    }

    private record Stub<Req, Resp>(Predicate<? super Req> matcher,
                                   Function<? super Req, ? extends Resp> responder) {
    }
}
