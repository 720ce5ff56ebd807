package com.draleren.ambassador.listeners;

import com.draleren.ambassador.datamodels.ServiceJobList;

/**
 * A service job chosen from, or given back to, the job group at {@code pos}.
 */
public interface OnSelectedItemListener {

    void onSelected(ServiceJobList.ServiceSubType sub, int pos);

    void onRemove(ServiceJobList.ServiceSubType sub, int pos);
}
