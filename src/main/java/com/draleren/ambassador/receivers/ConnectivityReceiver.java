package com.draleren.ambassador.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draleren.ambassador.activity.NavigationDrawerActivity;
import com.draleren.ambassador.utils.UtilityMethods;

/**
 * Turns the socket's connection broadcasts (action "com.draleren.ambassador.main", extra
 * "status") into the status overlay of the drawer screen that registered it: an error status
 * shows the overlay with its message, "logout" signs the ambassador out, any other status hides
 * the overlay.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!(context instanceof NavigationDrawerActivity) || intent == null) {
            return;
        }
        NavigationDrawerActivity activity = (NavigationDrawerActivity) context;
        String status = intent.getStringExtra("status");
        if (!UtilityMethods.checkNotNull(status)) {
            return;
        }
        if (UtilityMethods.checkStatusErrorMessage(status)) {
            activity.setStatusText(UtilityMethods.getErrorMsg(activity, status));
            activity.showStatusLayout(true);
        } else if (status.equals("logout")) {
            activity.showStatusLayout(false);
            activity.logout();
        } else {
            activity.showStatusLayout(false);
        }
    }
}
