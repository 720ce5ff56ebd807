/*
 * A CustomerServiceAdapter is built directly over three stops parsed with Gson and attached to a
 * RecyclerView in a plain Activity. A callback records the positions whose call buttons fire. The
 * test checks how the timeline draws a done stop, the current stop and the last stop, and that the
 * current stop's coordinates are saved in the "ambassador_session" preferences. It checks that the
 * locked call buttons unlock together after exactly 60000 ms and then report their position
 * without starting an activity. Finally it checks that rebinding the current stop's holder to a
 * done stop clears its tap listener and animation.
 */
package com.draleren.ambassador.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draleren.ambassador.AppTest;
import com.draleren.ambassador.R;
import com.draleren.ambassador.datamodels.Locations;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CustomerServiceAdapterTest extends AppTest {

    /**
     * Looks a view up through the holder at an adapter position, so the row must already be laid
     * out.
     */
    private static View view(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static int background(RecyclerView list, int position, int id) {
        return shadowOf(view(list, position, id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void stopsShowAsATimelineWhoseCallButtonsUnlockAfterTheDelay() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Stop 0 is done, stop 1 is the first stop not done and has show_map, and stop 2 is the
        // last.
        ArrayList<Locations> stops = new Gson().fromJson("["
                + "{\"name\":\"Hub\",\"tag\":\"Start\",\"address\":\"Koramangala\",\"is_done\":true},"
                + "{\"name\":\"Ravi Kumar\",\"tag\":\"Pickup\",\"address\":\"HSR Layout\",\"latitude\":12.9116,\"longitude\":77.6474,\"show_map\":true},"
                + "{\"name\":\"Bosch Service\",\"tag\":\"Drop\",\"address\":\"Indiranagar\",\"latitude\":12.9784,\"longitude\":77.6408}]",
                new TypeToken<ArrayList<Locations>>() { }.getType());
        List<Integer> called = new ArrayList<>();
        // called::add records the position each unlocked call tap passes to the callback.
        CustomerServiceAdapter adapter = new CustomerServiceAdapter(activity, stops, true, called::add);
        // Calling starts locked, with an unlock delay of 60000 ms.
        adapter.setCallAllowedData(false, 60000);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // The fixed 1000x3000 size gives the list room to lay out all three rows, so every holder
        // exists.
        activity.setContentView(list, new FrameLayout.LayoutParams(1000, 3000));
        shadowOf(Looper.getMainLooper()).idle();

        // The start: a tick, no address, no call button, no upper bar.
        assertEquals(R.drawable.ic_tick, background(list, 0, R.id.customer_svc_circle_iv));
        assertEquals(View.GONE, view(list, 0, R.id.customer_svc_contact_no_iv).getVisibility());
        assertEquals(View.GONE, view(list, 0, R.id.customer_svc_address_tv).getVisibility());
        assertEquals(View.GONE, view(list, 0, R.id.customer_svc_bar_1_iv).getVisibility());
        // The current stop: the blinking navigate icon, and its place kept in the session.
        assertEquals(R.drawable.ic_navigation, background(list, 1, R.id.customer_svc_circle_iv));
        // A non-null animation on the circle is the blink of the current stop.
        assertNotNull(view(list, 1, R.id.customer_svc_circle_iv).getAnimation());
        // The coordinates are stored as strings, so they are read back with getString.
        assertEquals("12.9116", activity.getSharedPreferences("ambassador_session", Context.MODE_PRIVATE)
                .getString("destination_lat", null));
        assertEquals("77.6474", activity.getSharedPreferences("ambassador_session", Context.MODE_PRIVATE)
                .getString("destination_long", null));
        // The last stop: an open circle, and the line ends there.
        assertEquals(R.drawable.ic_circle_24px, background(list, 2, R.id.customer_svc_circle_iv));
        assertEquals(View.GONE, view(list, 2, R.id.customer_svc_bar_2_iv).getVisibility());

        // Locked: grey, and a tap explains instead of calling.
        assertEquals(R.drawable.ic_call_grey_24dp, background(list, 2, R.id.customer_svc_contact_no_iv));
        // A tap on a locked button only shows a dialog; the callback list stays empty.
        view(list, 2, R.id.customer_svc_contact_no_iv).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        dialog.dismiss();
        assertTrue(called.isEmpty());

        // At 59000 ms, one short of the delay, the button is still grey; another 1000 ms reaches
        // 60000 and both rows turn black, so a single delay unlocks every row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(59000));
        assertEquals(R.drawable.ic_call_grey_24dp, background(list, 1, R.id.customer_svc_contact_no_iv));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(R.drawable.ic_call_black_24dp, background(list, 1, R.id.customer_svc_contact_no_iv));
        assertEquals(R.drawable.ic_call_black_24dp, background(list, 2, R.id.customer_svc_contact_no_iv));
        // Once unlocked, the tap hands position 2 to the callback and starts no activity.
        view(list, 2, R.id.customer_svc_contact_no_iv).performClick();
        assertEquals(List.of(2), called);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The navigate row's holder, bound again to a done stop, keeps no tap or blink of it.
        list.setItemAnimator(null);
        // Placing the done stop 0 at position 1 makes the former current row bind as a done stop.
        stops.set(1, stops.get(0));
        adapter.notifyItemChanged(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_tick, background(list, 1, R.id.customer_svc_circle_iv));
        // Binding must clear what the current-stop bind set earlier, or a recycled holder would
        // keep a stale tap and blink.
        assertFalse(view(list, 1, R.id.customer_svc_circle_iv).hasOnClickListeners());
        assertNull(view(list, 1, R.id.customer_svc_circle_iv).getAnimation());
    }
}
