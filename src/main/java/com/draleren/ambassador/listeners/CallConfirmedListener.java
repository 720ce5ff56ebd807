package com.draleren.ambassador.listeners;

/**
 * Told when the backend allows the ambassador to call the customer.
 */
public interface CallConfirmedListener {

    void onCallConfirmed();
}
