/*
 * Returns the list of Azan entries from the adhans endpoint as an unexecuted Retrofit Call, using
 * a proxy that MainTransport builds on first use and caches in a static field.
 */
package com.syrera.habar.rest.services;

import com.syrera.habar.rest.MainTransport;
import com.syrera.habar.rest.models.Azan;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public class AzanService {

    private static AzanServiceRest sService = null;

    public static Call<List<Azan>> getAzanList() {
        return getService().getAzanList();
    }

    private interface AzanServiceRest {
        @GET("adhans")
        Call<List<Azan>> getAzanList();
    }

    private static AzanServiceRest getService() {
        if (sService == null) {
            sService = MainTransport.INSTANCE.init(AzanServiceRest.class);
        }
        return sService;
    }

}
