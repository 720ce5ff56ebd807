/*
 * Gson fills these plain holders from a backend answer by matching each @SerializedName key to its
 * field. Any key the answer leaves out keeps the Java default: 0, false or null. An ActiveTask
 * holds the flat task fields plus three kinds of list. One is the route places and tickets, one is
 * the jobs already on the task, and the last is a StageData with what the current stage works on.
 * Apart from the photo slots, every value is read-only after parsing. VehicleImage alone has
 * setters, so screens can record a photo taken on the device in the same object.
 */
package com.draleren.ambassador.datamodels;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A task (queue entry) as the backend sends it: the customer, vehicle and service, the stage it
 * is in and the data that stage needs.
 */
public class ActiveTask {

    /**
     * Key of this queue entry; 0 if the answer has no queue_id.
     */
    @SerializedName("queue_id")
    private int mQueueId;

    /**
     * Numeric stage code as sent; its values are not defined in this class.
     */
    @SerializedName("queue_state")
    private int mQueueState;

    /** Screen of the task's current stage (see UtilityMethods.getIntent). */
    @SerializedName("screen_id")
    private int mScreenId;

    /**
     * Numeric service code, kept beside the main and sub type names, which come as text.
     */
    @SerializedName("service_type")
    private int mServiceType;

    @SerializedName("service_main_type")
    private String mServiceMainType;

    @SerializedName("service_sub_type")
    private String mServiceSubType;

    @SerializedName("vehicle_brand_name")
    private String mVehicleBrandName;

    @SerializedName("vehicle_model")
    private String mVehicleModel;

    @SerializedName("vehicle_reg_no")
    private String mVehicleRegNo;

    @SerializedName("vehicle_type")
    private int mVehicleType;

    @SerializedName("vehicle_url")
    private String mVehicleUrl;

    @SerializedName("flag_url")
    private String mFlagUrl;

    @SerializedName("client_name")
    private String mClientName;

    @SerializedName("customer_name")
    private String mCustomerName;

    @SerializedName("name")
    private String mName;

    @SerializedName("mobile")
    private String mMobile;

    @SerializedName("country_code")
    private String mCountryCode;

    /**
     * Held as a number, so it cannot keep a leading zero; the dialling prefix comes separately in
     * country_code.
     */
    @SerializedName("phone1")
    private long mPhone1;

    /** 0 when the customer has no second number. */
    @SerializedName("phone2")
    private long mPhone2;

    @SerializedName("pick_up_address")
    private String mPickUpAddress;

    /**
     * Kept as text exactly as sent; no unit or parsing is applied here.
     */
    @SerializedName("eta")
    private String mEta;

    /**
     * Text as sent, like eta, so it cannot be compared numerically without parsing first.
     */
    @SerializedName("distance")
    private String mDistance;

    /** Seconds left to accept the offered task. */
    @SerializedName("time_left_accept_task")
    private int mTimeLeftAcceptTask;

    /**
     * The incentive comes as text, but the target count beside it comes as an int.
     */
    @SerializedName("daily_target_incentive")
    private String mDailyTargetIncentive;

    @SerializedName("daily_target_count")
    private int mDailyTargetCount;

    @SerializedName("task_count")
    private int mTaskCount;

    @SerializedName("task_amount")
    private String mTaskAmount;

    /**
     * The only amount held as a number; task_amount comes as text.
     */
    @SerializedName("invoice_amount")
    private double mInvoiceAmount;

    @SerializedName("show_payment")
    private boolean mShowPayment;

    /**
     * Numeric code as sent; this class does not map it to a device.
     */
    @SerializedName("payment_device_type")
    private int mPaymentDeviceType;

    @SerializedName("payment_error")
    private String mPaymentError;

    @SerializedName("accepted_task")
    private boolean mAcceptedTask;

    @SerializedName("exotel_call_status")
    private boolean mExotelCallStatus;

