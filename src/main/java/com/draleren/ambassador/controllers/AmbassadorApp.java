package com.draleren.ambassador.controllers;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.draleren.ambassador.BuildConfig;
import com.draleren.ambassador.R;
import com.draleren.ambassador.constants.Urls;
import com.draleren.ambassador.listeners.OnHttpRequestCompleted;
import com.draleren.ambassador.listeners.S3FileUploaded;
import com.draleren.ambassador.services.FileUploadService;
import com.draleren.ambassador.services.SocketService;
import com.draleren.ambassador.utils.UtilityMethods;
import com.draleren.ambassador.viewmodels.ConnectionStatusViewModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The application: backend requests, S3 uploads, the location fixes shared by all screens, and the
 * socket and upload services.
 */
public class AmbassadorApp extends Application {

    private static final String TAG = AmbassadorApp.class.getSimpleName();

    /** GET; the body is ignored. */
    public static final int METHOD_GET = 1;
    /** POST of the body as JSON. */
    public static final int METHOD_POST = 2;

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    /** Interval of the continuous location updates. */
    private static final long LOCATION_INTERVAL_MS = 10000L;

    private static AmbassadorApp sInstance;

    /** Latest fix; 0 until the first one. */
    public static double mLatitude;
    public static double mLongitude;
    /**
     * Raised while continuous location updates are wanted but not started. The check-in screen
     * consumes it on its next location status and calls {@link #startLocationUpdates(Activity)}.
     */
    public static boolean mRequestingLocationUpdates = true;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** Requests and uploads; daemon threads, so a pending request never keeps the process alive. */
    private final ExecutorService mNetworkExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger();

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ambassador-net-" + mCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });
    private LocationManager mLocationManager;
    private AmazonS3Client mS3Client;
    private Typeface mArrowTypeface;
    private boolean mFileServiceBound;

    /** The continuous updates. */
    private final LocationListener mLocationListener = new FixListener();
    /**
     * The one fresh fix of {@link #getCurrentLocation()}. Kept apart from the continuous listener:
     * a single request for the same listener would replace its continuous request.
     */
    private final LocationListener mSingleFixListener = new FixListener();

