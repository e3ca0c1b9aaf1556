/*
 * Stand-in for the forecasting server, which can't be had here: a small HTTP server on 127.0.0.1
 * that serves, under /forecasting, every call that the app's ScheduleData makes. Every answer is
 * computed from the data file (users, client locations, routes with their stops and daily
 * departures, vehicles), the request and the clock.
 *
 * Run alone: java ... forecasting.standin.ForecastingServer stubs/server/sample-data.json 8080
 */
package forecasting.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dorlaren.android.ontime.bauers.remote.AESEncryptor;

public class ForecastingServer {

    /** How long a date key is honoured: as long as ScheduleData keeps one. */
    static final long KEY_LIFETIME_MILLIS = 2000000;

    private final JsonNode data;
    private final ObjectMapper mapper = new ObjectMapper();
    /** Date keys this server issued, with the time each was issued; a lock of its own, apart from start and stop. */
    private final Map<String, Long> issuedDateKeys = new ConcurrentHashMap<>();
    private HttpServer server;

    public ForecastingServer(File dataFile) throws IOException {
        data = mapper.readTree(dataFile);
    }

    public static void main(String[] args) throws IOException {
        ForecastingServer forecastingServer = new ForecastingServer(new File(args[0]));
        int port = forecastingServer.start(Integer.parseInt(args[1]));
        System.out.println("Forecasting stand-in at http://127.0.0.1:" + port + "/forecasting");
    }

