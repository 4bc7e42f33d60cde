// Stand-in for the weather service at StaticDataUtility.WEATHER_API, which can't be reached here.
// It answers GET /data/2.5/weather?q=PLACE&units=metric&appid=KEY from weather.csv beside it,
// also when the request line holds the absolute URL, as a client sends it to a proxy.
// Start from the project's root: java stubs/WeatherServer.java 8089 [data file]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/weather.csv");
        Map<String, double[]> places = new HashMap<>();
        for (String line : Files.readAllLines(data)) {
            String[] f = line.split(",");
            if (!line.startsWith("#") && f.length == 3) {
                places.put(f[0].trim().toLowerCase(Locale.ROOT), new double[] {Double.parseDouble(f[1]), Double.parseDouble(f[2])});
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/data/2.5/weather", exchange -> answer(exchange, places));
        server.start();
        System.out.println("weather stand-in on 127.0.0.1:" + port);
    }

    private static void answer(HttpExchange exchange, Map<String, double[]> places) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String place = query.getOrDefault("q", "");
        double[] weather = places.get(place.trim().toLowerCase(Locale.ROOT));
        // Any non-empty appid passes here, whereas the real service answers 401 for a key it does
        // not know.
        if (query.getOrDefault("appid", "").isEmpty()) {
            send(exchange, 401, "{\"cod\":401,\"message\":\"Invalid API key\"}");
        } else if (weather == null) {
            send(exchange, 404, "{\"cod\":\"404\",\"message\":\"city not found\"}");
        } else {
            // Any units value other than metric, imperial included, gives Kelvin here, whereas the
            // real service gives Fahrenheit for imperial.
            double temp = Math.round(("metric".equals(query.get("units")) ? weather[0] : weather[0] + 273.15) * 100) / 100.0;
            // Only name, main.temp, main.pressure and cod are sent, and name echoes the query,
            // whereas the real service sends many more fields and its own spelling of the city.
            send(exchange, 200, "{\"name\":\"" + place.replace("\"", "") + "\",\"main\":{\"temp\":" + temp
                    + ",\"pressure\":" + Math.round(weather[1]) + "},\"cod\":200}");
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
