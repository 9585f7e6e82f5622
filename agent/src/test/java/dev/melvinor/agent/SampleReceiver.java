package dev.melvinor.agent;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A loopback control tower for tests: it queues each batch of samples it is sent, behind the
 * request's query and a space, and answers success.
 */
public final class SampleReceiver {

    public final BlockingQueue<String> batches = new LinkedBlockingQueue<>();
    public final HttpServer server;

    public SampleReceiver() throws IOException {
        // Port 0 lets the system pick a free port, which getUrl reads back, so parallel test runs
        // don't clash.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/samples", exchange -> {
            // Tests split each entry at its first space, so a query with a space breaks them, and
            // a request with no query is queued as "null".
            batches.add(exchange.getRequestURI().getQuery() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{\"status\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The declared length must equal the bytes written below.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
