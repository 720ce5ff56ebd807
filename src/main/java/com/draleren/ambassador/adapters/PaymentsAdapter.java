/*
 * Lists report entries as rows of a title and an amount, each amount prefixed with the session's
 * currency symbol. The activity is used only to format the amount string, and a null list shows no
 * rows.
 */
package com.draleren.ambassador.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draleren.ambassador.R;
import com.draleren.ambassador.controllers.SessionManager;
import com.draleren.ambassador.datamodels.ReportModel;

import java.util.ArrayList;

public class PaymentsAdapter extends RecyclerView.Adapter {

    private ArrayList<ReportModel.Data.TitleValue> mTitleValuesList;
    private Activity mActivity;

    public PaymentsAdapter(Activity activity, ArrayList<ReportModel.Data.TitleValue> titleValues){
        mActivity=activity;
        mTitleValuesList=titleValues;
    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.payment_item_layout, parent, false);
        return new PaymentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        final PaymentViewHolder paymentViewHolder = (PaymentViewHolder) holder;
        ReportModel.Data.TitleValue titleValue = mTitleValuesList.get(position);
        paymentViewHolder.titleTv.setText(titleValue.getTitle());
        // The money_symbol_amount resource takes the currency symbol from SessionManager and the
        // entry's value as its two format arguments. Both are read at bind time, so a changed
        // symbol appears after a rebind.
        paymentViewHolder.valueTv.setText(mActivity.getString(R.string.money_symbol_amount, SessionManager.INSTANCE.getCurrencySymbol(),titleValue.getValue()));
    }

    @Override
    public int getItemCount() {
        return mTitleValuesList != null ? mTitleValuesList.size() : 0;
    }

    public static class PaymentViewHolder extends RecyclerView.ViewHolder {
        TextView titleTv,valueTv;

        PaymentViewHolder(@NonNull View itemView) {
            super(itemView);
            titleTv=itemView.findViewById(R.id.title_tv);
            valueTv=itemView.findViewById(R.id.value_tv);
        }
    }
}
