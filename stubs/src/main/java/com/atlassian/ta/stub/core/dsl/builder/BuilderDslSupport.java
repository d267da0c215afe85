/*
 * Stand-in for the stub library's BuilderDslSupport, which can't be had here; written from its
 * callers in this project (see README).
 */
package com.atlassian.ta.stub.core.dsl.builder;

import com.atlassian.ta.stub.core.Request;

import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The stub DSL: a handler says how to bind a payload to a reply and how to expose a request for
 * matching, and callers register stubs with stub(...).
 */
public interface BuilderDslSupport<Req, Resp> {

    Function<? super Req, ? extends Resp> bind(int status,
                                               Function<? super Req, ?> payloadSupplier);

    Request unapply(Req request);

    void addStub(Predicate<? super Req> matcher, Function<? super Req, ? extends Resp> responder);

    default void stub(final Predicate<? super Request> matcher, final int status,
                      final Function<? super Req, ?> payloadSupplier) {
        addStub(request -> matcher.test(unapply(request)), bind(status, payloadSupplier));
    }
}
