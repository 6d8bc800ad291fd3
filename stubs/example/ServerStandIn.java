package example;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the agent's server, on loopback: POST /apm/appmap/ats/graph/store takes a graph,
 * keeps the latest attributes of each of its vertices by id, prints each vertex it stores and
 * answers 204. A body that is not a graph answers 400, and any other path 404.
 */
public class ServerStandIn {

    public static final String STORE_PATH = "/apm/appmap/ats/graph/store";

    private final HttpServer server;
    private final Map<String, JsonObject> vertices = new ConcurrentHashMap<>();

    public ServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The latest attributes of each vertex stored, by vertex id. */
    public Map<String, JsonObject> getVertices() {
        return vertices;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 404;
        if ("POST".equals(exchange.getRequestMethod()) && STORE_PATH.equals(exchange.getRequestURI().getPath())) {
            code = store(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) ? 204 : 400;
        }
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }

    private boolean store(InputStreamReader body) {
        Map<String, JsonObject> graph = new LinkedHashMap<>();
        try {
            for (JsonElement element : JsonParser.parseReader(body).getAsJsonObject().getAsJsonObject("graph")
                    .getAsJsonArray("vertices")) {
                JsonObject vertex = element.getAsJsonObject();
                graph.put(vertex.get("id").getAsString(), Objects.requireNonNull(vertex.getAsJsonObject("attributes")));
            }
        } catch (RuntimeException notAGraph) {
            return false;
        }
        for (Map.Entry<String, JsonObject> vertex : graph.entrySet()) {
            vertices.put(vertex.getKey(), vertex.getValue());
            System.out.println("stored vertex " + vertex.getKey() + " " + vertex.getValue());
        }
        return true;
    }

    public static void main(String[] args) throws IOException {
        ServerStandIn server = new ServerStandIn(Integer.parseInt(args[0]));
        System.out.println("listening on http://localhost:" + server.getPort());
    }
}
