/*
 * Shows a task screen inside the navigation drawer activity and runs the offer flow for a
 * pre-assigned task. onCreate inflates the layout into the parent's container, then swaps in
 * task_details_layout as the container that getContentView returns. setData fills the vehicle card
 * for the active task. setPreAssignedData parses a raw response into the offer panel, starts an
 * alarm and a countdown, and wires the two-step accept button. An answer goes through
 * taskAcceptance, which posts it with the current location; when the timer runs out, a refusal is
 * sent. The fields mCountdown, mQueueId and mQueueState carry state between the parser, the timer
 * and that request.
 */
package com.draleren.ambassador.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.gson.Gson;
import com.draleren.ambassador.R;
import com.draleren.ambassador.constants.Urls;
import com.draleren.ambassador.controllers.AmbassadorApp;
import com.draleren.ambassador.controllers.SessionManager;
import com.draleren.ambassador.datamodels.ActiveTask;
import com.draleren.ambassador.datamodels.Ambassador;
import com.draleren.ambassador.datamodels.BaseModel;
import com.draleren.ambassador.listeners.OnHttpRequestCompleted;
import com.draleren.ambassador.utils.UtilityMethods;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

/**
 * This class shows the details of a new task (order) which is assigned to ambassador.
 */

public class BaseTaskActivity extends NavigationDrawerActivity {

    /**
     * Container returned by the getContentView override. It is null until onCreate looks up
     * task_details_layout.
     */
    private ViewGroup mContentView;

    private CoordinatorLayout mParentLayout;

    private TextView mModelNameTv, mBrandTv, mModelLblTv, mBrandLblTv, mServiceTypeTv, mRegNoTv, mTargetIncentivesTv, mTasksAmountTv;
    private ImageView mFlagIv, mVehicleIv;
    private TextView mCountDownTv, mTasksCountTv, mClientNameTv;

    private Button mAcceptTaskBtn;

    /**
     * Countdown for the current offer. It is replaced for each new offer and cancelled once an
     * answer is sent or the screen is destroyed.
     */
    private CountDownTimer mCountDownTimer;

    /**
     * Seconds left to answer the offer, counted down by the timer ticks. Zero means the offer
     * timed out, and the reply handlers use that to close the panel without a dialog.
     */
    private int mCountdown;

    private ProgressBar mTasksProgressBar;
    /**
     * Copied from the pre-assigned task and sent back unchanged in the next-move request body.
     */
    private int mQueueId;
    private int mQueueState;
    private PulsatorLayout mPulsator;
    private ConstraintLayout mTaskInfoLl;
    private TextView mTicketInfoTv;
    private boolean mTicketRaised;

    private TextView mPreAssignModelNameTv, mPreAssignBrandTv, mPreAssignModelLblTv, mPreAssignBrandLblTv, mPreAssignRegNoTv, mPreAssignClientNameTv;
    private ImageView mPreAssignFlagIv;
    private CardView cvClientName, cvPreAssignClientName;