    /** Starts serving on 127.0.0.1 (port 0 picks a free one) and returns the port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/forecasting/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            String call = exchange.getRequestURI().getPath().substring("/forecasting/".length());
            Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (call.equals("gettime.do")) {
                body = issueDateKey();
            } else if (!keyAccepted(first(query, "key"))) {
                status = 403;
                body = "";
            } else {
                body = answer(call, query);
                if (body == null) {
                    status = 404;
                    body = "";
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            body = String.valueOf(e.getMessage());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String call, Map<String, List<String>> query) throws IOException {
        switch (call) {
            case "companyclientlocations.ws":
                return clientLocations(Long.parseLong(first(query, "companyID")));
            case "validateclient.ws":
                return validateClient(Long.parseLong(first(query, "companyLocationID")), first(query, "clientID"));
            case "clientactiverouteswithlinks/json":
                return routes(Long.parseLong(first(query, "companyLocationID")), Long.parseLong(first(query, "clientID")));
            case "forecastingVehicleUpdateRequest/json":
                return vehicles(Long.parseLong(first(query, "companyLocationId")), routeIds(query));
            case "forecastingUpdateRequest.do":
                return forecasts(routeIds(query), Integer.parseInt(first(query, "displayScheduleLength")),
                        Boolean.parseBoolean(first(query, "displayScheduleAsMinutes")));
            case "forecastingStopScheduleUpdateRequest/json":
                return stopSchedules(Integer.parseInt(first(query, "routeId")), Long.parseLong(first(query, "stopId")));
            default:
                return null;
        }
    }

    // --- the time/key handshake

    private String issueDateKey() {
        long now = System.currentTimeMillis();
        while (issuedDateKeys.putIfAbsent(Long.toString(now), System.currentTimeMillis()) != null) {
            now++;
        }
        return Long.toString(now);
    }

    private boolean keyAccepted(String key) {
        if (key == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> issued : issuedDateKeys.entrySet()) {
            if (now - issued.getValue() > KEY_LIFETIME_MILLIS) {
                continue;
            }
            for (JsonNode user : data.get("users")) {
                try {
                    if (AESEncryptor.getEncryptedKey(user.getTextValue(), issued.getKey()).equals(key)) {
                        return true;
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return false;
    }

    // --- client locations

    private Map<String, Object> clientLocation(JsonNode client) {
        Map<String, Object> location = new LinkedHashMap<>();
        location.put("clientID", client.get("clientID").getLongValue());
        location.put("clientName", client.get("clientName").getTextValue());
        location.put("companyLocationId", client.get("companyLocationId").getLongValue());
        location.put("visible", client.get("visible").getTextValue());
        return location;
    }

    private String clientLocations(long companyId) throws IOException {
        List<Object> locations = new ArrayList<>();
        for (JsonNode client : data.get("clientLocations")) {
            if (client.get("companyId").getLongValue() == companyId) {
                locations.add(clientLocation(client));
            }
        }
        return mapper.writeValueAsString(locations);
    }

    private String validateClient(long companyLocationId, String clientName) throws IOException {
        for (JsonNode client : data.get("clientLocations")) {
            if (client.get("companyLocationId").getLongValue() == companyLocationId
                    && client.get("clientName").getTextValue().equalsIgnoreCase(clientName)) {
                return mapper.writeValueAsString(clientLocation(client));
            }
        }
        return "";
    }

    // --- routes

    private JsonNode route(int routeId) {
        for (JsonNode route : data.get("routes")) {
            if (route.get("routeId").getIntValue() == routeId) {
                return route;
            }
        }
        throw new IllegalArgumentException("no route " + routeId);
    }

    private String routes(long companyLocationId, long clientId) throws IOException {
        List<Object> routes = new ArrayList<>();
        for (JsonNode client : data.get("clientLocations")) {
            if (client.get("companyLocationId").getLongValue() != companyLocationId
                    || client.get("clientID").getLongValue() != clientId) {
                continue;
            }
            for (JsonNode routeId : client.get("routes")) {
                routes.add(simpleRoute(route(routeId.getIntValue())));
            }
        }
        return mapper.writeValueAsString(routes);
    }

    /** A route as SimpleRoute JSON: one link from each stop to the next, and its bounding box. */
    private Map<String, Object> simpleRoute(JsonNode route) {
        Map<String, Object> simpleRoute = new LinkedHashMap<>();
        simpleRoute.put("routeId", route.get("routeId").getIntValue());
        simpleRoute.put("name", route.get("name").getTextValue());
        simpleRoute.put("routeNumber", route.get("routeNumber").getTextValue());
        JsonNode argb = route.get("argb");
        simpleRoute.put("alpha", argb == null ? null : argb.get(0).getIntValue());
        simpleRoute.put("red", argb == null ? null : argb.get(1).getIntValue());
        simpleRoute.put("green", argb == null ? null : argb.get(2).getIntValue());
        simpleRoute.put("blue", argb == null ? null : argb.get(3).getIntValue());

        double minLat = Double.POSITIVE_INFINITY, minLon = Double.POSITIVE_INFINITY;
        double maxLat = Double.NEGATIVE_INFINITY, maxLon = Double.NEGATIVE_INFINITY;
        JsonNode path = route.get("path");
        List<Integer> stopIndexes = new ArrayList<>();
        List<Object> stops = new ArrayList<>();
        for (JsonNode stop : route.get("stops")) {
            JsonNode point = path.get(stop.get("at").getIntValue());
            Map<String, Object> simpleRouteStop = new LinkedHashMap<>();
            simpleRouteStop.put("externalSystemId", stop.get("externalSystemId").getLongValue());
            simpleRouteStop.put("name", stop.get("name").getTextValue());
            simpleRouteStop.put("direction", stop.get("direction").getTextValue());
            simpleRouteStop.put("lat", point.get(0).getDoubleValue());
            simpleRouteStop.put("lon", point.get(1).getDoubleValue());
            stops.add(simpleRouteStop);
            if (!stopIndexes.contains(stop.get("at").getIntValue())) {
                stopIndexes.add(stop.get("at").getIntValue());
            }
        }
        Collections.sort(stopIndexes);
        List<double[]> links = new ArrayList<>();
        for (int s = 0; s + 1 < stopIndexes.size(); s++) {
            int from = stopIndexes.get(s), to = stopIndexes.get(s + 1);
            double[] link = new double[(to - from + 1) * 2];
            for (int p = from; p <= to; p++) {
                link[(p - from) * 2] = path.get(p).get(0).getDoubleValue();
                link[(p - from) * 2 + 1] = path.get(p).get(1).getDoubleValue();
            }
            links.add(link);
        }
        for (JsonNode point : path) {
            minLat = Math.min(minLat, point.get(0).getDoubleValue());
            maxLat = Math.max(maxLat, point.get(0).getDoubleValue());
            minLon = Math.min(minLon, point.get(1).getDoubleValue());
            maxLon = Math.max(maxLon, point.get(1).getDoubleValue());
        }
        simpleRoute.put("links", links);
        simpleRoute.put("stops", stops);
        simpleRoute.put("minLat", minLat);
        simpleRoute.put("minLon", minLon);
        simpleRoute.put("maxLat", maxLat);
        simpleRoute.put("maxLon", maxLon);
        return simpleRoute;
    }

