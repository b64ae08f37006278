/*
 * Exposes the postcards endpoint, which returns a list of strings, in two ways: as a Retrofit Call
 * from a proxy built by MainTransport and cached statically, and as an RxJava Observable through
 * an interface created from RetrofitFactory's instance.
 */
package com.syrera.habar.rest.services;

import com.syrera.habar.rest.MainTransport;
import com.syrera.habar.rest.RetrofitFactory;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

import rx.Observable;

public class PostCardsService {

    private static PostCardsServiceRest sService = null;

    public static Call<List<String>> getPostCards() {
        return getService().getPostCards();
    }

    private interface PostCardsServiceRest {

        @GET("postcards")
        Call<List<String>> getPostCards();
    }

    private static PostCardsServiceRest getService() {
        if (sService == null) {
            sService = MainTransport.INSTANCE.init(PostCardsServiceRest.class);
        }

        return sService;
    }

    public interface PostcardsApi {
        @GET("postcards")
        Observable<List<String>> getPostCards();
    }

    /**
     * Creates a new proxy on every call rather than caching one.
     */
    public static PostcardsApi getApi() {
        return RetrofitFactory.INSTANCE.getInstance().create(PostcardsApi.class);
    }
}
