/*
 * Serves an ExpandableListView from a list of PayoutStructure.Data.Payout groups, whose children
 * are each group's getPayoutList rows. A group view shows the payout title, and a child view shows
 * a title and value pair. Views are reused through convertView, so every call sets each field it
 * shows. Ids are plain positions and are declared unstable, and children cannot be selected.
 */
package com.draleren.ambassador.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.draleren.ambassador.R;
import com.draleren.ambassador.datamodels.PayoutStructure;
import com.draleren.ambassador.datamodels.ReportModel;

import java.util.ArrayList;

/**
 * The payout structure: one group per payout heading, its rows the title/value pairs under it.
 */
public class PayoutExpandableListAdapter extends BaseExpandableListAdapter {

    private final Context mContext;
    /**
     * A null list means no groups. getGroup and getChild assume a non-null list and positions in
     * range, which the list view supplies.
     */
    private final ArrayList<PayoutStructure.Data.Payout> mPayoutList;

    public PayoutExpandableListAdapter(Context context, ArrayList<PayoutStructure.Data.Payout> payoutList) {
        mContext = context;
        mPayoutList = payoutList;
    }

    @Override
    public int getGroupCount() {
        return mPayoutList != null ? mPayoutList.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group whose row list is null counts as having no children, so the list view never asks
        // getChild for one of its rows.
        ArrayList<ReportModel.Data.TitleValue> rows = mPayoutList.get(groupPosition).getPayoutList();
        return rows != null ? rows.size() : 0;
    }

    @Override
    public PayoutStructure.Data.Payout getGroup(int groupPosition) {
        return mPayoutList.get(groupPosition);
    }

    @Override
    public ReportModel.Data.TitleValue getChild(int groupPosition, int childPosition) {
        return mPayoutList.get(groupPosition).getPayoutList().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Positions serve as ids; because hasStableIds returns false, the list view does not rely
        // on them across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids restart at 0 in every group, so they are unique only within a group.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Only a null convertView inflates a new row; a recycled one is reused as it is.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.payout_group_item_layout, parent, false);
        }
        TextView titleTv = convertView.findViewById(R.id.payout_group_item_title_tv);
        titleTv.setText(getGroup(groupPosition).getTitle());
        // Selected marks the open group, which its drawable shows in another colour.
        convertView.setSelected(isExpanded);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.payout_child_item_layout, parent, false);
        }
        ReportModel.Data.TitleValue row = getChild(groupPosition, childPosition);
        TextView titleTv = convertView.findViewById(R.id.payout_child_item_title_tv);
        TextView valueTv = convertView.findViewById(R.id.payout_child_item_value_tv);
        // Both texts are set on every call, since a recycled view may still hold another row's
        // title and value.
        titleTv.setText(row.getTitle());
        valueTv.setText(row.getValue());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Payout rows are for display only; returning false means child clicks are not treated as
        // selections.
        return false;
    }
}
