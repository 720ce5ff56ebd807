package com.draleren.ambassador.datamodels;

import com.google.gson.annotations.SerializedName;

/**
 * A ticket the ambassador can raise on a task (e.g. customer not reachable).
 */
public class Ticket {

    @SerializedName("ticket_id")
    private int mTicketId;

    @SerializedName("ticket_name")
    private String mTicketName;

    /** True when raising the ticket needs a photo. */
    @SerializedName("image_required")
    private boolean mImageRequired;

    public int getTicketId() {
        return mTicketId;
    }

    public String getTicketName() {
        return mTicketName;
    }

    public boolean getImageRequired() {
        return mImageRequired;
    }
}
