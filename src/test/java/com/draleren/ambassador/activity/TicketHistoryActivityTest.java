/*
 * One test walks the on-job screen of queue 1003 at screen 9. It opens the ticket grid and raises
 * the first ticket, then taps the history card. It checks that the report request carries
 * ambassador 101 and type 16 and that TicketHistoryActivity is started. It then builds that
 * activity from the started intent and checks its three rows, the last being the ticket just
 * raised.
 */
package com.draleren.ambassador.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draleren.ambassador.AppTest;
import com.draleren.ambassador.R;
import com.draleren.ambassador.adapters.CallAdapterTest;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** On job's ticket history card: the report of type 16 opens the ticket history list. */
public class TicketHistoryActivityTest extends AppTest {

    @Test
    public void historyCardListsTheAmbassadorsTickets() {
        signIn("9876543210", "arjun123");
        RosOnJobActivity onJob = CallAdapterTest.open(RosOnJobActivity.class, BACKEND.taskAt(101, 1003, 9));

        // A ticket raised on this task joins the history.
        click(onJob, R.id.activity_ros_on_job_view_ticket_cv);
        RecyclerView tickets = onJob.findViewById(R.id.activity_ros_on_job_ticket_list_rv);
        // The grid shows two tickets; the info layout turning visible is the sign that the tap on
        // the first one raised it.
        idleUntil("the ticket grid", () -> tickets.getChildCount() == 2);
        tickets.findViewHolderForAdapterPosition(0).itemView.performClick();
        idleUntil("the raised ticket", () -> onJob.findViewById(R.id.activity_ros_on_job_ticket_info_layout).getVisibility() == View.VISIBLE);

        click(onJob, R.id.activity_ros_on_job_ticket_history_cv);
        Intent history = nextStarted(onJob);
        // The first request to the report route is the one the history card sent.
        JsonObject body = BACKEND.getRequests("ambassador/report").get(0).json();
        assertEquals(101, body.get("amb_id").getAsInt());
        assertEquals(16, body.get("report_type").getAsInt());
        assertEquals(TicketHistoryActivity.class.getName(), history.getComponent().getClassName());

        // The history screen is built from the intent the on-job screen actually started, so it
        // receives the same extras.
        TicketHistoryActivity activity = Robolectric.buildActivity(TicketHistoryActivity.class, history).setup().get();
        RecyclerView rows = activity.findViewById(R.id.activity_ticket_history_rv);
        // With three rows the no-data text is hidden; the raised ticket sits last, at position 2,
        // titled with its queue and ticket name, and its value ends in "open".
        idleUntil("the history rows", () -> rows.getChildCount() == 3);
        assertEquals(View.GONE, activity.findViewById(R.id.activity_ticket_history_no_data_tv).getVisibility());
        View last = rows.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Queue 1003 \u00b7 Customer not at location",
                ((TextView) last.findViewById(R.id.report_item_title_tv)).getText().toString());
        assertTrue(((TextView) last.findViewById(R.id.report_item_value_tv)).getText().toString().endsWith("open"));
    }
}
