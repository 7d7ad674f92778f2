/*
 * Writes the server's notification count into the repository's shared notificationCountLiveData.
 * Success writes code 1 with the count; failure writes code 2 with the message. HomeFeedViewModel
 * maps only code 1 to a number, so a failure reads as null there.
 */
package com.evlarix.veri.home.repository;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.response.CountResponse;
import com.evlarix.veri.result.Resource;

class NotificationCountCallback extends Callback<CountResponse> {

    final HomeActivityRepository repository;

    NotificationCountCallback(final HomeActivityRepository repository) {
        this.repository = repository;
    }

    @Override
    public void onError(final String message) {
        AppLogger.logInfo(repository.tag, "Error: " + message);
        repository.notificationCountLiveData.setValue(
            new Resource<Integer>(2, null, message));
    }

    @Override
    public void onSuccess(final CountResponse data, final Object... extra) {
        AppLogger.logInfo(repository.tag, "Number of new notifications: " + data.count);
        repository.notificationCountLiveData.setValue(
            new Resource<Integer>(1, data.count, null));
    }
}
