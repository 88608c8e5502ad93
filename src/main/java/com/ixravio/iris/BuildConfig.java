package com.ixravio.iris;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.example.patientapp.play";
  public static final String BUILD_TYPE = "play_store";
  public static final String FLAVOR = "partner";
  public static final int VERSION_CODE = 190002001;
  public static final String VERSION_NAME = "2.0.1";
  public static final String APP_NAME = "My Care";
  public static final String IRIS_AUTH_TOKEN_COOKIE_KEY = "iris_auth_token_cookie";
  public static final String IRIS_BASE_OFFLINE_SERVER_URL = "https://app-latest.vendor.example/";
  public static final String PREFS_KEY = "iris_preferences";
  public static final String USERNAME_KEY = "username_cookie";
  public static final boolean APP_STORE_RELEASE = true;
  public static final String GCM_PROJECT_ID = "YOUR_GCM_PROJECT_ID";
  public static final String GCM_TOKEN_KEY = "gcm_token";
  public static final String IRIS_BASE_SERVER_URL = "https://app.vendor.example/";
  public static final String NEVER_AUTOFILL_ALERT_KEY = "never_autofill_alert";
  public static final String DEVICE_ID = "device_id";
  public static final String LOGIN_CALLBACK_KEY = "login_callback";
}
