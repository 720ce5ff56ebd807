package com.draleren.ambassador.listeners;

/**
 * Lets an adapter that sends a request show the screen's progress, and hand it the answer
 * ({@code null} when the request failed).
 */
public interface ProgressListener {

    void onShowProgress();

    void onHideProgress(String response, String url);
}
