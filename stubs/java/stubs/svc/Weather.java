/*
 * Stand-in for Open-Meteo's forecast API (https://api.open-meteo.com), which FrontWeatherJob asks
 * for River Falls' current conditions. It answers GET /v1/forecast with each field named in
 * "current", taken from the conditions file it is given (stubs/svc/weather.properties, or the file
 * in system property stubs.weather.file), in the requested temperature unit and stamped with the
 * current time as Unix seconds. Sets frontpage.weather.origin. Not part of the app.
 */
package stubs.svc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import stubs.Https;

public final class Weather {
    public static HttpsServer server;

    private Weather() { }

    public static void start() throws Exception {
        server = Svc.serve(Https.server(), Weather::handle);
        System.setProperty("frontpage.weather.origin", Https.origin(server));
    }

    /** false: the service is down; true: it answers again on the same address. */
    public static void up(boolean up) throws Exception { server = Svc.toggle(server, up, Weather::handle); }

    static void handle(HttpExchange x) throws Exception {
        if (!x.getRequestURI().getPath().equals("/v1/forecast")) { error(x, 404, "Not found"); return; }
        Map<String, String> query = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        Properties now = Svc.properties(Svc.data("stubs.weather.file", "weather.properties"));
        boolean fahrenheit = "fahrenheit".equals(query.get("temperature_unit"));
        StringBuilder units = new StringBuilder(), current = new StringBuilder();
        units.append("\"time\":\"unixtime\"");
        current.append("\"time\":").append(System.currentTimeMillis() / 1000);
        for (String field : query.getOrDefault("current", "").split(",")) {
            if (field.isEmpty()) continue;
            String value = now.getProperty(field);
            if (value == null) { error(x, 400, "Cannot initialize current variable " + field); return; }
            String unit = "";
            if (field.equals("temperature_2m")) {
                double f = Double.parseDouble(value);
                value = String.format(Locale.ROOT, "%.1f", fahrenheit ? f : (f - 32) * 5 / 9);
                unit = fahrenheit ? "°F" : "°C";
            }
            units.append(",\"").append(field).append("\":").append(Svc.json(unit));
            current.append(",\"").append(field).append("\":").append(value);
        }
        Https.send(x, 200, "application/json; charset=utf-8",
                ("{\"current_units\":{" + units + "},\"current\":{" + current + "}}").getBytes(StandardCharsets.UTF_8));
    }

    static void error(HttpExchange x, int code, String reason) throws Exception {
        Https.send(x, code, "application/json; charset=utf-8",
                ("{\"error\":true,\"reason\":" + Svc.json(reason) + "}").getBytes(StandardCharsets.UTF_8));
    }
}
