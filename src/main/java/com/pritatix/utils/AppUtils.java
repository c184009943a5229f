/*
 * Keeps per-install app state in the context's default SharedPreferences: flags for group,
 * sharing, sync, tutorial, sign-up, profile and SMS state, the user id and email,
 * photo-notification settings and times, and a push registration id. Every method reads or writes
 * through getSharedPreferences, so all keys share one store. Each single-value setter opens an
 * editor and saves its key with apply(), so the matching getter sees the new value at once while
 * the disk write finishes in the background. Getters return a fixed default when a key was never
 * written. The registration id is also tied to the app versionCode, and the Wi-Fi-only setting
 * picks its default from the device country code.
 */
package com.pritatix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.pritatix.R;

import static com.pritatix.utils.LogUtils.LOGI;

public class AppUtils {

  /**
   * Log tag passed to LOGI when a registration id is saved.
   */
  private final static String TAG = "AppUtils";

  /**
   * Key of the stored registration id; it is paired with PROPERTY_APP_VERSION, which records the
   * versionCode it was saved under.
   */
  public final static String PROPERTY_REG_ID = "registration_id";
  private static final String PROPERTY_APP_VERSION = "appVersion";

  private final static String PREF = "AppUtils";

  private static final String PREF_HAS_GROUP = "pref_has_group";
  private static final String PREF_HAS_ALERT = "pref_has_alert";
  private static final String PREF_ENABLE_SHARING = "pref_enable_sharing";
  private static final String PREF_SYNCED = "pref_synced";
  private static final String PREF_SHOWN_TUTORIAL = "pref_shown_tutorial";
  private static final String PREF_FROM_SIGN_UP = "pref_from_sign_up";

  private static final String PREF_USER_NAME = "pref_user_name";
  private static final String PREF_USER_EMAIL = "pref_user_email";
  private static final String PREF_USER_ID = "pref_user_id";

  private static final String PREF_EVENT_COUNT = "pref_event_count";
  private static final String PREF_LAST_LOCAL_HINT_TIME = "pref_last_local_hint_time";

  private static final String PREF_EMPTY_PROFILE = "pref_empty_profile";
  private static final String PREF_VERIFIED_SMS = "pref_verified_sms";
  private static final String PREF_SYNCED_CONTACT = "pref_synced_contact";

  private static final String PREF_SHOW_LATEST_PHOTOS_NOTIFICATION = "pref_show_latest_photos_notification";
  private static final String PREF_LAST_ADD_PHOTO_NOTIFICATION = "pref_last_add_photo_notification";
  private static final String PREF_LAST_TAKE_PHOTO_NOTIFICATION = "pref_last_take_photo_notification";

  private static final String PREF_SYNC_PHOTOS_OVER_WIFI_ONLY = "pref_sync_photos_over_wifi_only";

  public static void setEnableSharing(Context context, boolean enableSharing) {
    SharedPreferences sp = getSharedPreferences(context);
    sp.edit().putBoolean(PREF_ENABLE_SHARING, enableSharing).apply();
  }

