/*
 * Shows a task offered to the ambassador and lets them accept it before a countdown runs out. Task
 * JSON can come from the launching intent, a later intent, a pre-assign GET request or the accept
 * POST response, and every path goes through setData. setData either forwards the payload to the
 * screen named by the task's screen id or fills the views, stores the queue id and state, and
 * starts the countdown. Accepting posts those stored values with the current location. When the
 * countdown ends, the offer is marked banned and the screen returns to MainActivity. Pre-assigned
 * tasks are shown read-only, with no accept button or timer.
 */
package com.draleren.ambassador.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.draleren.ambassador.R;
import com.draleren.ambassador.constants.Urls;
import com.draleren.ambassador.controllers.AmbassadorApp;
import com.draleren.ambassador.controllers.SessionManager;
import com.draleren.ambassador.datamodels.ActiveTask;
import com.draleren.ambassador.datamodels.Ambassador;
import com.draleren.ambassador.datamodels.BaseModel;
import com.draleren.ambassador.listeners.OnHttpRequestCompleted;
import com.draleren.ambassador.receivers.ConnectivityReceiver;
import com.draleren.ambassador.services.SocketService;
import com.draleren.ambassador.utils.UtilityMethods;

import org.json.JSONObject;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

public class AcceptTaskActivity extends BaseTaskActivity {
    private static final String TAG = "AcceptTaskActivity";
    /**
     * Task detail views, written only by setData once setViews has looked them up.
     */
    private TextView mCountDownTv, mTasksCountTv, mTasksAmountTv, mTaskEtaTv,
            mDistanceTv, mStartPointTv, mEndPointTv, mTargetIncentivesTv;
    private CountDownTimer mCountDownTimer;
    /**
     * mCountdown holds the seconds left and is decremented by onTick. mBannedStatus is 0 while the
     * offer is open and 1 after the countdown finishes; onBackPressed reads it. mQueueState and
     * mQueueId are copied from the last task and sent back when accepting.
     */
    private int mCountdown, mBannedStatus = 0, mQueueState, mQueueId;
    /**
     * mPreAssignedTask switches setData to its read-only layout and sends back presses to the base
     * class's pre-assign handling.
     */
    private boolean mPreAssignedTask, mReload;
    private Button mAcceptTaskBtn;
    private PulsatorLayout mPulsator;
    private ImageView mVehicleIv;
    private ProgressBar mTasksProgressBar;
    /**
     * Registered in onResume and unregistered in onPause, so it only listens while the screen is
     * in the foreground.
     */
    private ConnectivityReceiver mConnectivityReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates into the base class's content view rather than replacing it, so the base layout
        // around it is kept.
        getLayoutInflater().inflate(R.layout.activity_accept_task, getContentView(), true);
        setToolbarTitle(getString(R.string.new_task_lbl));
        AmbassadorApp.getInstance().bindFileService(0);
        mConnectivityReceiver = new ConnectivityReceiver();
        // Must run before any setData call, because setData writes to the views looked up here.
        setViews();
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra reads as false, which means a normal timed offer.
            mPreAssignedTask = intent.getBooleanExtra("pre_assigned_task", false);
            if (mPreAssignedTask) {
                setActionToolbarHomeShow();
                // The task for a pre-assigned screen is fetched from the server. Any "data" extra
                // below is still applied as well.
                getPreAssignData();
            } else {
                setActionToolHomeHide();
            }
            // Raw JSON of a task response, handed to setData unchanged.
            String data = intent.getStringExtra("data");
            if (UtilityMethods.checkNotNull(data)) {
                setData(data);
            }
        }
        UtilityMethods.checkMockLocation(this);
        startEndShiftTimer(this);
    }

    /**
     * Fetches the pre-assigned task with a GET request whose URL carries the ambassador id. On
     * success the whole body goes to setData; otherwise the error or the server's message is
     * toasted. The progress bar is hidden in both callbacks.
     */
    private void getPreAssignData() {
        mPreAssignedTask = true;
        showProgressBar();
        String url = String.format(Urls.REQUEST_PRE_ASSIGN_TASK_URL, SessionManager.INSTANCE.getAmbassadorId());
        AmbassadorApp.getInstance().httpJsonRequest(this, url, null, new OnHttpRequestCompleted() {
            @Override
            public void onFailure(String error, String url) {
                UtilityMethods.showToast(AcceptTaskActivity.this, error);
                hideProgressBar();
            }

            @Override
            public void onSuccess(String result, String url) {
                hideProgressBar();
                // Parsed once as BaseModel only to read the success flag and message; setData
                // parses the same string again as Ambassador.
                BaseModel baseModel = new Gson().fromJson(result, BaseModel.class);
                if (baseModel.getSuccess()) {
                    setData(result);
                } else {
                    UtilityMethods.showToast(AcceptTaskActivity.this, baseModel.getMsg());
                }
            }
        }, AmbassadorApp.METHOD_GET);
        showProgressBar();
    }

    private void setViews() {
        mPulsator = findViewById(R.id.task_pulsator);
        mCountDownTv = findViewById(R.id.task_count_down_v);
        mAcceptTaskBtn = findViewById(R.id.accept_task_btn);
        mTasksCountTv = findViewById(R.id.task_count_tv);
        mTasksAmountTv = findViewById(R.id.task_amount_tv);
        mTargetIncentivesTv = findViewById(R.id.daily_target_amount_tv);
        mTaskEtaTv = findViewById(R.id.task_eta_tv);
        mDistanceTv = findViewById(R.id.distance_tv);
        mStartPointTv = findViewById(R.id.activity_accept_task_start_point_tv);
        mEndPointTv = findViewById(R.id.end_point_tv);
        mTasksProgressBar = findViewById(R.id.task_progress_bar);
        mVehicleIv = getVehicleImageView();
        // Accepting is a two-step action: the button only opens a confirmation dialog, and the
        // request is sent from its OK button.
        mAcceptTaskBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AcceptTaskActivity.this);
                builder.setMessage(R.string.confirm_text);
                builder.setPositiveButton(R.string.ok_lbl, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // If either coordinate is still 0, OK does nothing: the dialog closes and
                        // the countdown keeps running.
                        if (AmbassadorApp.mLatitude != 0 && AmbassadorApp.mLongitude != 0) {
                            // Stops the countdown so onFinish cannot leave the screen while the
                            // request is in flight; a failed or refused request starts it again.
                            if (mCountDownTimer != null) {
                                mCountDownTimer.cancel();
                            }
                            showProgressBar();
                            // Built from the queue id and state saved by the last setData, plus
                            // the current location.
                            JSONObject jsonObject = UtilityMethods.getNextMoveJson(mQueueId,
                                    AmbassadorApp.mLatitude, AmbassadorApp.mLongitude, mQueueState);
                            // Disabled so the request cannot be sent twice while one is pending.
                            // The failure and refusal paths enable it again.
                            mAcceptTaskBtn.setEnabled(false);
                            AmbassadorApp.getInstance().httpJsonRequest(AcceptTaskActivity.this,
                                    Urls.REQUEST_NEXT_STAGE, jsonObject.toString(),
                                    new OnHttpRequestCompleted() {
                                        @Override
                                        public void onFailure(String error, String url) {
                                            UtilityMethods.showToast(AcceptTaskActivity.this, error);
                                            hideProgressBar();
                                            mAcceptTaskBtn.setEnabled(true);
                                            // the countdown runs again, so the task still times out
                                            if (mCountDownTimer != null)
                                                mCountDownTimer.start();
                                        }

                                        @Override
                                        public void onSuccess(String result, String url) {
                                            Log.d("Next Move api resp", result);
                                            hideProgressBar();
                                            BaseModel baseModel = new Gson().fromJson(result, BaseModel.class);
                                            if (baseModel.getSuccess()) {
                                                // The response describes the next task state.
                                                // setData then either opens the screen for its
                                                // screen id or refreshes this one.
                                                setData(result);
                                            } else {
                                                mAcceptTaskBtn.setEnabled(true);
                                                UtilityMethods.showToast(AcceptTaskActivity.this, baseModel.getMsg());
                                                if (mCountDownTimer != null)
                                                    mCountDownTimer.start();
                                            }

                                        }
                                    }, AmbassadorApp.METHOD_POST);
                            // Runs right after the request is sent, without waiting for the
                            // response. It silences the alarm that setData started.
                            UtilityMethods.stopAlarm();
                        }
                    }
                });
                builder.setNegativeButton(
                        R.string.cancel_lbl,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.show();

            }
        });
    }

    /**
     * Delivers a new task payload to the screen that is already open. setIntent makes later
     * getIntent calls return this intent instead of the old one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent != null) {
            String data = intent.getStringExtra("data");
            if (UtilityMethods.checkNotNull(data)) {
                setData(data);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.draleren.ambassador.main");
        this.registerReceiver(mConnectivityReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two calls must stay matched.
        this.unregisterReceiver(mConnectivityReceiver);
    }

    /**
     * Parses the payload as Ambassador. If there is no data or no task, nothing changes. Any
     * exception, including malformed JSON, is caught and printed, and the screen is left as it
     * was.
     */
    private void setData(String data) {
        try {
            Ambassador ambassador = new Gson().fromJson(data, Ambassador.class);
            if (ambassador != null && ambassador.getData() != null) {
                final ActiveTask activeTask = ambassador.getData().getTask();
                if (activeTask != null) {
                    // Restores the accept label, which onFinish replaces with the banned label.
                    mAcceptTaskBtn.setText(getString(R.string.accept_task_btn_lbl));
                    int screenId = activeTask.getScreenId();
                    // Screen id 7 is this accept-task screen; any other id opens its own screen
                    if (screenId != 7) {
                        // If no intent comes back for the id, nothing happens and this screen
                        // stays as it is.
                        Intent intent = UtilityMethods.getIntent(this, screenId);
                        if (intent != null) {
                            intent.putExtra("data", data);
                            startActivity(intent);
                            // Finishing removes this screen from the back stack once the other
                            // screen is open.
                            finish();
                        }
                    } else {
                        // The base class fills its shared views from the same task before this
                        // screen's own fields are set.
                        super.setData(activeTask);
                        mAcceptTaskBtn.setEnabled(true);
                        int serviceType = activeTask.getServiceType();
                        mQueueState = activeTask.getQueueState();
                        mQueueId = activeTask.getQueueId();
                        // The number of seconds allowed for accepting, which seeds the countdown
                        // below.
                        mCountdown = activeTask.getTimeLeftAcceptTask();
                        mTaskEtaTv.setText(getString(R.string.eta_text, activeTask.getEta()));
                        mDistanceTv.setText(getString(R.string.distance_text, String.valueOf(activeTask.getDistance())));
                        setToolbarTitle(getString(R.string.service_name, activeTask.getServiceMainType(), activeTask.getServiceSubType()));
                        mStartPointTv.setText(SessionManager.INSTANCE.getAmbassadorName());
                        mEndPointTv.setText(activeTask.getCustomerName());
                        // Service type 3 hides the task info block and shows a link instead.
                        // Tapping the link pops up the pick-up address.
                        if (serviceType == 3) {
                            findViewById(R.id.task_info_ll).setVisibility(View.GONE);
                            findViewById(R.id.activity_accept_task_view_address_tv).setVisibility(View.VISIBLE);
                            findViewById(R.id.activity_accept_task_view_address_tv).setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(AcceptTaskActivity.this);
                                            builder.setMessage(activeTask.getPickUpAddress());
                                            builder.setPositiveButton(
                                                    R.string.ok_lbl,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                            AlertDialog alertDialog = builder.create();
                                            // Skips showing the dialog while the activity is
                                            // finishing, because showing a dialog on a window that
                                            // is going away can throw.
                                            if (!isFinishing()) {
                                                alertDialog.show();
                                            }
                                        }
                                    });
                        } else {
                            // All other service types show the daily target incentive, the
                            // progress toward the target and the per-task amount.
                            mTargetIncentivesTv.setText(getString(R.string.money_symbol_amount, SessionManager.INSTANCE.getCurrencySymbol(),
                                    String.valueOf((activeTask.getDailyTargetIncentive()))));
                            // remainingTaskCount is the count still left to reach the daily
                            // target, and progress is the share of the target done. For example,
                            // target 10 and 4 done give remainingTaskCount 6 and progress 40. The
                            // bar turns gold while fewer are done than remain.
                            float taskCount = activeTask.getTaskCount();
                            int remainingTaskCount = activeTask.getDailyTargetCount() - activeTask.getTaskCount();
                            // If the daily target count is 0, the float division gives NaN when no
                            // tasks are done, or Infinity when some are. The int cast in
                            // setProgress turns these into 0 or Integer.MAX_VALUE.
                            float progress = taskCount / activeTask.getDailyTargetCount() * 100.0f;
                            if (taskCount < remainingTaskCount) {
                                mTasksProgressBar.getProgressDrawable().setColorFilter(
                                        ContextCompat.getColor(this, R.color.gold), PorterDuff.Mode.SRC_IN);
                            }
                            mTasksCountTv.setText(String.valueOf(remainingTaskCount));
                            ((TextView) findViewById(R.id.tasksProgressTv)).setText(String.valueOf(activeTask.getTaskCount()));
                            mTasksProgressBar.setProgress((int) progress);
                            String taskAmount = getString(R.string.money_symbol_amount, SessionManager.INSTANCE.getCurrencySymbol(), String.valueOf(activeTask.getTaskAmount()));
                            mTasksAmountTv.setText(getString(R.string.task_amount_text, taskAmount));
                        }
                        // A pre-assigned task is shown for information only, so the accept,
                        // vehicle, caution, timeout and location views are hidden.
                        if (mPreAssignedTask) {
                            mAcceptTaskBtn.setVisibility(View.GONE);
                            mVehicleIv.setVisibility(View.GONE);
                            findViewById(R.id.activity_accept_task_caution_tv).setVisibility(View.GONE);
                            findViewById(R.id.activity_accept_task_time_out_layout).setVisibility(View.GONE);
                            findViewById(R.id.activity_accept_task_location_ll).setVisibility(View.GONE);
                        } else {
                            // Starts the alarm for a live offer; the accept OK path stops it.
                            UtilityMethods.startAlarm(this);
                            mAcceptTaskBtn.setVisibility(View.VISIBLE);
                            mVehicleIv.setVisibility(View.VISIBLE);
                            findViewById(R.id.activity_accept_task_caution_tv).setVisibility(View.VISIBLE);
                            findViewById(R.id.activity_accept_task_time_out_layout).setVisibility(View.VISIBLE);
                            findViewById(R.id.activity_accept_task_location_ll).setVisibility(View.VISIBLE);
                            UtilityMethods.startAlarm(this);
                            mVehicleIv.setVisibility(View.VISIBLE);
                            // Vehicle type 2 shows the car drawable; any other value shows the
                            // bike.
                            if (activeTask.getVehicleType() == 2) {
                                mVehicleIv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.car));
                            } else {
                                mVehicleIv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bike));
                            }
                            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide);
                            // The slide animation repeats until the view is hidden or the screen
                            // closes.
                            animation.setRepeatCount(Animation.INFINITE);
                            mVehicleIv.startAnimation(animation);
                            // Countdown in milliseconds plus two extra seconds
                            int totalTime = 1000 * mCountdown + 2000;
                            // A repeated setData call, from a new intent or an accept refusal,
                            // would otherwise leave two timers running, and both would fire
                            // onFinish.
                            if (mCountDownTimer != null) {
                                mCountDownTimer.cancel();
                            }
                            // The timer ticks every second. For a countdown of 30, totalTime is
                            // 32000 ms, so the display steps from 29 down to 0. The extra ticks
                            // change nothing, because onTick only acts while mCountdown is
                            // positive.
                            mCountDownTimer = new CountDownTimer(totalTime, 1000) {
                                public void onTick(long millisUntilFinished) {
                                    if (mCountdown > 0) {
                                        mCountdown = mCountdown - 1;
                                        mCountDownTv.setTextColor(
                                                ContextCompat.getColor(AcceptTaskActivity.this, R.color.white));
                                        mCountDownTv.setText(String.valueOf(mCountdown));
                                        mPulsator.start();
                                        // Each tick enables the button again and clears the banned
                                        // flag while time remains.
                                        mAcceptTaskBtn.setEnabled(true);
                                        mBannedStatus = 0;
                                    }
                                }

                                // Marks the offer as banned, so a back press takes the banned
                                // path, then goes to MainActivity and closes this screen.
                                public void onFinish() {
                                    mCountDownTv.setTextColor(
                                            ContextCompat.getColor(AcceptTaskActivity.this, R.color.black));
                                    mPulsator.stop();
                                    mAcceptTaskBtn.setText(getString(R.string.banned_btn_lbl));
                                    mAcceptTaskBtn.setEnabled(false);
                                    mBannedStatus = 1;
                                    mCountdown = 0;
                                    mCountDownTimer.cancel();
                                    startActivity(new Intent(AcceptTaskActivity.this, MainActivity.class));
                                    finish();
                                }
                            }.start();
                        }

                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // The countdown must not outlive the screen and leave it once more.
        if (mCountDownTimer != null)
            mCountDownTimer.cancel();
        super.onDestroy();
    }

    /**
     * A pre-assigned task goes to the base class's pre-assign back handling. A banned offer sets
     * SocketService.mSendSessionData and returns to MainActivity. Otherwise the default back
     * behaviour applies.
     */
    @Override
    public void onBackPressed() {
        if (mPreAssignedTask) {
            super.onBackPressedForPreAssign();
        } else {
            if (mBannedStatus == 1) {
                SocketService.mSendSessionData = true;
                startActivity(new Intent(AcceptTaskActivity.this, MainActivity.class));
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }


}
