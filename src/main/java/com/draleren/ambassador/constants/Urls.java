package com.draleren.ambassador.constants;

import com.draleren.ambassador.BuildConfig;

/**
 * Backend addresses. The hosts default to the build's and can be replaced with the system
 * properties ambassador.base_url, ambassador.socket_url and ambassador.s3_endpoint. Constants with
 * %d take the ambassador id.
 */
public class Urls {

    /** Ends with "/". */
    public static final String BASE_URL = System.getProperty("ambassador.base_url", BuildConfig.BASE_URL);
    public static final String SOCKET_URL = System.getProperty("ambassador.socket_url", BuildConfig.WEB_SOCKET_URL);
    public static final String S3_ENDPOINT = System.getProperty("ambassador.s3_endpoint",
            "https://s3." + BuildConfig.AWS_REGION + ".amazonaws.com");

    public static final String REQUEST_LOGIN = BASE_URL + "ambassador/login";
    public static final String REQUEST_ATTENDANCE = BASE_URL + "ambassador/attendance";
    public static final String REQUEST_UPDATE_DEVICE = BASE_URL + "ambassador/device";
    public static final String TEMPERATURE_UNIT = BASE_URL + "ambassador/temperature?amb_id=%d";
    public static final String REQUEST_REPORT = BASE_URL + "ambassador/report";
    public static final String REQUEST_SALARY_REPORT = BASE_URL + "ambassador/salary";
    public static final String REQUEST_PAYOUT = BASE_URL + "ambassador/payout?amb_id=%d";
    public static final String REQUEST_NEXT_STAGE = BASE_URL + "task/next_stage";
    /** POST {"amb_id", "queue_id", "queue_state", "ticket_id"}: raises a ticket on the task. */
    public static final String REQUEST_RAISE_TICKET = BASE_URL + "task/ticket";
    public static final String REQUEST_PRE_ASSIGN_TASK_URL = BASE_URL + "task/pre_assigned?amb_id=%d";
    public static final String REQUEST_EXOTEL_CALL = BASE_URL + "call/customer";
    public static final String CAN_CALL_CONFIRMATION_URL = BASE_URL + "call/can_call?amb_id=%d";
    /** Followed by "?queue_id=" and the queue id; answers the QR image. */
    public static final String PAYTM_QR_URL = BASE_URL + "payment/paytm/qr";
    /** Followed by "?queue_id=" and the queue id; answers the QR image. */
    public static final String PHONEPE_QR_URL = BASE_URL + "payment/phonepe/qr";
    /** Takes the animation name and its number (1..5); answers a Lottie animation. */
    public static final String SAFE_DRIVING_URL = BASE_URL + "safe_driving/%s_%d.json";
}
