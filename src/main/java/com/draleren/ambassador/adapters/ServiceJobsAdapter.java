package com.draleren.ambassador.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.draleren.ambassador.R;
import com.draleren.ambassador.datamodels.ServiceJobList;
import com.draleren.ambassador.datamodels.ServiceJobsWrapper;
import com.draleren.ambassador.listeners.OnSelectedItemListener;

import java.util.ArrayList;

/**
 * The service jobs that can still be picked: one group per job, its rows the job's subtypes. A tap
 * on a subtype hands it to the listener with the position of its group. The adapter reads the
 * wrapper's current list, so after ServiceJobsWrapper.setData a notifyDataSetChanged shows it.
 */
public class ServiceJobsAdapter extends BaseExpandableListAdapter {

    private final ServiceJobsWrapper mServiceJobsWrapper;
    private final OnSelectedItemListener mListener;

    public ServiceJobsAdapter(ServiceJobsWrapper serviceJobsWrapper, OnSelectedItemListener listener) {
        mServiceJobsWrapper = serviceJobsWrapper;
        mListener = listener;
    }

    private ArrayList<ServiceJobList> getJobs() {
        return mServiceJobsWrapper != null ? mServiceJobsWrapper.getData() : null;
    }

    @Override
    public int getGroupCount() {
        ArrayList<ServiceJobList> jobs = getJobs();
        return jobs != null ? jobs.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList<ServiceJobList.ServiceSubType> subTypes = getGroup(groupPosition).getServiceSubTypeList();
        return subTypes != null ? subTypes.size() : 0;
    }

    @Override
    public ServiceJobList getGroup(int groupPosition) {
        return getJobs().get(groupPosition);
    }

    @Override
    public ServiceJobList.ServiceSubType getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).getServiceSubTypeList().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.service_jobs_group_item_layout, parent, false);
        }
        TextView nameTv = convertView.findViewById(R.id.service_jobs_group_item_name_tv);
        TextView countTv = convertView.findViewById(R.id.service_jobs_group_item_count_tv);
        nameTv.setText(getGroup(groupPosition).getName());
        // The number of subtypes still to pick in this job.
        countTv.setText(String.valueOf(getChildrenCount(groupPosition)));
        convertView.setSelected(isExpanded);
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.service_jobs_child_item_layout, parent, false);
        }
        final ServiceJobList.ServiceSubType subType = getChild(groupPosition, childPosition);
        TextView nameTv = convertView.findViewById(R.id.service_jobs_child_item_name_tv);
        nameTv.setText(subType.getName());
        // The subtype instance itself is passed on, so the screen can remove it from its group by
        // equality.
        convertView.setOnClickListener(view -> mListener.onSelected(subType, groupPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
