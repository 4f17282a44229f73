/*
 * Answers each request with a JSON object built from its query. Every experiment_key whose decoded
 * value the properties file holds adds that key, with the file's text as its value. A missing
 * query, or no known key, gives {}.
 */
package settingsserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the settings server, which can't be had here. Its data file maps each experiment
 * key to the JSON object of that experiment's values; for each experiment_key that a request's
 * query names it answers that object, and nothing for a key that the file lacks. It re-reads the
 * file on every request, and keeps each query that it received.
 *
 * <p>Run: {@code java stubs/server/settingsserver/SettingsServer.java PORT DATA_FILE}
 */
public class SettingsServer {

    public final List<String> queries = new CopyOnWriteArrayList<>();
    public final HttpServer server;

    public SettingsServer(int port, Path dataFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            queries.add(query);
            System.out.println("settings request: " + query);
            Properties data = new Properties();
            try (Reader reader = Files.newBufferedReader(dataFile)) {
                data.load(reader);
            }
            StringJoiner settings = new StringJoiner(",", "{", "}");
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                String key = keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8);
                if (keyValue[0].equals("experiment_key") && data.containsKey(key)) {
                    settings.add("\"" + key + "\":" + data.getProperty(key));
                }
            }
            byte[] body = settings.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new SettingsServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("settings server on http://127.0.0.1:" + args[0] + "/");
    }
}
