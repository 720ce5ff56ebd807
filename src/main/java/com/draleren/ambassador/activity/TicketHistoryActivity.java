/*
 * Takes the report JSON string from the "data" extra and parses it with Gson into a ReportModel in
 * setData. If the model holds at least one row, those rows go to a ReportAdapter in a vertical
 * list. A single flag then decides which one of the list and the no-data text is visible. The
 * action bar's up arrow finishes the activity.
 */
package com.draleren.ambassador.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.draleren.ambassador.R;
import com.draleren.ambassador.adapters.ReportAdapter;
import com.draleren.ambassador.datamodels.ReportModel;
import com.draleren.ambassador.utils.UtilityMethods;

/**
 * Shows the ambassador's ticket history: the report answer passed in "data" (report type 16),
 * one title/value row per report entry.
 */
public class TicketHistoryActivity extends AppCompatActivity {

    private static final String TAG = "TicketHistoryActivity";
    private RecyclerView mReportListRv;
    private TextView mNoDataTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_history);
        setTitle(R.string.ticket_history_lbl);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        mReportListRv = findViewById(R.id.activity_ticket_history_rv);
        // A RecyclerView lays out nothing without a layout manager; LinearLayoutManager stacks the
        // report rows in one vertical column.
        mReportListRv.setLayoutManager(new LinearLayoutManager(this));
        mNoDataTv = findViewById(R.id.activity_ticket_history_no_data_tv);

        Intent intent = getIntent();
        String data = intent != null ? intent.getStringExtra("data") : null;
        setData(data);
    }

    /**
     * A missing, unreadable or empty report shows the no-data text.
     */
    private void setData(String data) {
        boolean shown = false;
        if (UtilityMethods.checkNotNull(data)) {
            // The full raw report text is written to the info log.
            Log.i(TAG, data);
            try {
                // Malformed JSON throws here, and the catch below leaves shown false, so the
                // no-data text appears.
                ReportModel reportModel = new Gson().fromJson(data, ReportModel.class);
                // Each level is checked for null because Gson leaves fields absent from the JSON
                // as null; a present but empty list also counts as no data.
                if (reportModel != null && reportModel.getData() != null
                        && reportModel.getData().getReportList() != null
                        && reportModel.getData().getReportList().size() > 0) {
                    mReportListRv.setAdapter(new ReportAdapter(this, reportModel.getData().getReportList()));
                    shown = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Both views are set from the one flag, so exactly one of them is visible whichever path
        // was taken.
        mNoDataTv.setVisibility(shown ? View.GONE : View.VISIBLE);
        mReportListRv.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
