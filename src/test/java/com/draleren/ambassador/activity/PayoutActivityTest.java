/*
 * Opens the payout screen from the drawer as ambassador 102. It checks that a single GET payout
 * request is made with amb_id=102 as its query, and that the answer appears as three expandable
 * groups. Group and child views are built straight from the adapter with getGroupView and
 * getChildView, passing null so that it inflates new views, so no expansion or layout pass is
 * needed.
 */
package com.draleren.ambassador.activity;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.draleren.ambassador.AppTest;
import com.draleren.ambassador.R;
import com.draleren.ambassador.backend.Backend;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class PayoutActivityTest extends AppTest {

    @Test
    public void payoutFromTheDrawerShowsTheGroupsAndTheirRows() {
        PayoutActivity activity = ConveyanceActivityTest.openFromDrawer("81234567", "weiling123", 102,
                R.id.drawer_menu_payout, PayoutActivity.class);
        ExpandableListView list = activity.findViewById(R.id.activity_payout_elv);
        // The adapter is set only once the payout answer has arrived, so its presence marks the
        // load as done.
        idleUntil("the payout groups", () -> list.getExpandableListAdapter() != null);

        List<Backend.Request> requests = BACKEND.getRequests("ambassador/payout");
        assertEquals(1, requests.size());
        assertEquals("GET", requests.get(0).method);
        assertEquals("amb_id=102", requests.get(0).query);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(3, adapter.getGroupCount());
        View group = adapter.getGroupView(0, false, null, list);
        assertEquals("Per task", ((TextView) group.findViewById(R.id.payout_group_item_title_tv)).getText().toString());
        assertEquals(2, adapter.getChildrenCount(0));
        assertEquals(1, adapter.getChildrenCount(2));
        // Child 1 of group 0 is the second row under Per task.
        View child = adapter.getChildView(0, 1, true, null, list);
        assertEquals("Periodic service", ((TextView) child.findViewById(R.id.payout_child_item_title_tv)).getText().toString());
        assertEquals("18", ((TextView) child.findViewById(R.id.payout_child_item_value_tv)).getText().toString());
    }
}
