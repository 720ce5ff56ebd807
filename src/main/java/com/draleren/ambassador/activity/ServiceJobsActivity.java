/*
 * Shows the current task's service job groups and lets the ambassador move subtypes between an
 * expandable list of available jobs and a list of selected jobs, then submit them to advance the
 * task. setData parses the task JSON from the launching intent, a new intent or a server reply.
 * When the task's screen id is not this screen it forwards to another activity; otherwise it binds
 * the groups and takes already booked subtypes out of them. onSelected and onRemove keep the
 * selected list and a parallel list of group indexes in step. sendData asks for confirmation, then
 * posts the selected ids, optional free text and location to the next-stage URL and feeds the
 * reply back into setData.
 */
package com.draleren.ambassador.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.draleren.ambassador.R;
import com.draleren.ambassador.adapters.SelectedServiceJobsAdapter;
import com.draleren.ambassador.adapters.ServiceJobsAdapter;
import com.draleren.ambassador.constants.Urls;
import com.draleren.ambassador.controllers.AmbassadorApp;
import com.draleren.ambassador.controllers.SessionManager;
import com.draleren.ambassador.datamodels.ActiveTask;
import com.draleren.ambassador.datamodels.Ambassador;
import com.draleren.ambassador.datamodels.BaseModel;
import com.draleren.ambassador.datamodels.ServiceJobList;
import com.draleren.ambassador.datamodels.ServiceJobsWrapper;
import com.draleren.ambassador.listeners.OnHttpRequestCompleted;
import com.draleren.ambassador.listeners.OnSelectedItemListener;
import com.draleren.ambassador.receivers.ConnectivityReceiver;
import com.draleren.ambassador.utils.UtilityMethods;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity responsible to View service jobs list
 */
