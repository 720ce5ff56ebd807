package com.draleren.ambassador.viewmodels;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Name of the file the upload service has just uploaded. The stream is static: screens observe it
 * through their view model, and the service posts to it through the static setter.
 */
public class FileCountStatusViewModel extends ViewModel {

    private static final MutableLiveData<String> sFileName = new MutableLiveData<>();
    // The observers reset the name to "" after handling it, so that the same name can come again.
    // The reset itself is not posted: the screens mark every photo whose name contains the posted
    // one, and every name contains "". A name equal to the last one is not posted again.
    private static String sLastFileName;

    public LiveData<String> getFileName() {
        return sFileName;
    }

    public static synchronized void setFileName(String fileName) {
        if (fileName != null && fileName.equals(sLastFileName)) {
            return;
        }
        sLastFileName = fileName;
        if (fileName != null && !fileName.isEmpty()) {
            // One main-thread message per name: postValue keeps only the last of the names posted
            // before the main thread runs, and the uploads end close together.
            new Handler(Looper.getMainLooper()).post(() -> sFileName.setValue(fileName));
        }
    }
}
