/*
 * Wraps the newsline endpoints for reading, creating and removing a user's notes, each returning
 * an unexecuted Retrofit Call from a proxy that MainTransport builds on first use and caches
 * statically. Every argument travels as a query parameter, including the note title and body on
 * the POST, and the create and delete calls return the raw ResponseBody without parsing it.
 */
package com.syrera.habar.rest.services;

import com.syrera.habar.rest.MainTransport;
import com.syrera.habar.rest.models.SocialTapeItem;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public final class SocialTapeService {
    private static SocialTapeRest sService = null;

    /**
     * Paging values arrive as strings and are sent unchanged as limit, offset and maxlen; Retrofit
     * leaves out any query parameter whose value is null.
     */
    public static Call<List<SocialTapeItem>> getSocialTape(String userId, String limit, String offset, String maxLen) {
        return getService().getSocialTape(userId, limit, offset, maxLen);
    }

    public static Call<ResponseBody> createNote(String userId, String title, String body) {
        return getService().createNote(userId, title, body);
    }

    public static Call<ResponseBody> deleteNote(String userId, String newsId) {
        return getService().deleteNote(userId, newsId);
    }

    private interface SocialTapeRest {

        @GET("newsline")
        Call<List<SocialTapeItem>> getSocialTape(
                @Query(value = "user_id") String userId,
                @Query(value = "limit") String limit,
                @Query(value = "offset") String offset,
                @Query(value = "maxlen") String maxLen
        );

        @POST("newsline")
        Call<ResponseBody> createNote(
                @Query(value = "user_id") String userId,
                @Query(value = "title") String title,
                @Query(value = "body") String body
        );

        @POST("newsline/remove")
        Call<ResponseBody> deleteNote(
                @Query(value = "user_id") String userId,
                @Query(value = "news_id") String newsId
        );
    }

    private static SocialTapeRest getService() {
        if (sService == null) {
            sService = MainTransport.INSTANCE.init(SocialTapeRest.class);
        }
        return sService;
    }

}
