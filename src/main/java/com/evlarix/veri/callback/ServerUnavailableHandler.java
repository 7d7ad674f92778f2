/*
 * Handles the reply to a video-unavailable report for which the caller gave no callback. Success
 * is logged together with the stored URL, and any error is dropped, so failures go unreported.
 */
package com.evlarix.veri.callback;

import com.evlarix.veri.AppLogger;

class ServerUnavailableHandler extends RetrofitCallback<Void> {
    final ApiClient apiClient;
    final String videoUrl;

    ServerUnavailableHandler(ApiClient apiClient, String videoUrl) {
        this.apiClient = apiClient;
        this.videoUrl = videoUrl;
    }

    @Override
    public void onError(int statusCode, String message) {
        // Errors are ignored
    }

    @Override
    public void onSuccess(Void body, i.u<Void> response) {
        AppLogger.logInfo(TAG, "successfully informed server video unavailable: " + videoUrl);
    }
}
