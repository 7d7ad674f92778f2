/*
 * Keeps the ApiService passed to its constructor in a package-visible field for other classes
 * here.
 */
package com.evlarix.veri.photosfeed.viewmodel;

import com.evlarix.veri.api.ApiService;

public class FeedServiceHolder {
    ApiService source;
    public FeedServiceHolder(ApiService apiService) {
        source = apiService;
    }
}
