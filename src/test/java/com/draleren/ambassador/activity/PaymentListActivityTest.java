/*
 * Checks the monthly payments screen opened from the navigation drawer: its year and month
 * spinners, the salary requests it sends, and how a month's total and rows are shown. Spinner
 * contents are compared as lists of adapter items. Selections go through select, which idles the
 * main looper so the selection listener and the requests it starts can run. Backend answers are
 * awaited with idleUntil.
 */
package com.draleren.ambassador.activity;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draleren.ambassador.AppTest;
import com.draleren.ambassador.R;
import com.draleren.ambassador.backend.Backend;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PaymentListActivityTest extends AppTest {

    /**
     * Month names in calendar order, so index 0 is January, in line with the zero-based
     * Calendar.MONTH values used below.
     */
    private static final String[] MONTHS = {"January", "February", "March", "April", "May", "June", "July",
            "August", "September", "October", "November", "December"};

    /**
     * Copies every adapter item in order so the list can be compared with assertEquals; years come
     * out as Integers and months as Strings.
     */
    private static List<Object> items(Spinner spinner) {
        List<Object> items = new ArrayList<>();
        SpinnerAdapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    private static void select(Spinner spinner, Object item) {
        // The item has to be in the spinner, because indexOf returns -1 when it is not.
        spinner.setSelection(items(spinner).indexOf(item));
        // Idling the looper lets the selection callback fire before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void paymentsFromTheDrawerListTheYearsMonthsAndAMonthsPayments() {
        PaymentListActivity activity = ConveyanceActivityTest.openFromDrawer("9876543210", "arjun123", 101,
                R.id.drawer_menu_payments, PaymentListActivity.class);
        Spinner years = activity.findViewById(R.id.activity_payment_list_year_sp);
        Spinner months = activity.findViewById(R.id.activity_payment_list_month_sp);
        View progress = activity.findViewById(R.id.activity_navigation_drawer_progress_bar);
        TextView total = activity.findViewById(R.id.activity_payment_list_amount_tv);
        // Waits until a salary request has been made and the progress bar is gone.
        idleUntil("the latest month's answer", () -> !BACKEND.getRequests("ambassador/salary").isEmpty()
                && progress.getVisibility() == View.GONE);

        // Years from 2019; this year only once a month of it has passed. Its months up to last month.
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so its value is the number of months already finished this
        // year; in March it is 2, and the months shown are January and February.
        int lastMonth = now.get(Calendar.MONTH);
        // In January no month of the year has finished, so the last full month is December of the
        // year before.
        int lastYear = lastMonth == Calendar.JANUARY ? now.get(Calendar.YEAR) - 1 : now.get(Calendar.YEAR);
        List<Object> expectedYears = new ArrayList<>();
        for (int year = 2019; year <= lastYear; year++) {
            expectedYears.add(year);
        }
        assertEquals(expectedYears, items(years));
        assertEquals(lastYear, years.getSelectedItem());
        // In January this is subList(0, 12), the whole previous year; in any other month it is
        // subList(0, lastMonth).
        assertEquals(Arrays.asList((Object[]) MONTHS).subList(0, lastMonth == Calendar.JANUARY ? 12 : lastMonth),
                items(months));

        // 2019 from May; its latest month is loaded and has no payments.
        select(years, 2019);
        // subList(4, 12) runs from May to December.
        assertEquals(Arrays.asList((Object[]) MONTHS).subList(4, 12), items(months));
        idleUntil("the no-data text", () -> activity.findViewById(R.id.activity_payment_list_no_data_tv)
                .getVisibility() == View.VISIBLE);

        select(years, 2025);
        // Choosing 2025 loads its latest month, December, and the test waits for that month's
        // total.
        idleUntil("December 2025", () -> "\u20b9 32150.40".equals(total.getText().toString()));
        assertEquals(View.GONE, activity.findViewById(R.id.activity_payment_list_no_data_tv).getVisibility());
        select(months, "November");
        idleUntil("November 2025", () -> "\u20b9 35560.80".equals(total.getText().toString()));
        // The last salary request is the one for November, with the month sent one-based as 11
        // together with the year and the ambassador id.
        List<Backend.Request> requests = BACKEND.getRequests("ambassador/salary");
        JsonObject body = requests.get(requests.size() - 1).json();
        assertEquals(101, body.get("amb_id").getAsInt());
        assertEquals(11, body.get("month").getAsInt());
        assertEquals(2025, body.get("year").getAsInt());
        RecyclerView list = activity.findViewById(R.id.activity_payment_list_rv);
        // There are three rows, and the first shows the task count, 212, and its amount.
        assertEquals(3, list.getAdapter().getItemCount());
        View first = ConveyanceActivityTest.row(list, 0);
        assertEquals("Tasks (212)", ((TextView) first.findViewById(R.id.title_tv)).getText().toString());
        assertEquals("\u20b9 25440.00", ((TextView) first.findViewById(R.id.value_tv)).getText().toString());

        // A month without payments clears the rows and the total of the month before.
        select(years, 2019);
        // A month with no payments removes the adapter altogether rather than emptying it, and
        // clears the total text.
        idleUntil("the empty month", () -> list.getAdapter() == null);
        assertEquals("", total.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_payment_list_no_data_tv).getVisibility());
    }
}
