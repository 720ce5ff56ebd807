package com.draleren.ambassador.datamodels;

import com.google.gson.annotations.SerializedName;

/**
 * The envelope of every backend answer: whether the request succeeded, and a message to show.
 */
public class BaseModel {

    @SerializedName("success")
    private boolean mSuccess;

    @SerializedName("msg")
    private String mMsg;

    public boolean getSuccess() {
        return mSuccess;
    }

    public String getMsg() {
        return mMsg;
    }
}
