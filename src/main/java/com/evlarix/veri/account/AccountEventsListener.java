/*
 * When the events arrive, builds a user profile trait map from the handler's context, its current
 * account and those events, then sends the map to analytics. owner.account is read when the
 * callback fires, not when the listener is created.
 */
package com.evlarix.veri.account;

import com.evlarix.veri.Utils;
import com.evlarix.veri.analytics.Analytics2;
import com.evlarix.veri.misc.ListCallback;
import com.evlarix.veri.model.Event;

import java.util.List;
import java.util.Map;

class AccountEventsListener extends ListCallback {
    final AccountHandler owner;

    AccountEventsListener(AccountHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(List<Event> result) {
        Map<String, Object> profileTraits = Utils.buildUserProfileMap(owner.context, owner.account,
                result);
        Analytics2.identifyTraits(profileTraits);
    }
}
