/*
 * Exercises the stub-backed WebTestClient from building a request to reading its reply. JUnit
 * creates a new instance for each test, so each test registers its matchers on a fresh handler
 * that the client field was built from. Stubs added earlier are tried first, so catch-all stubs go
 * last. The tests cover how verbs, uri templates, query strings and header setters reach the
 * matcher. They also cover how payloads are serialized and decoded, how a ready response keeps its
 * own status and headers, and how an unmatched request fails.
 */
package com.atlassian.meerkat.lib.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.meerkat.lib.ClientResponse;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;

import reactor.core.publisher.Mono;

class WebTestClientTest {

    /**
     * Target for JSON decoding; the tests show the keys id and name map onto its components.
     */
    record User(int id, String name) {
    }

    private final WebClientStubHandler handler = new WebClientStubHandler();
    /**
     * Built from the handler field above, so stubs added inside a test apply to this client.
     */
    private final WebTestClient client = WebTestClient.builder().stubHandler(handler).build();

    @Test
    void builderWiresTheClientToTheHandler() {
        // A catch-all matcher, so the only thing checked is that the built client reaches this
        // handler.
        handler.stub(request -> true, 200, request -> new User(1, "ann"));

        assertInstanceOf(MockWebClientImpl.class, client);
        assertEquals(new User(1, "ann"),
                client.get().uri("/any").retrieve().bodyToMono(User.class).block());
    }

    @Test
    void stubsMatchOnMethodPathQueryAndHeadersInOrder() {
        // Header values reach the matcher as lists, so a single value is compared as List.of("t").
        handler.stub(request -> request.getMethod().equals("GET")
                && request.getPath().equals("/search")
                && "x".equals(request.getQuery().get("q"))
                && List.of("t").equals(request.getHeaders().get("X-Team")), 202, request -> "hit");
        // Added second, this acts as the fallback: q=y fails the first matcher's query check and
        // falls through to 404.
        handler.stub(request -> true, 404, request -> "miss");

        ClientResponse hit = client.get().uri(URI.create("/search?q=x")).header("X-Team", "t")
                .exchange().block();
        assertEquals(HttpStatus.ACCEPTED, hit.statusCode());
        // The string payload comes back JSON-encoded with its quotes, showing that payloads are
        // serialized, not passed through.
        assertEquals("\"hit\"", hit.body(null));
        ClientResponse miss = client.get().uri(URI.create("/search?q=y")).header("X-Team", "t")
                .exchange().block();
        assertEquals(HttpStatus.NOT_FOUND, miss.statusCode());
    }

    @Test
    void requestsCarryMethodUriAndHeadersToTheStub() {
        List<MockWebClientRequest> seen = new ArrayList<>();
        // The responder records each request and returns the boolean from add; only the captured
        // request matters.
        handler.stub(request -> true, 200, request -> seen.add(request));

        client.get().uri("/a").retrieve();
        client.head().uri("/a").retrieve();
        client.post().uri("/a").retrieve();
        client.put().uri("/a").retrieve();
        client.patch().uri("/a").retrieve();
        client.delete().uri("/a").retrieve();
        client.options().uri("/a").retrieve();
        client.method(HttpMethod.TRACE).uri("/a").retrieve();
        assertEquals(List.of("GET", "HEAD", "POST", "PUT", "PATCH", "DELETE", "OPTIONS", "TRACE"),
                seen.stream().map(MockWebClientRequest::getMethod).toList());

        seen.clear();
        // Named variables fill the path template, and the ?v=1 part is split off into getQuery
        // instead of staying in the path.
        client.post().uri("/teams/{team}/users/{id}?v=1", Map.of("team", "red", "id", 7))
                .accept(MediaType.APPLICATION_JSON)
                .acceptCharset(StandardCharsets.UTF_8)
                .header("X-Trace", "a", "b")
                .contentLength(12)
                .contentType(MediaType.TEXT_PLAIN)
                .body(Mono.just("dropped"), String.class)
                .retrieve();
        MockWebClientRequest request = seen.get(0);
        assertEquals("/teams/red/users/7", request.getPath());
        assertEquals(Map.of("v", "1"), request.getQuery());
        // Header values are kept as the typed objects passed in, such as the media type, the
        // charset and the long 12, each under its standard header name. The body(...) call adds no
        // entry.
        assertEquals(Map.of(
                "Accept", List.of(MediaType.APPLICATION_JSON),
                "Accept-Charset", List.of(StandardCharsets.UTF_8),
                "X-Trace", List.of("a", "b"),
                "Content-Length", List.of(12L),
                "Content-Type", List.of(MediaType.TEXT_PLAIN)), request.getHeaders());
        // Positional variables fill placeholders from left to right: 9 goes to {id} and true goes
        // to {a}, whose query value is the string "true".
        client.get().uri("/users/{id}?active={a}", 9, true).retrieve();
        assertEquals("/users/9", seen.get(1).getPath());
        assertEquals(Map.of("active", "true"), seen.get(1).getQuery());
    }

