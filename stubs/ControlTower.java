/*
 * Stand-in for the control tower server, which can't be had here. It is not the real server: it
 * serves one config file to every agent and prints the samples that agents send.
 *
 * Run: java stubs/ControlTower.java PORT CONFIG_FILE
 * It listens on 127.0.0.1:PORT. GET /config answers with CONFIG_FILE's content, read anew on each
 * request; POST /samples prints the batch of samples and answers {"status":true}.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ControlTower {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path configFile = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/config", exchange -> {
            System.out.println("Config requested: " + exchange.getRequestURI().getQuery());
            answer(exchange, Files.readAllBytes(configFile));
        });
        server.createContext("/samples", exchange -> {
            String samples = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("Samples from " + exchange.getRequestURI().getQuery() + ": " + samples);
            answer(exchange, "{\"status\":true}".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        System.out.println("Control tower stand-in listening on 127.0.0.1:" + port + ", serving " + configFile);
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
