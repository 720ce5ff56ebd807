package com.draleren.ambassador.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.draleren.ambassador.R;
import com.draleren.ambassador.controllers.AmbassadorApp;
import com.draleren.ambassador.controllers.SessionManager;
import com.draleren.ambassador.receivers.ConnectivityReceiver;
import com.draleren.ambassador.utils.UtilityMethods;

/**
 * Home of a checked-in ambassador: starts the socket, shows the ambassador and the shift, and
 * waits for a task. A "data" extra that holds a task is routed to the task's screen.
 */
public class MainActivity extends NavigationDrawerActivity {

    private TextView mNameTv;
    private TextView mShiftTv;
    private ConnectivityReceiver mConnectivityReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_main, getContentView(), true);
        setActionToolbarMenuIcon();
        setNavigationView();
        setToolbarTitle(getString(R.string.drawer_home_lbl));
        mConnectivityReceiver = new ConnectivityReceiver();

        mNameTv = findViewById(R.id.activity_main_name_tv);
        mShiftTv = findViewById(R.id.activity_main_shift_tv);
        mNameTv.setText(getString(R.string.main_welcome_text, SessionManager.INSTANCE.getAmbassadorName()));
        updateShiftButton();

        AmbassadorApp.getInstance().startSocketService();

        routeData(getIntent());
        startEndShiftTimer(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        routeData(intent);
    }

    /** The "data" of the intent (an Ambassador JSON) opens its task's screen, if it holds a task. */
    private void routeData(Intent intent) {
        if (intent != null) {
            String data = intent.getStringExtra("data");
            if (UtilityMethods.checkNotNull(data)) {
                routeTask(data);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause.
        registerReceiver(mConnectivityReceiver, new IntentFilter("com.draleren.ambassador.main"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mConnectivityReceiver);
    }

    /**
     * Also shows the shift on the home screen. The base class calls this from its onCreate,
     * before this screen's views exist.
     */
    @Override
    public void updateShiftButton() {
        super.updateShiftButton();
        if (mShiftTv != null) {
            mShiftTv.setText(SessionManager.INSTANCE.getAmbOnShift()
                    ? R.string.drawer_on_shift_lbl : R.string.drawer_off_shift_lbl);
        }
    }
}
