package com.valdefen;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valdefen.hairrenewal";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "HAIRRENEWAL";
  public static final int VERSION_CODE = 273;
  public static final String VERSION_NAME = "2.7.3";
  public static final String API_URL = "https://admin.clinic-portal.example/api/";
  public static final String APP_LINK_URL = "admin.clinic-portal.example";
  public static final String APP_NAME = "Sample Clinic";
  public static final String CLINIC_ID = "87";
  public static final String COUNTRY_CODE = "IN";
  public static final String DOMAIN = "https://admin.clinic-portal.example";
  public static final String FIREBASE_PID = "YOUR_FIREBASE_PROJECT_ID";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final String ONESIGNAL_APPID = "YOUR_ONESIGNAL_APP_ID";
  public static final String PHONE_CODE = "+91";
  public static final String FB_APPID = "";
  public static final String FB_APPID_URL = "";
  public static final String FB_CLIENT_TOKEN = "";
  public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com";
  public static final String REVERSED_CLIENT_ID = "com.googleusercontent.apps.YOUR_GOOGLE_WEB_CLIENT_ID";
}
