package com.evsania.s4h;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.evsania.g24";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "guardian24PhonesProductionProduction";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "@string/version_string";
  public static final String TARGET_SERVER = "http://api.example";
  public static final String ALARM_CALL_NUMBER = "+15550000001";
  public static final String ALARM_SMS_NUMBER = "+15550000002";
  public static final String FIRST_SETTINGS_UPDATE_NUMBER = "+15550000002";
  public static final Boolean LOG_ENABLED = false;
  public static final String LOG_ACTIVITY_NUMBER = "+15550000003";
  public static final String SECOND_SETTINGS_UPDATE_NUMBER = "+15550000004";
  public static final Boolean SMS_FALLBACK = true;
  public static final String VOICE_MEMO_NUMBER = "+15550000003";
  public static final String APP_TYPE = "ANDG24";
  public static final String SETTINGS_UPDATE_MAIN = "+15550000002";
  public static final String SETTINGS_UPDATE_SECONDARY = "+15550000004";
  public static final String FLAVOR_brand = "guardian24";
  public static final String FLAVOR_phones = "phonesProduction";
  public static final String FLAVOR_releaseType = "production";
}
