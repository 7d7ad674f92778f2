/*
 * Holds the eight app-wide services that VeriApplication builds in its onCreate. Every field is
 * final and is set only by the constructor, so each getter returns the same object for the life of
 * the process. Several getters are named differently from the types they return: getDataRepo
 * returns the ApiService, getUserRepo the AppSettings, getCacheDirs the TempDirProvider and
 * getEventStore the EventDao.
 */
package com.evlarix.veri;

import com.evlarix.veri.account.AppSettings;
import com.evlarix.veri.api.ApiService;
import com.evlarix.veri.contacts.ContactsProvider;
import com.evlarix.veri.misc.TimeZoneProvider;
import com.evlarix.veri.repository.event.EventDao;
import com.evlarix.veri.storage.CloudStorage;

/**
 * The app's shared parts, built once by VeriApplication.
 */
public class AppComponents {
    private final ApiService api;
    private final AppSettings settings;
    private final CloudStorage storage;
    private final TimeZoneProvider timeZones;
    private final PlatformUtils platformUtils;
    /**
     * VeriApplication passes itself here, so log and cache file paths come from its
     * TempDirProvider methods.
     */
    private final TempDirProvider dirs;
    /**
     * VeriApplication passes its Room event database here.
     */
    private final EventDao eventStore;
    private final ContactsProvider contacts;

    public AppComponents(ApiService api, AppSettings settings, CloudStorage storage, TimeZoneProvider timeZones,
                         PlatformUtils platformUtils, TempDirProvider dirs, EventDao eventStore, ContactsProvider contacts) {
        this.api = api;
        this.settings = settings;
        this.storage = storage;
        this.timeZones = timeZones;
        this.platformUtils = platformUtils;
        this.dirs = dirs;
        this.eventStore = eventStore;
        this.contacts = contacts;
    }

    public ApiService getDataRepo() {
        return api;
    }

    public AppSettings getUserRepo() {
        return settings;
    }

    public CloudStorage getStorage() {
        return storage;
    }

    public TimeZoneProvider getTimeZones() {
        return timeZones;
    }

    public PlatformUtils getPlatformUtils() {
        return platformUtils;
    }

    public TempDirProvider getCacheDirs() {
        return dirs;
    }

    public EventDao getEventStore() {
        return eventStore;
    }

    public ContactsProvider getContactsProvider() {
        return contacts;
    }
}
