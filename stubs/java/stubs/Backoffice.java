package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * STAND-IN for the backoffice that serves the card reader device lists, which can't be had here.
 * It serves GET /api/v1/cardreaders/devices from a JSON file and refuses (401) a call without the
 * X-API-KEY header.
 *
 * Usage: Backoffice PORT DEVICES_JSON_FILE
 */
public class Backoffice {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/api/v1/cardreaders/devices", exchange -> {
            String key = exchange.getRequestHeaders().getFirst("X-API-KEY");
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " X-API-KEY=" + key);
            if (key == null) {
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(Paths.get(args[1]));
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Backoffice stand-in listening on http://localhost:" + args[0]);
    }
}
