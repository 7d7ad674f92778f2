package com.evlarix.veri.callback;

import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.response.UserProfile;

/**
 * Passes the profile to the caller together with the value of the access token header.
 */
class AccessTokenHandler extends RetrofitCallback<UserProfile> {
    final ApiClient apiClient;
    final Callback callback;

    AccessTokenHandler(ApiClient apiClient, Callback callback) {
        this.apiClient = apiClient;
        this.callback = callback;
    }

    @Override
    public void onError(int statusCode, String message) {
        callback.onError(message);
    }

    @Override
    public void onSuccess(UserProfile body, i.u<UserProfile> response) {
        // Stays null when no header name matches, ignoring case. The loop does not break, so a later
        // match overwrites an earlier one.
        String accessToken = null;
        for (String header : (response.d().a())) {
            if (header.equalsIgnoreCase("Http-X-Access-Token")) {
                accessToken = response.d().b(header);
            }
        }

        callback.onSuccess(body, accessToken);
    }
}