    /**
     * Called when the activity is created.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Call the super class onCreate to complete the creation of activity like
        // the view hierarchy
        super.onCreate(savedInstanceState);

        // Set the content layout
        getLayoutInflater().inflate(R.layout.activity_base_task, super.getContentView(), true);

        setActionToolbarMenuIcon();

        setTitleTextColorAccent();

        setNavigationView();

        // Must follow the inflate above. Inflation uses super.getContentView() because this
        // class's override returns this field, which is still null at that point.
        mContentView = findViewById(R.id.task_details_layout);

        mParentLayout = findViewById(R.id.parent_layout);

        mModelNameTv = findViewById(R.id.model_name_tv);
        mBrandTv = findViewById(R.id.brand_name_tv);
        mBrandLblTv = findViewById(R.id.brand_lbl_tv);
        mModelLblTv = findViewById(R.id.model_lbl_tv);
        mRegNoTv = findViewById(R.id.registration_no_tv);
        mFlagIv = findViewById(R.id.plate_flag_iv);

        mClientNameTv = findViewById(R.id.client_name_tv);
        cvClientName = findViewById(R.id.cv_client);
    }

    /**
     * This method sets the views.
     */
    private void setViews() {

        // The offer panel is made visible here, before the response is parsed. Each call looks the
        // views up again, and the setOnClickListener call replaces any listener set by an earlier
        // offer.
        findViewById(R.id.pre_assign_task_layout).setVisibility(View.VISIBLE);

        mPulsator = findViewById(R.id.task_pulsator);
        mCountDownTv = findViewById(R.id.task_count_down_v);
        mAcceptTaskBtn = findViewById(R.id.accept_task_btn);

        mTasksCountTv = findViewById(R.id.task_count_tv);
        mTasksAmountTv = findViewById(R.id.task_amount_tv);
        mTargetIncentivesTv = findViewById(R.id.daily_target_amount_tv);
        mTasksProgressBar = findViewById(R.id.task_progress_bar);
        mServiceTypeTv = findViewById(R.id.service_type_tv);
        mVehicleIv = getVehicleImageView();

        mTaskInfoLl = findViewById(R.id.task_info_ll);

        mPreAssignModelNameTv = findViewById(R.id.pre_assign_model_name_tv);
        mPreAssignClientNameTv = findViewById(R.id.pre_assign_client);

        cvPreAssignClientName = findViewById(R.id.pre_assign_cv_client);

        mPreAssignBrandTv = findViewById(R.id.pre_assign_brand_name_tv);
        mPreAssignBrandLblTv = findViewById(R.id.pre_assign_brand_lbl_tv);
        mPreAssignModelLblTv = findViewById(R.id.pre_assign_model_lbl_tv);
        mPreAssignRegNoTv = findViewById(R.id.pre_assign_registration_no_tv);
        mPreAssignFlagIv = findViewById(R.id.pre_assign_plate_flag_iv);

        mAcceptTaskBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button label acts as a two-step state. The first tap only reveals the task
                // info and relabels the button. taskAcceptance restores the first label, so each
                // offer starts again at the reveal step.
                if (mAcceptTaskBtn.getText().equals(getString(R.string.view_and_confirm_btn_text))) {
                    mAcceptTaskBtn.setText(getString(R.string.accept_task_btn_lbl));
                    mTaskInfoLl.setVisibility(View.VISIBLE);
                    return;
                }

                // Second step: Yes sends an acceptance and No sends a refusal through
                // taskAcceptance.
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseTaskActivity.this);
                builder.setMessage(R.string.confirm_text);
                builder.setTitle(R.string.confirmation_lbl);

