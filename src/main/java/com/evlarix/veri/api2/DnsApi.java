package com.evlarix.veri.api2;

import com.evlarix.veri.api.dto.FlagHolder;
import com.evlarix.veri.api.model.TokenHolder;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * The "do not sell my data" lookup: the reply's value is true when the user opted out.
 */
public interface DnsApi {

    @POST("/v1/do_not_sell")
    @Headers({"Content-Type: application/json"})
    Call<FlagHolder> lookupDns(@Body TokenHolder tokenHolder);
}
