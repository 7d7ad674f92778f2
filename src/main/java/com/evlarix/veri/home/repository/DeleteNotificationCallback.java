/*
 * Handles the reply to the server call made by HomeActivityRepository.clearNotificationCount and
 * only logs on success. The count was already set to zero locally before that call.
 */
package com.evlarix.veri.home.repository;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.api.Callback;

class DeleteNotificationCallback extends Callback<Void> {

    final HomeActivityRepository repository;

    DeleteNotificationCallback(final HomeActivityRepository repository) {
        this.repository = repository;
    }

    @Override
    public void onError(final String message) {
        // errors are ignored
    }

    @Override
    public void onSuccess(final Void noData, final Object... noExtra) {
        AppLogger
            .logInfo(repository.tag, "success deleting notification count");


    }

}
