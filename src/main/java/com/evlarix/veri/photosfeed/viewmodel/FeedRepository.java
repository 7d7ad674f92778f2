/*
 * Stores the ApiService given to the constructor and defines no other behavior.
 */
package com.evlarix.veri.photosfeed.viewmodel;

import com.evlarix.veri.api.ApiService;

public class FeedRepository {
    ApiService api;

    public FeedRepository(ApiService api) {
        this.api = api;
    }
}
