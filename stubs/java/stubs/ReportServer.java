// Stand-in for the game's event server behind www.games.example and test.games.example, which
// can't be had here. It listens on 127.0.0.1; useAsProxy() points the JVM's http.proxyHost and
// http.proxyPort at it, so the plug-in's fixed URLs reach it unchanged.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReportServer {

    /** An accepted event: the Host it was sent to and the JSON body. */
    public static class Record {
        public final String host;
        public final JSONObject body;

        Record(String host, JSONObject body) {
            this.host = host;
            this.body = body;
        }
    }

    public final List<Record> records = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public ReportServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/puzzlebox/pushevent", this::pushEvent);
        server.start();
    }

    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private void pushEvent(HttpExchange exchange) throws IOException {
        int status = 405;
        if ("POST".equals(exchange.getRequestMethod())) {
            status = 400;
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                JSONObject body = new JSONObject(text);
                if (body.has("platform") && body.has("eventName") && body.has("properties")) {
                    records.add(new Record(exchange.getRequestHeaders().getFirst("Host"), body));
                    status = 200;
                }
            } catch (Exception e) {
                // not JSON: 400
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
