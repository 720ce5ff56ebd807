/*
 * Drives the vehicle digital-inventory step of an active task, where the user enters an odometer
 * reading as six single-digit fields, picks a fuel level from a ten-cell grid and ticks
 * accessories in a two-column grid. onCreate builds the views and passes the "data" extra to
 * setData, which parses it as an Ambassador response. If the task's screen id is not 14, setData
 * forwards the same JSON to that screen's activity and finishes; otherwise it fills in the vehicle
 * details and attaches adapters whose listeners update mSelectedInventoryList and mFuelCount.
 * submitData posts that state to the next-stage URL and feeds a successful response back into
 * setData, which routes to the following screen.
 */
package com.draleren.ambassador.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.draleren.ambassador.R;
import com.draleren.ambassador.adapters.AccessoryAdapter;
import com.draleren.ambassador.adapters.FuelMeterAdapter;
import com.draleren.ambassador.constants.Urls;
import com.draleren.ambassador.controllers.AmbassadorApp;
import com.draleren.ambassador.controllers.SessionManager;
import com.draleren.ambassador.datamodels.ActiveTask;
import com.draleren.ambassador.datamodels.Ambassador;
import com.draleren.ambassador.datamodels.BaseModel;
import com.draleren.ambassador.listeners.OnHttpRequestCompleted;
import com.draleren.ambassador.listeners.OnItemSelectedListener;
import com.draleren.ambassador.receivers.ConnectivityReceiver;
import com.draleren.ambassador.utils.UtilityMethods;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DigitalInventoryActivity extends BaseTaskActivity {
    private final static String TAG = DigitalInventoryActivity.class.getName();

    /**
     * Copied from the active task in setData and sent back with every submit through
     * getNextMoveJson.
     */
    private int mQueueId;
    private int mQueueState;

    private ImageView mFlagIv;
    private TextView mModelNameTv;
    private TextView mRegNoTv;
    private TextView mBrandTv;
    /**
     * Six one-digit boxes, joined in order at submit time, so box 1 holds the most significant
     * digit.
     */
    private EditText mOdometerEtv1;
    private EditText mOdometerEtv2;
    private EditText mOdometerEtv3;
    private EditText mOdometerEtv4;
    private EditText mOdometerEtv5;
    private EditText mOdometerEtv6;

    private RecyclerView mFuelMeterRv;
    private RecyclerView mAccessoryListRv;
    /**
     * Replaced by the task's inventory list in setData; positions reported by AccessoryAdapter
     * index into this list.
     */
    private ArrayList<ActiveTask.StageData.InventoryList> mInventoryList;
    /**
     * Ids of the ticked accessories; onItemSelected appends without looking for an existing entry,
     * while onItemRemoved drops every matching entry.
     */
    private ArrayList<Integer> mSelectedInventoryList;
    /**
     * Holds the values 1 to 10, one per fuel cell; it is filled once in onCreate and reused by
     * each new FuelMeterAdapter.
     */
    private ArrayList<Integer> mFuelMeterList;
    private FuelMeterAdapter mFuelMeterAdapter;
    /**
     * Zero means no fuel cell has been tapped, and submitData refuses to send in that state.
     */
    private int mFuelCount = 0;
    /**
     * Registered only between onResume and onPause.
     */
    private ConnectivityReceiver mConnectivityReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_digital_inventory_cl, getContentView(), true);
        setActionToolbarMenuIcon();
        setTitleTextColorAccent();
        AmbassadorApp.getInstance().bindFileService(0);
        mConnectivityReceiver = new ConnectivityReceiver();
        mInventoryList = new ArrayList<>();
        mSelectedInventoryList = new ArrayList<>();
        mFuelMeterList = new ArrayList<>();
        // Ten items match the ten spans set in setViews, so the fuel meter lays out as a single
        // row.
        for (int i = 1; i <= 10; i++) {
            mFuelMeterList.add(i);
        }
        setViews();
        Intent intent = getIntent();
        if (intent != null) {
            String data = intent.getStringExtra("data");
            // The extra is parsed only when the check passes; otherwise the screen stays empty
            // until onNewIntent brings data.
            if (UtilityMethods.checkNotNull(data)) {
                setData(data);
            }
        }

        UtilityMethods.checkMockLocation(this);
        startEndShiftTimer(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The filter matches only this one app action, and the receiver is unregistered in onPause
        // so each registration is balanced.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.draleren.ambassador.main");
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
        // This must come first, because the line below reads the extra through getIntent(), which
        // would otherwise return the old intent.
        setIntent(intent);
        if (intent != null) {
            String data = getIntent().getStringExtra("data");
            if (UtilityMethods.checkNotNull(data)) {
                setData(data);
            }
        }
    }

    private void setViews() {
        mFlagIv = findViewById(R.id.plate_flag_iv);
        mModelNameTv = findViewById(R.id.model_name_tv);
        mRegNoTv = findViewById(R.id.registration_no_tv);
        mBrandTv = findViewById(R.id.brand_name_tv);
        mOdometerEtv1 = findViewById(R.id.activity_digital_inventory_number_1_etv);
        mOdometerEtv2 = findViewById(R.id.activity_digital_inventory_number_2_etv);
        mOdometerEtv3 = findViewById(R.id.activity_digital_inventory_number_3_etv);
        mOdometerEtv4 = findViewById(R.id.activity_digital_inventory_number_4_etv);
        mOdometerEtv5 = findViewById(R.id.activity_digital_inventory_number_5_etv);
        mOdometerEtv6 = findViewById(R.id.activity_digital_inventory_number_6_etv);
        mFuelMeterRv = findViewById(R.id.activity_digital_inventory_fuel_rv);
        // Ten spans give one column per fuel cell from mFuelMeterList.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 10);
        mFuelMeterRv.setLayoutManager(gridLayoutManager);
        mAccessoryListRv = findViewById(R.id.activity_digital_inventory_accessories_rv);
        // Accessories are shown two per row.
        GridLayoutManager accessoryLayoutManager = new GridLayoutManager(this, 2);
        mAccessoryListRv.setLayoutManager(accessoryLayoutManager);
        // Each odometer digit field moves focus on to the next one
        mOdometerEtv1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Focus moves in both onTextChanged and afterTextChanged, so any edit, including
            // deleting a digit, pushes focus forward rather than back.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mOdometerEtv2.requestFocus();
            }

            @Override
            public void afterTextChanged(Editable s) {
                mOdometerEtv2.requestFocus();
            }
        });
        mOdometerEtv2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mOdometerEtv3.requestFocus();
            }

            @Override
            public void afterTextChanged(Editable s) {
                mOdometerEtv3.requestFocus();
            }
        });
        mOdometerEtv3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mOdometerEtv4.requestFocus();
            }

            @Override
            public void afterTextChanged(Editable s) {
                mOdometerEtv4.requestFocus();
            }
        });
        mOdometerEtv4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mOdometerEtv5.requestFocus();
            }

            @Override
            public void afterTextChanged(Editable s) {
                mOdometerEtv5.requestFocus();
            }
        });
        // Box 6 gets no watcher, so the chain ends there and focus stays in the last digit.
        mOdometerEtv5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mOdometerEtv6.requestFocus();
            }

            @Override
            public void afterTextChanged(Editable s) {
                mOdometerEtv6.requestFocus();
            }
        });
    }

    private void setData(String data) {
        Gson gson = new Gson();
        // The same parsing serves both the launch extra and server responses from submitData, so
        // both must have the Ambassador shape.
        Ambassador ambassador = gson.fromJson(data, Ambassador.class);
        if (ambassador != null) {
            Ambassador.Data ambassadorData = ambassador.getData();
            ActiveTask activeTask = ambassador.getData().getTask();
            // A missing task or a queue id of 0 leaves the screen untouched.
            if (activeTask != null && activeTask.getQueueId() != 0) {
                int screenId = activeTask.getScreenId();
                // Screen 14 is this activity; any other screen is handed to its own activity
                if (screenId != 14) {
                    Intent intent = UtilityMethods.getIntent(this, screenId);
                    // When no activity is mapped to the screen id, nothing is started and this
                    // activity stays open.
                    if (intent != null) {
                        intent.putExtra("data", data);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // Passes the task to BaseTaskActivity before the fields on this screen are
                    // filled.
                    super.setData(activeTask);
                    if (ambassadorData.getAmbassadorDetails() != null) {
                        SessionManager.INSTANCE.setAmbOnShift(ambassadorData.getAmbassadorDetails().getAmbOnShift());
                        updateShiftButton();
                    }
                    mQueueId = activeTask.getQueueId();
                    mQueueState = activeTask.getQueueState();
                    mRegNoTv.setText(activeTask.getVehicleRegNo());
                    mBrandTv.setText(activeTask.getVehicleBrandName());
                    mModelNameTv.setText(activeTask.getVehicleModel());
                    SessionManager.INSTANCE.setHasCustomerVehicle(false);
                    String flagUrl = activeTask.getFlagUrl();
                    Picasso.get().load(flagUrl).into(mFlagIv);
                    setToolbarTitle(getString(R.string.service_name, activeTask.getServiceMainType(),activeTask.getServiceSubType()));
                    // The accessory grid is rebuilt only when the stage carries an inventory list;
                    // without one the previous list and selections stay in place.
                    if (activeTask.getStageData() != null && activeTask.getStageData().getInventoryList() != null) {
                        mInventoryList = activeTask.getStageData().getInventoryList();
                        // Old selections are cleared because the positions reported from now on
                        // refer to the new list.
                        mSelectedInventoryList.clear();
                        AccessoryAdapter adapter = new AccessoryAdapter(mInventoryList, new OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(int position, boolean selected) {
                                mSelectedInventoryList.add(mInventoryList.get(position).getId());
                            }

                            @Override
                            public void onItemRemoved(int position) {
                                // After a removal, i is stepped back so the element that shifted
                                // into slot i is checked too; for example, with [5, 5, 7],
                                // removing id 5 removes index 0, rechecks index 0 and removes it
                                // again, then keeps 7.
                                for (int i = 0; i < mSelectedInventoryList.size(); i++) {
                                    if (mInventoryList.get(position).getId() == mSelectedInventoryList.get(i)) {
                                        mSelectedInventoryList.remove(i--);
                                    }
                                }
                            }
                        });
                        mAccessoryListRv.setAdapter(adapter);
                    }
                    // Each new task starts with no fuel level, so the user must tap a cell again
                    // before submitting.
                    mFuelCount = 0;
                    mFuelMeterAdapter = new FuelMeterAdapter(this, mFuelMeterList, new OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(int position, boolean selected) {
                            // Positions are zero-based, so tapping the third cell gives level 3;
                            // setLevel and a full refresh then redraw every cell against that
                            // level.
                            mFuelCount = position + 1;
                            mFuelMeterAdapter.setLevel(mFuelCount);
                            mFuelMeterAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onItemRemoved(int position) {}
                    });
                    mFuelMeterRv.setAdapter(mFuelMeterAdapter);
                }
            }
        }
    }

    public void submitData(View view) {
        // If either coordinate is exactly 0.0, a location fix is requested and nothing is sent;
        // the user has to tap submit again once a fix arrives.
        if (AmbassadorApp.mLatitude == 0.0 || AmbassadorApp.mLongitude == 0.0) {
            AmbassadorApp.getInstance().getCurrentLocation();
            return;
        }
        // Checks run in order (accessories, then odometer, then fuel), and only the first one that
        // fails shows its toast.
        if (mSelectedInventoryList.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < mSelectedInventoryList.size(); i++) {
                jsonArray.put(mSelectedInventoryList.get(i));
            }

            String num1 = mOdometerEtv1.getText().toString();
            String num2 = mOdometerEtv2.getText().toString();
            String num3 = mOdometerEtv3.getText().toString();
            String num4 = mOdometerEtv4.getText().toString();
            String num5 = mOdometerEtv5.getText().toString();
            String num6 = mOdometerEtv6.getText().toString();

            // The digits are concatenated as text, for example 0,1,2,3,4,5 gives "012345", which
            // parses to 12345; empty boxes add nothing, so filling only 1, 2 and 3 gives 123.
            String distance = num1 + num2 + num3 + num4 + num5 + num6;
            if (UtilityMethods.checkNotNull(distance)) {
                if(mFuelCount > 0) {
                    try {
                        // The body starts from the JSON built by getNextMoveJson for the queue,
                        // position and state, then gets the fuel level, odometer value and
                        // selected accessory ids added.
                        JSONObject jsonObject = UtilityMethods.getNextMoveJson(mQueueId, AmbassadorApp.mLatitude, AmbassadorApp.mLongitude, mQueueState);
                        jsonObject.put("fuel_count", mFuelCount);
                        jsonObject.put("odometer_distance", Integer.parseInt(distance));
                        jsonObject.put("inventory_list", jsonArray);
                        // Shown only after the body is complete, so a JSONException thrown while
                        // building it leaves no progress bar running; both callbacks hide it.
                        showProgressBar();
                        AmbassadorApp.getInstance().httpJsonRequest(this, Urls.REQUEST_NEXT_STAGE, jsonObject.toString(), new OnHttpRequestCompleted() {
                            @Override
                            public void onFailure(String message, String url) {
                                UtilityMethods.showToast(DigitalInventoryActivity.this,message);
                                hideProgressBar();
                            }

                            @Override
                            public void onSuccess(String response, String url) {
                                hideProgressBar();
                                Gson gson = new Gson();
                                BaseModel baseModel = gson.fromJson(response, BaseModel.class);
                                // A successful reply goes back through setData, which moves to the
                                // next stage's activity when the returned screen id differs from
                                // 14.
                                if (baseModel.getSuccess()) {
                                    setData(response);
                                } else {
                                    UtilityMethods.showToast(DigitalInventoryActivity.this,baseModel.getMsg());
                                }
                            }
                        }, AmbassadorApp.METHOD_POST);
                    } catch (JSONException e) {
                        // A body-building error is only logged, and the user sees no message.
                        e.printStackTrace();
                    }
                } else {
                    UtilityMethods.showToast(this, getString(R.string.inventory_fuel_error_text));
                }

            } else {
                UtilityMethods.showToast(this, getString(R.string.inventory_distance_error_text));
            }
        } else {
            UtilityMethods.showToast(this, getString(R.string.inventory_empty_error_text));
        }
    }
}