    @SerializedName("ticket_id")
    private int mTicketId;

    /** Seconds since the ticket was raised. */
    @SerializedName("ticket_time")
    private float mTicketTime;

    /**
     * Null, not empty, when the answer omits the key, so callers must check before iterating.
     */
    @SerializedName("tickets_list")
    private ArrayList<Ticket> mTicketsList;

    @SerializedName("locations_list")
    private ArrayList<Locations> mLocationsList;

    /**
     * Null when the answer has no stage_data; callers must check before reading the lists inside
     * it.
     */
    @SerializedName("stage_data")
    private StageData mStageData;

    /** Jobs already on the task. */
    @SerializedName("service_jobs")
    private ArrayList<ServiceJobList> mServiceJobs;

    /**
     * A flag sent by the backend; nothing in this class ties it to service_jobs.
     */
    @SerializedName("skip_service_jobs")
    private boolean mSkipServiceJobs;

    @SerializedName("photos_count")
    private int mPhotosCount;

    /** "yyyy-MM-dd HH:mm:ss". */
    @SerializedName("rsa_assign_time")
    private String mRsaAssignTime;

    @SerializedName("rsa_desc")
    private String mRsaDesc;

    @SerializedName("safe_driving_tips")
    private int mSafeDrivingTips;

    /** 1 when the customer's vehicle is with the ambassador. */
    @SerializedName("has_vehicle")
    private int mHasVehicle;

    public int getQueueId() {
        return mQueueId;
    }

    public int getQueueState() {
        return mQueueState;
    }

    public int getScreenId() {
        return mScreenId;
    }

    public int getServiceType() {
        return mServiceType;
    }

    public String getServiceMainType() {
        return mServiceMainType;
    }

    public String getServiceSubType() {
        return mServiceSubType;
    }

    public String getVehicleBrandName() {
        return mVehicleBrandName;
    }

    public String getVehicleModel() {
        return mVehicleModel;
    }

    public String getVehicleRegNo() {
        return mVehicleRegNo;
    }

    public int getVehicleType() {
        return mVehicleType;
    }

    public String getVehicleUrl() {
        return mVehicleUrl;
    }

    public String getFlagUrl() {
        return mFlagUrl;
    }

    public String getClientName() {
        return mClientName;
    }

    public String getCustomerName() {
        return mCustomerName;
    }

    public String getName() {
        return mName;
    }

