/*
 * Stand-in for the mSwipe card-reader SDK (a card-reader device and a payment gateway that cannot be
 * had here). Written from the app's callers only; it is not the vendor's API.
 */
package com.mswipetech.wisepad.sdk.listeners;

import com.mswipetech.wisepad.sdk.data.MSDataStore;

/**
 * Receives the answer of a controller request on the main thread. The answer is the
 * MSDataStore subclass of the request (LoginResponseData, CardHistoryDetailsResponseData,
 * CardSaleResponseData). The method name is spelled as the callers spell it.
 */
public interface MSWisepadControllerResponseListener {

    void onReponseData(MSDataStore msDataStore);
}