                // Add the buttons
                builder.setPositiveButton(R.string.yes_lbl, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        taskAcceptance(true);
                    }
                }).setNegativeButton(R.string.no_lbl, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        taskAcceptance(false);
                    }
                });
                builder.show();

            }
        });

    }

    /**
     * Sends the accept or reject decision for the pre-assigned task, but only once a location fix
     * exists. If the latitude or longitude is still 0.0, no request is sent and the timer keeps
     * running; at the timeout the panel closes instead. Either way, the button label and info
     * panel are reset below.
     */
    private void taskAcceptance(boolean accept) {
        if (AmbassadorApp.mLatitude != 0.0 && AmbassadorApp.mLongitude != 0.0) {

            // Cancelling first stops onFinish from sending a second, automatic refusal after this
            // answer.
            if (mCountDownTimer != null)
                mCountDownTimer.cancel();

            showProgressBar();

            // Builds the body from the queue id, the current location and the queue state. The two
            // flags added below mark it as a reply to a pre-assigned offer and carry the choice.
            JSONObject jsonObject = UtilityMethods.getNextMoveJson(mQueueId, AmbassadorApp.mLatitude, AmbassadorApp.mLongitude, mQueueState);
            try {
                jsonObject.put("pre_assigned", true);
                jsonObject.put("accept_task", accept);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Disabled while the request is in flight to block duplicate answers. It is re-enabled
            // on failure or a refusal; on success the panel is closed instead.
            mAcceptTaskBtn.setEnabled(false);
            AmbassadorApp.getInstance().httpJsonRequest(BaseTaskActivity.this, Urls.REQUEST_NEXT_STAGE, jsonObject.toString(), new OnHttpRequestCompleted() {
                @Override
                public void onFailure(String errorMsg, String url) {
                    UtilityMethods.showToast(BaseTaskActivity.this, errorMsg);
                    hideProgressBar();
                    mAcceptTaskBtn.setEnabled(true);
                }

                @Override
                public void onSuccess(String result, String url) {
                    hideProgressBar();

                    // Only the success flag and the message of the reply are read.
                    BaseModel baseModel = (new Gson()).fromJson(result, BaseModel.class);
                    if (baseModel.getSuccess()) {

                        // A zero countdown means this was the automatic refusal from onFinish,
                        // which sets mCountdown to 0 first. The panel then just closes. A user's
                        // answer gets the result dialog instead.
                        if (mCountdown == 0)
                            findViewById(R.id.pre_assign_task_layout).setVisibility(View.GONE);
                        else
                            showTaskAcceptedDialog(accept);
                    } else {
                        UtilityMethods.showToast(BaseTaskActivity.this, baseModel.getMsg());
                        mAcceptTaskBtn.setEnabled(true);
                    }
                }
            }, AmbassadorApp.METHOD_POST);

            // The alarm stops as soon as the request is queued, without waiting for the reply.
            UtilityMethods.stopAlarm();
        } else if (mCountdown == 0) {
            // A timeout without a fix sends nothing, so the panel closes as its reply would.
            UtilityMethods.stopAlarm();
            findViewById(R.id.pre_assign_task_layout).setVisibility(View.GONE);
        }

        // These run on every path. With no location fix and time left, the button returns to the
        // reveal step while the timer keeps going.
        mAcceptTaskBtn.setText(getString(R.string.view_and_confirm_btn_text));
        mTaskInfoLl.setVisibility(View.GONE);

    }

    /**
     * Shows the result of a user's answer. The inflated layout's text stays for an acceptance and
     * is replaced for a refusal. The dialog is not cancelable, so only OK closes it. OK also hides
     * the offer panel and shows the new-task button after an acceptance or hides it after a
     * refusal.
     */
    private void showTaskAcceptedDialog(boolean accept) {
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseTaskActivity.this);

        LayoutInflater inflater = LayoutInflater.from(BaseTaskActivity.this);
        View dialogView = inflater.inflate(R.layout.task_accepted_layout, null);
        builder.setView(dialogView);
        Button btnOk = dialogView.findViewById(R.id.ok_btn);
        TextView taskConfirmationTv = dialogView.findViewById(R.id.task_confirmation_tv);
        if (!accept)
            taskConfirmationTv.setText(getString(R.string.new_task_rejected_lbl));

        final Dialog dialog = builder.create();

        // Showing a dialog for a finishing activity is skipped. The OK listener is still attached
        // below.
        if (!isFinishing()) {
            dialog.setCancelable(false);
            dialog.show();
        }

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.pre_assign_task_layout).setVisibility(View.GONE);
                if (accept)
                    changeNewTaskButtonVisibility(View.VISIBLE);
                else
                    changeNewTaskButtonVisibility(View.GONE);
                dialog.cancel();
            }
        });
    }

    /**
     * This method sets data to the views from model class object.
     */
    protected void setData(ActiveTask activeTask) {
        // The client card is shown only for a non-null, non-empty name. Otherwise it is hidden, so
        // no stale name from an earlier task stays on screen.
        if (activeTask.getClientName() != null && !activeTask.getClientName().equals("")){

            mClientNameTv.setText(activeTask.getClientName());
            cvClientName.setVisibility(View.VISIBLE);

        }
        else
            cvClientName.setVisibility(View.GONE);


        mBrandTv.setText(activeTask.getVehicleBrandName());
        // The labels are set from resources along with the values, so both halves of each row are
        // filled together.
        mBrandLblTv.setText(getResources().getString(R.string.brand_lbl));
        mRegNoTv.setText(activeTask.getVehicleRegNo());
        mModelNameTv.setText(activeTask.getVehicleModel());
        mModelLblTv.setText(getResources().getString(R.string.model_lbl));

        String url = activeTask.getFlagUrl();
        // Picasso loads the flag image asynchronously into the view.
        Picasso.get().load(url).into(mFlagIv);

    }


    /**
     * This method sets data to the views from model class object.
     */
    protected void setPreAssignedData(String result) {

        // One catch covers the whole binding. Malformed JSON or any failure in a view call is
        // printed, and the panel is left as far as binding got.
        try {
            setViews();

            Gson gson = new Gson();
            Ambassador ambassador = gson.fromJson(result, Ambassador.class);
            // With no data or no pre-assigned task, nothing is bound, no alarm starts and no timer
            // runs.
            if (ambassador != null && ambassador.getData() != null) {
                final ActiveTask activeTask = ambassador.getData().getPreAssignTask();
                if (activeTask != null) {

                    // Started once per offer and stopped in taskAcceptance.
                    UtilityMethods.startAlarm(BaseTaskActivity.this);

                    mPreAssignBrandTv.setText(activeTask.getVehicleBrandName());
                    mPreAssignBrandLblTv.setText(getResources().getString(R.string.brand_lbl));

                    mPreAssignModelLblTv.setText(getResources().getString(R.string.model_lbl));
                    mPreAssignRegNoTv.setText(activeTask.getVehicleRegNo());
                    mPreAssignModelNameTv.setText(activeTask.getVehicleModel());
                    String url = activeTask.getFlagUrl();
                    Picasso.get().load(url).into(mPreAssignFlagIv);

                    if (activeTask.getClientName() != null && !activeTask.getClientName().equals("")) {

                        cvPreAssignClientName.setVisibility(View.VISIBLE);
                        mPreAssignClientNameTv.setText(activeTask.getClientName());

                    } else
                        cvPreAssignClientName.setVisibility(View.GONE);


                    final int serviceType = activeTask.getServiceType();
                    // The queue fields and the countdown are stored for taskAcceptance and the
                    // timer, which read them later.
                    mQueueState = activeTask.getQueueState();
                    mQueueId = activeTask.getQueueId();
                    mCountdown = activeTask.getTimeLeftAcceptTask();
                    mServiceTypeTv.setText(activeTask.getServiceSubType());

                    setToolbarTitle(getString(R.string.service_name, activeTask.getServiceMainType(), activeTask.getServiceSubType()));
                    // Service type 3 shows the pick-up address instead of the task info
                    if (serviceType == 3) {
                        findViewById(R.id.task_info_ll).setVisibility(View.GONE);
                        findViewById(R.id.activity_accept_task_view_address_tv).setVisibility(View.VISIBLE);
                        findViewById(R.id.activity_accept_task_view_address_tv).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(BaseTaskActivity.this);
                                builder.setMessage(activeTask.getPickUpAddress());
                                builder.setPositiveButton(R.string.ok_lbl, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                if (!isFinishing())
                                    dialog.show();

                            }
                        });

                    } else {
                        // For other service types, the daily target incentive, progress and
                        // per-task amount are shown.
                        mTargetIncentivesTv.setText(getString(R.string.money_symbol_amount, SessionManager.INSTANCE.getCurrencySymbol(), String.valueOf(activeTask.getDailyTargetIncentive())));

                        float currentTaskCount = activeTask.getTaskCount();
                        // Example: target 10 with 4 done gives 6 remaining. Progress is the share
                        // of the target done, 4 / 10 * 100 = 40.
                        int  remainingTaskCount = activeTask.getDailyTargetCount() - activeTask.getTaskCount();

                        // currentTaskCount is a float, so this is not integer division. With a
                        // daily target of 0, 0 done gives NaN, which casts to 0. Any tasks done
                        // gives Infinity, which casts to Integer.MAX_VALUE.
                        float progress = (currentTaskCount / activeTask.getDailyTargetCount()) * 100;

                        // Gold is used when fewer tasks are done than remain, that is, under half
                        // the target. For example, 4 done against 6 remaining turns the bar gold,
                        // while 6 done against 4 does not.
                        if (currentTaskCount < remainingTaskCount) {
                            mTasksProgressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(BaseTaskActivity.this, R.color.gold), PorterDuff.Mode.SRC_IN);
                        }

                        mTasksCountTv.setText(String.valueOf(remainingTaskCount));
                        ((TextView) findViewById(R.id.tasksProgressTv)).setText(String.valueOf(activeTask.getTaskCount()));

                        mTasksProgressBar.setProgress((int) progress);

                        String taskAmount = getString(R.string.money_symbol_amount, SessionManager.INSTANCE.getCurrencySymbol(), String.valueOf(activeTask.getTaskAmount()));
                        mTasksAmountTv.setText(getString(R.string.task_amount_text, taskAmount));
                    }


                    mVehicleIv.setVisibility(View.VISIBLE);
                    // Vehicle type 2 shows the car image. Every other value shows the bike.
                    if (activeTask.getVehicleType() == 2) {
                        mVehicleIv.setImageDrawable(ContextCompat.getDrawable(BaseTaskActivity.this, R.drawable.car));
                    } else {
                        mVehicleIv.setImageDrawable(ContextCompat.getDrawable(BaseTaskActivity.this, R.drawable.bike));
                    }

                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.slide);
                    // The slide animation repeats until the view is cleared or hidden.
                    animation.setRepeatCount(Animation.INFINITE);

                    mVehicleIv.startAnimation(animation);

                    // For example, 30 seconds gives 30 * 1000 + 2000 = 32000 ms. The extra 2000
                    // ms lets the ticks count the display down to 0 before onFinish fires.
                    int countDownMillis = (mCountdown * 1000) + 2000;

                    // Only one countdown may run, so a timer left from an earlier offer is stopped
                    // before a new one starts.
                    if (mCountDownTimer != null) {
                        mCountDownTimer.cancel();
                    }

                    // Ticks every 1000 ms, and each tick takes one second off mCountdown.
                    mCountDownTimer = new CountDownTimer(countDownMillis, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // The guard stops the count at 0, so the extra ticks from the added
                            // 2000 ms change nothing.
                            if (mCountdown > 0) {
                                --mCountdown;
                                mCountDownTv.setTextColor(ContextCompat.getColor(BaseTaskActivity.this, R.color.white));
                                mCountDownTv.setText(String.valueOf(mCountdown));
                                mPulsator.start();
                                // Re-enables the button on each tick. The timer is cancelled when
                                // an answer is sent, so ticks cannot re-enable it while a request
                                // is in flight.
                                mAcceptTaskBtn.setEnabled(true);
                            }
                        }

                        @Override
                        public void onFinish() {

                            mCountDownTv.setTextColor(ContextCompat.getColor(BaseTaskActivity.this, R.color.black));
                            mPulsator.stop();
                            mAcceptTaskBtn.setEnabled(false);
                            // Set to 0 before taskAcceptance so its reply path closes the panel
                            // instead of showing the result dialog.
                            mCountdown = 0;
                            mCountDownTimer.cancel();
                            taskAcceptance(false);
                        }
                    }.start();
                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public ViewGroup getContentView() {
        // Returns task_details_layout rather than the parent's container, so views added through
        // getContentView land inside this screen's layout.
        return mContentView;
    }

    /**
     * Performs the default back press, bypassing this activity's override.
     */
    protected void onBackPressedForPreAssign() {
        super.onBackPressed();
    }

    /**
     * This method returns parent layout.
     *
     * @return parent layout.
     */
    public CoordinatorLayout getParentLayout() {
        return mParentLayout;
    }

    public boolean isTicketRaised() {
        return mTicketRaised;
    }

    /**
     * Request for amb tickets history
     */
    private void showTicketHistory(){

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("amb_id", SessionManager.INSTANCE.getAmbassadorId());
            jsonObject.put("report_type", 16);

        }
        catch (JSONException e){
            e.printStackTrace();
        }

        AmbassadorApp.getInstance().httpJsonRequest(BaseTaskActivity.this, Urls.REQUEST_REPORT, jsonObject.toString(), new OnHttpRequestCompleted() {
            @Override
            public void onFailure(String errorMsg, String url) {
                UtilityMethods.showToast(BaseTaskActivity.this, errorMsg);
                hideProgressBar();
            }

            @Override
            public void onSuccess(String result, String url) {
                hideProgressBar();
                Gson gson = new Gson();

                BaseModel baseModel = gson.fromJson(result, BaseModel.class);

            }
        }, AmbassadorApp.METHOD_POST);

        showProgressBar();

    }

    /**
     * Pager adapter for the tickets history screen
     */
    private class TicketsPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        TicketsPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        private void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }


    @Override
    protected void onDestroy() {
        // The accept countdown must not outlive the screen and answer for it.
        if (mCountDownTimer != null)
            mCountDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // Does not call super, so back press only shows a toast and the activity stays open.
        UtilityMethods.showToast(BaseTaskActivity.this, getString(R.string.back_press_not_allowed));

    }

    /**
     * Clears the stored OTP state: the sent flag is set to false, the send time to 0, and the
     * recipient name and number to empty strings.
     */
    protected void resetOTPVariables() {

        SessionManager.INSTANCE.setOtpSent(false);
        SessionManager.INSTANCE.setOtpSentTime(0L);
        SessionManager.INSTANCE.setKeyOtpRecipientName("");
        SessionManager.INSTANCE.setKeyOtpRecipientNumber("");

    }


}
