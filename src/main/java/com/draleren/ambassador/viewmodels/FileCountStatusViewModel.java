package com.draleren.ambassador.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Name of the file the upload service has just uploaded. The stream is static: screens observe it
 * through their view model, and the service posts to it through the static setter.
 */
public class FileCountStatusViewModel extends ViewModel {

    private static final MutableLiveData<String> sFileName = new MutableLiveData<>();
    // The observers reset the name to "" after handling it. A name equal to the last one posted is
    // not posted again, so that reset does not call them back for ever.
    private static String sLastFileName;

    public LiveData<String> getFileName() {
        return sFileName;
    }

    public static synchronized void setFileName(String fileName) {
        if (fileName != null && fileName.equals(sLastFileName)) {
            return;
        }
        sLastFileName = fileName;
        sFileName.postValue(fileName);
    }
}
