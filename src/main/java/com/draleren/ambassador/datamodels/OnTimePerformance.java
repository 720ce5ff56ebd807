package com.draleren.ambassador.datamodels;

import com.google.gson.annotations.SerializedName;

/**
 * On-time performance report. Only the per-task rows ({@link TaskData.TaskDetail.Detail}) are
 * read; the outer classes name their place in the report.
 */
public class OnTimePerformance {

    public static class TaskData {

        public static class TaskDetail {

            /** One finished task: its queue id, what was done, the pay and whether it was on time. */
            public static class Detail {

                @SerializedName("queue_id")
                private String mQueueId;

                @SerializedName("description")
                private String mDescription;

                @SerializedName("amount")
                private String mAmount;

                @SerializedName("distance_travelled")
                private String mDistanceTravelled;

                @SerializedName("on_time")
                private String mOnTime;

                public String getQueueId() {
                    return mQueueId;
                }

                public String getDescription() {
                    return mDescription;
                }

                public String getAmount() {
                    return mAmount;
                }

                public String getDistanceTravelled() {
                    return mDistanceTravelled;
                }

                public String getOnTime() {
                    return mOnTime;
                }
            }
        }
    }
}
