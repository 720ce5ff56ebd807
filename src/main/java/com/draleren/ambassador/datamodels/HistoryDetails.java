/*
 * Serializable holder with one public String per transaction field. toString prints every field
 * for logs and debugging.
 */
package com.draleren.ambassador.datamodels;

import java.io.Serializable;

/**
 * One card transaction of the card reader's history, filled field by field from its XML record
 * (the field names are the record's tags).
 */
public class HistoryDetails implements Serializable {

    /**
     * Fixed, so changing the class does not by itself make old serialised copies unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Public and unchecked: any of the twelve fields stays null if it is never set.
     */
    public String TrxDate;
    public String CardLastFourDigits;
    public String TrxAmount;
    public String TrxType;
    public String TrxNotes;
    public String MerchantInvoice;
    public String StanNo;
    public String VoucherNo;
    public String AuthNo;
    public String RRNo;
    public String TrxStatus;
    public String TerminalMessage;

    @Override
    public String toString() {
        // Lists all twelve fields in declaration order; string concatenation prints an unset field
        // as "null".
        return "HistoryDetails{"
                + "TrxDate=" + TrxDate
                + ", CardLastFourDigits=" + CardLastFourDigits
                + ", TrxAmount=" + TrxAmount
                + ", TrxType=" + TrxType
                + ", TrxNotes=" + TrxNotes
                + ", MerchantInvoice=" + MerchantInvoice
                + ", StanNo=" + StanNo
                + ", VoucherNo=" + VoucherNo
                + ", AuthNo=" + AuthNo
                + ", RRNo=" + RRNo
                + ", TrxStatus=" + TrxStatus
                + ", TerminalMessage=" + TerminalMessage
                + "}";
    }
}
