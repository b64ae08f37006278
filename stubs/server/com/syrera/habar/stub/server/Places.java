/*
 * Stands in for the Google Places web service's nearbysearch and textsearch (rest/services/HabarGoogleService): a few
 * made-up places, filtered by distance from the given location and by keyword, nearest first, in that service's JSON
 * shape (results with name, vicinity, types, geometry.location; next_page_token). Part of BackendServer.
 */
package com.syrera.habar.stub.server;

import com.syrera.habar.stub.server.BackendServer.Reply;
import com.syrera.habar.stub.server.BackendServer.Req;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.syrera.habar.stub.server.BackendServer.map;

final class Places {

    private static final int PAGE = 20;
    private static final double NEARBY_LIMIT_M = 50_000;

    // name, vicinity, latitude, longitude, types
    private static final Object[][] PLACES = {
            {"Green Dome Mosque", "12 Garden Street", 55.7558, 37.6176, "mosque,place_of_worship"},
            {"Old Quarter Mosque", "3 Market Lane", 55.7601, 37.6302, "mosque,place_of_worship"},
            {"Riverside Mosque", "40 Embankment", 55.7402, 37.6005, "mosque,place_of_worship"},
            {"Crescent Halal Grill", "7 Garden Street", 55.7563, 37.6190, "restaurant,food,halal"},
            {"Halal Corner Cafe", "18 Market Lane", 55.7590, 37.6250, "cafe,food,halal"},
            {"Morning Bakery", "5 Garden Street", 55.7560, 37.6181, "bakery,food"},
            {"Central Park", "Park Avenue", 55.7520, 37.6100, "park"},
            {"Lakeside Mosque", "1 Lake Road", 55.7961, 49.1064, "mosque,place_of_worship"},
            {"Lakeside Halal Kitchen", "9 Lake Road", 55.7950, 49.1100, "restaurant,food,halal"},
    };

    private Places() {
    }

    /**
     * Any API key parameter is ignored here, whereas the Places web service answers REQUEST_DENIED
     * when no valid key is given.
     */
    static Reply search(Req r, String p) {
        boolean text = p.equals("textsearch/json");
        if (!text && !p.equals("nearbysearch/json")) return Reply.status(404);
        double[] at = latLng(r.q("location"));
        if (!text && at == null) return Reply.json(answer("INVALID_REQUEST", new ArrayList<>(), null));
        // nearby: within the radius (or the service's 50 km when ranked by distance); text search: anywhere
        double radius = text ? Double.MAX_VALUE : r.q("radius") != null ? Double.parseDouble(r.q("radius")) : NEARBY_LIMIT_M;
        String keyword = (text ? r.q("query") : r.q("keyword"));
        List<Object[]> found = new ArrayList<>();
        for (Object[] place : PLACES) {
            String words = (place[0] + " " + place[1] + " " + place[4]).toLowerCase(Locale.ROOT);
            if (keyword != null && !Arrays.stream(keyword.toLowerCase(Locale.ROOT).split("\\s+")).allMatch(words::contains)) continue;
            if (at != null && distance(at, place) > radius) continue;
            found.add(place);
        }
        // Whenever a location is given, results come nearest first, whereas the Places service
        // ranks nearbysearch by prominence unless rankby=distance is set, and ranks textsearch by
        // relevance.
        if (at != null) found.sort(Comparator.comparingDouble(place -> distance(at, place)));
        // The page token here is just the decimal offset into the filtered list, so the second
        // page is "20"; the service's next_page_token is an opaque string instead.
        int from = r.q("pagetoken") == null ? 0 : Integer.parseInt(r.q("pagetoken")), to = Math.min(found.size(), from + PAGE);
        List<Object> results = new ArrayList<>();
        for (Object[] place : found.subList(Math.min(from, to), to)) {
            results.add(map("place_id", "place" + Arrays.asList(PLACES).indexOf(place), "name", place[0], "vicinity", place[1],
                    "formatted_address", place[1], "icon", BackendServer.url() + "/files/postcards/1.jpg", "types", Arrays.asList(((String) place[4]).split(",")),
                    "geometry", map("location", map("lat", place[2], "lng", place[3]))));
        }
        return Reply.json(answer(results.isEmpty() ? "ZERO_RESULTS" : "OK", results, to < found.size() ? String.valueOf(to) : null));
    }

    private static Map<String, Object> answer(String status, List<Object> results, String nextPageToken) {
        Map<String, Object> answer = map("html_attributions", new ArrayList<>(), "results", results, "status", status);
        if (nextPageToken != null) answer.put("next_page_token", nextPageToken);
        return answer;
    }

    private static double[] latLng(String s) {
        String[] parts = s == null ? new String[0] : s.split(",");
        return parts.length == 2 ? new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])} : null;
    }

    /** Great-circle distance in metres. */
    private static double distance(double[] at, Object[] place) {
        double lat1 = Math.toRadians(at[0]), lat2 = Math.toRadians((Double) place[2]);
        double dLat = lat2 - lat1, dLng = Math.toRadians((Double) place[3] - at[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(h));
    }
}
