/*
 * Fetches the ambassador's payout structure and shows it in an expandable list. onCreate calls
 * requestPayouts, which sends a GET to the payout URL built from the ambassador id. On a
 * successful reply, setData parses the payload and hands its payout entries to the list adapter.
 * The activity finishes itself in onStop, so each visit starts with a fresh request.
 */
package com.draleren.ambassador.activity;

import android.os.Bundle;
import android.util.Log;
import android.widget.ExpandableListView;

import com.google.gson.Gson;
import com.draleren.ambassador.R;
import com.draleren.ambassador.adapters.PayoutExpandableListAdapter;
import com.draleren.ambassador.constants.Urls;
import com.draleren.ambassador.controllers.AmbassadorApp;
import com.draleren.ambassador.controllers.SessionManager;
import com.draleren.ambassador.datamodels.BaseModel;
import com.draleren.ambassador.datamodels.PayoutStructure;
import com.draleren.ambassador.listeners.OnHttpRequestCompleted;
import com.draleren.ambassador.utils.UtilityMethods;

import java.util.ArrayList;

public class PayoutActivity extends NavigationDrawerActivity {

    private static final String TAG = "PayoutActivity";
    private ExpandableListView mExpListView;
    private boolean mReload;
    private String mPayoutInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_payout, getContentView(), true);
        setActionToolbarHomeShow();
        setToolbarTitle(getString(R.string.payout_lbl));
        mExpListView = findViewById(R.id.activity_payout_elv);
        requestPayouts();
        startEndShiftTimer(this);
    }

    public void requestPayouts() {
        // The ambassador id is substituted into the payout URL pattern, and this GET is sent with
        // no request body.
        final String url=String.format(Urls.REQUEST_PAYOUT,SessionManager.INSTANCE.getAmbassadorId());
        AmbassadorApp.getInstance().httpJsonRequest(this, url, null, new OnHttpRequestCompleted() {
            @Override
            public void onSuccess(String jsonString, String url) {
                hideProgressBar();
                BaseModel baseModel = new Gson().fromJson(jsonString, BaseModel.class);
                // The reply is read as a BaseModel only for its success flag and message; setData
                // parses the full payload again.
                if (baseModel.getSuccess()) {
                    setData(jsonString);
                } else {
                    UtilityMethods.showToast(PayoutActivity.this,baseModel.getMsg());
                }
            }

            @Override
            public void onFailure(String errorMsg, String url) {
                UtilityMethods.showToast(PayoutActivity.this, errorMsg);
                hideProgressBar();
            }

        }, AmbassadorApp.METHOD_GET);
        showProgressBar();
    }

    private void setData(String jsonString){
        Log.i(TAG,jsonString);

        try {
            PayoutStructure payoutStructure=new Gson().fromJson(jsonString, PayoutStructure.class);
            // When data is missing nothing changes. Any parse or adapter error is caught and only
            // printed, so the list keeps its previous contents.
            if (payoutStructure.getData()!=null){
                ArrayList<PayoutStructure.Data.Payout> payoutArrayList = payoutStructure.getData().getPayout();
                PayoutExpandableListAdapter payoutAdapter = new PayoutExpandableListAdapter(this, payoutArrayList);
                mExpListView.setAdapter(payoutAdapter);
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop removes the screen once it is no longer visible, so returning to
        // payouts recreates it and fetches again.
        finish();
    }
}
