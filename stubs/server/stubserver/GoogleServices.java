// Working replacement for Google's Directions, Distance Matrix and Places (autocomplete, details) web services:
// routes are computed from the coordinates (great-circle distance times a road factor, a fixed average speed),
// places come from the small list of Pune places below.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;

public final class GoogleServices {
    /** Road distance is the great-circle distance times this factor. */
    static final double ROAD_FACTOR = 1.2;
    /** Average speed of a route, km/h. */
    static final double SPEED_KMH = 30;
    /** No route between points further apart than this (road km). */
    static final double MAX_ROUTE_KM = 500;
    /** Points in a route path, ends included. */
    static final int ROUTE_POINTS = 8;

    /** name, formatted address, lat, lng, place_id */
    static final String[][] PLACES = {
            {"Shaniwar Wada", "Shaniwar Peth, Pune, Maharashtra 411030, India", "18.5195", "73.8553", "stubplace-pune-01"},
            {"Pune Railway Station", "Agarkar Nagar, Pune, Maharashtra 411001, India", "18.5289", "73.8744", "stubplace-pune-02"},
            {"Phoenix Marketcity", "Viman Nagar Road, Viman Nagar, Pune, Maharashtra 411014, India", "18.5622", "73.9167", "stubplace-pune-03"},
            {"Aga Khan Palace", "Nagar Road, Kalyani Nagar, Pune, Maharashtra 411006, India", "18.5523", "73.9015", "stubplace-pune-04"},
            {"Dagdusheth Halwai Ganpati Temple", "Budhwar Peth, Pune, Maharashtra 411002, India", "18.5164", "73.8561", "stubplace-pune-05"},
            {"Fergusson College", "FC Road, Shivajinagar, Pune, Maharashtra 411004, India", "18.5229", "73.8412", "stubplace-pune-06"},
            {"Koregaon Park", "North Main Road, Koregaon Park, Pune, Maharashtra 411001, India", "18.5362", "73.8940", "stubplace-pune-07"},
            {"Rajiv Gandhi Infotech Park", "Phase 1, Hinjawadi, Pune, Maharashtra 411057, India", "18.5912", "73.7389", "stubplace-pune-08"},
            {"Pune International Airport", "New Airport Road, Lohegaon, Pune, Maharashtra 411032, India", "18.5793", "73.9089", "stubplace-pune-09"},
            {"Seasons Mall", "Magarpatta, Hadapsar, Pune, Maharashtra 411028, India", "18.5195", "73.9310", "stubplace-pune-10"},
            {"Swargate Bus Stand", "Shankarshet Road, Swargate, Pune, Maharashtra 411042, India", "18.5018", "73.8636", "stubplace-pune-11"},
            {"Balewadi High Street", "Baner, Pune, Maharashtra 411045, India", "18.5704", "73.7750", "stubplace-pune-12"},
            {"Wakad Chowk", "Mumbai-Bangalore Highway, Wakad, Pune, Maharashtra 411057, India", "18.5993", "73.7625", "stubplace-pune-13"},
            {"PCMC Building", "Old Mumbai-Pune Highway, Pimpri, Pune, Maharashtra 411018, India", "18.6279", "73.8009", "stubplace-pune-14"},
            {"Sinhagad Road", "Vadgaon Budruk, Pune, Maharashtra 411041, India", "18.4690", "73.8200", "stubplace-pune-15"},
    };

