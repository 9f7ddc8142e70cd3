/*
 * Stand-in for the SDK's config and log server, for runs on this machine (JDK only).
 *
 *   java stubs/FiredataServer.java [port] [configDir]      (defaults 8070 and stubs/config)
 *
 * GET  /sdk/an/<appKey>.json               answers <configDir>/<appKey>.json, 404 when there is none.
 * POST /log/v3/<appKey>/android_event      un-gzips the body, prints one line per event, answers 200.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class FiredataServer {
    private static final Pattern CONFIG = Pattern.compile("/sdk/an/([^/]+)\\.json");
    private static final Pattern LOG = Pattern.compile("/log/v3/([^/]+)/android_event");
    private static final String[] SHOWN = {"e_cat", "e_act", "uid", "page", "e_var"};

    private final Path configDir;

    FiredataServer(Path configDir) {
        this.configDir = configDir;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8070;
        Path configDir = Paths.get(args.length > 1 ? args[1] : "stubs/config");
        FiredataServer stub = new FiredataServer(configDir);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("config and log stand-in on port " + port + ", configs in " + configDir);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher config = CONFIG.matcher(path);
        Matcher log = LOG.matcher(path);
        if ("GET".equals(exchange.getRequestMethod()) && config.matches()) {
            Path file = configDir.resolve(config.group(1) + ".json");
            System.out.println("config " + config.group(1) + " for guid "
                    + exchange.getRequestHeaders().getFirst("guid"));
            if (Files.isRegularFile(file)) {
                respond(exchange, 200, Files.readAllBytes(file));
            } else {
                respond(exchange, 404, new byte[0]);
            }
        } else if ("POST".equals(exchange.getRequestMethod()) && log.matches()) {
            printEvents(log.group(1), exchange);
            respond(exchange, 200, new byte[0]);
        } else {
            respond(exchange, 404, new byte[0]);
        }
    }

    private void printEvents(String appKey, HttpExchange exchange) throws IOException {
        InputStream body = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(body);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(body, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            if (line.isEmpty()) {
                continue;
            }
            Map<String, String> fields = new HashMap<>();
            for (String pair : line.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
            StringBuilder out = new StringBuilder("event app=").append(appKey);
            for (String key : SHOWN) {
                out.append(' ').append(key).append('=').append(fields.getOrDefault(key, ""));
            }
            System.out.println(out);
        }
    }

    private static void respond(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
