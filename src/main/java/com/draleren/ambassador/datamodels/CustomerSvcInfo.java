/*
 * Mutable holder that a caller fills through its setters and passes as a Serializable to the card
 * payment screens; it has no Gson keys.
 */
package com.draleren.ambassador.datamodels;

import java.io.Serializable;

/**
 * The customer and the amount to collect, handed to the card payment screens.
 */
public class CustomerSvcInfo implements Serializable {

    /**
     * Fixed so a serialised instance still matches after edits that leave the fields compatible.
     */
    private static final long serialVersionUID = 1L;

    private String mName;
    private String mContactNo;
    private String mCountryCode;
    /**
     * Same kind of key as ActiveTask's queue_id.
     */
    private int mQueueId;
    /**
     * A double, as in ActiveTask, so the amount keeps its fractional part.
     */
    private double mInvoiceAmount;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getContactNo() {
        return mContactNo;
    }

    public void setContactNo(String contactNo) {
        mContactNo = contactNo;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public void setCountryCode(String countryCode) {
        mCountryCode = countryCode;
    }

    public int getQueueId() {
        return mQueueId;
    }

    public void setQueueId(int queueId) {
        mQueueId = queueId;
    }

    public double getInvoiceAmount() {
        return mInvoiceAmount;
    }

    public void setInvoiceAmount(double invoiceAmount) {
        mInvoiceAmount = invoiceAmount;
    }
}
