/*
 * Gson maps the data object to the accepted minimum, the accepted maximum and a unit. The envelope
 * fields come from BaseModel.
 */
package com.draleren.ambassador.datamodels;

import com.google.gson.annotations.SerializedName;

/**
 * The body temperature range the check-in accepts, and its unit.
 */
public class Temperature extends BaseModel {

    @SerializedName("data")
    private Data mData;

    public Data getData() {
        return mData;
    }

    public static class Data {

        /**
         * Both limits come as text, so they must be parsed before they can be compared with a
         * reading.
         */
        @SerializedName("temp_max_value")
        private String mTempMaxValue;

        @SerializedName("temp_min_value")
        private String mTempMinValue;

        /**
         * Text as sent; this class does no unit conversion.
         */
        @SerializedName("temp_unit")
        private String mTempUnit;

        public String getTempMaxValue() {
            return mTempMaxValue;
        }

        public String getTempMinValue() {
            return mTempMinValue;
        }

        public String getTempUnit() {
            return mTempUnit;
        }
    }
}
