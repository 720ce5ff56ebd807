/*
 * Stand-in for the mSwipe card-reader SDK (a card-reader device and a payment gateway that cannot be
 * had here). Written from the app's callers only; it is not the vendor's API.
 */
package com.mswipetech.sdk.network;

/**
 * Told how the link to the payment gateway is doing. MSWisepadController calls it on the main
 * thread: Connecting, then Connected, when a screen asks for the shared controller.
 */
public interface MSGatewayConnectionListener {

    void Connecting(String message);

    void Connected(String message);

    void disConnect(String message);
}
