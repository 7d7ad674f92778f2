/*
 * Base fragment that builds its own view model. The fragment is its own factory, so the provider
 * calls create, which returns the subclass's createViewModel result. onCreate stores the model.
 * onActivityCreated hands the model to onViewModelReady with the view's lifecycle and shows each
 * posted message once as a short toast.
 */
package com.evlarix.veri.viewmodel;

import android.os.Bundle;
import android.widget.Toast;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.evlarix.veri.CrashlyticLifecycleListener;

public abstract class BaseFragment<VM extends BaseViewModel> extends androidx.fragment.app.Fragment implements ViewModelProvider.Factory  {

    public VM viewModel;

    public abstract VM createViewModel();

    public abstract void onViewModelReady(VM model, LifecycleOwner owner);

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        VM vm = createViewModel();

        if (modelClass.isAssignableFrom(vm.getClass())) {
            //noinspection unchecked
            return (T) vm;
        }
        throw new IllegalArgumentException("unexpected model class " + modelClass);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CrashlyticLifecycleListener.attach(this);
        super.onCreate(savedInstanceState);

        viewModel = (VM) ViewModelProviders.of(this, this).get(BaseViewModel.class);
    }

    private void showToast(Event event) {
        // Gives null once the event is handled, so a message already shown is not shown again when
        // LiveData redelivers its last value to a new view's observer.
        String message = (String) event.getContentIfNotHandled();
        if (message != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        onViewModelReady(viewModel, getViewLifecycleOwner());

        BaseFragment fragment = this;

        viewModel.getMessages().observe(getViewLifecycleOwner(), message -> {
           fragment.showToast(message);
        });
    }
}
