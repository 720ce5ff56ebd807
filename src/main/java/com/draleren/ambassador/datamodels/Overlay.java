package com.draleren.ambassador.datamodels;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A photo overlay: what the photo should show, which on-device model checks it, and the panels
 * the model must find with their score thresholds.
 */
public class Overlay {

    @SerializedName("image_title")
    private String mImageTitle;

    @SerializedName("model_name")
    private String mModelName;

    @SerializedName("panels_v2")
    private List<PanelsV2> mPanelsV2;

    public String getImageTitle() {
        return mImageTitle;
    }

    public String getModelName() {
        return mModelName;
    }

    public List<PanelsV2> getPanelsV2() {
        return mPanelsV2;
    }

    public static class PanelsV2 {

        @SerializedName("panel")
        private String mPanel;

        @SerializedName("threshold")
        private Double mThreshold;

        public String getPanel() {
            return mPanel;
        }

        public Double getThreshold() {
            return mThreshold;
        }
    }
}
