package com.draleren.ambassador.datamodels;

/**
 * One call button: a label and the number it calls through the backend.
 */
public class CallList {

    private String mName;
    private long mPhone;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public long getPhone() {
        return mPhone;
    }

    public void setPhone(long phone) {
        mPhone = phone;
    }
}
