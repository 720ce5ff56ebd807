/*
 * Drives the payment screen through Robolectric against the backend object BACKEND from AppTest.
 * Each test signs in, builds the screen from a task message for screen 4 and clicks through its
 * views. Results are read from three places: what the screen shows; the intents it starts, taken
 * one at a time with nextStarted and then built into their own activities or fed back as results
 * or new intents; and the requests and stage inputs the backend recorded. Time-driven behaviour
 * such as QR expiry and the call countdown is advanced by idling the main looper instead of
 * waiting in real time.
 */
package com.draleren.ambassador.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draleren.ambassador.AppTest;
import com.draleren.ambassador.R;
import com.draleren.ambassador.datamodels.CustomerSvcInfo;
import com.draleren.ambassador.utils.UtilityMethods;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AppTest supplies the sign-in, click, text, toast, socket and idleUntil helpers used below, as
 * well as the shared BACKEND.
 */
public class PaymentActivityTest extends AppTest {

    /** Signs in and opens the payment screen (screen 4) of the task, as the flow hands it over. */
    private static ActivityController<PaymentActivity> open(String phone, String password, int ambId, int queueId) {
        signIn(phone, password);
        // The backend's task payload for queueId at screen 4 becomes the data extra, and setup()
        // takes the activity from create through resume and makes it visible, so its views are
        // ready when the controller is returned.
        Intent intent = UtilityMethods.getIntent(app(), 4).putExtra("data", BACKEND.taskAt(ambId, queueId, 4));
        return Robolectric.buildActivity(PaymentActivity.class, intent).setup();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static void idle(Duration duration) {
        // Moves the main looper's clock forward by duration and runs each task that falls due, so
        // timers fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The can-call answer is taken on a worker thread and shows nothing: read what it set. */
    private static boolean allowedToCall(PaymentActivity payment) {
        try {
            // If the field is renamed in PaymentActivity, getDeclaredField throws and the test
            // fails with an IllegalStateException wrapping the cause.
            Field field = PaymentActivity.class.getDeclaredField("mAllowedToCallCustomer");
            field.setAccessible(true);
            return field.getBoolean(payment);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void cardSaleIsShownCompletesTheTaskAndIsListedInTheCardHistory() {
        PaymentActivity payment = open("9876543210", "arjun123", 101, 1001).get();
        connectSocket(101);
        // The screen shows the rupee sign followed by 2499.0, while the card sale's message
        // further down carries 2499.00 with two decimals.
        assertEquals("\u20B9 2499.0", text(payment, R.id.activity_payment_amount_tv));
        // For ambassador 101 the other terminal option is hidden; the Pine Labs test shows the
        // reverse for ambassador 102.
        assertEquals(View.GONE, visibility(payment, R.id.activity_payment_pine_labs_cb));
        // Pay opens the options; choosing the card-reader option also makes the history button
        // visible.
        click(payment, R.id.activity_payment_pay_btn);
        click(payment, R.id.activity_payment_mswipe_cb);
        assertEquals(View.VISIBLE, visibility(payment, R.id.activity_payment_history_btn));
        click(payment, R.id.activity_payment_proceed_btn);

        Intent sale = nextStarted(payment);
        assertEquals(MswipeActivity.class.getName(), sale.getComponent().getClassName());
        assertEquals(1001, sale.getIntExtra("queue_id", 0));
        assertEquals(10, sale.getIntExtra("queue_status", 0));
        CustomerSvcInfo customer = (CustomerSvcInfo) sale.getSerializableExtra("customer_info");
        assertEquals("Rohan Verma", customer.getName());
        // The sale activity runs by itself and finishes itself, so idleUntil keeps running the
        // looper until isFinishing turns true.
        MswipeActivity mswipe = Robolectric.buildActivity(MswipeActivity.class, sale).setup().get();
        idleUntil("the card sale", mswipe::isFinishing);
        ShadowActivity result = shadowOf(mswipe);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        String message = result.getResultIntent().getStringExtra("data");
        assertTrue(message, message.contains("2499.00"));
        // receiveResult hands the sale's result intent back to the payment screen as if it had
        // returned from startActivityForResult, which sets off the toast and the completion
        // checked below.
        shadowOf(payment).receiveResult(sale, Activity.RESULT_OK, result.getResultIntent());
        assertEquals(message, lastToast());
        // The gateway told the stand-in: the task is complete and the next one is offered.
        Intent offer = nextStarted(payment);
        assertEquals(AcceptTaskActivity.class.getName(), offer.getComponent().getClassName());
        // The next offer is queue 1003, the same queue the countdown test opens.
        assertTrue(offer.getStringExtra("data").contains("\"queue_id\":1003"));
        assertTrue(payment.isFinishing());
        // The stage-4 input recorded for queue 1001 has its invoice set to the queue id as text.
        assertEquals("1001", BACKEND.getStageInputs(1001).getAsJsonObject("4").get("invoice").getAsString());

        // The history button still responds after the screen is finishing, and the sale made above
        // appears in the list.
        click(payment, R.id.activity_payment_history_btn);
        Intent history = nextStarted(payment);
        assertEquals(TransactionHistoryActivity.class.getName(), history.getComponent().getClassName());
        TransactionHistoryActivity list = Robolectric.buildActivity(TransactionHistoryActivity.class, history).setup().get();
        ListView listView = list.findViewById(R.id.activity_transaction_history_lv);
        boolean listed = false;
        for (int i = 0; i < listView.getCount(); i++) {
            String row = listView.getItemAtPosition(i).toString();
            // A row counts only when its text has both the amount and 1111; the |= keeps listed
            // true once any row has matched.
            listed |= row.contains("2499.00") && row.contains("1111");
        }
        assertTrue("the sale is listed", listed);
        // A second tap lists each sale once.
        click(payment, R.id.activity_payment_history_btn);
        Intent again = nextStarted(payment);
        // The payment_history extra from the second tap has as many entries as the list shows, so
        // the sale was not added a second time.
        assertEquals(listView.getCount(), ((ArrayList<?>) again.getSerializableExtra("payment_history")).size());
    }

    @Test
    public void qrPaymentsShowTheQueuesQrStepBackAndShowAPushedPaymentError() throws Exception {
        ActivityController<PaymentActivity> controller = open("9876543210", "arjun123", 101, 1001);
        PaymentActivity payment = controller.get();
        click(payment, R.id.activity_payment_pay_btn);
        click(payment, R.id.activity_payment_paytm_cb);
        click(payment, R.id.activity_payment_proceed_btn);
        // The QR image view is looked up on each check because it is null until proceed has built
        // the QR layout.
        idleUntil("the Paytm QR", () -> payment.findViewById(R.id.fragment_qr_iv) != null
                && ((ImageView) payment.findViewById(R.id.fragment_qr_iv)).getDrawable() != null);
        // The first QR request carries only the queue id as its query.
        assertEquals("queue_id=1001", BACKEND.getRequests("payment/paytm/qr").get(0).query);
        // Back steps up one level at a time: from the QR to the options, then from the options to
        // the pay button.
        payment.onBackPressed();
        assertEquals(View.GONE, visibility(payment, R.id.activity_payment_qr_layout));
        assertEquals(View.VISIBLE, visibility(payment, R.id.activity_payment_options_layout));
        payment.onBackPressed();
        assertEquals(View.GONE, visibility(payment, R.id.activity_payment_options_layout));
        assertEquals(View.VISIBLE, visibility(payment, R.id.activity_payment_pay_btn));

        click(payment, R.id.activity_payment_pay_btn);
        click(payment, R.id.activity_payment_phonepe_cb);
        click(payment, R.id.activity_payment_proceed_btn);
        // The timer text is read straight after proceed, before any looper time passes.
        assertEquals("QR code valid for 2:59", text(payment, R.id.activity_payment_qr_timer_tv));
        idleUntil("the PhonePe QR", () -> !BACKEND.getRequests("payment/phonepe/qr").isEmpty());
        // The QR runs out while the user is in another app.
        controller.pause().saveInstanceState(new Bundle()).stop();
        // Three minutes of looper time pass while the screen is stopped, which outlasts the 2:59
        // shown, so on restart the QR is gone and the options are back.
        idle(Duration.ofMinutes(3));
        controller.restart().resume();
        assertEquals(View.GONE, visibility(payment, R.id.activity_payment_qr_layout));
        assertEquals(View.VISIBLE, visibility(payment, R.id.activity_payment_options_layout));

        // Proceed runs again with the second QR option still selected; the pushed error leads to a
        // started intent, and passing it through newIntent is what makes the screen show the error
        // dialog.
        click(payment, R.id.activity_payment_proceed_btn);
        connectSocket(101);
        BACKEND.pushPaymentError(101, "UPI payment declined");
        controller.newIntent(nextStarted(payment));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("UPI payment declined", ((TextView) dialog.findViewById(R.id.error_message_tv)).getText().toString());
        // The dialog's back button closes it and leaves the options, not the QR, on screen.
        dialog.findViewById(R.id.back_btn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, visibility(payment, R.id.activity_payment_qr_layout));
        assertEquals(View.VISIBLE, visibility(payment, R.id.activity_payment_options_layout));
    }

    @Test
    public void qrPaidWithNoTaskLeftGoesHome() {
        // Ambassador 102 has no task left after 2001, so a paid QR sends the screen to
        // MainActivity and not to a new offer.
        PaymentActivity payment = open("81234567", "weiling123", 102, 2001).get();
        connectSocket(102);
        click(payment, R.id.activity_payment_pay_btn);
        click(payment, R.id.activity_payment_paytm_cb);
        click(payment, R.id.activity_payment_proceed_btn);
        // The backend has recorded exactly one payment for ambassador 102 once proceed returns.
        assertEquals(1, BACKEND.paid(102));
        Intent home = nextStarted(payment);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(payment.isFinishing());
        assertTrue(BACKEND.getStageInputs(2001).has("4"));
    }

    @Test
    public void pineLabsDeviceHidesTheCardReaderAndGetsTheCustomerAndAmount() {
        PaymentActivity payment = open("81234567", "weiling123", 102, 2001).get();
        // For this ambassador the card-reader option is hidden from the start.
        assertEquals(View.GONE, visibility(payment, R.id.activity_payment_mswipe_cb));
        click(payment, R.id.activity_payment_pay_btn);
        click(payment, R.id.activity_payment_pine_labs_cb);
        click(payment, R.id.activity_payment_proceed_btn);
        Intent intent = nextStarted(payment);
        assertEquals(PineLabsActivity.class.getName(), intent.getComponent().getClassName());
        PineLabsActivity pineLabs = Robolectric.buildActivity(PineLabsActivity.class, intent).setup().get();
        CustomerSvcInfo customer = (CustomerSvcInfo) intent.getSerializableExtra("customer_info");
        assertEquals(customer.getName(), text(pineLabs, R.id.activity_pine_labs_customer_tv));
        assertTrue(text(pineLabs, R.id.activity_pine_labs_amount_tv),
                text(pineLabs, R.id.activity_pine_labs_amount_tv).contains(String.format(Locale.US, "%.2f", customer.getInvoiceAmount())));
    }

    @Test
    public void openTicketDisablesProceedAndPayUntilItCloses() {
        ActivityController<PaymentActivity> controller = open("9876543210", "arjun123", 101, 1001);
        PaymentActivity payment = controller.get();
        // One intent object is reused for each task message, and each putExtra replaces the data
        // extra from the call before.
        Intent taskMessage = new Intent(payment, PaymentActivity.class);
        click(payment, R.id.activity_payment_pay_btn);
        click(payment, R.id.activity_payment_view_ticket_cv);
        RecyclerView tickets = payment.findViewById(R.id.activity_payment_tickets_rv);
        // The RecyclerView is measured and laid out by hand because no real layout pass runs;
        // without this, findViewHolderForAdapterPosition returns null.
        tickets.measure(0, 0);
        tickets.layout(0, 0, 1000, 1000);
        tickets.findViewHolderForAdapterPosition(0).itemView.performClick();
        idleUntil("the ticket raised", () -> !payment.findViewById(R.id.activity_payment_pay_btn).isEnabled());
        // The first ticket row raises ticket 51, as the recorded ticket request shows.
        assertEquals(51, BACKEND.getRequests("task/ticket").get(0).json().get("ticket_id").getAsInt());

        // The next task message carries the open ticket: proceed is off with the options open,
        controller.newIntent(taskMessage.putExtra("data", BACKEND.currentAnswer(101)));
        assertFalse(payment.findViewById(R.id.activity_payment_proceed_btn).isEnabled());
        assertEquals(View.VISIBLE, visibility(payment, R.id.activity_payment_ticket_info_layout));
        // and pay is off without them, until the ticket is closed.
        payment.onBackPressed();
        controller.newIntent(taskMessage.putExtra("data", BACKEND.currentAnswer(101)));
        assertEquals(View.VISIBLE, visibility(payment, R.id.activity_payment_pay_btn));
        assertFalse(payment.findViewById(R.id.activity_payment_pay_btn).isEnabled());
        BACKEND.closeTicket(101);
        controller.newIntent(taskMessage.putExtra("data", BACKEND.currentAnswer(101)));
        assertTrue(payment.findViewById(R.id.activity_payment_pay_btn).isEnabled());
        assertEquals(View.GONE, visibility(payment, R.id.activity_payment_ticket_info_layout));
    }

    @Test
    public void rsaTaskCountsDownFromTheAssignTimeThenTheCustomerIsCalled() {
        signIn("9876543210", "arjun123");
        // The backend clock is moved back 6 * 60000 + 30000 ms, which is 6.5 minutes, before the
        // task is built, so its assign time lies that far in the past.
        BACKEND.advanceTime(-(6 * 60000 + 30000));
        Intent intent = UtilityMethods.getIntent(app(), 4).putExtra("data", BACKEND.taskAt(101, 1003, 4));
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        // This task shows the awaiting-payment text and the timer in place of the pay button and
        // the customer number.
        assertEquals(payment.getString(R.string.awating_payment_lbl), text(payment, R.id.activity_payment_text));
        assertEquals(View.GONE, visibility(payment, R.id.activity_payment_pay_btn));
        assertEquals(View.GONE, visibility(payment, R.id.activity_payment_customer_no_tv));
        assertEquals(View.VISIBLE, visibility(payment, R.id.rsaTimerLayout));
        // 15 minutes from the assign time 6.5 minutes ago: 9 left, shown as 8m after the first tick.
        assertEquals("8m", text(payment, R.id.rsaTimeTv));
        // One more minute of looper time moves the display from 8m to 7m.
        idle(Duration.ofMinutes(1));
        assertEquals("7m", text(payment, R.id.rsaTimeTv));
        idleUntil("the can-call answer", () -> allowedToCall(payment));

        // Eight more minutes bring the total to 6.5 + 1 + 8 = 15.5 minutes after assignment, past
        // the 15-minute mark: the timer text clears, the customer number appears and a toast asks
        // for a call.
        idle(Duration.ofMinutes(8));
        assertEquals(View.VISIBLE, visibility(payment, R.id.activity_payment_customer_no_tv));
        assertEquals("", text(payment, R.id.rsaTimeTv));
        assertEquals(payment.getString(R.string.call_customer_payment_text), lastToast());

        // Tapping the number opens the call sheet, and the call button in its first row places the
        // call.
        click(payment, R.id.activity_payment_customer_no_tv);
        assertEquals(View.VISIBLE, visibility(payment, R.id.call_bottom_layout));
        RecyclerView calls = payment.findViewById(R.id.call_rv);
        calls.measure(0, 0);
        calls.layout(0, 0, 1000, 1000);
        calls.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.call_button).performClick();
        idleUntil("the call placed", () -> lastToast().startsWith("Calling +91"));
        assertEquals(9833344455L, BACKEND.getRequests("call/customer").get(0).json().get("exotel_call_type").getAsLong());

        // Once the call is confirmed, calling again is refused for two minutes.
        idle(Duration.ofSeconds(1));
        idleUntil("the call button greyed", () -> shadowOf(payment.findViewById(R.id.activity_payment_customer_no_tv)
                .getBackground()).getCreatedFromResId() == R.drawable.ic_call_button_grey);
        // A tap while calling is locked shows the call-later message in a dialog instead of the
        // call sheet.
        click(payment, R.id.activity_payment_customer_no_tv);
        assertEquals(payment.getString(R.string.core_call_customer_later_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aRefusedCallCheckStillUnlocksCallingAfterTwoMinutes() {
        // openWithRefusedCallCheck comes from AppTest; on this screen the unlock it leads to shows
        // up as the private can-call flag being true.
        PaymentActivity payment = openWithRefusedCallCheck(PaymentActivity.class, 4, 1003);
        assertTrue(allowedToCall(payment));
    }
}