    public String getMobile() {
        return mMobile;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public long getPhone1() {
        return mPhone1;
    }

    public long getPhone2() {
        return mPhone2;
    }

    public String getPickUpAddress() {
        return mPickUpAddress;
    }

    public String getEta() {
        return mEta;
    }

    public String getDistance() {
        return mDistance;
    }

    public int getTimeLeftAcceptTask() {
        return mTimeLeftAcceptTask;
    }

    public String getDailyTargetIncentive() {
        return mDailyTargetIncentive;
    }

    public int getDailyTargetCount() {
        return mDailyTargetCount;
    }

    public int getTaskCount() {
        return mTaskCount;
    }

    public String getTaskAmount() {
        return mTaskAmount;
    }

    public double getInvoiceAmount() {
        return mInvoiceAmount;
    }

    /**
     * Named without "get", unlike the other boolean getters.
     */
    public boolean showPayment() {
        return mShowPayment;
    }

    public int getPaymentDeviceType() {
        return mPaymentDeviceType;
    }

    public String getPaymentError() {
        return mPaymentError;
    }

    public boolean getAcceptedTask() {
        return mAcceptedTask;
    }

    public boolean getExotelCallStatus() {
        return mExotelCallStatus;
    }

    public int getTicketId() {
        return mTicketId;
    }

    public float getTicketTime() {
        return mTicketTime;
    }

    /**
     * Returns the live list, so a caller that changes it changes this task too.
     */
    public ArrayList<Ticket> getTicketsList() {
        return mTicketsList;
    }

    public ArrayList<Locations> getLocationsList() {
        return mLocationsList;
    }

    public StageData getStageData() {
        return mStageData;
    }

    public ArrayList<ServiceJobList> getServiceJobs() {
        return mServiceJobs;
    }

    public boolean getSkipServiceJobs() {
        return mSkipServiceJobs;
    }

    public int getPhotosCount() {
        return mPhotosCount;
    }

    public String getRsaAssignTime() {
        return mRsaAssignTime;
    }

    public String getRsaDesc() {
        return mRsaDesc;
    }

    public int getSafeDrivingTips() {
        return mSafeDrivingTips;
    }

    /**
     * Returns the raw int rather than a boolean, so callers compare it with 1.
     */
    public int hasVehicle() {
        return mHasVehicle;
    }

    /**
     * What the current stage works on: the photos to take, the inventory to check, or the service
     * jobs to choose from.
     */
    public static class StageData {

        @SerializedName("vehicle_images_list")
        private ArrayList<VehicleImage> mVehicleImagesList;

        @SerializedName("inventory_list")
        private ArrayList<InventoryList> mInventoryList;

        /**
         * The jobs offered at this stage, while ActiveTask's own service_jobs holds the jobs
         * already on the task.
         */
        @SerializedName("service_jobs_list")
        private ArrayList<ServiceJobList> mServiceJobsList;

        public ArrayList<VehicleImage> getVehicleImagesList() {
            return mVehicleImagesList;
        }

        public ArrayList<InventoryList> getInventoryList() {
            return mInventoryList;
        }

        public ArrayList<ServiceJobList> getServiceJobsList() {
            return mServiceJobsList;
        }

        /**
         * A photo slot. The screens fill in the local file once the photo is taken.
         */
        public static class VehicleImage {

            @SerializedName("id")
            private int mId;

            @SerializedName("file_name")
            private String mFileName;

            /**
             * Overwritten by setImagePath after a capture; the url field stays as sent.
             */
            @SerializedName("image_path")
            private String mImagePath;

            /** True when {@link #getImagePath()} holds a photo taken on the device. */
            @SerializedName("is_image_path")
            private boolean mIsImagePath;

            /**
             * Has no getter here. It is still serialised in the Gson round trip that
             * Ambassador.Data uses for parcelling, so a set value survives a saved state.
             */
            @SerializedName("is_image_uploaded")
            private boolean mIsImageUploaded;

            /** 1 when the photo must be taken before the stage can be submitted. */
            @SerializedName("non_skippable_photo")
            private int mNonSkippablePhoto;

            @SerializedName("url")
            private String mUrl;

            @SerializedName("image_title")
            private String mImageTitle;

            public int getId() {
                return mId;
            }

            public String getFileName() {
                return mFileName;
            }

            /**
             * Neither this setter nor setImagePath changes the isImagePath flag, so a caller must
             * set all three together to keep them in step.
             */
            public void setFileName(String fileName) {
                mFileName = fileName;
            }

            public String getImagePath() {
                return mImagePath;
            }

            public void setImagePath(String imagePath) {
                mImagePath = imagePath;
            }

            public boolean isImagePath() {
                return mIsImagePath;
            }

            /**
             * Not derived from the path; it stays false until a caller sets it.
             */
            public void setIsImagePath(boolean isImagePath) {
                mIsImagePath = isImagePath;
            }

            public void setIsImageUploaded(boolean isImageUploaded) {
                mIsImageUploaded = isImageUploaded;
            }

            public int getNonSkippablePhoto() {
                return mNonSkippablePhoto;
            }

            public String getUrl() {
                return mUrl;
            }

            public String getImageTitle() {
                return mImageTitle;
            }
        }

        /**
         * An accessory of the digital inventory.
         */
        public static class InventoryList {

            /**
             * Accessory id, separate from the ids of VehicleImage and ServiceJobList.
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
}
