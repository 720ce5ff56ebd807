/*
 * Keeps one OkHttp WebSocket to the backend while the service is started and moves every
 * connection state change onto a main-thread Handler. connect() opens a socket; the Listener's
 * onOpen sends "connect", posts "set_connection" and starts the 2-second session check, while
 * onClosed or onFailure clear the socket and queue a retry. Each posted callback compares its
 * socket with mWebSocket, so events from a socket that has been replaced or cleared are dropped.
 * Incoming text is read by handleMessage on OkHttp's thread, and mRunning, raised by
 * onStartCommand and dropped by onDestroy, decides whether a lost connection is opened again.
 */
package com.draleren.ambassador.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.draleren.ambassador.constants.Urls;
import com.draleren.ambassador.controllers.SessionManager;
import com.draleren.ambassador.datamodels.ActiveTask;
import com.draleren.ambassador.datamodels.Ambassador;
import com.draleren.ambassador.viewmodels.AmbassadorViewModel;
import com.draleren.ambassador.viewmodels.ConnectionStatusViewModel;
import com.draleren.ambassador.viewmodels.DataViewModel;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The live connection to the backend while the ambassador works (started after check-in, stopped
 * at logout). Data messages go to {@link DataViewModel}, ticket updates also to
 * {@link AmbassadorViewModel}; connection states and logout go to
 * {@link ConnectionStatusViewModel} and to the broadcast {@link #ACTION_STATUS}. A lost connection
 * is opened again after 5 seconds while the service runs.
 */
public class SocketService extends Service {

    private static final String TAG = SocketService.class.getSimpleName();

    /** Action of the connection state broadcast; its extra "status" holds the state. */
    public static final String ACTION_STATUS = "com.draleren.ambassador.main";

    private static final long RECONNECT_DELAY_MS = 5000L;
    /**
     * Period of mSessionCheck and also its first delay after a connection opens, so a raised
     * mSendSessionData waits about 2 seconds at most before it is sent.
     */
    private static final long SESSION_CHECK_INTERVAL_MS = 2000L;

    /**
     * Raised by a screen that wants the session data (the current task) sent again; the service
     * asks the backend for it and clears the flag.
     */
    public static volatile boolean mSendSessionData;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Gson mGson = new Gson();
    private OkHttpClient mClient;
    /** The current connection; touched on the main thread only. */
    private WebSocket mWebSocket;
    /**
     * True from the main-thread handling of onOpen until the connection ends or the service stops;
     * mSessionCheck keeps rescheduling itself only while it is set.
     */
    private volatile boolean mConnected;
    /**
     * While false, connect() does nothing and an ended connection queues no retry, so a stopped
     * service stays offline.
     */
    private boolean mRunning;

    /**
     * Kept as one field so that removeCallbacks can cancel a pending retry before another is
     * queued or when the service stops.
     */
    private final Runnable mReconnect = new Runnable() {
        @Override
        public void run() {
            connect();
        }
    };

    /**
     * Stops by itself once the connection is gone: it simply does not post itself again.
     */
    private final Runnable mSessionCheck = new Runnable() {
        @Override
        public void run() {
            if (mConnected && mWebSocket != null) {
                sendSessionDataIfAsked(mWebSocket);
                mHandler.postDelayed(this, SESSION_CHECK_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .pingInterval(30, TimeUnit.SECONDS)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mRunning = true;
        // A start command while a socket is open or opening changes nothing. Otherwise a pending
        // retry is cancelled, so this immediate connect is not followed by a second socket 5
        // seconds later.
        if (mWebSocket == null) {
            mHandler.removeCallbacks(mReconnect);
            connect();
        }
        // The system may recreate the service after killing it, with a null intent; the intent is
        // not read here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        mRunning = false;
        mConnected = false;
        mHandler.removeCallbacks(mReconnect);
        mHandler.removeCallbacks(mSessionCheck);
        // With mWebSocket cleared, the later onClosed of this socket fails the identity check in
        // connectionEnded, so no "connection_lost" is posted and no retry is queued.
        if (mWebSocket != null) {
            mWebSocket.close(1000, "service stopped");
            mWebSocket = null;
        }
        super.onDestroy();
    }

    private void connect() {
        if (!mRunning) {
            return;
        }
        Request request;
        try {
            request = new Request.Builder().url(Urls.SOCKET_URL).build();
        } catch (IllegalArgumentException e) {
            // A malformed address does not get better by retrying.
            Log.e(TAG, "bad socket url " + Urls.SOCKET_URL + ": " + e.getMessage());
            postStatus("connection_error");
            return;
        }
        // newWebSocket returns at once and connects in the background; storing it now lets the
        // onOpen identity check match.
        mWebSocket = mClient.newWebSocket(request, new Listener());
    }

    private void sendSessionDataIfAsked(WebSocket webSocket) {
        if (!mSendSessionData) {
            return;
        }
        // send returns false when the socket is closing or its queue is full; the flag then stays
        // raised and the next session check tries again.
        if (webSocket.send(message("session_data"))) {
            mSendSessionData = false;
        }
    }

    /**
     * Builds {"action": action, "amb_id": id}; if put throws, the partly filled object is still
     * returned and sent.
     */
    private String message(String action) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", action);
            jsonObject.put("amb_id", SessionManager.INSTANCE.getAmbassadorId());
        } catch (JSONException e) {
            Log.w(TAG, "message " + action + ": " + e.getMessage());
        }
        return jsonObject.toString();
    }

    /**
     * Posts a connection state to the view model and broadcasts it to the screens' receivers.
     */
    private void postStatus(String status) {
        ConnectionStatusViewModel.setConnectionStatus(status);
        Intent intent = new Intent(ACTION_STATUS);
        // Limits the broadcast to this app's own receivers, such as ConnectivityReceiver.
        intent.setPackage(getPackageName());
        intent.putExtra("status", status);
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Runs on OkHttp's reader thread; the LiveData setters post to the main thread.
     */
    private void handleMessage(String text) {
        String type;
        try {
            // optString gives an empty string when "type" is missing, so such a message is only
            // passed on to DataViewModel.
            type = new JSONObject(text).optString("type");
        } catch (JSONException e) {
            Log.w(TAG, "not a JSON message: " + text);
            return;
        }
        // A logout is not passed to DataViewModel; ConnectivityReceiver signs the ambassador out
        // on this status.
        if ("logout".equals(type)) {
            postStatus("logout");
            return;
        }
        DataViewModel.setData(text);
        if ("ticket_update".equals(type)) {
            try {
                Ambassador ambassador = mGson.fromJson(text, Ambassador.class);
                // Gson leaves absent fields null, hence the chain of checks before the task is
                // published.
                if (ambassador != null && ambassador.getData() != null && ambassador.getData().getTask() != null) {
                    ActiveTask task = ambassador.getData().getTask();
                    AmbassadorViewModel.setActiveTask(task);
                    AmbassadorViewModel.setTicketList(task.getTicketsList());
                }
            } catch (JsonParseException e) {
                Log.w(TAG, "ticket update unreadable: " + e.getMessage());
            }
        }
    }

    private class Listener extends WebSocketListener {

        @Override
        public void onOpen(final WebSocket webSocket, Response response) {
            // Callbacks arrive on OkHttp's thread; posting keeps the socket fields and runnables
            // on the main thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (webSocket != mWebSocket) {
                        return;
                    }
                    mConnected = true;
                    // "connect" is queued before any session_data message this socket sends.
                    webSocket.send(message("connect"));
                    postStatus("set_connection");
                    sendSessionDataIfAsked(webSocket);
                    // Removing first keeps a single session check pending even if a check from an
                    // earlier socket is still queued.
                    mHandler.removeCallbacks(mSessionCheck);
                    mHandler.postDelayed(mSessionCheck, SESSION_CHECK_INTERVAL_MS);
                }
            });
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            handleMessage(text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answering the server's close completes the close handshake; onClosed then follows.
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            Log.i(TAG, "socket closed: " + code + " " + reason);
            connectionEnded(webSocket, false);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Log.w(TAG, "socket failed: " + t);
            // Only a failure, not a normal close, also posts "socket_error" to DataViewModel.
            connectionEnded(webSocket, true);
        }

        private void connectionEnded(final WebSocket webSocket, final boolean failure) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (webSocket != mWebSocket) {
                        return;
                    }
                    mWebSocket = null;
                    mConnected = false;
                    mHandler.removeCallbacks(mSessionCheck);
                    // After onDestroy an ended socket only clears state: no status and no retry.
                    if (!mRunning) {
                        return;
                    }
                    if (failure) {
                        DataViewModel.setData("socket_error");
                    }
                    postStatus("connection_lost");
                    // Keeps one retry pending: a failure at t = 0 s leads to connect() at t = 5 s,
                    // and if that fails too, another try 5 s after the failure.
                    mHandler.removeCallbacks(mReconnect);
                    mHandler.postDelayed(mReconnect, RECONNECT_DELAY_MS);
                }
            });
        }
    }
}
