/*
 * Reads a CustomerSvcInfo from the "customer_info" extra and fills the name, contact and amount
 * views from it. Pressing the done button closes the activity with RESULT_OK. If the extra is
 * missing, only the no-customer text is set, and the other views keep whatever the layout gave
 * them. The activity neither sends nor checks a payment; its result only tells the caller that the
 * done button was pressed.
 */
package com.draleren.ambassador.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.draleren.ambassador.R;
import com.draleren.ambassador.controllers.SessionManager;
import com.draleren.ambassador.datamodels.CustomerSvcInfo;

import java.io.Serializable;
import java.util.Locale;

/**
 * Payment on the Pine Labs terminal, which is a separate device: shows the customer and the
 * amount to collect there, and returns when the ambassador is done.
 */
public class PineLabsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pine_labs);
        setTitle(R.string.pine_labs_lbl);

        TextView customerTv = findViewById(R.id.activity_pine_labs_customer_tv);
        TextView contactTv = findViewById(R.id.activity_pine_labs_contact_tv);
        TextView amountTv = findViewById(R.id.activity_pine_labs_amount_tv);
        Button doneBtn = findViewById(R.id.activity_pine_labs_done_btn);

        Intent intent = getIntent();
        // A null intent, a missing extra or an extra of another type all reach the else branch,
        // since instanceof is false for null.
        Serializable extra = intent != null ? intent.getSerializableExtra("customer_info") : null;
        if (extra instanceof CustomerSvcInfo) {
            CustomerSvcInfo customerInfo = (CustomerSvcInfo) extra;
            customerTv.setText(customerInfo.getName());
            // A null contact number leaves the contact view as inflated.
            if (customerInfo.getContactNo() != null) {
                contactTv.setText(customerInfo.getContactNo());
            }
            // Locale.US keeps a dot as the decimal separator on any device locale, so an invoice
            // amount of 1234.5 is passed as "1234.50", next to the session's currency symbol.
            amountTv.setText(getString(R.string.pine_labs_amount_text, SessionManager.INSTANCE.getCurrencySymbol(),
                    String.format(Locale.US, "%.2f", customerInfo.getInvoiceAmount())));
        } else {
            customerTv.setText(R.string.pine_labs_no_customer_text);
        }

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving by back instead keeps the default result, RESULT_CANCELED, so the caller
                // can tell the two apart.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
