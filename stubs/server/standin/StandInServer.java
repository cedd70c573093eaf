// Stand-in for the two servers the app talks to, which can't be reached here: the save-email
// server (POST saveemail.php) and the currency rates server (GET /api/v6/convert). It is not part
// of the app. Start it from the project's root with: java stubs/server/standin/StandInServer.java PORT
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class StandInServer {
    /** The table of what one unit of each currency is worth in one reference currency. */
    static final Path RATES = Paths.get("stubs/server/rates.properties");

    /**
     * Serves both paths on 127.0.0.1 at the port (0 picks a free one). Each posted email and
     * currency is printed and appended as a line to the file received.
     */
    public static HttpServer start(int port, final Path received) throws IOException {
        final Properties rates = new Properties();
        try (Reader in = Files.newBufferedReader(RATES)) {
            rates.load(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/saveemail.php", exchange -> {
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String line = "email=" + form.get("email") + " currency=" + form.get("currency") + " android=" + form.get("android");
            System.out.println("saveemail: " + line);
            Files.write(received, (line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            answer(exchange, "text/plain", "OK");
        });
        server.createContext("/api/v6/convert", exchange -> {
            String q = parse(exchange.getRequestURI().getRawQuery()).get("q");
            StringBuilder json = new StringBuilder("{");
            for (String pair : q == null ? new String[0] : q.split(",")) {
                String[] ids = pair.split("_");
                if (ids.length == 2 && rates.containsKey(ids[0]) && rates.containsKey(ids[1])) {
                    double rate = Double.parseDouble(rates.getProperty(ids[0])) / Double.parseDouble(rates.getProperty(ids[1]));
                    json.append(json.length() > 1 ? "," : "").append('"').append(pair).append("\":").append(rate);
                }
            }
            answer(exchange, "application/json", json.append('}').toString());
        });
        server.start();
        return server;
    }

    static Map<String, String> parse(String encoded) {
        Map<String, String> fields = new HashMap<>();
        for (String field : encoded == null ? new String[0] : encoded.split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(field.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    static void answer(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        Path received = Paths.get("saveemail-received.txt");
        HttpServer server = start(Integer.parseInt(args[0]), received);
        System.out.println("Stand-in serving http://127.0.0.1:" + server.getAddress().getPort()
                + "/ (saveemail.php, api/v6/convert); posted emails go to " + received.toAbsolutePath());
    }
}
