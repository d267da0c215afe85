/*
 * Shows the stub-backed client end to end: matchers registered on one handler pick the payload for
 * each request, and the client built from that handler sends every request through them. A plain
 * object payload comes back through retrieve() as JSON decoded into the requested type. A ready
 * MockWebClientResponse payload sets its own status, body and headers, which exchange() exposes. A
 * request no matcher accepts makes retrieve() throw IllegalStateException.
 */
import com.atlassian.meerkat.lib.ClientResponse;
import com.atlassian.meerkat.lib.test.MockWebClientResponse;
import com.atlassian.meerkat.lib.test.WebClientStubHandler;
import com.atlassian.meerkat.lib.test.WebTestClient;

import java.util.Map;

import org.springframework.http.MediaType;

/**
 * Registers a few stubs, then sends requests through the stubbed client and prints the replies.
 */
public class Example {

    record User(int id, String name) {
    }

    public static void main(String[] args) {
        WebClientStubHandler handler = new WebClientStubHandler();
        // Matches only GET on the exact path /users/7, so the templated GET below must expand {id}
        // before matching.
        handler.stub(request -> request.getMethod().equals("GET")
                && request.getPath().equals("/users/7"), 200, request -> new User(7, "Ann"));
        // The 200 passed here gives way to the payload's own 201, because the payload is already a
        // complete response.
        handler.stub(request -> request.getMethod().equals("POST")
                && request.getPath().equals("/users"), 200, request -> new MockWebClientResponse(201)
                .setEntity("{\"id\":8,\"name\":\"Bob\"}")
                .setHeaders(Map.of("content-type", "application/json", "x-trace", "t-42")));

        WebTestClient client = WebTestClient.builder().stubHandler(handler).build();

        User user = client.get().uri("/users/{id}", 7).accept(MediaType.APPLICATION_JSON)
                .retrieve().bodyToMono(User.class).block();
        System.out.println("GET /users/7 -> " + user);

        ClientResponse created = client.post().uri("/users")
                .contentType(MediaType.APPLICATION_JSON).exchange().block();
        // A null extractor reads back the raw entity string, and contentType() is parsed from the
        // content-type header set above.
        System.out.println("POST /users -> " + created.statusCode()
                + ", content type " + created.headers().contentType().orElse(null)
                + ", x-trace " + created.headers().header("x-trace")
                + ", body " + created.body(null));

        // No stub accepts DELETE, so retrieve() throws at once instead of returning a
        // ResponseSpec.
        try {
            client.delete().uri("/users/7").retrieve();
        } catch (IllegalStateException e) {
            System.out.println("DELETE /users/7 -> " + e.getMessage());
        }
    }
}
