/*
 * Writes one event through EventsRepository, then reads it back in two ways: from the event store
 * directly and through the repository's queryEvents callback. It checks the stored fields and the
 * host data derived from them.
 */
package com.evlarix.veri.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.misc.EventListCallback;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.repository.event.EventsRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EventsRepositoryTest {

    @Test
    public void storedEventIsReadBack() throws Exception {
        VeriApplication app = (VeriApplication) RuntimeEnvironment.getApplication();
        Event event = new Event();
        event.id = 5;
        event.name = "Garden party";
        event.accepted = 1;
        event.isHost = true;
        // Two host names; the cohost assertion below expects the second of them.
        event.hostNames = Arrays.asList("Ann", "Bo");

        // Room refuses the main thread, as the app's own callers know
        CompletableFuture.runAsync(() -> EventsRepository.getInstance().insertEvent(event)).get(10, TimeUnit.SECONDS);
        // Read straight from the event store, bypassing the repository, so the check covers what
        // was actually persisted.
        Event stored = CompletableFuture.supplyAsync(() -> app.getComponents().getEventStore().getEvent(5)).get(10, TimeUnit.SECONDS);
        CompletableFuture<List<Event>> all = new CompletableFuture<>();
        // The callback completes a future, so the result is awaited with a timeout whichever
        // thread delivers it.
        EventsRepository.getInstance().queryEvents(new EventListCallback() {
            @Override
            public void onEventsLoaded(List<Event> results) {
                all.complete(results);
            }
        });

        assertEquals("Garden party", stored.name);
        assertEquals(1, stored.accepted);
        assertTrue(stored.isManager());
        assertEquals("Bo", stored.getCohostName());
        // Exactly one event, which holds only if the database starts empty for this test.
        assertEquals(1, all.get(10, TimeUnit.SECONDS).size());
    }
}
