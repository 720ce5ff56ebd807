package com.draleren.ambassador.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.draleren.ambassador.R;
import com.draleren.ambassador.controllers.AmbassadorApp;
import com.draleren.ambassador.controllers.SessionManager;
import com.draleren.ambassador.datamodels.ActiveTask;
import com.draleren.ambassador.datamodels.Ambassador;
import com.draleren.ambassador.utils.UtilityMethods;
import com.draleren.ambassador.viewmodels.DataViewModel;

import java.text.DateFormat;
import java.util.Date;

/**
 * Base of the drawer screens: the toolbar (menu or back icon, title, vehicle image, new-task
 * button, shift indicator), the content container the screens inflate into, the progress bar,
 * the status overlay and the navigation drawer (Home, Conveyance, Payout, Payments, Logout).
 * It also routes a pushed message that holds a task to the task's screen, and one that ends the
 * task of a task screen to the home screen.
 */
public class NavigationDrawerActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "NavigationDrawer";

    /**
     * What the toolbar's home icon does: nothing (hidden), open the drawer, or go back.
     */
    private static final int HOME_ICON_NONE = 0;
    private static final int HOME_ICON_MENU = 1;
    private static final int HOME_ICON_BACK = 2;

    private DrawerLayout mDrawerLayout;
    private Toolbar mToolbar;
    private NavigationView mNavigationView;
    private ViewGroup mContentView;
    private ProgressBar mProgressBar;
    private RelativeLayout mStatusLayout;
    private TextView mStatusTv;
    private Button mNewTaskBtn;
    private ImageView mVehicleIv;
    private TextView mShiftTv;
    private int mHomeIcon = HOME_ICON_NONE;

    private final Handler mShiftHandler = new Handler(Looper.getMainLooper());
    private Runnable mEndShiftRunnable;
    /**
     * The activity given to startEndShiftTimer; null until the timer is started.
     */
    private Activity mShiftActivity;
    /**
     * The end-of-shift question is asked once per screen.
     */
    private boolean mEndShiftAsked;
    private AlertDialog mEndShiftDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation_drawer);

        mDrawerLayout = findViewById(R.id.activity_navigation_drawer_layout);
        mToolbar = findViewById(R.id.activity_navigation_drawer_toolbar);
        setSupportActionBar(mToolbar);
        mNavigationView = findViewById(R.id.activity_navigation_drawer_nav_view);
        // The field, not getContentView(): BaseTaskActivity overrides that and answers null until
        // its own onCreate has run.
        mContentView = findViewById(R.id.activity_navigation_drawer_content);
        mProgressBar = findViewById(R.id.activity_navigation_drawer_progress_bar);
        mStatusLayout = findViewById(R.id.activity_navigation_drawer_status_layout);
        mStatusTv = findViewById(R.id.activity_navigation_drawer_status_tv);
        mNewTaskBtn = findViewById(R.id.activity_navigation_drawer_new_task_btn);
        mVehicleIv = findViewById(R.id.activity_navigation_drawer_vehicle_iv);
        mShiftTv = findViewById(R.id.activity_navigation_drawer_shift_tv);

        // The drawer opens only on screens that show the menu icon.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        mNewTaskBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NavigationDrawerActivity.this, AcceptTaskActivity.class);
                intent.putExtra("pre_assigned_task", true);
                startActivity(intent);
            }
        });

        updateShiftButton();
        observeData();
    }

    /**
     * Pushed messages (DataViewModel) that hold a task are routed to the task's screen. The value
     * is emptied first, so a replay to a later observer cannot route it again.
     */
    private void observeData() {
        final DataViewModel dataViewModel = ViewModelProviders.of(this).get(DataViewModel.class);
        dataViewModel.getData().observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String data) {
                if (UtilityMethods.checkNotNull(data)) {
                    dataViewModel.setData("");
                    // Socket errors are shown through the connection broadcast
                    // (ConnectivityReceiver), not here.
                    if (!UtilityMethods.checkErrorMessage(data)) {
                        routeTask(data);
                    }
                }
            }
        });
    }

    /**
     * Takes the shift value of an Ambassador message and, when the message holds a task (a ticket
     * update too), opens the task's screen single top with the raw JSON as "data". A task screen
     * whose message holds no task (the task ended and nothing is offered) opens the home screen.
     * When that screen is another one, this screen closes, as the task screens do when they hand
     * a task on.
     *
     * @return true when a screen was started.
     */
    protected boolean routeTask(String data) {
        try {
            Ambassador ambassador = new Gson().fromJson(data, Ambassador.class);
            if (ambassador == null || !ambassador.getSuccess() || ambassador.getData() == null) {
                return false;
            }
            Ambassador.Data ambassadorData = ambassador.getData();
            if (ambassadorData.getAmbassadorDetails() != null) {
                SessionManager.INSTANCE.setAmbOnShift(ambassadorData.getAmbassadorDetails().getAmbOnShift());
                updateShiftButton();
            }
            ActiveTask task = ambassadorData.getTask();
            Intent intent = task != null ? UtilityMethods.getIntent(this, task.getScreenId())
                    : this instanceof BaseTaskActivity ? new Intent(this, MainActivity.class) : null;
            if (intent == null) {
                return false;
            }
            intent.putExtra("data", data);
            // A task screen already on top gets the data through onNewIntent; one further down
            // the stack (e.g. under a pre-assigned AcceptTaskActivity) is brought back to the top
            // instead of being opened a second time.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            ComponentName target = intent.getComponent();
            if (target == null || !target.getClassName().equals(getClass().getName())) {
                finish();
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "message not routed", e);
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another screen may have changed the shift meanwhile.
        updateShiftButton();
        if (mShiftActivity != null) {
            startEndShiftTimer(mShiftActivity);
        }
    }

    @Override
    protected void onDestroy() {
        mShiftHandler.removeCallbacksAndMessages(null);
        if (mEndShiftDialog != null && mEndShiftDialog.isShowing()) {
            mEndShiftDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Closes an open drawer first; otherwise the default back.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (mHomeIcon == HOME_ICON_MENU) {
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
            } else if (mHomeIcon == HOME_ICON_BACK) {
                onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        mDrawerLayout.closeDrawer(GravityCompat.START);
        int id = item.getItemId();
        if (id == R.id.drawer_menu_logout) {
            logout();
            return true;
        }
        Class<?> target = null;
        if (id == R.id.drawer_menu_home) {
            target = MainActivity.class;
        } else if (id == R.id.drawer_menu_conveyance) {
            target = ConveyanceActivity.class;
        } else if (id == R.id.drawer_menu_payout) {
            target = PayoutActivity.class;
        } else if (id == R.id.drawer_menu_payments) {
            target = PaymentListActivity.class;
        }
        if (target == null) {
            return false;
        }
        // The screen already shown is not opened again.
        if (target != getClass()) {
            Intent intent = new Intent(this, target);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        return true;
    }

    /**
     * Ends the session: clears it, stops the socket and opens the login screen on a new task, so
     * Back cannot return to a signed-in screen.
     */
    public void logout() {
        SessionManager.INSTANCE.clearSession();
        SessionManager.INSTANCE.setUserLoggedIn(false);
        AmbassadorApp.getInstance().stopSocketService();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * The container the drawer screens inflate their layout into.
     */
    public ViewGroup getContentView() {
        return mContentView;
    }

    /**
     * Shows the menu (hamburger) icon; tapping it opens the drawer.
     */
    public void setActionToolbarMenuIcon() {
        mHomeIcon = HOME_ICON_MENU;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            DrawerArrowDrawable menuIcon = new DrawerArrowDrawable(mToolbar.getContext());
            menuIcon.setColor(ContextCompat.getColor(this, android.R.color.white));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(menuIcon);
            actionBar.setHomeActionContentDescription(R.string.drawer_open);
        }
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Shows the up arrow; tapping it goes back.
     */
    public void setActionToolbarHomeShow() {
        mHomeIcon = HOME_ICON_BACK;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            DrawerArrowDrawable backIcon = new DrawerArrowDrawable(mToolbar.getContext());
            backIcon.setColor(ContextCompat.getColor(this, android.R.color.white));
            // Progress 1 draws the arrow.
            backIcon.setProgress(1f);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(backIcon);
            actionBar.setHomeActionContentDescription(R.string.drawer_back);
        }
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Hides the toolbar's home icon and keeps the drawer closed.
     */
    public void setActionToolHomeHide() {
        mHomeIcon = HOME_ICON_NONE;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void setTitleTextColorAccent() {
        mToolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorAccent));
    }

    /**
     * Wires the drawer's menu and fills its header with the signed-in ambassador.
     */
    public void setNavigationView() {
        mNavigationView.setNavigationItemSelectedListener(this);
        View header = mNavigationView.getHeaderView(0);
        if (header != null) {
            TextView nameTv = header.findViewById(R.id.activity_navigation_drawer_header_name_tv);
            nameTv.setText(SessionManager.INSTANCE.getAmbassadorName());
        }
        updateShiftButton();
    }

    public void setToolbarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        } else {
            mToolbar.setTitle(title);
        }
    }

    public void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * @param visibility View.VISIBLE or View.GONE
     */
    public void changeNewTaskButtonVisibility(int visibility) {
        mNewTaskBtn.setVisibility(visibility);
    }

    /**
     * Shows the session's on-shift value in the toolbar indicator and the drawer header.
     */
    public void updateShiftButton() {
        boolean onShift = SessionManager.INSTANCE.getAmbOnShift();
        String label = getString(onShift ? R.string.drawer_on_shift_lbl : R.string.drawer_off_shift_lbl);
        mShiftTv.setText(label);
        mShiftTv.setBackgroundResource(onShift ? R.drawable.drawer_shift_on_background
                : R.drawable.drawer_shift_off_background);
        View header = mNavigationView.getHeaderView(0);
        if (header != null) {
            TextView shiftTv = header.findViewById(R.id.activity_navigation_drawer_header_shift_tv);
            shiftTv.setText(label);
        }
    }

    public ImageView getVehicleImageView() {
        return mVehicleIv;
    }

    /**
     * Waits for the session's shift end; when it has passed while the ambassador is on shift,
     * asks whether to end the shift. Yes marks the shift off. Without a shift end time nothing is
     * scheduled.
     */
    public void startEndShiftTimer(final Activity activity) {
        mShiftActivity = activity;
        if (mEndShiftRunnable != null) {
            mShiftHandler.removeCallbacks(mEndShiftRunnable);
        }
        long shiftEndTime = SessionManager.INSTANCE.getShiftEndTime();
        if (shiftEndTime <= 0 || mEndShiftAsked || !SessionManager.INSTANCE.getAmbOnShift()) {
            return;
        }
        mEndShiftRunnable = new Runnable() {
            @Override
            public void run() {
                askToEndShift(activity);
            }
        };
        long remaining = shiftEndTime - System.currentTimeMillis();
        if (remaining <= 0) {
            mShiftHandler.post(mEndShiftRunnable);
        } else {
            mShiftHandler.postDelayed(mEndShiftRunnable, remaining);
        }
    }

    private void askToEndShift(Activity activity) {
        if (activity.isFinishing() || mEndShiftAsked || !SessionManager.INSTANCE.getAmbOnShift()) {
            return;
        }
        mEndShiftAsked = true;
        String endTime = DateFormat.getTimeInstance(DateFormat.SHORT)
                .format(new Date(SessionManager.INSTANCE.getShiftEndTime()));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.end_shift_title);
        builder.setMessage(getString(R.string.end_shift_msg, endTime));
        builder.setPositiveButton(R.string.yes_lbl, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SessionManager.INSTANCE.setAmbOnShift(false);
                updateShiftButton();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.no_lbl, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mEndShiftDialog = builder.create();
        mEndShiftDialog.setCancelable(false);
        mEndShiftDialog.show();
    }

    public void setStatusText(String text) {
        mStatusTv.setText(text);
    }

    public void showStatusLayout(boolean show) {
        mStatusLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