    /** Whether a client of the company location has the route. */
    private boolean runsAt(int routeId, long companyLocationId) {
        for (JsonNode client : data.get("clientLocations")) {
            if (client.get("companyLocationId").getLongValue() == companyLocationId) {
                for (JsonNode clientRouteId : client.get("routes")) {
                    if (clientRouteId.getIntValue() == routeId) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static List<Integer> routeIds(Map<String, List<String>> query) {
        List<Integer> routeIds = new ArrayList<>();
        for (String routeId : query.getOrDefault("routeId", Collections.<String>emptyList())) {
            routeIds.add(Integer.parseInt(routeId));
        }
        return routeIds;
    }

    // --- vehicles

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(a));
    }

    /** Initial bearing from the first point to the second, 0 to 359 degrees clockwise from north. */
    private static int bearing(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1), phi2 = Math.toRadians(lat2), dLon = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dLon) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLon);
        return (int) Math.round((Math.toDegrees(Math.atan2(y, x)) + 360) % 360) % 360;
    }

    /**
     * The vehicles of the requested routes that run at the company location. Each runs up and
     * down its route's path at its speed, from its start distance at midnight: its position,
     * heading and next stop follow from the time of day.
     */
    private String vehicles(long companyLocationId, List<Integer> routeIds) throws IOException {
        List<Object> vehicles = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (JsonNode vehicle : data.get("vehicles")) {
            int routeId = vehicle.get("routeId").getIntValue();
            if (!routeIds.contains(routeId) || !runsAt(routeId, companyLocationId)) {
                continue;
            }
            JsonNode route = route(routeId);
            JsonNode path = route.get("path");
            double[] along = new double[path.size()];
            for (int p = 1; p < path.size(); p++) {
                along[p] = along[p - 1] + distance(path.get(p - 1).get(0).getDoubleValue(), path.get(p - 1).get(1).getDoubleValue(),
                        path.get(p).get(0).getDoubleValue(), path.get(p).get(1).getDoubleValue());
            }
            double length = along[path.size() - 1];
            double metresPerSecond = vehicle.get("speedKmh").getDoubleValue() / 3.6;
            double travelled = vehicle.get("startMeters").getDoubleValue() + metresPerSecond * (now - startOfDay(now)) / 1000;
            double lap = travelled % (2 * length);
            boolean forward = lap < length;
            double position = forward ? lap : 2 * length - lap;

            int segment = 0;
            while (segment < path.size() - 2 && along[segment + 1] < position) {
                segment++;
            }
            double fraction = (position - along[segment]) / (along[segment + 1] - along[segment]);
            JsonNode from = path.get(segment), to = path.get(segment + 1);
            double lat = from.get(0).getDoubleValue() + fraction * (to.get(0).getDoubleValue() - from.get(0).getDoubleValue());
            double lon = from.get(1).getDoubleValue() + fraction * (to.get(1).getDoubleValue() - from.get(1).getDoubleValue());
            int course = forward
                    ? bearing(from.get(0).getDoubleValue(), from.get(1).getDoubleValue(), to.get(0).getDoubleValue(), to.get(1).getDoubleValue())
                    : bearing(to.get(0).getDoubleValue(), to.get(1).getDoubleValue(), from.get(0).getDoubleValue(), from.get(1).getDoubleValue());

            String nextStopName = null;
            double nextStopDistance = Double.POSITIVE_INFINITY;
            for (JsonNode stop : route.get("stops")) {
                double ahead = (along[stop.get("at").getIntValue()] - position) * (forward ? 1 : -1);
                if (ahead > 0 && ahead < nextStopDistance) {
                    nextStopDistance = ahead;
                    nextStopName = stop.get("name").getTextValue();
                }
            }

            Map<String, Object> vehicleOnRoute = new LinkedHashMap<>();
            vehicleOnRoute.put("vehicleId", vehicle.get("vehicleId").getIntValue());
            vehicleOnRoute.put("name", vehicle.get("name").getTextValue());
            vehicleOnRoute.put("course", course);
            vehicleOnRoute.put("displaySignText", vehicle.get("displaySignText").getTextValue());
            vehicleOnRoute.put("lat", lat);
            vehicleOnRoute.put("lon", lon);
            vehicleOnRoute.put("routeId", routeId);
            vehicleOnRoute.put("routeName", route.get("name").getTextValue());
            vehicleOnRoute.put("nextStopName", nextStopName);
            vehicleOnRoute.put("nextStopTime", nextStopName == null ? null
                    : formatTime(now + (long) (nextStopDistance / metresPerSecond * 1000)));
            vehicleOnRoute.put("speed", vehicle.get("speedKmh").getDoubleValue());
            vehicles.add(vehicleOnRoute);
        }
        return mapper.writeValueAsString(vehicles);
    }

    // --- schedules

    private static long startOfDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static String formatTime(long millis) {
        return new SimpleDateFormat("h:mm a").format(new Date(millis));
    }

    private static int minutes(String time) {
        String[] parts = time.trim().split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /**
     * Today's departures of a stop still to come, in order. Each entry of the data is a time
     * ("07:15") or a run ("05:00-24:00/30": every 30 minutes); times past 24:00 run after midnight
     * and still belong to today's service.
     */
    private static List<Long> departuresLeft(JsonNode stop, long now) {
        long midnight = startOfDay(now);
        List<Long> departures = new ArrayList<>();
        for (JsonNode entry : stop.get("departures")) {
            String text = entry.getTextValue();
            int first, last, every = 1;
            if (text.contains("-")) {
                first = minutes(text.substring(0, text.indexOf('-')));
                last = minutes(text.substring(text.indexOf('-') + 1, text.indexOf('/')));
                every = Integer.parseInt(text.substring(text.indexOf('/') + 1));
            } else {
                first = last = minutes(text);
            }
            for (int minute = first; minute <= last; minute += every) {
                long departure = midnight + minute * 60000L;
                if (departure > now) {
                    departures.add(departure);
                }
            }
        }
        Collections.sort(departures);
        return departures;
    }

    /** A FormattedStopSchedule, or null when the stop has nothing left today. */
    private static Map<String, Object> stopSchedule(JsonNode stop, long now, int length, boolean asMinutes) {
        List<Long> departures = departuresLeft(stop, now);
        if (departures.isEmpty()) {
            return null;
        }
        StringBuilder schedule = new StringBuilder();
        for (int d = 0; d < Math.min(length, departures.size()); d++) {
            if (d > 0) {
                schedule.append(", ");
            }
            schedule.append(asMinutes ? ((departures.get(d) - now) / 60000) + " min" : formatTime(departures.get(d)));
        }
        Map<String, Object> stopSchedule = new LinkedHashMap<>();
        stopSchedule.put("externalSystemId", stop.get("externalSystemId").getLongValue());
        stopSchedule.put("direction", stop.get("direction").getTextValue());
        stopSchedule.put("formattedSchedule", schedule.toString());
        stopSchedule.put("formattedNextStopTime", formatTime(departures.get(0)));
        stopSchedule.put("nextStopTime", departures.get(0));
        return stopSchedule;
    }

    private String forecasts(List<Integer> routeIds, int length, boolean asMinutes) throws IOException {
        long now = System.currentTimeMillis();
        List<Object> responses = new ArrayList<>();
        for (Integer routeId : routeIds) {
            List<Object> schedules = new ArrayList<>();
            for (JsonNode stop : route(routeId).get("stops")) {
                Map<String, Object> schedule = stopSchedule(stop, now, length, asMinutes);
                if (schedule != null) {
                    schedules.add(schedule);
                }
            }
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("routeId", routeId);
            response.put("stopSchedules", schedules);
            responses.add(response);
        }
        return mapper.writeValueAsString(responses);
    }

    private String stopSchedules(int routeId, long stopId) throws IOException {
        long now = System.currentTimeMillis();
        List<Object> schedules = new ArrayList<>();
        for (JsonNode stop : route(routeId).get("stops")) {
            if (stop.get("externalSystemId").getLongValue() == stopId) {
                Map<String, Object> schedule = stopSchedule(stop, now, 3, false);
                if (schedule != null) {
                    schedules.add(schedule);
                }
            }
        }
        return mapper.writeValueAsString(schedules);
    }

    // --- requests

    private static Map<String, List<String>> parseQuery(String rawQuery) {
        Map<String, List<String>> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
                String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
                query.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            }
        }
        return query;
    }

    private static String first(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null ? null : values.get(0);
    }
}
