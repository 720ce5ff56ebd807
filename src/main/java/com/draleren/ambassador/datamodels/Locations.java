package com.draleren.ambassador.datamodels;

import com.google.gson.annotations.SerializedName;

/**
 * A place on the task's route (customer, workshop, ...), with its contact numbers and the radius
 * within which the ambassador counts as arrived.
 */
public class Locations {

    @SerializedName("name")
    private String mName;

    @SerializedName("address")
    private String mAddress;

    @SerializedName("tag")
    private String mTag;

    @SerializedName("latitude")
    private Double mLatitude;

    @SerializedName("longitude")
    private Double mLongitude;

    /** Arrival radius in metres. */
    @SerializedName("range")
    private double mRange;

    @SerializedName("phone1")
    private long mPhone1;

    /** 0 when there is no second number. */
    @SerializedName("phone2")
    private long mPhone2;

    @SerializedName("is_done")
    private boolean mIsDone;

    @SerializedName("show_map")
    private boolean mShowMap;

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getTag() {
        return mTag;
    }

    public Double getLatitude() {
        return mLatitude;
    }

    public Double getLongitude() {
        return mLongitude;
    }

    public double getRange() {
        return mRange;
    }

    public long getPhone1() {
        return mPhone1;
    }

    public long getPhone2() {
        return mPhone2;
    }

    public boolean isDone() {
        return mIsDone;
    }

    public boolean getShowMap() {
        return mShowMap;
    }
}
