package com.draleren.ambassador.listeners;

/**
 * Answer of a backend request. Both methods get the URL of the request, so one listener can tell
 * several requests apart.
 */
public interface OnHttpRequestCompleted {

    void onSuccess(String response, String url);

    void onFailure(String errorMsg, String url);
}