    public static double roadKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * ROAD_FACTOR;
    }

    public static String answer(String path, Map<String, String> query) {
        try {
            if (path.equals("/maps/api/directions/json")) {
                return directions(query.get("origin"), query.get("destination")).toString();
            } else if (path.equals("/maps/api/distancematrix/json")) {
                return distanceMatrix(query.get("origins"), query.get("destinations")).toString();
            } else if (path.equals("/maps/api/place/autocomplete/json")) {
                return autocomplete(query.get("input")).toString();
            } else if (path.equals("/maps/api/place/details/json")) {
                String id = query.get("placeid") != null ? query.get("placeid") : query.get("place_id");
                return details(id).toString();
            }
            return status("INVALID_REQUEST").toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static JSONObject directions(String origin, String destination) throws JSONException {
        if (origin == null || destination == null) {
            return status("INVALID_REQUEST");
        }
        double[] from = parseLatLng(origin);
        double[] to = parseLatLng(destination);
        JSONObject answer = status("ZERO_RESULTS");
        JSONArray routes = new JSONArray();
        answer.put("routes", routes);
        if (from == null || to == null || roadKm(from[0], from[1], to[0], to[1]) > MAX_ROUTE_KM) {
            return answer;
        }
        double[][] points = new double[ROUTE_POINTS][];
        for (int i = 0; i < ROUTE_POINTS; i++) {
            double f = (double) i / (ROUTE_POINTS - 1);
            points[i] = new double[]{from[0] + (to[0] - from[0]) * f, from[1] + (to[1] - from[1]) * f};
        }
        JSONObject leg = leg(from, to);
        JSONObject route = new JSONObject();
        route.put("legs", new JSONArray().put(leg));
        route.put("overview_polyline", new JSONObject().put("points", encode(points)));
        routes.put(route);
        answer.put("status", "OK");
        return answer;
    }

    /** distance, duration, start_location and end_location between two points. */
    private static JSONObject leg(double[] from, double[] to) throws JSONException {
        JSONObject leg = distanceAndDuration(roadKm(from[0], from[1], to[0], to[1]));
        leg.put("start_location", new JSONObject().put("lat", from[0]).put("lng", from[1]));
        leg.put("end_location", new JSONObject().put("lat", to[0]).put("lng", to[1]));
        return leg;
    }

    private static JSONObject distanceMatrix(String origins, String destinations) throws JSONException {
        if (origins == null || destinations == null) {
            return status("INVALID_REQUEST");
        }
        String[] fromList = origins.split("\\|");
        String[] toList = destinations.split("\\|");
        JSONObject answer = status("OK");
        answer.put("origin_addresses", new JSONArray());
        answer.put("destination_addresses", new JSONArray());
        for (String to : toList) {
            answer.getJSONArray("destination_addresses").put(to);
        }
        JSONArray rows = new JSONArray();
        for (String fromText : fromList) {
            answer.getJSONArray("origin_addresses").put(fromText);
            double[] from = parseLatLng(fromText);
            JSONArray elements = new JSONArray();
            for (String toText : toList) {
                double[] to = parseLatLng(toText);
                if (from == null || to == null) {
                    elements.put(status("NOT_FOUND"));
                } else if (roadKm(from[0], from[1], to[0], to[1]) > MAX_ROUTE_KM) {
                    elements.put(status("ZERO_RESULTS"));
                } else {
                    elements.put(distanceAndDuration(roadKm(from[0], from[1], to[0], to[1])).put("status", "OK"));
                }
            }
            rows.put(new JSONObject().put("elements", elements));
        }
        answer.put("rows", rows);
        return answer;
    }

    private static JSONObject autocomplete(String input) throws JSONException {
        if (input == null) {
            return status("INVALID_REQUEST");
        }
        String needle = input.trim().toLowerCase(Locale.US);
        JSONArray predictions = new JSONArray();
        for (String[] place : PLACES) {
            if (place[0].toLowerCase(Locale.US).contains(needle) || place[1].toLowerCase(Locale.US).contains(needle)) {
                predictions.put(new JSONObject().put("description", place[0] + ", " + place[1]).put("place_id", place[4]));
            }
        }
        JSONObject answer = status(predictions.length() == 0 ? "ZERO_RESULTS" : "OK");
        answer.put("predictions", predictions);
        return answer;
    }

    private static JSONObject details(String placeId) throws JSONException {
        if (placeId == null) {
            return status("INVALID_REQUEST");
        }
        for (String[] place : PLACES) {
            if (place[4].equals(placeId)) {
                JSONObject location = new JSONObject().put("lat", Double.parseDouble(place[2])).put("lng", Double.parseDouble(place[3]));
                JSONObject result = new JSONObject();
                result.put("place_id", place[4]);
                result.put("name", place[0]);
                result.put("formatted_address", place[1]);
                result.put("geometry", new JSONObject().put("location", location));
                return status("OK").put("result", result);
            }
        }
        return status("NOT_FOUND");
    }

    private static JSONObject status(String status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    /** "LAT,LNG" as {lat, lng}, or null when it is not a coordinate pair. */
    private static double[] parseLatLng(String text) {
        String[] parts = text.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180) {
                return null;
            }
            return new double[]{lat, lng};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** {"distance":{"text","value" metres},"duration":{"text","value" seconds}} for a road distance. */
    private static JSONObject distanceAndDuration(double km) throws JSONException {
        long metres = Math.round(km * 1000);
        long seconds = Math.round(km / SPEED_KMH * 3600);
        String distanceText = metres < 1000 ? metres + " m" : String.format(Locale.US, "%.1f km", metres / 1000.0);
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        String durationText = minutes + (minutes == 1 ? " min" : " mins");
        if (minutes >= 60) {
            long hours = minutes / 60;
            durationText = hours + (hours == 1 ? " hour" : " hours");
            if (minutes % 60 != 0) {
                durationText += " " + (minutes % 60) + (minutes % 60 == 1 ? " min" : " mins");
            }
        }
        JSONObject answer = new JSONObject();
        answer.put("distance", new JSONObject().put("text", distanceText).put("value", metres));
        answer.put("duration", new JSONObject().put("text", durationText).put("value", seconds));
        return answer;
    }

    /** Google's encoded-polyline format: each coordinate delta in 1e-5 degrees, zig-zag signed, in 5-bit chunks + 63. */
    static String encode(double[][] points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5);
            long lng = Math.round(point[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
