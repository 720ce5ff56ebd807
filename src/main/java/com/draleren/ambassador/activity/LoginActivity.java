/*
 * Signs an ambassador in. If the session already marks a login, the screen jumps to check-in and
 * closes. Otherwise a button tap checks the phone and password fields, posts them as JSON and
 * parses the answer with Gson. A successful answer with ambassador details is copied into the
 * session singleton, the login flag is set and check-in opens. Any other answer, or a failed
 * request, re-enables the button and shows a toast.
 */
package com.draleren.ambassador.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.draleren.ambassador.R;
import com.draleren.ambassador.constants.Urls;
import com.draleren.ambassador.controllers.AmbassadorApp;
import com.draleren.ambassador.controllers.SessionManager;
import com.draleren.ambassador.datamodels.Ambassador;
import com.draleren.ambassador.datamodels.AmbassadorDetails;
import com.draleren.ambassador.listeners.OnHttpRequestCompleted;
import com.draleren.ambassador.utils.UtilityMethods;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher. A signed-in ambassador goes straight to check-in; otherwise the phone number and
 * password are sent to the login request, and the ambassador details of the answer are kept in
 * the session.
 */
public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";
    private EditText mPhoneEt;
    private EditText mPasswordEt;
    private Button mLoginBtn;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView, so a signed-in start never inflates the login layout. The
        // return matters because the view fields stay null on this path.
        if (SessionManager.INSTANCE.isUserLoggedIn()) {
            openCheckIn();
            return;
        }
        setContentView(R.layout.activity_login);
        mPhoneEt = findViewById(R.id.activity_login_phone_et);
        mPasswordEt = findViewById(R.id.activity_login_password_et);
        mLoginBtn = findViewById(R.id.activity_login_btn);
        mProgressBar = findViewById(R.id.activity_login_progress_bar);
        mLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    /**
     * Refuses an empty (or, for the phone, non-numeric) field on the field itself; otherwise
     * sends the login request.
     */
    private void login() {
        // Spaces, dashes, brackets and a "+" are allowed in the field; the digits are sent.
        String phone = mPhoneEt.getText().toString().replaceAll("[\\s()+-]", "");
        // The password is sent exactly as typed. Only the emptiness check below trims it, so "  "
        // is refused but " a " keeps its spaces.
        String password = mPasswordEt.getText().toString();
        // Every check runs before returning, so both fields can show their errors at once.
        boolean valid = true;
        if (phone.isEmpty()) {
            mPhoneEt.setError(getString(R.string.login_field_required));
            valid = false;
        } else if (!phone.matches("\\d{1,18}")) {
            mPhoneEt.setError(getString(R.string.login_phone_invalid));
            valid = false;
        }
        if (password.trim().isEmpty()) {
            mPasswordEt.setError(getString(R.string.login_field_required));
            valid = false;
        }
        if (!valid) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            // The phone is sent as a JSON number, not a string.
            jsonObject.put("phone", Long.parseLong(phone));
            jsonObject.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Disabled while the request is in flight; enabled again unless the login succeeds.
        mLoginBtn.setEnabled(false);
        // A failure re-enables the button right in the listener. A success hands the raw body to
        // setData, which decides whether the button comes back.
        AmbassadorApp.getInstance().httpJsonRequest(this, Urls.REQUEST_LOGIN, jsonObject.toString(), new OnHttpRequestCompleted() {
            @Override
            public void onFailure(String errorMsg, String url) {
                hideProgressBar();
                mLoginBtn.setEnabled(true);
                UtilityMethods.showToast(LoginActivity.this, errorMsg);
            }

            @Override
            public void onSuccess(String result, String url) {
                hideProgressBar();
                setData(result);
            }
        }, AmbassadorApp.METHOD_POST);
        showProgressBar();
    }

    /**
     * The button stays disabled only on the branch that leaves the screen. A null parse, success
     * false, missing details or malformed JSON each re-enable it, so the user can retry.
     */
    private void setData(String result) {
        Log.i(TAG, result);
        try {
            Ambassador ambassador = new Gson().fromJson(result, Ambassador.class);
            // Gson yields null for an empty body, so that case lands here rather than throwing.
            if (ambassador == null) {
                mLoginBtn.setEnabled(true);
                UtilityMethods.showToast(this, getString(R.string.login_answer_error));
            } else if (!ambassador.getSuccess()) {
                mLoginBtn.setEnabled(true);
                UtilityMethods.showToast(this, ambassador.getMsg());
            } else if (ambassador.getData() == null || ambassador.getData().getAmbassadorDetails() == null) {
                mLoginBtn.setEnabled(true);
                UtilityMethods.showToast(this, getString(R.string.login_answer_error));
            } else {
                // The details are stored before the login flag is set, so a later start that sees
                // the flag finds the session already filled.
                storeSession(ambassador.getData().getAmbassadorDetails());
                SessionManager.INSTANCE.setUserLoggedIn(true);
                if (UtilityMethods.checkNotNull(ambassador.getMsg())) {
                    UtilityMethods.showToast(this, ambassador.getMsg());
                }
                openCheckIn();
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            mLoginBtn.setEnabled(true);
            UtilityMethods.showToast(this, getString(R.string.json_data_error, e.getMessage()));
        }
    }

    /**
     * MswipeActivity signs in to the card reader with the mSwipe id, password, gateway environment
     * and network source copied here.
     */
    private void storeSession(AmbassadorDetails details) {
        SessionManager session = SessionManager.INSTANCE;
        session.setAmbassadorId(details.getAmbId());
        session.setAmbassadorName(details.getAmbName());
        session.setCountryCode(details.getCountryCode());
        session.setCurrencySymbol(details.getCurrencySymbol());
        session.setMSwipeId(details.getMswipeId());
        session.setMswipePassword(details.getMswipePassword());
        session.setGatewayEnvironment(details.getGatewayEnvironment());
        session.setNetworkSource(details.getNetworkSource());
        session.setShiftEndTime(details.getShiftEndTime());
        session.setAmbOnShift(details.getAmbOnShift());
    }

    /**
     * finish() takes the login screen off the back stack, so Back from check-in does not return
     * here.
     */
    private void openCheckIn() {
        startActivity(new Intent(this, AmbassadorCheckInActivity.class));
        finish();
    }

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }
}
