/*
 * Covers the conveyance report screen as reached from the home drawer. openFromDrawer signs in,
 * checks in, opens MainActivity, taps a drawer item and builds the screen that item started, using
 * that exact intent. row forces a layout so that list rows can be inspected. The tests check the
 * single report request, the rows it produces, the empty case, and a refusal after the server ends
 * the session.
 */
package com.draleren.ambassador.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draleren.ambassador.AppTest;
import com.draleren.ambassador.R;
import com.draleren.ambassador.backend.Backend;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ConveyanceActivityTest extends AppTest {

    /**
     * Signs in, checks in (stand-in hook), opens home as check-in does and taps the drawer item;
     * answers the screen it starts, opened with its intent. Shared by the drawer screens' tests.
     */
    static <T extends Activity> T openFromDrawer(String phone, String password, int ambId, int item, Class<T> type) {
        signIn(phone, password);
        // Records the check-in on the test backend before home opens.
        BACKEND.checkIn(ambId);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup().get();
        ((NavigationView) main.findViewById(R.id.activity_navigation_drawer_nav_view)).getMenu().performIdentifierAction(item, 0);
        Intent intent = nextStarted(main);
        // Fails early if the item started a different screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the started intent keeps any extras home put on it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The list's row at this position, laid out by the list. */
    static View row(RecyclerView list, int position) {
        // A RecyclerView outside a window is not laid out. Measuring it and laying it out at 1000
        // x 3000 creates the view holders; without them findViewHolderForAdapterPosition returns
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void conveyanceFromTheDrawerListsTheReportRows() {
        ConveyanceActivity activity = openFromDrawer("9876543210", "arjun123", 101, R.id.drawer_menu_conveyance,
                ConveyanceActivity.class);
        RecyclerView list = activity.findViewById(R.id.activity_reports_list_rv);
        // The adapter appears only once the report answer has been handled.
        idleUntil("the report rows", () -> list.getAdapter() != null);

        List<Backend.Request> requests = BACKEND.getRequests("ambassador/report");
        // Exactly one report request, for ambassador 101 and report type 3.
        assertEquals(1, requests.size());
        JsonObject body = requests.get(0).json();
        assertEquals(101, body.get("amb_id").getAsInt());
        assertEquals(3, body.get("report_type").getAsInt());
        // Three rows come back. The first row shows a formatted date-and-distance title and the
        // amount with two decimals.
        assertEquals(3, list.getAdapter().getItemCount());
        View first = row(list, 0);
        assertEquals("14 Dec 2026 \u00b7 18.2 km", ((TextView) first.findViewById(R.id.report_item_title_tv)).getText().toString());
        assertEquals("218.40", ((TextView) first.findViewById(R.id.report_item_value_tv)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.activity_reports_no_data_tv).getVisibility());
    }

    @Test
    public void emptyReportShowsNoDataAndARefusalShowsTheServerMessage() {
        ConveyanceActivity activity = openFromDrawer("81234567", "weiling123", 102, R.id.drawer_menu_conveyance,
                ConveyanceActivity.class);
        View noData = activity.findViewById(R.id.activity_reports_no_data_tv);
        idleUntil("the no-data text", () -> noData.getVisibility() == View.VISIBLE);
        // With no rows the adapter is never set at all, rather than being set to an empty one.
        assertNull(((RecyclerView) activity.findViewById(R.id.activity_reports_list_rv)).getAdapter());

        // The server ended the session meanwhile: the report is refused with a message.
        BACKEND.pushLogout(102);
        // A second screen built from the same intent makes a fresh request.
        ConveyanceActivity again = Robolectric.buildActivity(ConveyanceActivity.class, activity.getIntent()).setup().get();
        idleUntil("the refusal", () -> "Ambassador 102 is not signed in".equals(lastToast()));
        // On refusal neither the no-data text nor the progress bar stays visible; only the toast
        // carries the message.
        assertEquals(View.GONE, again.findViewById(R.id.activity_reports_no_data_tv).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.activity_navigation_drawer_progress_bar).getVisibility());
    }
}
