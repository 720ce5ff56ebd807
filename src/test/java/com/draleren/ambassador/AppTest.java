package com.draleren.ambassador;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.draleren.ambassador.activity.LoginActivity;
import com.draleren.ambassador.backend.Backend;
import com.squareup.picasso.PicassoProvider;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.draleren.ambassador.controllers.AmbassadorApp;
import com.draleren.ambassador.controllers.SessionManager;
import com.draleren.ambassador.services.SocketService;
import com.draleren.ambassador.utils.UtilityMethods;
import com.draleren.ambassador.viewmodels.AmbassadorViewModel;
import com.draleren.ambassador.viewmodels.ConnectionStatusViewModel;
import com.draleren.ambassador.viewmodels.DataViewModel;
import com.draleren.ambassador.viewmodels.FileCountStatusViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the app runs under Robolectric against the backend stand-in, which is
 * started once (the URLs are fixed when constants.Urls loads) and set back to its data file before
 * each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final Backend BACKEND = startBackend();

    private final List<ServiceController<?>> mServices = new ArrayList<>();

    private static Backend startBackend() {
        try {
            Backend backend = new Backend();
            backend.start(0, 0);
            backend.setSystemProperties();
            return backend;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void setUpApp() throws Exception {
        BACKEND.reset();
        resetAppState();
        // A device creates the manifest's providers; Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void tearDownServices() {
        shadowOf(Looper.getMainLooper()).idle();
        for (ServiceController<?> controller : mServices) {
            controller.destroy();
        }
    }

    /**
     * The app keeps some state in static fields (the location, the socket flag, the view models'
     * streams), which outlive a test in the same class loader: set them back as a new process has them.
     */
    @SuppressWarnings("unchecked")
    private static void resetAppState() throws Exception {
        AmbassadorApp.mLatitude = 0;
        AmbassadorApp.mLongitude = 0;
        AmbassadorApp.mRequestingLocationUpdates = true;
        SocketService.mSendSessionData = false;
        Field notSet = field(LiveData.class, "NOT_SET");
        Field observers = field(LiveData.class, "mObservers");
        for (Class<?> type : new Class<?>[]{AmbassadorViewModel.class, ConnectionStatusViewModel.class,
                DataViewModel.class, FileCountStatusViewModel.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                if (MutableLiveData.class.isAssignableFrom(field.getType())) {
                    // Never set, and no observer left from the screens of an earlier test.
                    LiveData<Object> liveData = (LiveData<Object>) field.get(null);
                    List<Observer<Object>> old = new ArrayList<>();
                    for (Map.Entry<Observer<Object>, ?> entry : (Iterable<Map.Entry<Observer<Object>, ?>>) observers.get(liveData)) {
                        old.add(entry.getKey());
                    }
                    for (Observer<Object> observer : old) {
                        liveData.removeObserver(observer);
                    }
                    field(LiveData.class, "mData").set(liveData, notSet.get(null));
                    field(LiveData.class, "mPendingData").set(liveData, notSet.get(null));
                    field(LiveData.class, "mVersion").set(liveData, -1);
                } else if (field.getType() == String.class && !Modifier.isFinal(field.getModifiers())) {
                    field.set(null, null);
                }
            }
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (and real time, for worker threads) until the condition holds. */
    protected static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        // What is already queued (a dialog button's click, for one) runs before the first look.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next activity the given one starts and returns its intent. */
    protected static Intent nextStarted(Activity activity) {
        Intent[] started = new Intent[1];
        idleUntil("an activity started by " + activity.getLocalClassName(),
                () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Creates, as the system would, the services the app asked to start. */
    protected void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass(intent), intent);
            controller.create().startCommand(0, 1);
            mServices.add(controller);
        }
    }

    /** Starts the app's socket, as check-in does, and waits until the stand-in has it. */
    protected void connectSocket(int ambId) {
        AmbassadorApp.getInstance().startSocketService();
        runStartedServices();
        idleUntil("the socket", () -> BACKEND.isConnected(ambId));
    }

    /** Makes bindService reach a real instance of the service, as the system would. */
    protected <T extends Service> T provideBoundService(Class<T> type) {
        Intent intent = new Intent(app(), type);
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        mServices.add(controller);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), type),
                controller.get().onBind(intent));
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens task 1001 or 1003 of ambassador 101 at the screen under an ambassador id the server
     * doesn't know (999), so that it refuses the screen's call check, and lets two minutes pass.
     */
    protected static <T extends Activity> T openWithRefusedCallCheck(Class<T> type, int screenId, int queueId) {
        signIn("9876543210", "arjun123");
        Intent intent = UtilityMethods.getIntent(app(), screenId).putExtra("data", BACKEND.taskAt(101, queueId, screenId));
        SessionManager.INSTANCE.setAmbassadorId(999);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idleUntil("the refused check", () -> "No ambassador 999".equals(lastToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        return activity;
    }

    /** Signs in through the launcher's form; returns the intent of the screen it opens. */
    protected static Intent signIn(String phone, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.activity_login_phone_et)).setText(phone);
        ((EditText) login.findViewById(R.id.activity_login_password_et)).setText(password);
        click(login, R.id.activity_login_btn);
        return nextStarted(login);
    }

    protected static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        return ((TextView) view).getText().toString();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
