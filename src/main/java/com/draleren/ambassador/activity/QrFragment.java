/*
 * Builds the QR image address from the fragment arguments in onCreateView and loads it with
 * Picasso into the image view, with the progress bar showing meanwhile. Picasso's callback then
 * hides the progress and status views on success, or switches to the error text on failure.
 * Missing arguments go straight to that same error state. loadQr and showError, including the
 * later callbacks, rely on the three view fields having been set in onCreateView first.
 */
package com.draleren.ambassador.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draleren.ambassador.R;
import com.draleren.ambassador.utils.UtilityMethods;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

/**
 * Shows the payment QR code of a queue: the image answered by the argument "url" for
 * "?queue_id=" plus the argument "queue_id". A new code is asked for every time (no cache).
 */
public class QrFragment extends Fragment {

    /**
     * These three views are assigned in onCreateView and used again by the Picasso callback after
     * that method has returned.
     */
    private ImageView mQrIv;
    private ProgressBar mProgressBar;
    private TextView mStatusTv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qr, container, false);
        mQrIv = view.findViewById(R.id.fragment_qr_iv);
        mProgressBar = view.findViewById(R.id.fragment_qr_progress_bar);
        mStatusTv = view.findViewById(R.id.fragment_qr_status_tv);

        Bundle arguments = getArguments();
        String url = arguments != null ? arguments.getString("url") : null;
        String queueId = arguments != null ? arguments.getString("queue_id") : null;
        // Both arguments must pass checkNotNull; for example, url "qr" and queue id "42" produce
        // the request "qr?queue_id=42".
        if (UtilityMethods.checkNotNull(url) && UtilityMethods.checkNotNull(queueId)) {
            loadQr(url + "?queue_id=" + queueId);
        } else {
            showError();
        }
        return view;
    }

    private void loadQr(String qrUrl) {
        // Only showError changes the status view's visibility to visible; here it keeps whatever
        // visibility the layout gives it.
        mProgressBar.setVisibility(View.VISIBLE);
        mStatusTv.setText(R.string.qr_loading_text);
        // Picasso is told not to read from or write to either the memory cache or the network
        // cache, so a code the server regenerates under the same address is fetched again.
        Picasso.get().load(qrUrl)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                .into(mQrIv, new Callback() {
                    @Override
                    public void onSuccess() {
                        mProgressBar.setVisibility(View.GONE);
                        mStatusTv.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Exception e) {
                        // The exception is only printed, and the user sees the generic error text
                        // rather than its cause.
                        e.printStackTrace();
                        showError();
                    }
                });
    }

    /**
     * The status view is made visible again, because a previous success may have hidden it.
     */
    private void showError() {
        mProgressBar.setVisibility(View.GONE);
        mStatusTv.setVisibility(View.VISIBLE);
        mStatusTv.setText(R.string.qr_error_text);
    }
}
