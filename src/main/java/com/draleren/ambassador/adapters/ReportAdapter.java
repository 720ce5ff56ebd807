/*
 * Binds a list of ReportModel.Data.TitleValue rows to a RecyclerView. Each row is inflated from
 * report_item_layout and filled by position in onBindViewHolder. The view holder keeps its two
 * text views, so binding needs no view lookups. A null list shows no rows.
 */
package com.draleren.ambassador.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draleren.ambassador.R;
import com.draleren.ambassador.datamodels.ReportModel;

import java.util.ArrayList;

/**
 * Report rows, each a title with its value as the server sent it.
 */
public class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ReportViewHolder> {

    private final Context mContext;
    private final ArrayList<ReportModel.Data.TitleValue> mReportList;

    public ReportAdapter(Context context, ArrayList<ReportModel.Data.TitleValue> reportList) {
        mContext = context;
        mReportList = reportList;
    }

    @NonNull
    @Override
    public ReportViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated with the constructor's context, and attachToRoot is false because
        // the RecyclerView adds the view itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.report_item_layout, parent, false);
        return new ReportViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ReportViewHolder holder, int position) {
        ReportModel.Data.TitleValue titleValue = mReportList.get(position);
        // Both texts are set on every bind, since holders are reused for other positions.
        holder.titleTv.setText(titleValue.getTitle());
        holder.valueTv.setText(titleValue.getValue());
    }

    @Override
    public int getItemCount() {
        return mReportList != null ? mReportList.size() : 0;
    }

    protected static class ReportViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleTv;
        private final TextView valueTv;

        ReportViewHolder(@NonNull View itemView) {
            super(itemView);
            titleTv = itemView.findViewById(R.id.report_item_title_tv);
            valueTv = itemView.findViewById(R.id.report_item_value_tv);
        }
    }
}
