/*
 * Holds the signed-in ambassador's session as a single enum constant over one SharedPreferences
 * file that it opens lazily. Every getter reads one key and returns a fixed default when the key
 * is absent: false, 0 or "". Every setter opens its own editor, writes one key and applies it.
 * Access goes through getPreferences, so a read or write that comes before init still finds the
 * file through the running Application.
 */
package com.draleren.ambassador.controllers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in ambassador's session, kept in SharedPreferences so it survives a restart of the
 * app. Sign-in writes the ambassador's details, the screens write their own values, and logout
 * clears everything. {@link AmbassadorApp#onCreate()} calls {@link #init(Context)}.
 */
public enum SessionManager {
    /**
     * The only constant, so every caller in the process shares the same preferences handle.
     */
    INSTANCE;

    /**
     * Renaming this file strands stored sessions in the old file, so a signed-in ambassador would
     * read as signed out after an update.
     */
    private static final String PREF_NAME = "ambassador_session";

    /**
     * Stored values are found by these exact strings; renaming a key makes its old value
     * unreachable, and its getter falls back to the default.
     */
    private static final String KEY_USER_LOGGED_IN = "user_logged_in";
    private static final String KEY_AMBASSADOR_ID = "amb_id";
    private static final String KEY_AMBASSADOR_NAME = "amb_name";
    private static final String KEY_COUNTRY_CODE = "country_code";
    private static final String KEY_CURRENCY_SYMBOL = "currency_symbol";
    private static final String KEY_MSWIPE_ID = "mswipe_id";
    private static final String KEY_MSWIPE_PASSWORD = "mswipe_password";
    private static final String KEY_GATEWAY_ENVIRONMENT = "gateway_environment";
    private static final String KEY_NETWORK_SOURCE = "network_source";
    private static final String KEY_SHIFT_END_TIME = "shift_end_time";
    private static final String KEY_AMB_ON_SHIFT = "amb_on_shift";
    private static final String KEY_AMB_IMAGE_PATH = "amb_image_path";
    private static final String KEY_LOCATION_UPDATE_TIME = "location_update_time";
    private static final String KEY_HAS_CUSTOMER_VEHICLE = "has_customer_vehicle";
    private static final String KEY_DESTINATION_LAT = "destination_lat";
    private static final String KEY_DESTINATION_LONG = "destination_long";
    private static final String KEY_OTP_SENT = "otp_sent";
    private static final String KEY_OTP_SENT_TIME = "otp_sent_time";
    private static final String KEY_OTP_RECIPIENT_NAME = "otp_recipient_name";
    private static final String KEY_OTP_RECIPIENT_NUMBER = "otp_recipient_number";

    /**
     * Stays null until init runs; nothing reads it directly except getPreferences, which fills it
     * on demand.
     */
    private SharedPreferences mPreferences;

    /**
     * Opens the preferences file. Called once from the Application; any later call is harmless.
     */
    public void init(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private SharedPreferences getPreferences() {
        if (mPreferences == null) {
            // Reached only when something reads the session before the Application ran init.
            AmbassadorApp app = AmbassadorApp.getInstance();
            if (app == null) {
                // With no Application there is no Context to open the file with, so the caller
                // gets this exception.
                throw new IllegalStateException("SessionManager used before AmbassadorApp was created");
            }
            init(app);
        }
        return mPreferences;
    }

    /**
     * A new editor per call means each setter commits only its own key; apply updates the
     * in-memory values at once and writes to disk in the background.
     */
    private SharedPreferences.Editor edit() {
        return getPreferences().edit();
    }

    /**
     * Forgets the whole session (logout).
     */
    public void clearSession() {
        // Removes every key, the login flag included, so afterwards isUserLoggedIn is false,
        // getAmbassadorId is 0 and the string getters return "".
        edit().clear().apply();
    }

    public boolean isUserLoggedIn() {
        // A fresh install and a cleared session both read as signed out, because the key is absent
        // and the default is false.
        return getPreferences().getBoolean(KEY_USER_LOGGED_IN, false);
    }

    public void setUserLoggedIn(boolean loggedIn) {
        edit().putBoolean(KEY_USER_LOGGED_IN, loggedIn).apply();
    }

    /**
     * 0 when nobody is signed in.
     */
    public int getAmbassadorId() {
        return getPreferences().getInt(KEY_AMBASSADOR_ID, 0);
    }

    public void setAmbassadorId(int ambassadorId) {
        edit().putInt(KEY_AMBASSADOR_ID, ambassadorId).apply();
    }

    public String getAmbassadorName() {
        return getPreferences().getString(KEY_AMBASSADOR_NAME, "");
    }

    public void setAmbassadorName(String name) {
        // Null is stored as "", so the getter returns "" whether the name was never set or was set
        // to null.
        edit().putString(KEY_AMBASSADOR_NAME, name != null ? name : "").apply();
    }

    /**
     * Never null: the screens compare it with equals.
     */
    public String getCountryCode() {
        String countryCode = getPreferences().getString(KEY_COUNTRY_CODE, "");
        // A stored null cannot come from the setters here, which write "" instead, so this guard
        // only holds the never-null rule.
        return countryCode != null ? countryCode : "";
    }

    public void setCountryCode(String countryCode) {
        edit().putString(KEY_COUNTRY_CODE, countryCode != null ? countryCode : "").apply();
    }

    public String getCurrencySymbol() {
        return getPreferences().getString(KEY_CURRENCY_SYMBOL, "");
    }

    public void setCurrencySymbol(String currencySymbol) {
        edit().putString(KEY_CURRENCY_SYMBOL, currencySymbol != null ? currencySymbol : "").apply();
    }

    public String getMSwipeId() {
        return getPreferences().getString(KEY_MSWIPE_ID, "");
    }

    public void setMSwipeId(String mswipeId) {
        edit().putString(KEY_MSWIPE_ID, mswipeId != null ? mswipeId : "").apply();
    }

    public String getMswipePassword() {
        return getPreferences().getString(KEY_MSWIPE_PASSWORD, "");
    }

    public void setMswipePassword(String mswipePassword) {
        edit().putString(KEY_MSWIPE_PASSWORD, mswipePassword != null ? mswipePassword : "").apply();
    }

    public String getGatewayEnvironment() {
        return getPreferences().getString(KEY_GATEWAY_ENVIRONMENT, "");
    }

    public void setGatewayEnvironment(String gatewayEnvironment) {
        edit().putString(KEY_GATEWAY_ENVIRONMENT, gatewayEnvironment != null ? gatewayEnvironment : "").apply();
    }

    public String getNetworkSource() {
        return getPreferences().getString(KEY_NETWORK_SOURCE, "");
    }

    public void setNetworkSource(String networkSource) {
        edit().putString(KEY_NETWORK_SOURCE, networkSource != null ? networkSource : "").apply();
    }

    /**
     * End of the current shift, epoch milliseconds; 0 when unknown.
     */
    public long getShiftEndTime() {
        return getPreferences().getLong(KEY_SHIFT_END_TIME, 0L);
    }

    public void setShiftEndTime(long shiftEndTime) {
        edit().putLong(KEY_SHIFT_END_TIME, shiftEndTime).apply();
    }

    public boolean getAmbOnShift() {
        return getPreferences().getBoolean(KEY_AMB_ON_SHIFT, false);
    }

    public void setAmbOnShift(boolean ambOnShift) {
        edit().putBoolean(KEY_AMB_ON_SHIFT, ambOnShift).apply();
    }

    /**
     * Path of the check-in selfie's internal copy.
     */
    public void setAmbImagePath(String path) {
        // Unlike the setters above, null passes straight through; putString with null removes the
        // key rather than storing "".
        edit().putString(KEY_AMB_IMAGE_PATH, path).apply();
    }

    /**
     * Time of the latest location fix, epoch milliseconds; 0 before the first fix.
     */
    public long getLocationUpdateTime() {
        return getPreferences().getLong(KEY_LOCATION_UPDATE_TIME, 0L);
    }

    public void setLocationUpdateTime(long time) {
        // AmbassadorApp.setLocation writes this on every fix, including the continuous updates
        // every 10 seconds. It uses the fix's own time, or the current time when that is 0 or
        // less, which makes this the most frequently written key.
        edit().putLong(KEY_LOCATION_UPDATE_TIME, time).apply();
    }

    public void setHasCustomerVehicle(boolean hasCustomerVehicle) {
        edit().putBoolean(KEY_HAS_CUSTOMER_VEHICLE, hasCustomerVehicle).apply();
    }

    public void setDestinationLat(String latitude) {
        // Coordinates are kept as the text given, not parsed; a null removes the key, as with
        // setAmbImagePath.
        edit().putString(KEY_DESTINATION_LAT, latitude).apply();
    }

    public void setDestinationLong(String longitude) {
        edit().putString(KEY_DESTINATION_LONG, longitude).apply();
    }

    public void setOtpSent(boolean otpSent) {
        edit().putBoolean(KEY_OTP_SENT, otpSent).apply();
    }

    public void setOtpSentTime(long otpSentTime) {
        edit().putLong(KEY_OTP_SENT_TIME, otpSentTime).apply();
    }

    public void setKeyOtpRecipientName(String name) {
        // Like the destination setters, null is not replaced by "" here.
        edit().putString(KEY_OTP_RECIPIENT_NAME, name).apply();
    }

    public void setKeyOtpRecipientNumber(String number) {
        edit().putString(KEY_OTP_RECIPIENT_NUMBER, number).apply();
    }
}