    /** Takes each fix as the app's location. */
    private class FixListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            setLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            providerDisabled();
        }
    }

    private final ServiceConnection mFileServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "file upload service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The system rebinds by itself when the service comes back.
            Log.i(TAG, "file upload service disconnected");
        }
    };

    public static AmbassadorApp getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        SessionManager.INSTANCE.init(this);
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (hasLocationPermission()) {
            getCurrentLocation();
        }
    }

    // ---------------------------------------------------------------- HTTP

    /**
     * Sends a request off the main thread and answers on the main thread with the response body,
     * or with an error message, each together with the url.
     *
     * @param activity the calling screen
     * @param body     JSON text sent by POST; ignored by GET
     * @param method   {@link #METHOD_GET} or {@link #METHOD_POST}
     */
    public void httpJsonRequest(Activity activity, final String url, final String body, final OnHttpRequestCompleted callback, final int method) {
        mNetworkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final HttpResult result = executeRequest(url, body, method);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(result, url, callback);
                    }
                });
            }
        });
    }

    /**
     * A GET whose callback runs on the worker thread; the callers move to the UI thread
     * themselves.
     */
    public void httpJsonRequest(final String url, final String body, final OnHttpRequestCompleted callback) {
        mNetworkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                deliver(executeRequest(url, body, METHOD_GET), url, callback);
            }
        });
    }

    private static void deliver(HttpResult result, String url, OnHttpRequestCompleted callback) {
        if (callback == null) {
            return;
        }
        if (result.mSuccess) {
            callback.onSuccess(result.mText, url);
        } else {
            callback.onFailure(result.mText, url);
        }
    }

    /**
     * Runs on a worker thread. A 2xx answer succeeds with its body; any other status code or an
     * I/O error fails with a readable message.
     */
    private HttpResult executeRequest(String url, String body, int method) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            if (method == METHOD_POST) {
                byte[] bytes = (body != null ? body : "{}").getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            } else {
                connection.setRequestMethod("GET");
            }
            int code = connection.getResponseCode();
            if (code >= 200 && code < 300) {
                return new HttpResult(true, readFully(connection.getInputStream()));
            }
            Log.w(TAG, url + " answered " + code);
            return new HttpResult(false, getString(R.string.core_http_error_text, code));
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, url + " failed: " + e);
            String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            return new HttpResult(false, getString(R.string.core_network_error_text, reason));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readFully(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static class HttpResult {
        final boolean mSuccess;
        final String mText;

        HttpResult(boolean success, String text) {
            mSuccess = success;
            mText = text;
        }
    }

    // ---------------------------------------------------------------- location

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isProviderEnabled(String provider) {
        try {
            return mLocationManager.getAllProviders().contains(provider) && mLocationManager.isProviderEnabled(provider);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Takes the newest last known fix of the GPS and network providers at once (if there is one)
     * and asks the best enabled provider for one fresh fix. With no enabled provider the location
     * status becomes "inactive". Does nothing without the location permission.
     */
    public void getCurrentLocation() {
        if (mLocationManager == null || !hasLocationPermission()) {
            return;
        }
        try {
            Location lastKnown = null;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!mLocationManager.getAllProviders().contains(provider)) {
                    continue;
                }
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                    lastKnown = location;
                }
            }
            if (lastKnown != null) {
                setLocation(lastKnown);
            }
            String provider = null;
            if (isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            } else if (isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            }
            if (provider != null) {
                mLocationManager.requestSingleUpdate(provider, mSingleFixListener, Looper.getMainLooper());
            } else {
                ConnectionStatusViewModel.setLocationStatus("inactive");
            }
        } catch (SecurityException e) {
            Log.w(TAG, "location permission withdrawn: " + e);
        }
    }

    /**
     * Starts continuous updates from the GPS and network providers. Without the permission it asks
     * the activity for it instead; the permission result then fetches the location.
     */
    public void startLocationUpdates(Activity activity) {
        if (mLocationManager == null) {
            return;
        }
        if (!hasLocationPermission()) {
            if (activity != null) {
                UtilityMethods.requestLocationPermission(activity);
            }
            mRequestingLocationUpdates = true;
            return;
        }
        try {
            mLocationManager.removeUpdates(mLocationListener);
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // Registered also while disabled, so that turning the provider on brings fixes.
                if (mLocationManager.getAllProviders().contains(provider)) {
                    mLocationManager.requestLocationUpdates(provider, LOCATION_INTERVAL_MS, 0f, mLocationListener, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "location permission withdrawn: " + e);
            mRequestingLocationUpdates = true;
        }
    }

    /**
     * Location turns "inactive" only when neither GPS nor network is left on: registering for a
     * disabled provider also reports it disabled.
     */
    private void providerDisabled() {
        if (!isProviderEnabled(LocationManager.GPS_PROVIDER) && !isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            ConnectionStatusViewModel.setLocationStatus("inactive");
        }
    }

    private void setLocation(Location location) {
        if (location == null) {
            return;
        }
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
        long time = location.getTime() > 0 ? location.getTime() : System.currentTimeMillis();
        SessionManager.INSTANCE.setLocationUpdateTime(time);
        ConnectionStatusViewModel.setLocationStatus("update");
    }

    // ---------------------------------------------------------------- S3

    private synchronized AmazonS3Client getS3Client() {
        if (mS3Client == null) {
            AmazonS3Client client = new AmazonS3Client(new BasicAWSCredentials("ambassador", "ambassador"));
            Region region = Region.getRegion(BuildConfig.AWS_REGION);
            if (region != null) {
                client.setRegion(region);
            }
            // After setRegion, which would reset the endpoint.
            client.setEndpoint(Urls.S3_ENDPOINT);
            client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            mS3Client = client;
        }
        return mS3Client;
    }

    /**
     * Puts the file into the bucket under folder/fileName (just fileName for an empty folder), off
     * the main thread. Progress, success and error are reported on the main thread.
     *
     * @param metadata extra object metadata, or null
     */
    public void uploadFileToS3(final String bucket, final String folder, final String fileName, final File file,
                               final S3FileUploaded callback, final ObjectMetadata metadata) {
        final String key = (folder == null || folder.isEmpty()) ? fileName : folder + "/" + fileName;
        mNetworkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean uploaded;
                try {
                    final long total = file.length();
                    PutObjectRequest request = new PutObjectRequest(bucket, key, file);
                    if (metadata != null) {
                        request.setMetadata(metadata);
                    }
                    request.setGeneralProgressListener(new com.amazonaws.event.ProgressListener() {
                        private long mTransferred;
                        private int mLastPercent = -1;

                        @Override
                        public void progressChanged(ProgressEvent progressEvent) {
                            mTransferred += progressEvent.getBytesTransferred();
                            final int percent = total > 0 ? (int) Math.min(100, mTransferred * 100 / total) : 0;
                            if (callback != null && percent != mLastPercent) {
                                mLastPercent = percent;
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.setProgress(percent);
                                    }
                                });
                            }
                        }
                    });
                    getS3Client().putObject(request);
                    uploaded = true;
                } catch (RuntimeException e) {
                    // AmazonClientException and AmazonServiceException are runtime exceptions.
                    Log.w(TAG, "upload of " + bucket + "/" + key + " failed: " + e);
                    uploaded = false;
                }
                final boolean success = uploaded;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        if (success) {
                            callback.success();
                        } else {
                            callback.error();
                        }
                    }
                });
            }
        });
    }

    // ---------------------------------------------------------------- services

    /**
     * Binds the upload service for the rest of the app's life; later calls find it bound already.
     *
     * @param type passed to the service as the extra "type"
     */
    public void bindFileService(int type) {
        if (mFileServiceBound) {
            return;
        }
        Intent intent = new Intent(this, FileUploadService.class);
        intent.putExtra("type", type);
        mFileServiceBound = bindService(intent, mFileServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void startSocketService() {
        startService(new Intent(this, SocketService.class));
    }

    public void stopSocketService() {
        stopService(new Intent(this, SocketService.class));
    }

    // ---------------------------------------------------------------- UI

    /**
     * Gives the ticket arrows (up and down triangles) a typeface that has their glyphs.
     */
    public void setTypeface(TextView textView) {
        if (textView == null) {
            return;
        }
        if (mArrowTypeface == null) {
            try {
                mArrowTypeface = Typeface.createFromAsset(getAssets(), "fonts/DejaVuSans.ttf");
            } catch (RuntimeException e) {
                Log.w(TAG, "arrow font missing: " + e);
                return;
            }
        }
        textView.setTypeface(mArrowTypeface);
    }
}
