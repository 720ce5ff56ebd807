package com.draleren.ambassador.datamodels;

import java.util.ArrayList;

/**
 * Holds the service job groups shown by the job list, so the screen can swap the groups it
 * shows without making a new adapter.
 */
public class ServiceJobsWrapper {

    private ArrayList<ServiceJobList> mData;

    public ServiceJobsWrapper(ArrayList<ServiceJobList> data) {
        mData = data;
    }

    public ArrayList<ServiceJobList> getData() {
        return mData;
    }

    public void setData(ArrayList<ServiceJobList> data) {
        mData = data;
    }
}
