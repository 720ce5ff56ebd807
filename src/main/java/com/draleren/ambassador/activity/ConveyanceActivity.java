/*
 * Lists the ambassador's conveyance reports. onCreate inflates the reports layout into the
 * drawer's container, sets up the list and posts a report request with type 3 for this ambassador.
 * It then calls startEndShiftTimer. A successful reply is parsed a second time by setData as a
 * ReportModel. A non-empty list is bound to a ReportAdapter, and an empty one shows the no-data
 * text.
 */
package com.draleren.ambassador.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.draleren.ambassador.R;
import com.draleren.ambassador.adapters.ReportAdapter;
import com.draleren.ambassador.constants.Urls;
import com.draleren.ambassador.controllers.AmbassadorApp;
import com.draleren.ambassador.controllers.SessionManager;
import com.draleren.ambassador.datamodels.BaseModel;
import com.draleren.ambassador.datamodels.ReportModel;
import com.draleren.ambassador.listeners.OnHttpRequestCompleted;
import com.draleren.ambassador.utils.UtilityMethods;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class shows the conveyance report list of the ambassador.
 */

public class ConveyanceActivity extends NavigationDrawerActivity {
    private static final String TAG = "ConveyanceActivity";

    private RecyclerView mReportListRv;
    private TextView mNoDataTv;

    private boolean mReload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getLayoutInflater().inflate(R.layout.activity_reports, getContentView(), true);

        setActionToolbarHomeShow();

        setToolbarTitle(getString(R.string.conveyance_lbl));

        setViews();

        requestReports();


        startEndShiftTimer(this);

    }

    /**
     * This method sets the views.
     */
    private void setViews() {

        View view = findViewById(R.id.activity_reports_layout);

        mNoDataTv = view.findViewById(R.id.activity_reports_no_data_tv);

        mReportListRv = view.findViewById(R.id.activity_reports_list_rv);
        // Gives the list a vertical linear layout before an adapter is set in setData.
        LinearLayoutManager layoutManager = new LinearLayoutManager(ConveyanceActivity.this);
        mReportListRv.setLayoutManager(layoutManager);

    }

    /**
     * Request for reports
     */
    public void requestReports(){

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("amb_id", SessionManager.INSTANCE.getAmbassadorId());
            jsonObject.put("report_type", 3);

        }
        catch (JSONException e){
            e.printStackTrace();
        }

        AmbassadorApp.getInstance().httpJsonRequest(ConveyanceActivity.this, Urls.REQUEST_REPORT, jsonObject.toString(), new OnHttpRequestCompleted() {
            @Override
            public void onFailure(String errorMsg, String url) {
                UtilityMethods.showToast(ConveyanceActivity.this, errorMsg);
                hideProgressBar();
            }

            @Override
            public void onSuccess(String result, String url) {
                hideProgressBar();
                Gson gson = new Gson();

                BaseModel baseModel = gson.fromJson(result, BaseModel.class);
                // Reply handling runs in two steps. The generic BaseModel check decides success,
                // and a failure shows the server's message instead of the list.
                if(baseModel.getSuccess()) {
                    setData(result);
                }
                else
                    UtilityMethods.showToast(ConveyanceActivity.this, baseModel.getMsg());

            }
        }, AmbassadorApp.METHOD_POST);

        // Shown after the request is queued and hidden by either callback.
        showProgressBar();

    }

    private void setData(String result) {

        // Logs the whole raw reply at info level.
        Log.i(TAG, result);
        try {

            Gson gson = new Gson();
            ReportModel reportsModel = gson.fromJson(result, ReportModel.class);
            if(reportsModel !=null){

                ReportModel.Data data = reportsModel.getData();

                if (data != null){

                    // A null or empty list shows the no-data text. A null data object shows
                    // neither the list nor that text.
                    if(data.getReportList()!=null && data.getReportList().size()>0) {
                        ReportAdapter adapter = new ReportAdapter(ConveyanceActivity.this, data.getReportList());
                        mReportListRv.setAdapter(adapter);
                    }
                    else
                        mNoDataTv.setVisibility(View.VISIBLE);

                }

            }
        } catch (Exception ex) {
            // Parse or binding failures are printed, and the screen stays as it was.
            ex.printStackTrace();
        }

    }


}
