/*
 * Fetches the cards for one user from the cards endpoint, sending the id as the user_id query
 * parameter, through a Retrofit proxy that MainTransport creates on first use and caches
 * statically.
 */
package com.syrera.habar.rest.services;

import com.syrera.habar.rest.MainTransport;
import com.syrera.habar.rest.models.Card;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public final class CardService {

    private static CardRest sService = null;

    public static Call<List<Card>> getCards(String userId) {
        return getService().getCards(userId);
    }

    private interface CardRest {
        @GET("cards")
        Call<List<Card>> getCards(@Query(value = "user_id") String userId);
    }

    private static CardRest getService() {
        if (sService == null) {
            sService = MainTransport.INSTANCE.init(CardRest.class);
        }
        return sService;
    }
}
