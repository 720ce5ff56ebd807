/*
 * Shows each ServiceSubType in mSelectedList by name and connects its remove icon to
 * mListener.onRemove, passing the item and its current position. The adapter changes nothing
 * itself; the listener receives the item and its position and handles the removal. A null list
 * shows no rows.
 */
package com.draleren.ambassador.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draleren.ambassador.R;
import com.draleren.ambassador.datamodels.ServiceJobList;
import com.draleren.ambassador.listeners.OnSelectedItemListener;

import java.util.ArrayList;

/**
 * The service subtypes picked so far, each with a remove control. Remove hands the subtype and
 * its row in this list to the listener.
 */
public class SelectedServiceJobsAdapter extends RecyclerView.Adapter<SelectedServiceJobsAdapter.SelectedJobViewHolder> {

    private final OnSelectedItemListener mListener;
    private final ArrayList<ServiceJobList.ServiceSubType> mSelectedList;

    /**
     * The list is held by reference, so changes the caller makes to it show up once the caller
     * notifies this adapter.
     */
    public SelectedServiceJobsAdapter(OnSelectedItemListener listener, ArrayList<ServiceJobList.ServiceSubType> selectedList) {
        mListener = listener;
        mSelectedList = selectedList;
    }

    @NonNull
    @Override
    public SelectedJobViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.selected_service_jobs_item_layout, parent, false);
        return new SelectedJobViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SelectedJobViewHolder holder, int position) {
        holder.nameTv.setText(mSelectedList.get(position).getName());
        holder.removeIv.setOnClickListener(view -> {
            // A row that is being removed reports NO_POSITION, and a tap on it is ignored.
            int adapterPosition = holder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                // The item is looked up at the position read at tap time, not captured at bind, so
                // both arguments refer to the same entry.
                mListener.onRemove(mSelectedList.get(adapterPosition), adapterPosition);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mSelectedList != null ? mSelectedList.size() : 0;
    }

    protected static class SelectedJobViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameTv;
        private final ImageView removeIv;

        SelectedJobViewHolder(@NonNull View itemView) {
            super(itemView);
            nameTv = itemView.findViewById(R.id.selected_service_jobs_item_name_tv);
            removeIv = itemView.findViewById(R.id.selected_service_jobs_item_remove_iv);
        }
    }
}
