/*
 * Gson maps the data object to a list of title/value rows and a total. The envelope fields come
 * from BaseModel.
 */
package com.draleren.ambassador.datamodels;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The salary report of a month: its rows and their total.
 */
public class Payments extends BaseModel {

    @SerializedName("data")
    private Data mData;

    public Data getData() {
        return mData;
    }

    public static class Data {

        /**
         * Reuses the ReportModel row type, so these rows have the same title/value shape as a
         * report.
         */
        @SerializedName("data_list")
        private ArrayList<ReportModel.Data.TitleValue> mDataList;

        /**
         * Text as sent; it is not summed from data_list here.
         */
        @SerializedName("total_amount")
        private String mTotalAmount;

        public ArrayList<ReportModel.Data.TitleValue> getDataList() {
            return mDataList;
        }

        public String getTotalAmount() {
            return mTotalAmount;
        }
    }
}
