package com.evlarix.veri.viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.t;

import com.evlarix.veri.AppComponents;

public abstract class BaseViewModel extends ViewModel {

    private t<Event<String>> messages = new t<>();
    private t<Boolean> loading =  new t<>();

    protected AppComponents appContext;

    public BaseViewModel(AppComponents appContext) {
        this.appContext = appContext;
    }

    public t<Boolean> getLoading() {
        return loading;
    }

    /**
     * Each message gets its own Event, so whoever reads it first consumes it and later reads get
     * null.
     */
    public void postMessage(String string) {
        messages.b(new Event<>(string));
    }

    public t<Event<String>> getMessages() {
        return messages;
    }

}