    @Test
    void retrieveDecodesTheJsonEntity() {
        handler.stub(request -> request.getPath().equals("/users/7"), 200,
                request -> new User(7, "bob"));
        handler.stub(request -> request.getPath().equals("/users"), 200,
                request -> List.of(new User(7, "bob"), new User(8, "cy")));
        // Exact paths are tried first, and any other path falls to a string payload that cannot
        // decode as a User.
        handler.stub(request -> true, 200, request -> "not a user");

        assertEquals(new User(7, "bob"),
                client.get().uri("/users/{id}", 7).retrieve().bodyToMono(User.class).block());
        // A single object read as a Flux yields one element, while the JSON array next yields one
        // element per entry.
        assertEquals(List.of(new User(7, "bob")), client.get().uri("/users/7").retrieve()
                .bodyToFlux(User.class).collectList().block());
        assertEquals(List.of(new User(7, "bob"), new User(8, "cy")), client.get().uri("/users")
                .retrieve().bodyToFlux(User.class).collectList().block());
        // The decoding failure surfaces when the Mono or Flux is blocked on, not when retrieve()
        // is called.
        assertThrows(RuntimeException.class,
                () -> client.get().uri("/other").retrieve().bodyToMono(User.class).block());
        assertThrows(RuntimeException.class,
                () -> client.get().uri("/other").retrieve().bodyToFlux(User.class).blockLast());
    }

    @Test
    void exchangeGivesStatusHeadersAndBodyOfAReadyResponse() {
        // The stub's 200 is ignored because the payload is itself a response, and its 201 becomes
        // CREATED.
        handler.stub(request -> true, 200, request -> new MockWebClientResponse(201)
                .setEntity("{\"id\":3}")
                .setHeaders(Map.of("content-length", "8", "content-type", "application/json",
                        "x-trace", "t-42")));

        ClientResponse response = client.post().uri("/users").exchange().block();
        assertEquals(HttpStatus.CREATED, response.statusCode());
        // The content-length string "8" parses to OptionalLong.of(8).
        assertEquals(OptionalLong.of(8), response.headers().contentLength());
        assertEquals(Optional.of(MediaType.APPLICATION_JSON), response.headers().contentType());
        assertEquals(List.of("t-42"), response.headers().header("x-trace"));
        assertEquals(List.of(), response.headers().header("x-none"));
        assertEquals("{\"id\":3}", response.body(null));
        // Fields missing from the JSON decode to null, so name is null.
        assertEquals(new User(3, null), response.bodyToMono(User.class).block());
        assertEquals(List.of(new User(3, null)),
                response.bodyToFlux(User.class).collectList().block());
    }

    @Test
    void emptyPayloadsVoidTargetsAndMalformedHeadersGiveEmptyResults() {
        // A null payload with status 204 models an empty reply.
        handler.stub(request -> true, 204, request -> null);

        ClientResponse response = client.delete().uri("/users/7").exchange().block();
        assertEquals("", response.body(null));
        // With no payload, headers() returns null, so callers must check for null before reading
        // headers.
        assertNull(response.headers());
        // Decoding to Void completes empty: block() on the Mono gives null and the Flux emits no
        // items.
        assertNull(client.get().uri("/users/7").retrieve().bodyToMono(Void.class).block());
        assertTrue(client.get().uri("/users/7").retrieve().bodyToFlux(Void.class)
                .collectList().block().isEmpty());
        // Wrapping a response directly tests header parsing on its own: an unparseable length or
        // type gives an empty optional, not an exception.
        ClientResponse.Headers malformed = new MockClientResponse(new MockWebClientResponse(200)
                .setHeaders(Map.of("content-length", "x", "content-type", "?"))).headers();
        assertEquals(OptionalLong.empty(), malformed.contentLength());
        assertEquals(Optional.empty(), malformed.contentType());
    }

    @Test
    void querySplitsEachPartAtItsFirstEquals() {
        // Each part separated by & splits only at its first =, so b=x=y gives the key b and the
        // value x=y.
        MockWebClientRequest request = new MockWebClientRequest("GET", URI.create("/s?a=1&b=x=y"));

        assertEquals(Map.of("a", "1", "b", "x=y"), request.getQuery());
        // A URI without a query string gives an empty map, not null.
        assertEquals(Map.of(), new MockWebClientRequest("GET", URI.create("/s")).getQuery());
    }

    @Test
    void aRequestNoStubMatchesFails() {
        handler.stub(request -> request.getPath().equals("/users/7"), 200, request -> "ok");

        // Both calls throw as soon as they are made, before any Mono is subscribed.
        assertThrows(IllegalStateException.class, () -> client.get().uri("/users/8").retrieve());
        assertThrows(IllegalStateException.class, () -> client.get().uri("/users/8").exchange());
    }
}
