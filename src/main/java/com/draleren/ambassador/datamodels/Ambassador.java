package com.draleren.ambassador.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Session answer of the backend (login, next stage, pre-assigned task and the socket's data
 * messages): the ambassador's details and the current and pre-assigned tasks.
 */
public class Ambassador extends BaseModel {

    @SerializedName("data")
    private Data mData;

    public Data getData() {
        return mData;
    }

    /**
     * Parcelled as its own JSON text, so the whole task tree survives a saved instance state
     * without every nested model being Parcelable.
     */
    public static class Data implements Parcelable {

        @SerializedName("ambassador_details")
        private AmbassadorDetails mAmbassadorDetails;

        @SerializedName("task")
        private ActiveTask mTask;

        @SerializedName("pre_assign_task")
        private ActiveTask mPreAssignTask;

        public AmbassadorDetails getAmbassadorDetails() {
            return mAmbassadorDetails;
        }

        public ActiveTask getTask() {
            return mTask;
        }

        public ActiveTask getPreAssignTask() {
            return mPreAssignTask;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(new Gson().toJson(this));
        }

        public static final Creator<Data> CREATOR = new Creator<Data>() {
            @Override
            public Data createFromParcel(Parcel in) {
                return new Gson().fromJson(in.readString(), Data.class);
            }

            @Override
            public Data[] newArray(int size) {
                return new Data[size];
            }
        };
    }
}
