/*
 * Base view model holding app components, a loading flag and a stream of one-time messages that
 * BaseFragment shows as toasts.
 */
package com.evlarix.veri.viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.evlarix.veri.AppComponents;

public abstract class BaseViewModel extends ViewModel {

    private MutableLiveData<Event<String>> messages = new MutableLiveData<>();
    private MutableLiveData<Boolean> loading =  new MutableLiveData<>();

    protected AppComponents appContext;

    public BaseViewModel(AppComponents appContext) {
        this.appContext = appContext;
    }

    public MutableLiveData<Boolean> getLoading() {
        return loading;
    }

    public void postMessage(String string) {
        // setValue must run on the main thread. The wrapper makes the message be shown only once.
        messages.setValue(new Event<>(string));
    }

    public MutableLiveData<Event<String>> getMessages() {
        return messages;
    }

}
