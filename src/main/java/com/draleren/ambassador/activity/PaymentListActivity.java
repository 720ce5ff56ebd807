/*
 * Shows an ambassador's payment report for a chosen month and year. setViews fills the year
 * spinner and attaches two listeners. Picking a year rebuilds the month spinner's backing lists
 * and selects the last month. Picking a month calls getData, which posts the ambassador id, month
 * and year to the salary report endpoint. setData then turns a successful reply into the total and
 * the list. The month numbers in mMonthList and the names in mMonthTextList are kept
 * index-aligned, so a spinner position maps straight to a month number.
 */
package com.draleren.ambassador.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.draleren.ambassador.R;
import com.draleren.ambassador.adapters.PaymentsAdapter;
import com.draleren.ambassador.constants.Urls;
import com.draleren.ambassador.controllers.AmbassadorApp;
import com.draleren.ambassador.controllers.SessionManager;
import com.draleren.ambassador.datamodels.BaseModel;
import com.draleren.ambassador.datamodels.Payments;
import com.draleren.ambassador.datamodels.ReportModel;
import com.draleren.ambassador.listeners.OnHttpRequestCompleted;
import com.draleren.ambassador.utils.UtilityMethods;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentListActivity extends NavigationDrawerActivity {

    private RecyclerView mReportListRv;
    private TextView mNoDataTv, mTotalAmountTv;
    private Spinner mYearSp, mMonthSp;
    /**
     * mMonthList holds month numbers 1 to 12 and mMonthTextList holds the matching names at the
     * same index. The month adapter reads mMonthTextList, so both lists are cleared and refilled
     * in place rather than replaced.
     */
    private ArrayList<Integer> mYearList, mMonthList;
    private ArrayList<String> mMonthTextList;
    private ArrayAdapter<String> mMonthAdapter;
    private String mMonthText;
    /**
     * Loaded from resources and indexed so that month number n always uses mMonthName[n-1], for
     * example month 5 uses index 4.
     */
    private String[] mMonthName;
    private boolean mInitialised;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen layout is attached inside the container supplied by the base drawer activity.
        getLayoutInflater().inflate(R.layout.activity_payment_list, getContentView(), true);
        setActionToolbarHomeShow();
        setToolbarTitle(getString(R.string.payment_lbl));
        setViews();
        startEndShiftTimer(this);
    }

    private void setViews() {
        View mainView = findViewById(R.id.activity_payment_list_layout);
        mNoDataTv= mainView.findViewById(R.id.activity_payment_list_no_data_tv);
        mReportListRv= mainView.findViewById(R.id.activity_payment_list_rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mReportListRv.setLayoutManager(layoutManager);
        mYearSp= findViewById(R.id.activity_payment_list_year_sp);
        mMonthSp= findViewById(R.id.activity_payment_list_month_sp);
        mTotalAmountTv= findViewById(R.id.activity_payment_list_amount_tv);
        mYearList = new ArrayList<>();
        mMonthTextList = new ArrayList<>();
        mMonthList = new ArrayList<>();
        Calendar calendar=Calendar.getInstance();
        // Years run from 2019 up to the current year, but the current year is left out while the
        // current month is January. For example, in January 2021 the list is 2019, 2020, and in
        // March 2021 it is 2019, 2020, 2021.
        for (int i=2019;i<=calendar.get(Calendar.YEAR);i++){
             if (calendar.get(Calendar.MONTH)==Calendar.JANUARY){
                 if (i<calendar.get(Calendar.YEAR)){
                     mYearList.add(i);
                 }
             } else {
                 mYearList.add(i);
             }

        }
        ArrayAdapter<Integer> yearAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mYearList);
        mYearSp.setAdapter(yearAdapter);

        mMonthName= getResources().getStringArray(R.array.month_list);
        // Reports for 2019 start from May
        if (mYearSp.getSelectedItem().equals(2019)){
            // Month 5 is added before the loop with name index 4. The loop then adds months 6 to
            // 12 with name indexes 5 to 11, giving eight entries.
            mMonthList.add(5);
            mMonthText=mMonthName[4];
            mMonthTextList.add(mMonthText);
            for (int i=5;i<12;i++){
                mMonthList.add(i+1);
                mMonthText = mMonthName[i];
                mMonthTextList.add(mMonthText);
            }
        }
        // The year list always starts at 2019, so the first selected year is 2019 and this adapter
        // is built over mMonthTextList. The year listener relies on that by refilling the same
        // list and calling notifyDataSetChanged.
        if (mMonthTextList!=null && mMonthTextList.size()>0){
            mMonthAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mMonthTextList);
            mMonthSp.setAdapter(mMonthAdapter);
        }
        mYearSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Both lists are cleared together so their positions stay aligned after the
                // refill.
                mMonthList.clear();
                mMonthTextList.clear();
                Calendar now=Calendar.getInstance();
                if (mYearList.get(i).equals(2019)){
                    mMonthList.add(5);
                    mMonthText=mMonthName[4];
                    mMonthTextList.add(mMonthText);
                    for (int j=5;j<12;j++){
                        mMonthList.add(j+1);
                        mMonthText = mMonthName[j];
                        mMonthTextList.add(mMonthText);
                    }
                } else if (now.get(Calendar.MONTH)!=Calendar.JANUARY && mYearSp.getSelectedItem().equals(now.get(Calendar.YEAR))){
                    for (int j=0;j<now.get(Calendar.MONTH);j++){
                        mMonthList.add(j+1);
                        mMonthText = mMonthName[j];
                        mMonthTextList.add(mMonthText);
                    }
                } else {
                    // Any other year lists all twelve months.
                    for (int j=0;j<12;j++){
                        mMonthList.add(j+1);
                        mMonthText = mMonthName[j];
                        mMonthTextList.add(mMonthText);
                    }
                }

                mMonthAdapter.notifyDataSetChanged();
                // Selecting the last month fires the month listener, which requests that month's
                // report.
                mMonthSp.setSelection(mMonthList.size()-1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        mMonthSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The position indexes mMonthList to get the month number, and the selected year
                // is unboxed from its Integer item.
                if (mMonthTextList!=null){
                    getData(mMonthList.get(i),(int)mYearSp.getSelectedItem());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The latest year is selected only after both listeners are set. The year listener then
        // builds its month list, and the month listener fetches the newest month's report.
        mYearSp.setSelection(mYearList.size()-1);
    }

    /**
     * Posts amb_id, month (1 to 12) and year to the salary report endpoint. The progress bar is
     * shown once the request is queued and hidden in both callbacks. A reply whose success flag is
     * false only shows its message and leaves the current list in place.
     */
    private void getData(int month,int year){
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("amb_id",SessionManager.INSTANCE.getAmbassadorId());
            jsonObject.put("month",month);
            jsonObject.put("year",year);
            AmbassadorApp.getInstance().httpJsonRequest(this, Urls.REQUEST_SALARY_REPORT, jsonObject.toString(), new OnHttpRequestCompleted() {
                @Override
                public void onSuccess(String jsonString, String url) {
                    hideProgressBar();
                    BaseModel baseModel=new Gson().fromJson(jsonString,BaseModel.class);
                    if (baseModel.getSuccess()){
                        setData(jsonString);
                    } else {
                        UtilityMethods.showToast(PaymentListActivity.this,baseModel.getMsg());
                    }
                }

                @Override
                public void onFailure(String errorMsg, String url) {
                    UtilityMethods.showToast(PaymentListActivity.this,errorMsg);
                    hideProgressBar();
                }
            }, AmbassadorApp.METHOD_POST);
            showProgressBar();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-requests the last month in the current month list for the selected year, which is the
     * same month the spinners select after a year change.
     */
    public void requestLatestMonth() {
        getData(mMonthList.get(mMonthList.size()-1),(int)mYearSp.getSelectedItem());
    }

    /**
     * The total and the list are filled only when the list is non-empty; otherwise the no-data
     * text is shown and the list and the total are cleared. Any parse error is logged and the
     * current view is left as it is.
     */
    private void setData(String jsonString){

        try {
            Payments payments =new Gson().fromJson(jsonString, Payments.class);
            if (payments!=null){
                if (payments.getData().getDataList()!=null && payments.getData().getDataList().size()>0){
                    mNoDataTv.setVisibility(View.GONE);
                    // The total is formatted through the rs_amount string with the session's
                    // currency symbol.
                    mTotalAmountTv.setText(getString(R.string.rs_amount,
                            SessionManager.INSTANCE.getCurrencySymbol(),
                            String.valueOf(payments.getData().getTotalAmount())));
                    ArrayList<ReportModel.Data.TitleValue> paymentList = payments.getData().getDataList();
                    PaymentsAdapter paymentsAdapter = new PaymentsAdapter(this, paymentList);
                    mReportListRv.setAdapter(paymentsAdapter);
                    mInitialised=true;
                } else {
                    mNoDataTv.setVisibility(View.VISIBLE);
                    mTotalAmountTv.setText("");
                    mReportListRv.setAdapter(null);
                }

            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }
}
