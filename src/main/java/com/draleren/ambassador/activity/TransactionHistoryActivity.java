/*
 * Turns the "payment_history" extra into one formatted text line per HistoryDetails item and shows
 * the lines in a ListView through a plain ArrayAdapter. getRow fills the row string resource with
 * the date, the amount, the last four card digits and the status. The amount carries the session's
 * currency symbol, and valueOf replaces a null field with empty text. When no rows result, the
 * list shows its empty view instead.
 */
package com.draleren.ambassador.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.draleren.ambassador.R;
import com.draleren.ambassador.controllers.SessionManager;
import com.draleren.ambassador.datamodels.HistoryDetails;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Lists the card transactions of the merchant ("payment_history", read from the card reader's
 * history): date, amount, card digits and status of each.
 */
public class TransactionHistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_history);
        setTitle(R.string.transaction_history_lbl);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ArrayList<String> rows = new ArrayList<>();
        Intent intent = getIntent();
        Serializable extra = intent != null ? intent.getSerializableExtra("payment_history") : null;
        // A null extra or one of another type leaves rows empty. Items that are not HistoryDetails
        // are skipped rather than cast, so the list can be shorter than the extra.
        if (extra instanceof ArrayList) {
            for (Object item : (ArrayList<?>) extra) {
                if (item instanceof HistoryDetails) {
                    rows.add(getRow((HistoryDetails) item));
                }
            }
        }

        ListView listView = findViewById(R.id.activity_transaction_history_lv);
        // The ListView shows this view in its own place whenever the adapter has no items.
        listView.setEmptyView(findViewById(R.id.activity_transaction_history_no_data_tv));
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    private String getRow(HistoryDetails details) {
        // The amount is formatted with its own resource first and then passed as a single argument
        // of the row resource. A null TrxAmount therefore still shows the currency symbol, with
        // nothing after it.
        return getString(R.string.transaction_history_row,
                valueOf(details.TrxDate),
                getString(R.string.transaction_history_amount, SessionManager.INSTANCE.getCurrencySymbol(), valueOf(details.TrxAmount)),
                valueOf(details.CardLastFourDigits),
                valueOf(details.TrxStatus));
    }

    /**
     * Turns null into empty text, because formatting a null argument with a %s placeholder would
     * print the word null.
     */
    private static String valueOf(String value) {
        return value == null ? "" : value;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
