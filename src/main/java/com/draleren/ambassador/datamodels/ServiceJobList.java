/*
 * Gson fills this read-only group of an id, a name and its sub types. ActiveTask uses it both for
 * jobs already on the task and for jobs offered at a stage.
 */
package com.draleren.ambassador.datamodels;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A service job group and the jobs (sub types) that can be chosen in it.
 */
public class ServiceJobList {

    /**
     * Group id; a sub type carries its own id, separate from this one.
     */
    @SerializedName("id")
    private int mId;

    @SerializedName("name")
    private String mName;

    /**
     * Null when the group has no service_sub_type_list key.
     */
    @SerializedName("service_sub_type_list")
    private ArrayList<ServiceSubType> mServiceSubTypeList;

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public ArrayList<ServiceSubType> getServiceSubTypeList() {
        return mServiceSubTypeList;
    }

    public static class ServiceSubType {

        /**
         * Id of the single job inside its group.
         */
        @SerializedName("id")
        private int mId;

        @SerializedName("name")
        private String mName;

        public int getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }
    }
}