  /**
   * Single entry point to the store, so every key below lives in the application's default
   * preferences file rather than in a file named after PREF.
   */
  public static SharedPreferences getSharedPreferences(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context);
  }

  public static void setSynced(Context context, boolean synced) {
    SharedPreferences sp = getSharedPreferences(context);
    sp.edit().putBoolean(PREF_SYNCED, synced).apply();
  }

  /**
   * Defaults to false until setSynced has been called.
   */
  public static boolean isSynced(Context context) {
    return getSharedPreferences(context).getBoolean(PREF_SYNCED, false);
  }

  public static void setHasGroup(Context context, boolean HasGroup) {
    SharedPreferences sp = getSharedPreferences(context);
    sp.edit().putBoolean(PREF_HAS_GROUP, HasGroup).apply();
  }

  /**
   * Defaults to true when never set, so a fresh install reports having a group until
   * setHasGroup(context, false) is stored.
   */
  public static boolean isHasGroup(Context context) {
    return getSharedPreferences(context).getBoolean(PREF_HAS_GROUP, true);
  }

  public static void setUserId(Context context, long id) {
    SharedPreferences sp = getSharedPreferences(context);
    sp.edit().putLong(PREF_USER_ID, id).apply();
  }

  /**
   * Returns 0 when no id was stored, so callers cannot tell a stored 0 from an unset id.
   */
  public static long getUserId(Context context) {
    return getSharedPreferences(context).getLong(PREF_USER_ID, 0);
  }

  public static void setUserEmail(Context context, String email) {
    SharedPreferences sp = getSharedPreferences(context);
    sp.edit().putString(PREF_USER_EMAIL, email).apply();
  }

  public static String getUserEmail(Context context) {
    // Returns null until an email has been stored.
    return getSharedPreferences(context).getString(PREF_USER_EMAIL, null);
  }

  public static void setHasShownTutorial(Context context, boolean hasShown) {
    SharedPreferences sp = getSharedPreferences(context);
    sp.edit().putBoolean(PREF_SHOWN_TUTORIAL, hasShown).apply();
  }

  public static boolean isHasShownTutorial(Context context) {
    // Defaults to true, so the tutorial counts as shown unless setHasShownTutorial(context, false)
    // has been stored.
    return getSharedPreferences(context).getBoolean(PREF_SHOWN_TUTORIAL, true);
  }

  public static void setFromSignUp(Context context, boolean fromSignUp) {
    SharedPreferences sp = getSharedPreferences(context);
    sp.edit().putBoolean(PREF_FROM_SIGN_UP, fromSignUp).apply();
  }

  public static boolean isFromSignUp(Context context) {
    return getSharedPreferences(context).getBoolean(PREF_FROM_SIGN_UP, false);
  }

  /**
   * Reads the versionCode of this app's own package; flag 0 asks for no extra package details.
   */
  public static int getAppVersion(Context context) {
    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      return packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // should never happen
      throw new RuntimeException("Could not get package name: " + e);
    }
  }

  /**
   * Saves the id and the current versionCode in one editor, so a single apply() writes both keys
   * together.
   */
  public static void storeRegistrationId(Context context, String regId) {
    final SharedPreferences prefs = getSharedPreferences(context);
    int appVersion = getAppVersion(context);
    LOGI(TAG, "Saving regId on app version " + appVersion);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(PROPERTY_REG_ID, regId);
    editor.putInt(PROPERTY_APP_VERSION, appVersion);
    editor.apply();
  }

  /**
   * Returns "" when no id is stored or when the id was saved under a different versionCode, so an
   * empty result means registration must be redone.
   */
  public static String getRegistrationId(Context context) {
    final SharedPreferences prefs = getSharedPreferences(context);
    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
    if (registrationId.isEmpty()) {
      return "";
    }
    // Check if app was updated; if so, it must clear the registration id
    // since the existing regID is not guaranteed to work with the new
    // app version.
    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
    int currentVersion = getAppVersion(context);
    // Example: an id saved at versionCode 12 and read after an update to 13 gives 12 != 13, so ""
    // is returned and the stored id is ignored.
    if (registeredVersion != currentVersion) {
      return "";
    }
    return registrationId;
  }

  public static void setIsEmptyProfile(Context context, boolean unsetProfile) {
    SharedPreferences sp = getSharedPreferences(context);
    sp.edit().putBoolean(PREF_EMPTY_PROFILE, unsetProfile).apply();
  }

  /**
   * Defaults to false until setIsEmptyProfile stores a value.
   */
  public static boolean isEmptyProfile(Context context) {
    return getSharedPreferences(context).getBoolean(PREF_EMPTY_PROFILE, false);
  }

  public static void setIsUnverifiedSms(Context context, boolean unverifiedSms) {
    SharedPreferences sp = getSharedPreferences(context);
    sp.edit().putBoolean(PREF_VERIFIED_SMS, unverifiedSms).apply();
  }

  /**
   * Returns true until setIsUnverifiedSms stores a value; the flag is kept under the
   * PREF_VERIFIED_SMS key.
   */
  public static boolean isUnverifiedSms(Context context) {
    return getSharedPreferences(context).getBoolean(PREF_VERIFIED_SMS, true);
  }

  public static void setSyncedContact(Context context, boolean syncedContact) {
    SharedPreferences sp = getSharedPreferences(context);
    sp.edit().putBoolean(PREF_SYNCED_CONTACT, syncedContact).apply();
  }

  public static boolean isSyncedContact(Context context) {
    return getSharedPreferences(context).getBoolean(PREF_SYNCED_CONTACT, false);
  }

  public static void setShowLatestPhotosNotification(Context context, boolean showLatestPhotosNotification) {
    SharedPreferences sp = getSharedPreferences(context);
    sp.edit().putBoolean(PREF_SHOW_LATEST_PHOTOS_NOTIFICATION, showLatestPhotosNotification).apply();
  }

  public static boolean isShowLatestPhotosNotification(Context context) {
    // Defaults to true, so the latest-photos notification stays on until it is turned off
    // explicitly.
    return getSharedPreferences(context).getBoolean(PREF_SHOW_LATEST_PHOTOS_NOTIFICATION, true);
  }

  public static void setLastAddPhotoNotificationTime(Context context, long addPhotoNotificationTime) {
    SharedPreferences sp = getSharedPreferences(context);
    sp.edit().putLong(PREF_LAST_ADD_PHOTO_NOTIFICATION, addPhotoNotificationTime).apply();
  }

  /**
   * Returns 0 when no time has been recorded; the time unit is whatever callers passed to the
   * setter.
   */
  public static long getLastAddPhotoNotificationTime(Context context) {
    return getSharedPreferences(context).getLong(PREF_LAST_ADD_PHOTO_NOTIFICATION, 0);
  }

  public static void setLastTakePhotoNotificationTime(Context context, long takePhotoNotificationTime) {
    SharedPreferences sp = getSharedPreferences(context);
    sp.edit().putLong(PREF_LAST_TAKE_PHOTO_NOTIFICATION, takePhotoNotificationTime).apply();
  }

  public static long getLastTakePhotoNotificationTime(Context context) {
    return getSharedPreferences(context).getLong(PREF_LAST_TAKE_PHOTO_NOTIFICATION, 0);
  }

  public static void setSyncPhotosOverWifiOnly(Context context, boolean syncOverWifiOnly) {
    SharedPreferences sp = getSharedPreferences(context);
    sp.edit().putBoolean(PREF_SYNC_PHOTOS_OVER_WIFI_ONLY, syncOverWifiOnly).apply();
  }

  /**
   * A stored value always wins. Otherwise the default is true only when the device country code
   * from PhoneUtils equals the R.string.country_code_china resource.
   */
  public static boolean isSyncPhotosOverWifiOnly(Context context) {
    String highMobileRateCountries = "";
    String countryCode = PhoneUtils.getCountryCode(context);

    // only over Wi-Fi by default for these users
    highMobileRateCountries = context.getResources().getString(R.string.country_code_china);

    // Example: with nothing stored, a country code equal to the resource string gives true, and
    // any other code gives false.
    return getSharedPreferences(context).getBoolean(PREF_SYNC_PHOTOS_OVER_WIFI_ONLY, countryCode.equals(highMobileRateCountries));
  }

}
