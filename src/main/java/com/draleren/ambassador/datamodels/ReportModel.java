/*
 * Gson maps the data object to a flat list of title/value rows. The envelope comes from BaseModel,
 * and Payments and PayoutStructure reuse the nested row class.
 */
package com.draleren.ambassador.datamodels;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A report (conveyance, ticket history, ...) as title/value rows.
 */
public class ReportModel extends BaseModel {

    @SerializedName("data")
    private Data mData;

    public Data getData() {
        return mData;
    }

    public static class Data {

        /**
         * Null, not empty, when report_list is missing.
         */
        @SerializedName("report_list")
        private ArrayList<TitleValue> mReportList;

        public ArrayList<TitleValue> getReportList() {
            return mReportList;
        }

        /** One row of a report. */
        public static class TitleValue {

            /**
             * Both title and value are text as sent, so numbers in a report are not parsed here.
             */
            @SerializedName("title")
            private String mTitle;

            @SerializedName("value")
            private String mValue;

            public String getTitle() {
                return mTitle;
            }

            public String getValue() {
                return mValue;
            }
        }
    }
}