public class ServiceJobsActivity extends BaseTaskActivity
        implements OnSelectedItemListener {

    private static final String TAG = "ServiceJobsActivity";

    /**
     * When true, the add button of the extra jobs dialog only stores the text, and the flag is
     * cleared after one such add.
     */
    private boolean mEditServiceJobs;
    private ExpandableListView mServiceJobsExpandableLv;
    private RecyclerView mSelectedServiceJobsRv;
    private SelectedServiceJobsAdapter mSelectedServiceJobsAdapter;
    private boolean mReload;
    /**
     * Free text from the extra jobs dialog, sent as additional_services unless the user skips.
     */
    private String mAdditionalServiceJobs;

    /**
     * Subtypes the user has picked, in the order shown in the selected list; setData and the
     * callbacks change it in place and then notify the adapter that setViews built on it.
     */
    private ArrayList<ServiceJobList.ServiceSubType> mSelectedServiceJobsList;
    /**
     * Job groups still offered in the expandable list; a subtype leaves its group while selected
     * and goes back on removal. The groups are the same objects as in the parsed task, since
     * addAll copies references.
     */
    private ArrayList<ServiceJobList> mServiceJobsListList;
    /**
     * Group index of each selected subtype, kept at the same index as mSelectedServiceJobsList so
     * onRemove can find the group to return a subtype to.
     */
    private ArrayList<Integer> mSelectedServiceJobsPosList;
    /**
     * Registered in onResume and unregistered in onPause.
     */
    private ConnectivityReceiver mConnectivityReceiver;

    private ServiceJobsWrapper mServiceJobsWrapper;

    private ServiceJobsAdapter mServiceJobsAdapter;

    /**
     * Queue id and state from the bound task, passed into the next-move JSON by sendData.
     */
    private int mQueueId;
    private int mQueueState;
    /**
     * Taken from the task; it only controls whether the skip button is visible.
     */
    private boolean mSkipService;

    private Button mSkipServiceBtn;

    /**
     * Set by the skip button so sendData asks the skip question and sends no job ids or text;
     * reset when the confirmation dialog closes.
     */
    private boolean isSkipServiceClicked = false;

    Button mSubmitBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_service_jobs,
                getContentView(), true);
        setActionToolbarMenuIcon();
        setToolbarTitle(getString(R.string.add_jobs_required_hint));
        mServiceJobsListList = new ArrayList<>();

        mSelectedServiceJobsList = new ArrayList<>();
        mSelectedServiceJobsPosList = new ArrayList<>();
        mConnectivityReceiver = new ConnectivityReceiver();
        // setViews must run after the lists exist, since it hands mSelectedServiceJobsList to the
        // adapter, and before setData, which uses the buttons and adapters it creates.
        setViews();

        Intent intent = getIntent();
        if (intent != null) {
            String data = intent.getStringExtra("data");
            if (UtilityMethods.checkNotNull(data)) {
                setData(data);
            }
        }

        UtilityMethods.checkMockLocation(this);
        startEndShiftTimer(this);
    }

    /**
     * This method used to set the data
     *
     * @param data value needed to set the data
     */
    private void setData(String data) {
        // Any exception while parsing or binding is only printed, so malformed JSON leaves the
        // screen as it was.
        try {
            ActiveTask task;
            Ambassador ambassador = new Gson().fromJson(data, Ambassador.class);
            if (ambassador != null && ambassador.getData() != null) {

                Ambassador.Data currentData = ambassador.getData();
                task = currentData.getTask();
                if (task != null) {
                    int screenId = task.getScreenId();
                    // screen id 5 is the service jobs screen
                    if (screenId != 5) {

                        // Another screen owns this task, so the same JSON is forwarded to the
                        // activity UtilityMethods picks for that screen id and this one finishes;
                        // if no intent comes back, the screen stays as it is.
                        Intent intent = UtilityMethods.getIntent(this, screenId);
                        if (intent != null) {
                            intent.putExtra("data", data);
                            startActivity(intent);
                            finish();
                        }
                    } else {

                        // Binds the task into the base activity before this screen's own fields
                        // are set.
                        super.setData(task);

                        // Shift state in the reply updates the session and the shift button.
                        if (currentData.getAmbassadorDetails() != null) {
                            SessionManager.INSTANCE
                                    .setAmbOnShift(
                                            currentData.getAmbassadorDetails()
                                                    .getAmbOnShift());
                            updateShiftButton();
                        }

                        mSkipService = task.getSkipServiceJobs();
                        if (mSkipService) {
                            mSkipServiceBtn.setVisibility(View.VISIBLE);
                        } else {
                            mSkipServiceBtn.setVisibility(View.GONE);
                        }

                        mQueueId = task.getQueueId();
                        mQueueState = task.getQueueState();

                        SessionManager.INSTANCE.setHasCustomerVehicle(
                                false);

                        if (currentData.getTask().getStageData()
                                .getServiceJobsList() != null) {
                            ArrayList<ServiceJobList> serviceJobLists = currentData
                                    .getTask().getStageData().getServiceJobsList();

                            if(serviceJobLists != null && serviceJobLists.size() >0) {

                                // A repeated bind replaces the groups instead of appending them.
                                mServiceJobsListList.clear();
                                mServiceJobsListList.addAll(currentData.getTask().getStageData()
                                        .getServiceJobsList());

                                // The wrapper and a new adapter are made only when the stage list
                                // has groups; otherwise both stay null or keep the previous bind,
                                // and onSelected and onRemove expect them to exist.
                                mServiceJobsWrapper = new ServiceJobsWrapper(currentData
                                        .getTask().getStageData().getServiceJobsList());
                                mServiceJobsAdapter = new ServiceJobsAdapter(mServiceJobsWrapper, this);
                                mServiceJobsExpandableLv.setAdapter(mServiceJobsAdapter);
                            }
                        }

                        // if this true then already jobs added so in that case we should bind jobs
                        mSelectedServiceJobsList.clear();
                        mSelectedServiceJobsPosList.clear();

                        // Jobs already booked on the task; they are shown as selected and taken
                        // out of the available groups below.
                        ArrayList<ServiceJobList> serviceJoblist = currentData.getTask().getServiceJobs();

                        if (serviceJoblist != null && serviceJoblist.size() > 0) {
                            mSelectedServiceJobsRv.setVisibility(View.VISIBLE);
                            mSubmitBtn.setVisibility(View.VISIBLE);
                            // Every subtype of every booked group goes into the selected list,
                            // group by group.
                            for (int i = 0; i < serviceJoblist.size(); i++) {
                                mSelectedServiceJobsList.addAll(currentData.getTask().getServiceJobs().get(i).getServiceSubTypeList());
                            }


                            if (mSelectedServiceJobsList.size() > 1) {
                                mSelectedServiceJobsRv.setVisibility(View.VISIBLE);
                                mSubmitBtn.setVisibility(View.VISIBLE);
                            }

                            mSelectedServiceJobsAdapter.notifyDataSetChanged();

                            // Matches each booked group to an available group by id. For each
                            // booked subtype, group index j is recorded and the subtype with the
                            // same id is removed from that group. Example: a booked group with id
                            // 3 and subtypes 10 and 11, found at index 1, adds [1, 1] to the
                            // position list and leaves group 1 without 10 and 11.
                            for (int i = 0; i < serviceJoblist.size(); i++) {

                                int selectedJobId = serviceJoblist.get(i).getId();
                                for (int j = 0; j < mServiceJobsListList.size(); j++) {

                                    ServiceJobList serviceJobList = mServiceJobsListList.get(j);

                                    if (selectedJobId == serviceJobList.getId()) {
                                        ArrayList<ServiceJobList.ServiceSubType> selectedServiceSubTypeList = serviceJoblist.get(i).getServiceSubTypeList();
                                        for (int k = 0; k < selectedServiceSubTypeList.size(); k++) {
                                            ServiceJobList.ServiceSubType selectedServiceSubtype = selectedServiceSubTypeList.get(k);
                                            // the group of each booked subtype, for onRemove
                                            mSelectedServiceJobsPosList.add(j);
                                            for (ServiceJobList.ServiceSubType subtype : serviceJobList.getServiceSubTypeList()) {
                                                if (subtype.getId() == selectedServiceSubtype.getId()) {
                                                    mServiceJobsListList.get(j).getServiceSubTypeList().remove(subtype);
                                                    // stop iterating the list that was just modified
                                                    break;
                                                }
                                            }

                                        }
                                    }

                                }

                            }
                            // No groups were shown when the stage job list is empty or missing.
                            if (mServiceJobsWrapper != null) {
                                // Pushes the trimmed groups into the wrapper and redraws the
                                // expandable list.
                                mServiceJobsWrapper.setData(mServiceJobsListList);
                                mServiceJobsAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method used to initialize views
     */
    private void setViews() {
        mServiceJobsExpandableLv = findViewById(R.id.activity_add_service_jobs_elv);
        mSelectedServiceJobsRv = findViewById(R.id.activity_selected_service_jobs_rv);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        mSelectedServiceJobsRv.setLayoutManager(layoutManager);
        mSelectedServiceJobsAdapter = new SelectedServiceJobsAdapter(this, mSelectedServiceJobsList);
        mSelectedServiceJobsRv.setAdapter(mSelectedServiceJobsAdapter);
        mSubmitBtn = findViewById(R.id.activity_add_service_jobs_submit_btn);
        mSubmitBtn.setOnClickListener(v -> sendData());

        // Opens the extra jobs dialog, whose add and skip buttons also end in sendData.
        findViewById(R.id.layout_new_service_jobs_btn).setOnClickListener(v -> showAdditionalDialog());

        // Both buttons lead to sendData; the skip button first sets the flag that turns the
        // submission into a skip.
        mSkipServiceBtn = findViewById(R.id.activity_service_jobs_skip_btn);
        mSkipServiceBtn.setOnClickListener(v -> {
            isSkipServiceClicked = true;
            sendData();
        });
    }

    /**
     * Asks for free-text extra jobs. When text is already stored it is prefilled and the skip
     * button is hidden, so the dialog can only confirm text.
     */
    private void showAdditionalDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.additonal_service_jobs_layout, null);
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setTitle(getString(R.string.add_additional_service_jobs_lbl));

        EditText additionalServiceJobETv = dialogView.findViewById(R.id.additional_service_jobs_etv);
        Button addButton = dialogView.findViewById(R.id.additional_service_jobs_add_btn);
        Button skipButton = dialogView.findViewById(R.id.additional_service_jobs_skip_btn);

        if (UtilityMethods.checkNotNull(mAdditionalServiceJobs)) {
            additionalServiceJobETv.setText(mAdditionalServiceJobs);
            skipButton.setVisibility(View.GONE);
        }

        Dialog dialog = alertDialogBuilder.create();
        dialog.show();


        addButton.setOnClickListener(v -> {
            // The text is stored before it is checked, so an empty entry also clears any earlier
            // text, while the dialog stays open with an error.
            mAdditionalServiceJobs = additionalServiceJobETv.getText().toString();
            if (UtilityMethods.checkNotNull(mAdditionalServiceJobs)) {
                // In edit mode, add only stores the text and closes the dialog, then leaves edit
                // mode. Otherwise it closes the dialog and goes to the confirmation for submitting.
                if (mEditServiceJobs) {
                    dialog.cancel();
                    mEditServiceJobs = false;
                } else {
                    dialog.cancel();
                    sendData();
                }
            } else {
                additionalServiceJobETv.setError(getString(R.string.add_service_jobs_error));
            }

        });

        // Skip leaves the stored text as it is and goes straight to the confirmation.
        skipButton.setOnClickListener(v -> {
            dialog.cancel();
            sendData();
        });
    }

    /**
     * Method will submit selected and additional service jobs to server
     */
    private void sendData() {
        // Only opens a confirmation dialog; nothing is sent until the user taps yes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (isSkipServiceClicked) {
            builder.setMessage(getString(R.string.skip_service_jobs_text));
        } else {
            builder.setMessage(getString(R.string.send_service_jobs_text));
        }

        builder.setPositiveButton(getText(R.string.yes_lbl),
                (dialog, which) -> {

                    // Builds a JSON array of the selected subtype ids in list order; selected ids
                    // 12 and 7 give [12,7]. It stays empty on skip or with nothing selected, and
                    // an empty array is not sent.
                    JSONArray values = new JSONArray();
                    if(mSelectedServiceJobsList.size() > 0 && !isSkipServiceClicked) {
                        try {
                            for (int i = 0; i < mSelectedServiceJobsList.size(); i++) {
                                values.put(i, mSelectedServiceJobsList.get(i).getId());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // A latitude or longitude of exactly zero counts as no fix: a location request
                    // is started and nothing is sent, so the user has to confirm again.
                    if (AmbassadorApp.mLatitude != 0 && AmbassadorApp.mLongitude != 0) {
                        // The base payload comes from UtilityMethods with the queue id, state and
                        // position, and the extra fields are added to it.
                        JSONObject jsonObject = UtilityMethods.getNextMoveJson(
                                mQueueId, AmbassadorApp.mLatitude,
                                AmbassadorApp.mLongitude, mQueueState);

                        try {
                            if (UtilityMethods.checkNotNull(mAdditionalServiceJobs) && !isSkipServiceClicked) {
                                jsonObject.put("additional_services", mAdditionalServiceJobs);
                            }

                            if(values.length() != 0) {
                                jsonObject.put("service_jobs_list", values);
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        showProgressBar();
                        // Submit is disabled while the request is in flight to block double
                        // submission. It is enabled again once the reply is in.
                        mSubmitBtn.setEnabled(false);

                        // Posts to the next-stage URL. The reply is parsed as a BaseModel first;
                        // on success the whole reply goes to setData, which rebinds this screen or
                        // forwards to the next one.
                        AmbassadorApp.getInstance().httpJsonRequest(this,
                                Urls.REQUEST_NEXT_STAGE, jsonObject.toString(),
                                new OnHttpRequestCompleted() {

                                    @Override
                                    public void onFailure(String error, String url) {
                                        // Shows the error and ends the busy state so the user can
                                        // retry.
                                        UtilityMethods.showToast(ServiceJobsActivity.this, error);
                                        hideProgressBar();
                                        mSubmitBtn.setEnabled(true);
                                    }

                                    @Override
                                    public void onSuccess(String strResponse, String url) {
                                        // The progress bar is hidden before parsing, and submit is
                                        // enabled again in both outcomes.
                                        hideProgressBar();
                                        Gson gson = new Gson();
                                        BaseModel base = gson.fromJson(strResponse, BaseModel.class);
                                        if (base.getSuccess()) {
                                            setData(strResponse);
                                            mSubmitBtn.setEnabled(true);
                                        } else {
                                            mSubmitBtn.setEnabled(true);
                                            UtilityMethods.showToast(ServiceJobsActivity.this, base.getMsg());
                                        }
                                    }
                                }, AmbassadorApp.METHOD_POST);

                    } else {
                        AmbassadorApp.getInstance().getCurrentLocation();
                    }
                });

        builder.setNegativeButton(R.string.cancel_lbl,
                (dialog, which) -> dialog.cancel());
        // A skip counts for this dialog only; the next submit is a normal one.
        builder.setOnDismissListener(dialog -> isSkipServiceClicked = false);

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers the connectivity receiver for this app action while the screen is visible;
        // onPause unregisters it, so each registration is matched by a pause.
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
        // A new intent on the running activity is bound the same way as in onCreate; setData
        // clears the selected lists first, so a rebind does not duplicate them.
        if (intent != null) {
            String data = intent.getStringExtra("data");
            if (UtilityMethods.checkNotNull(data)) {
                setData(data);
            }
        }
    }

    /**
     * Called with a subtype picked from the expandable list and the index of its group. The
     * subtype and its group index are appended together so both lists keep the same indexes, the
     * subtype is taken out of its group, and a new adapter is set on the expandable list.
     */
    @Override
    public void onSelected(ServiceJobList.ServiceSubType sub, int pos) {
        mSelectedServiceJobsRv.setVisibility(View.VISIBLE);
        mSubmitBtn.setVisibility(View.VISIBLE);

        mSelectedServiceJobsList.add(sub);
        mSelectedServiceJobsPosList.add(pos);

        if (mSelectedServiceJobsList.size() == 1) {

            mSelectedServiceJobsRv.setVisibility(View.VISIBLE);
        }
        mSelectedServiceJobsAdapter.notifyDataSetChanged();

        // Uses the subtype's equals, so only a matching entry is removed.
        if (mServiceJobsListList.get(pos).getServiceSubTypeList().contains(sub)) {
            mServiceJobsListList.get(pos).getServiceSubTypeList().remove(sub);
        }

        mServiceJobsWrapper.setData(mServiceJobsListList);
        mServiceJobsAdapter = new ServiceJobsAdapter(mServiceJobsWrapper, this);
        mServiceJobsExpandableLv.setAdapter(mServiceJobsAdapter);
        // Scrolls to the newly added last row, for example position 2 when three subtypes are
        // selected.
        mSelectedServiceJobsRv.smoothScrollToPosition(mSelectedServiceJobsList.size() - 1);
    }

    /**
     * Called with a selected subtype and its index in the selected list; through
     * mSelectedServiceJobsPosList that index gives the group to return the subtype to.
     */
    @Override
    public void onRemove(ServiceJobList.ServiceSubType sub, int pos) {
        int groupPosition = mSelectedServiceJobsPosList.get(pos);

        mSelectedServiceJobsList.remove(sub);
        mSelectedServiceJobsAdapter.notifyDataSetChanged();

        if (!mServiceJobsListList.get(groupPosition).getServiceSubTypeList().contains(sub)) {
            // The returned subtype is appended at the end of its group, not put back at its old
            // place.
            mServiceJobsListList.get(groupPosition).getServiceSubTypeList().add(sub);
        }
        // With an int argument this is ArrayList.remove(int), which drops the entry at that index
        // rather than a matching value; entries [1, 1, 4] with pos 2 leave [1, 1].
        mSelectedServiceJobsPosList.remove(pos);

        // Hides the selected list and the submit button once nothing is selected.
        if (mSelectedServiceJobsList.size() == 0) {
            mSelectedServiceJobsRv.setVisibility(View.GONE);
            mSubmitBtn.setVisibility(View.GONE);
        }

        mServiceJobsWrapper.setData(mServiceJobsListList);
        mServiceJobsAdapter.notifyDataSetChanged();
    }


}
