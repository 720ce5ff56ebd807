/*
 * Binds each InventoryList entry's name to a check box and keeps the checked positions in
 * mCheckedPositions, the only record of that state. Each bind first detaches the old listener,
 * applies the stored state and then attaches a listener that updates the set and calls mListener.
 * That listener therefore hears only changes made by the user, never the state restored during
 * binding. The set stores positions, not items, so a checked state belongs to a row index.
 */
package com.draleren.ambassador.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draleren.ambassador.R;
import com.draleren.ambassador.datamodels.ActiveTask;
import com.draleren.ambassador.listeners.OnItemSelectedListener;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The vehicle accessories of the inventory step, one check box each. Checking reports the row
 * with onItemSelected, unchecking with onItemRemoved.
 */
public class AccessoryAdapter extends RecyclerView.Adapter<AccessoryAdapter.AccessoryViewHolder> {

    private final ArrayList<ActiveTask.StageData.InventoryList> mInventoryList;
    private final OnItemSelectedListener mListener;
    // Positions of the checked rows, kept here so recycled rows show the right state.
    private final HashSet<Integer> mCheckedPositions = new HashSet<>();

    /**
     * listener must be non-null, since every check change calls it; a null inventoryList is
     * treated as empty by getItemCount.
     */
    public AccessoryAdapter(ArrayList<ActiveTask.StageData.InventoryList> inventoryList, OnItemSelectedListener listener) {
        mInventoryList = inventoryList;
        mListener = listener;
    }

    @NonNull
    @Override
    public AccessoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.accessory_item_layout, parent, false);
        return new AccessoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AccessoryViewHolder holder, int position) {
        ActiveTask.StageData.InventoryList item = mInventoryList.get(position);
        holder.accessoryCb.setText(item.getName());

        // The old listener is removed first, so setting the bound state does not report a change.
        holder.accessoryCb.setOnCheckedChangeListener(null);
        // The state is restored by position, so a recycled holder that last showed a checked row
        // is unchecked when it now shows an unchecked one.
        holder.accessoryCb.setChecked(mCheckedPositions.contains(position));
        holder.accessoryCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The position is read when the box changes, not captured at bind, because rows may
            // have moved since the holder was bound.
            int adapterPosition = holder.getAdapterPosition();
            // NO_POSITION means the row is being removed or not yet laid out, so the change is
            // dropped and neither the set nor the listener sees it.
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return;
            }
            if (isChecked) {
                mCheckedPositions.add(adapterPosition);
                // The second argument is always true on this path.
                mListener.onItemSelected(adapterPosition, true);
            } else {
                // Removing a position that is not in the set does nothing, but the listener is
                // still told.
                mCheckedPositions.remove(adapterPosition);
                mListener.onItemRemoved(adapterPosition);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mInventoryList != null ? mInventoryList.size() : 0;
    }

    protected static class AccessoryViewHolder extends RecyclerView.ViewHolder {

        private final CheckBox accessoryCb;

        AccessoryViewHolder(@NonNull View itemView) {
            super(itemView);
            accessoryCb = itemView.findViewById(R.id.accessory_item_cb);
        }
    }
}
