package com.draleren.ambassador.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Data messages of the socket (Ambassador JSON text, or an error status). The stream is static:
 * screens observe it through their view model, and the socket service posts to it through the
 * static setter.
 */
public class DataViewModel extends ViewModel {

    private static final MutableLiveData<String> sData = new MutableLiveData<>();

    public LiveData<String> getData() {
        return sData;
    }

    public static void setData(String data) {
        sData.postValue(data);
    }
}
