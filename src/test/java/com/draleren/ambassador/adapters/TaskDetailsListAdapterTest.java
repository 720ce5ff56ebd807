/*
 * Binds a TaskDetailsListAdapter over three on-time-performance details parsed with Gson,
 * rebinding one holder for each row in turn as recycling would. It checks the text formats, and
 * the badge drawable chosen from each row's on_time text. The currency symbol is set on the
 * SessionManager singleton first, because the amount text uses it.
 */
package com.draleren.ambassador.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draleren.ambassador.AppTest;
import com.draleren.ambassador.R;
import com.draleren.ambassador.controllers.SessionManager;
import com.draleren.ambassador.datamodels.OnTimePerformance;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class TaskDetailsListAdapterTest extends AppTest {


    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns the drawable resource the on-time badge's background was created from.
     */
    private static int badge(View row) {
        return shadowOf(row.findViewById(R.id.on_time_type_tv).getBackground()).getCreatedFromResId();
    }

    @Test
    public void rowsShowTheTaskAndTheOnTimeBadge() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With the symbol "S$", an amount of "12" shows as "S$ 12": symbol, a space, then the
        // amount.
        SessionManager.INSTANCE.setCurrencySymbol("S$");
        ArrayList<OnTimePerformance.TaskData.TaskDetail.Detail> details = new Gson().fromJson("["
                + "{\"queue_id\":\"2001\",\"description\":\"Car wash\",\"amount\":\"12\",\"distance_travelled\":\"8.4\",\"on_time\":\"on time\"},"
                + "{\"queue_id\":\"2002\",\"description\":\"Periodic service\",\"amount\":\"18\",\"distance_travelled\":\"3\",\"on_time\":\"MISSED\"},"
                + "{\"queue_id\":\"2003\",\"description\":\"Car wash\",\"amount\":\"12\",\"distance_travelled\":\"5\",\"on_time\":\"Late by 10 min\"}]",
                new TypeToken<ArrayList<OnTimePerformance.TaskData.TaskDetail.Detail>>() { }.getType());
        TaskDetailsListAdapter adapter = new TaskDetailsListAdapter(activity, details);
        assertEquals(3, adapter.getItemCount());

        // One holder bound to each row in turn, as the list recycles it.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(activity), 0);
        View row = holder.itemView;
        adapter.bindViewHolder(holder, 0);
        assertEquals("2001", text(row, R.id.queue_id_tv));
        assertEquals("Car wash", text(row, R.id.desc_tv));
        assertEquals("S$ 12", text(row, R.id.amount_tv));
        // The distance "8.4" shows as "8.4 km".
        assertEquals("8.4 km", text(row, R.id.distance_tv));
        assertEquals("on time", text(row, R.id.on_time_type_tv));
        // "on time" gets the green-bordered badge.
        assertEquals(R.drawable.rect_round_white_10_green_border, badge(row));

        adapter.bindViewHolder(holder, 1);
        assertEquals("MISSED", text(row, R.id.on_time_type_tv));
        // "MISSED" gets the red border; because the holder is reused, the badge from the previous
        // row must be replaced, not kept.
        assertEquals(R.drawable.rect_round_white_10_red_border, badge(row));

        adapter.bindViewHolder(holder, 2);
        assertEquals("Late by 10 min", text(row, R.id.on_time_type_tv));
        // "Late by 10 min" gets the yellow border.
        assertEquals(R.drawable.rect_round_white_10_yellow_border, badge(row));
    }
}
