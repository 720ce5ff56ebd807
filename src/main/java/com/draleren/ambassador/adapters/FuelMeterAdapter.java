package com.draleren.ambassador.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draleren.ambassador.R;
import com.draleren.ambassador.listeners.OnItemSelectedListener;

import java.util.ArrayList;

/**
 * The fuel meter: one cell per level. A tap reports the cell's position; the screen then sets the
 * level with setLevel, and every cell up to that level is drawn filled.
 */
public class FuelMeterAdapter extends RecyclerView.Adapter<FuelMeterAdapter.FuelViewHolder> {

    private final Context mContext;
    private final ArrayList<Integer> mLevels;
    private final OnItemSelectedListener mListener;
    // The chosen level (1-based); 0 while none is chosen.
    private int mLevel;

    public FuelMeterAdapter(Context context, ArrayList<Integer> levels, OnItemSelectedListener listener) {
        mContext = context;
        mLevels = levels;
        mListener = listener;
    }

    /**
     * Sets the chosen fuel level. Cells whose level is at most this value are filled. The caller
     * refreshes the list with notifyDataSetChanged.
     */
    public void setLevel(int level) {
        mLevel = level;
    }

    @NonNull
    @Override
    public FuelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fuel_meter_item_layout, parent, false);
        return new FuelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FuelViewHolder holder, int position) {
        int level = mLevels.get(position);
        holder.levelTv.setText(String.valueOf(level));
        holder.levelTv.setContentDescription(mContext.getString(R.string.fuel_meter_adapter_level_cd, level));
        // Selected means filled; the row passes the state on to its cell, whose drawable and text
        // colour change with it.
        holder.itemView.setSelected(level <= mLevel);

        holder.itemView.setOnClickListener(view -> {
            int adapterPosition = holder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                mListener.onItemSelected(adapterPosition, true);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mLevels != null ? mLevels.size() : 0;
    }

    protected static class FuelViewHolder extends RecyclerView.ViewHolder {

        private final TextView levelTv;

        FuelViewHolder(@NonNull View itemView) {
            super(itemView);
            levelTv = itemView.findViewById(R.id.fuel_meter_item_level_tv);
        }
    }
}
