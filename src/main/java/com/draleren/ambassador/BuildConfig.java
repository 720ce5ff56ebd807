package com.draleren.ambassador;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.draleren.ambassador.eu";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ambassador_eu";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "2.5.7";
  public static final String BASE_URL = "https://euapi.fleetco.example/";
  public static final String WEB_SOCKET_URL = "wss://YOUR_API_ID.execute-api.eu-west-3.amazonaws.com/prod";
  public static final float APP_VERSION = 9.9F;
  public static final String AWS_REGION = "eu-west-3";
  public static final String AWS_BUCKET = "eu-queue-images";
  public static final String AWS_VACCINATION_BUCKET = "ambassador-vaccination/stage";
  public static final String AMBASSADOR_BUCKET = "eu-ambassador-misc";
  public static final String AWS_AUDIT_BUCKET = "eu-audit-ambassador";
  public static final String NUMBER_PLATE_BUCKET = "eu-numberplate-prod";
  public static final String PAYMENT_URL = "payment-staging.fleetco.example:8080";
}
