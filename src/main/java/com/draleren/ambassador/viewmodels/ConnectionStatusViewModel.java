package com.draleren.ambassador.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Socket connection status ("set_connection", "connection_lost", "logout", ...) and location
 * status ("update", "inactive", ...). The streams are static: screens observe them through their
 * view model, and the services and the app post to them through the static setters.
 */
public class ConnectionStatusViewModel extends ViewModel {

    private static final MutableLiveData<String> sConnectionStatus = new MutableLiveData<>();
    private static final MutableLiveData<String> sLocationStatus = new MutableLiveData<>();
    // The observers reset each stream to "" after handling a value. A reset of a stream that is
    // already reset is not posted again, so that reset does not call them back for ever.
    private static String sLastConnectionStatus;
    private static String sLastLocationStatus;

    public LiveData<String> getConnectionStatus() {
        return sConnectionStatus;
    }

    public static synchronized void setConnectionStatus(String status) {
        if ("".equals(status) && "".equals(sLastConnectionStatus)) {
            return;
        }
        sLastConnectionStatus = status;
        sConnectionStatus.postValue(status);
    }

    public LiveData<String> getLocationStatus() {
        return sLocationStatus;
    }

    public static synchronized void setLocationStatus(String status) {
        if ("".equals(status) && "".equals(sLastLocationStatus)) {
            return;
        }
        sLastLocationStatus = status;
        sLocationStatus.postValue(status);
    }
}
