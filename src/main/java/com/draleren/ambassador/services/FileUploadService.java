package com.draleren.ambassador.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.draleren.ambassador.BuildConfig;
import com.draleren.ambassador.controllers.AmbassadorApp;
import com.draleren.ambassador.listeners.S3FileUploaded;
import com.draleren.ambassador.utils.UtilityMethods;
import com.draleren.ambassador.viewmodels.FileCountStatusViewModel;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Uploads the task photos of the upload directory while it is bound
 * ({@link AmbassadorApp#bindFileService(int)}). Every 2 seconds it looks for photos named
 * "queueId_imageId_state.jpg" or "queueId_ticket_ticketId.jpg" (the photo and ticket photo file
 * names; the number plate screen uploads its own photo), puts each new or changed one into the
 * queue image bucket under its queue id and posts its name to {@link FileCountStatusViewModel}.
 * <p>
 * An uploaded photo stays in place, because the screens keep showing it from its file; the
 * service remembers which version it uploaded, uploads a retake again, and deletes uploaded photos
 * after a day.
 */
public class FileUploadService extends Service {

    private static final String TAG = FileUploadService.class.getSimpleName();

    private static final long SCAN_INTERVAL_S = 2L;
    /** A file written more recently may still be in the making (camera, rotation). */
    private static final long MIN_FILE_AGE_MS = 3000L;
    /** Uploaded photos older than this are deleted. */
    private static final long KEEP_UPLOADED_MS = TimeUnit.DAYS.toMillis(1);
    /** photo_file_name and TicketAdapter's ticket photo, not number_plate_file. */
    private static final Pattern QUEUE_PHOTO = Pattern.compile("^(\\d+)_(\\d+|ticket)_\\d+\\.jpg$");
    private static final String PREF_NAME = "uploaded_files";

    private final IBinder mBinder = new LocalBinder();
    /** Names whose upload is on its way. */
    private final Set<String> mUploading = Collections.synchronizedSet(new HashSet<String>());
    private ScheduledExecutorService mScanner;
    /** Name -> last-modified time of the uploaded version. */
    private SharedPreferences mUploaded;
    /** The "type" extra of the binding screen. */
    private int mType;

    public class LocalBinder extends Binder {
        public FileUploadService getService() {
            return FileUploadService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mUploaded = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        mType = intent.getIntExtra("type", 0);
        Log.i(TAG, "bound, type " + mType);
        startScanning();
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopScanning();
        return false;
    }

    @Override
    public void onDestroy() {
        stopScanning();
        super.onDestroy();
    }

    private synchronized void startScanning() {
        if (mScanner != null) {
            return;
        }
        mScanner = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "ambassador-upload-scan");
                thread.setDaemon(true);
                return thread;
            }
        });
        mScanner.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    scan();
                } catch (RuntimeException e) {
                    // An exception would end the schedule.
                    Log.w(TAG, "scan failed: " + e);
                }
            }
        }, 0, SCAN_INTERVAL_S, TimeUnit.SECONDS);
    }

    private synchronized void stopScanning() {
        if (mScanner != null) {
            mScanner.shutdownNow();
            mScanner = null;
        }
    }

    private void scan() {
        File directory = UtilityMethods.getUploadDirectory(this);
        File[] files = directory != null ? directory.listFiles() : null;
        if (files == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (final File file : files) {
            final String name = file.getName();
            Matcher matcher = QUEUE_PHOTO.matcher(name);
            if (!file.isFile() || !matcher.matches() || mUploading.contains(name)) {
                continue;
            }
            final long modified = file.lastModified();
            if (mUploaded.getLong(name, -1L) == modified) {
                if (now - modified > KEEP_UPLOADED_MS && file.delete()) {
                    mUploaded.edit().remove(name).apply();
                }
                continue;
            }
            if (now - modified < MIN_FILE_AGE_MS || file.length() == 0) {
                continue;
            }
            mUploading.add(name);
            upload(file, name, matcher.group(1), modified);
        }
    }

    private void upload(final File file, final String name, String queueId, final long modified) {
        AmbassadorApp.getInstance().uploadFileToS3(BuildConfig.AWS_BUCKET, queueId, name, file, new S3FileUploaded() {
            @Override
            public void success() {
                mUploaded.edit().putLong(name, modified).apply();
                mUploading.remove(name);
                FileCountStatusViewModel.setFileName(name);
            }

            @Override
            public void error() {
                // Tried again on a later scan.
                mUploading.remove(name);
            }

            @Override
            public void setProgress(int progress) {
                Log.v(TAG, name + " " + progress + "%");
            }
        }, null);
    }
}
