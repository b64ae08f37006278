/*
 * Builds query parameter maps for the Google Places nearby and text search endpoints and hands
 * them to a Retrofit proxy created by MainTransport.initGoogle and cached in a static field. Each
 * public method fills a fresh HashMap, so calls share nothing but the proxy. Coordinates go out as
 * a single latitude,longitude string, and the first two methods take the language from the device
 * locale's language code.
 */
package com.syrera.habar.rest.services;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syrera.habar.rest.MainTransport;
import com.syrera.habar.rest.models.GooglePlaceResponse;
import com.syrera.habar.rest.models.GooglePlaceTextResponse;

import java.util.HashMap;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public class HabarGoogleService {

    public static final String KEYWORD_HALAL = "halal";
    public static final String KEYWORD_MOSQUE = "mosque";

    private static GoogleRest sService;

    public static Call<GooglePlaceResponse> getNearbyPlaces(@NonNull Location location) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("location", location.getLatitude() + "," + location.getLongitude());
        parameters.put("language", Locale.getDefault().getLanguage());
        // The radius is fixed at 200, which the Places API reads as meters.
        parameters.put("radius", String.valueOf(200));
        parameters.put("key", "YOUR_GOOGLE_API_KEY");

        return getService().getPlaces(parameters);
    }

    public static Call<GooglePlaceTextResponse> searchNearbyPlaces(@NonNull String placeName, @Nullable Location location) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("query", placeName);
        // Location is optional for text search; without it only query, language and key are sent.
        if (location != null) {
            parameters.put("location", location.getLatitude() + "," + location.getLongitude());
        }
        parameters.put("language", Locale.getDefault().getLanguage());
        parameters.put("key", "YOUR_GOOGLE_API_KEY");

        return getService().search(parameters);
    }

    /**
     * Unlike getNearbyPlaces, this ranks results by distance instead of sending a radius, and
     * takes a caller-formatted latLng string and a caller-chosen language.
     */
    public static Call<GooglePlaceResponse> getPlaces(
            @NonNull String latLng,
            String keyword,
            String types,
            String pageToken,
            String language) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("location", latLng);
        if (types != null) parameters.put("types", types);
        // Keyword and language are put only when set, since Retrofit rejects a null value inside a
        // @QueryMap.
        if (keyword != null) parameters.put("keyword", keyword);
        if (language != null) parameters.put("language", language);
        parameters.put("rankby", "distance");
        parameters.put("key", "YOUR_GOOGLE_API_KEY");
        // A page token taken from an earlier response asks for the next page of the same search.
        if (pageToken != null) {
            parameters.put("pagetoken", pageToken);
        }

        return getService().getPlaces(parameters);
    }

    /**
     * Both endpoints take the whole map as query parameters, so each key becomes a query name.
     */
    private interface GoogleRest {
        @GET("maps/api/place/nearbysearch/json")
        Call<GooglePlaceResponse> getPlaces(@QueryMap HashMap<String, String> fields);

        @GET("maps/api/place/textsearch/json")
        Call<GooglePlaceTextResponse> search(@QueryMap HashMap<String, String> parameters);

    }

    private static GoogleRest getService() {
        if (sService == null) {
            sService = MainTransport.INSTANCE.initGoogle(GoogleRest.class);
        }
        return sService;
    }
}
