package com.evlarix.veri.api2;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * The CDN of stock event images: an index of image paths per event type, and the images.
 */
public interface ImageApi {

    @GET("/event_images/index.json")
    Call<Map<String, List<String>>> fetchIndex();

    /**
     * The path comes from the index and is taken relative to the CDN host.
     */
    @GET
    Call<ResponseBody> fetchImage(@Url String path);
}
