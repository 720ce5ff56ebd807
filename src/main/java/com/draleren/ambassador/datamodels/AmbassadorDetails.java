/*
 * Read-only holder for the signed-in ambassador, filled by Gson from the ambassador_details
 * object. A key missing from the answer leaves 0, false or null.
 */
package com.draleren.ambassador.datamodels;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in ambassador, as the login answer and every session answer carry it. Sign-in copies
 * these values into the session.
 */
public class AmbassadorDetails {

    @SerializedName("amb_id")
    private int mAmbId;

    @SerializedName("amb_name")
    private String mAmbName;

    @SerializedName("country_code")
    private String mCountryCode;

    @SerializedName("currency_symbol")
    private String mCurrencySymbol;

    /**
     * The card-reader login pair comes as plain strings and is returned unchanged by its getters.
     */
    @SerializedName("mswipe_id")
    private String mMswipeId;

    @SerializedName("mswipe_password")
    private String mMswipePassword;

    /**
     * Text as sent; this class does not check its value.
     */
    @SerializedName("gateway_environment")
    private String mGatewayEnvironment;

    @SerializedName("network_source")
    private String mNetworkSource;

    /** End of the current shift, epoch milliseconds. */
    @SerializedName("shift_end_time")
    private long mShiftEndTime;

    /**
     * A flag as sent; it is not worked out from shift_end_time.
     */
    @SerializedName("amb_on_shift")
    private boolean mAmbOnShift;

    public int getAmbId() {
        return mAmbId;
    }

    public String getAmbName() {
        return mAmbName;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public String getCurrencySymbol() {
        return mCurrencySymbol;
    }

    public String getMswipeId() {
        return mMswipeId;
    }

    public String getMswipePassword() {
        return mMswipePassword;
    }

    public String getGatewayEnvironment() {
        return mGatewayEnvironment;
    }

    public String getNetworkSource() {
        return mNetworkSource;
    }

    public long getShiftEndTime() {
        return mShiftEndTime;
    }

    public boolean getAmbOnShift() {
        return mAmbOnShift;
    }
}
