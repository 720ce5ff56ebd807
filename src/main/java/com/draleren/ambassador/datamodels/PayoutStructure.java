/*
 * Gson maps the data object to a list of titled groups. Each group holds ReportModel title/value
 * rows, and the envelope fields come from BaseModel.
 */
package com.draleren.ambassador.datamodels;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The payout structure: groups of title/value rows, each under a title.
 */
public class PayoutStructure extends BaseModel {

    @SerializedName("data")
    private Data mData;

    public Data getData() {
        return mData;
    }

    public static class Data {

        /**
         * Null when the answer omits payout; check it before iterating.
         */
        @SerializedName("payout")
        private ArrayList<Payout> mPayout;

        public ArrayList<Payout> getPayout() {
            return mPayout;
        }

        public static class Payout {

            @SerializedName("title")
            private String mTitle;

            /**
             * Same row type as ReportModel and Payments, so one row layout can show all three.
             */
            @SerializedName("payout_list")
            private ArrayList<ReportModel.Data.TitleValue> mPayoutList;

            public String getTitle() {
                return mTitle;
            }

            public ArrayList<ReportModel.Data.TitleValue> getPayoutList() {
                return mPayoutList;
            }
        }
    }
}
