/*
 * Lists the task entries of an on-time performance report, showing each entry's queue id,
 * description, amount, distance and an on-time badge. The badge colour comes from comparing the
 * entry's on-time text with localized strings: green for the on-time text, red for the missed
 * text, and yellow for anything else or for null. The currency symbol for the amount is read from
 * SessionManager at bind time, and a null list shows no rows.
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
import com.draleren.ambassador.datamodels.OnTimePerformance;
import com.draleren.ambassador.utils.UtilityMethods;

import java.util.ArrayList;

/**
 * Package-private, so only classes in the adapters package can create it.
 */
class TaskDetailsListAdapter extends RecyclerView.Adapter {

    private final ArrayList<OnTimePerformance.TaskData.TaskDetail.Detail> mTaskDetailArrayList;
    private final Activity mActivity;

    public TaskDetailsListAdapter(Activity activity,ArrayList<OnTimePerformance.TaskData.TaskDetail.Detail> taskDetailArrayList){
        this.mActivity=activity;
        mTaskDetailArrayList=taskDetailArrayList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.task_history_details_item_layout,
                parent,
                false);

        return new TaskHistoryDetailsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TaskHistoryDetailsViewHolder taskHolder = (TaskHistoryDetailsViewHolder) holder;
        OnTimePerformance.TaskData.TaskDetail.Detail taskDetails= mTaskDetailArrayList.get(position);
        taskHolder.queueIdTv.setText(taskDetails.getQueueId());
        taskHolder.taskDescTv.setText(taskDetails.getDescription());
        // The amount is turned into text with String.valueOf and passed with the currency symbol
        // to the rs_amount_int resource. The distance goes into distance_km_text the same way, so
        // its unit text comes from that resource.
        taskHolder.taskAmountTv.setText(mActivity.getString(R.string.rs_amount_int, SessionManager.INSTANCE.getCurrencySymbol(),String.valueOf(taskDetails.getAmount())));
        taskHolder.taskDistanceTv.setText(mActivity.getString(R.string.distance_km_text,String.valueOf(taskDetails.getDistanceTravelled())));
        // When onTime is null, the badge goes back to its blank yellow look, so a recycled holder
        // keeps nothing of its previous task.
        if (UtilityMethods.checkNotNull(taskDetails.getOnTime())){
            // The match ignores case, so upper-case text from the server still picks green or red.
            // Any other non-null text gets the yellow border but is still shown on the badge.
            if (taskDetails.getOnTime().equalsIgnoreCase(mActivity.getString(R.string.on_time_text))){
                taskHolder.onTimeTaskTypeTv.setBackgroundResource(R.drawable.rect_round_white_10_green_border);
            } else if (taskDetails.getOnTime().equalsIgnoreCase(mActivity.getString(R.string.missed_text))){
                taskHolder.onTimeTaskTypeTv.setBackgroundResource(R.drawable.rect_round_white_10_red_border);
            } else {
                taskHolder.onTimeTaskTypeTv.setBackgroundResource(R.drawable.rect_round_white_10_yellow_border);
            }
            taskHolder.onTimeTaskTypeTv.setText(taskDetails.getOnTime());
        } else {
            taskHolder.onTimeTaskTypeTv.setBackgroundResource(R.drawable.rect_round_white_10_yellow_border);
            taskHolder.onTimeTaskTypeTv.setText("");
        }
    }

    /**
     * Caches the five text views one task row fills in.
     */
    private static class TaskHistoryDetailsViewHolder extends RecyclerView.ViewHolder {
        TextView queueIdTv, taskDescTv,taskAmountTv,onTimeTaskTypeTv,taskDistanceTv;

        TaskHistoryDetailsViewHolder(@NonNull View itemView) {
            super(itemView);
            queueIdTv = itemView.findViewById(R.id.queue_id_tv);
            taskDescTv = itemView.findViewById(R.id.desc_tv);
            taskAmountTv = itemView.findViewById(R.id.amount_tv);
            onTimeTaskTypeTv = itemView.findViewById(R.id.on_time_type_tv);
            taskDistanceTv = itemView.findViewById(R.id.distance_tv);
        }
    }

    @Override
    public int getItemCount() {
        return mTaskDetailArrayList !=null ? mTaskDetailArrayList.size() : 0;
    }
}
