/*
 * Handles the pickup confirmation step of an active task. JSON from the "data" extra, or from the
 * next-stage reply, goes through setData. For another screen id, setData forwards to that screen;
 * for this screen, it loads the task, shift state, title and queue details. The submit button
 * opens a confirmation dialog that posts the queue id, state and current location to the
 * next-stage endpoint, and a successful reply is fed back into setData. A connectivity receiver is
 * registered only while the activity is resumed.
 */
package com.draleren.ambassador.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.draleren.ambassador.R;
import com.draleren.ambassador.constants.Urls;
import com.draleren.ambassador.controllers.AmbassadorApp;
import com.draleren.ambassador.controllers.SessionManager;
import com.draleren.ambassador.datamodels.ActiveTask;
import com.draleren.ambassador.datamodels.Ambassador;
import com.draleren.ambassador.datamodels.BaseModel;
import com.draleren.ambassador.listeners.OnHttpRequestCompleted;
import com.draleren.ambassador.receivers.ConnectivityReceiver;
import com.draleren.ambassador.utils.UtilityMethods;

import org.json.JSONObject;

public class PickupConfirmationActivity extends BaseTaskActivity {

    private static final String TAG = "PickupConfirmationActivity";
    private ConnectivityReceiver mConnectivityReceiver;

    private Button mSubmitBtn;
    private boolean mReload;
    private int mQueueId,mQueueState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_pickup_confirmation, getContentView(), true);
        setActionToolbarMenuIcon();
        setToolbarTitle(getString(R.string.pickup_confirmation_lbl));
        mConnectivityReceiver = new ConnectivityReceiver();
        mSubmitBtn=findViewById(R.id.activity_pickup_confirmation_btn);

        mSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog();
            }
        });

        // Launch data is optional. Without a "data" extra that passes checkNotNull, the screen
        // keeps its defaults and mQueueId stays 0.
        if (getIntent()!=null){
            String data=getIntent().getStringExtra("data");
            if (UtilityMethods.checkNotNull(data)){
                setData(data);
            }
        }

    }

    /**
     * Parses the ambassador payload and acts only when it carries a task with a non-zero queue id.
     * Only JsonSyntaxException is caught, and it is logged and shown as a toast; other exceptions
     * propagate.
     */
    private void setData(String jsonString){
        try {
            Ambassador ambassador=new Gson().fromJson(jsonString, Ambassador.class);
            if (ambassador!=null && ambassador.getData()!=null){
                Ambassador.Data data=ambassador.getData();
                ActiveTask task=ambassador.getData().getTask();
                if (task!=null && task.getQueueId()!=0){
                    int screenId=ambassador.getData().getTask().getScreenId();
                    // Screen 11 is this pickup confirmation screen; any other id moves on
                    if (screenId!=11){
                        // If no intent exists for the screen id, the activity stays open without
                        // updating its data.
                        Intent intent=UtilityMethods.getIntent(this,screenId);
                        if (intent!=null){
                            // The same JSON is passed on as the next screen's "data" extra, and
                            // finish closes this screen after starting that one.
                            intent.putExtra("data",jsonString);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        // The base task activity receives the task first. Then, when ambassador
                        // details are present, the shift flag is stored and the shift button is
                        // redrawn.
                        super.setData(task);
                        if (data.getAmbassadorDetails()!=null){
                            SessionManager.INSTANCE.setAmbOnShift(data.getAmbassadorDetails().getAmbOnShift());
                            updateShiftButton();
                        }
                        setToolbarTitle(getString(R.string.service_name,
                                task.getServiceMainType(),
                                task.getServiceSubType()));
                        // Queue state and id are kept for the next-stage request built in
                        // confirmDialog.
                        mQueueState=task.getQueueState();
                        mQueueId =task.getQueueId();

                        // The session's customer-vehicle flag is reset each time this screen loads
                        // a task.
                        SessionManager.INSTANCE.setHasCustomerVehicle(false);
                    }
                }
            }

        } catch (JsonSyntaxException e){
            Log.i(TAG,e.getMessage());
            UtilityMethods.showToast(this,getString(R.string.json_data_error,e.getMessage()));
        }
    }

    private void confirmDialog(){

        // The dialog is offered only when both latitude and longitude are non-zero; otherwise the
        // tap does nothing. The next-stage JSON carries this position.
        if (AmbassadorApp.mLatitude!=0.0 && AmbassadorApp.mLongitude!=0.0){
            String msg= getString(R.string.confirm_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg)
                    .setPositiveButton(R.string.ok_lbl, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The request body combines the stored queue id and state with the
                            // latitude and longitude read at the moment OK is pressed.
                            JSONObject jsonObject=UtilityMethods.getNextMoveJson(mQueueId,AmbassadorApp.mLatitude,AmbassadorApp.mLongitude,mQueueState);
                            // The button is disabled before sending, which blocks duplicate
                            // next-stage submissions. It is enabled again once the reply is in,
                            // after setData has moved to another screen or left this one open.
                            mSubmitBtn.setEnabled(false);
                            AmbassadorApp.getInstance().httpJsonRequest(PickupConfirmationActivity.this, Urls.REQUEST_NEXT_STAGE, jsonObject.toString(), new OnHttpRequestCompleted() {
                                @Override
                                public void onSuccess(String jsonString, String url) {
                                    hideProgressBar();
                                    BaseModel baseModel=new Gson().fromJson(jsonString,BaseModel.class);
                                    if (baseModel.getSuccess()){
                                        // The next-stage response has the same shape as the launch
                                        // data, so setData either routes onward or refreshes this
                                        // screen, where the button can be used again.
                                        setData(jsonString);
                                        mSubmitBtn.setEnabled(true);
                                    } else {
                                        mSubmitBtn.setEnabled(true);
                                        UtilityMethods.showToast(PickupConfirmationActivity.this,baseModel.getMsg());
                                    }
                                }

                                @Override
                                public void onFailure(String errorMsg, String url) {
                                    UtilityMethods.showToast(PickupConfirmationActivity.this,errorMsg);
                                    hideProgressBar();
                                    mSubmitBtn.setEnabled(true);
                                }

                            }, AmbassadorApp.METHOD_POST);
                            // Progress is shown once the request is queued and hidden in both
                            // callbacks.
                            showProgressBar();
                        }
                    })
                    .setNegativeButton(R.string.cancel_lbl, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancel only closes the dialog; nothing is sent and the button stays
                            // enabled.
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered in onResume and unregistered in onPause so the calls stay
        // paired; unregistering a receiver that is not registered throws IllegalArgumentException.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( "com.draleren.ambassador.main");
        registerReceiver(mConnectivityReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mConnectivityReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the stored intent so later getIntent calls see the new data. The new
        // payload is then applied the same way as in onCreate.
        setIntent(intent);
        if (intent!=null){
            String data=intent.getStringExtra("data");
            if (UtilityMethods.checkNotNull(data)){
                setData(data);
            }
        }
    }
}
