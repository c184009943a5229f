package com.pritatix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.apache.commons.lang3.time.DateUtils;

import java.util.Date;

/**
 * Singleton that keeps flyout and popup state in the default shared preferences. It is built from
 * the application context, so no activity is held by the static field.
 */
public class FlyoutManager {
  private static FlyoutManager instance = null;

  public static enum Type {
    NONE,

    CHRISTMAS,
    NEW_YEAR,
    VALENTINE,
    CNY,

    NO_ALBUM,
    NO_SHARED_ALBUM,
    NO_ONLY_ME_ALBUM,
    NO_FAMILY_ALBUM,

    MAIN_ACTIVITY,
    GROUP_ACTIVITY_EMPTY,
    GROUP_ACTIVITY_GREAT_PHOTOS,
    GROUP_ACTIVITY_SNAP_IT,
    PHOTO_ACTIVITY_SAY_SOMETHING,
    PHOTO_ACTIVITY_BE_THE_FIRST
  }

  private static final String KEY_POPUP_LAST_SHOWN_TIME = "key_popup_last_shown_time";
  private static final String KEY_POPUP_LAST_SHOWN_TIME_FOR_GROUP = "key_popup_last_shown_time_for_group_";

  private static final String KEY_FLYOUT_MAIN = "flyout_main";
  private static final String KEY_FLYOUT_EMPTY_GROUP = "flyout_empty_group";
  private static final String KEY_FLYOUT_GREAT_PHOTOS = "flyout_great_photos";
  private static final String KEY_FLYOUT_SNAP_IT = "flyout_snap_it";
  private static final String KEY_FLYOUT_SAY_SOMETHING = "flyout_say_something";
  private static final String KEY_FLYOUT_BE_THE_FIRST = "flyout_be_the_first";

  private static final String KEY_NEW_ONBOARDING_FLYOUT = "new_onboarding_flyout";
  private static final String KEY_TARGET_GROUP = "target_group";

  private final SharedPreferences sharedPreferences;

  /**
   * Created lazily on the first call. Later calls return the same instance whatever context they
   * pass.
   */
  public static FlyoutManager getInstance(Context context) {
    if (instance == null) {
      instance = new FlyoutManager(context.getApplicationContext());
    }
    return instance;
  }

  private FlyoutManager(Context context) {
    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
  }

  public void snooze(Type type) {
    // The key is the prefix plus the enum name, for example "key_popup_last_shown_timeCHRISTMAS".
    // It must match the key read in needShowFlyout.
    String key = KEY_POPUP_LAST_SHOWN_TIME + type;
    sharedPreferences.edit().putLong(key, System.currentTimeMillis()).apply();
  }

  /**
   * Check if the popup should be shown based on its type and last shown time
   * If the current day is not the same as last shown day, return true so we can show
   * the popup.
   * Else, return false so we don't show the popup the second time on the same day.
   *
   * @param type
   * @return whether we should show the popup.
   */
  public boolean needShowFlyout(Type type) {
    // NONE never shows, whatever is stored.
    if (type == Type.NONE)
      return false;

    String key = KEY_POPUP_LAST_SHOWN_TIME + type;
    // A type that was never snoozed reads 0, the epoch, which is never today, so it shows.
    long lastShownTime = sharedPreferences.getLong(key, 0);
    Date lastShownDate = new Date(lastShownTime);
    return !DateUtils.isSameDay(lastShownDate, new Date());
  }

  /**
   * Check if the popup should be show for a particular group
   * @param groupId
   * @param groupCreatedTime group creation time in seconds
   * @param popupType
   * @return
   */
  public boolean needShowForGroup(String groupId, long groupCreatedTime, String popupType) {
    // Both times are in seconds, so groupCreatedTime must be in seconds too. Integer division
    // truncates: a group 47h59m old has age 47 and still passes.
    final long currentTime = System.currentTimeMillis() / 1000;
    long groupAge = (currentTime - groupCreatedTime) / 60 / 60;
    if (groupAge >= 48) {
      return false;
    }
    // The group is less than 48 hour
    String lastShownTimeKey = KEY_POPUP_LAST_SHOWN_TIME_FOR_GROUP + popupType
            + "- " + groupId;
    // Stored in milliseconds and converted to seconds here. A missing key gives 0, meaning never
    // shown.
    long lastShownTime = sharedPreferences.getLong(lastShownTimeKey, 0) / 1000;
    if (lastShownTime == 0) {
      // This is the first time the popup shows for this group
      return true;
    }
    // For example, shown 11h59m ago gives 11, so no popup; shown 12h ago gives 12, so it shows
    // again.
    long popupAge = (currentTime - lastShownTime) / 60 / 60;
    if (popupAge >= 12) {
      // Last shown time is at least 12 hours from now
      return true;
    }
    return false;
  }

  /**
   * Uses the same key format as needShowForGroup. It stores milliseconds, which needShowForGroup
   * divides back to seconds.
   */
  public void snooze(String groupId, String popupType) {
    String key = KEY_POPUP_LAST_SHOWN_TIME_FOR_GROUP + popupType + "- "
            + groupId;
    sharedPreferences.edit().putLong(key, System.currentTimeMillis()).apply();
  }

  public void setNeedMainFlyout(boolean need) {
    sharedPreferences.edit().putBoolean(KEY_FLYOUT_MAIN, need).apply();
  }

  public boolean needShowMainFlyout() {
    // The master onboarding switch gates every flyout. Each per-flyout flag defaults to true until
    // it is set.
    return needNewOnboardingFlyout() && sharedPreferences.getBoolean(KEY_FLYOUT_MAIN, true);
  }

  public void setNeedEmptyFlyout(boolean need) {
    sharedPreferences.edit().putBoolean(KEY_FLYOUT_EMPTY_GROUP, need).apply();
  }

  public boolean needShowEmptyFlyout() {
    return needNewOnboardingFlyout() && sharedPreferences.getBoolean(KEY_FLYOUT_EMPTY_GROUP, true);
  }

  public void setNeedGreatPhotosFlyout(boolean need) {
    sharedPreferences.edit().putBoolean(KEY_FLYOUT_GREAT_PHOTOS, need).apply();
  }

  public boolean needShowGreatPhotosFlyout() {
    // Great photos shows only once the empty-group flyout is no longer showing.
    return needNewOnboardingFlyout() && !needShowEmptyFlyout()
            && sharedPreferences.getBoolean(KEY_FLYOUT_GREAT_PHOTOS, true);
  }

  public void setNeedSnapItFlyout(boolean need) {
    sharedPreferences.edit().putBoolean(KEY_FLYOUT_SNAP_IT, need).apply();
  }

  public boolean needShowSnapItFlyout() {
    // Snap it shows only once neither the empty-group flyout nor great photos is showing, so these
    // three appear one after another.
    return needNewOnboardingFlyout() && !needShowEmptyFlyout() && !needShowGreatPhotosFlyout()
            && sharedPreferences.getBoolean(KEY_FLYOUT_SNAP_IT, true);
  }

  public void setNeedSaySomethingFlyout(boolean need) {
    sharedPreferences.edit().putBoolean(KEY_FLYOUT_SAY_SOMETHING, need).apply();
  }

  public boolean needShowSaySomethingFlyout() {
    return needNewOnboardingFlyout() && sharedPreferences.getBoolean(KEY_FLYOUT_SAY_SOMETHING, true);
  }

  public void setNeedBeTheFirstFlyout(boolean need) {
    sharedPreferences.edit().putBoolean(KEY_FLYOUT_BE_THE_FIRST, need).apply();
  }

  public boolean needShowBeTheFirstFlyout() {
    // Be the first shows only once say something is no longer showing.
    return needNewOnboardingFlyout() && !needShowSaySomethingFlyout()
            && sharedPreferences.getBoolean(KEY_FLYOUT_BE_THE_FIRST, true);
  }

  public void setNeedNewOnboardingFlyouts(boolean need) {
    sharedPreferences.edit().putBoolean(KEY_NEW_ONBOARDING_FLYOUT, need).apply();
  }

  public boolean needNewOnboardingFlyout() {
    // Defaults to false, so no onboarding flyout shows until setNeedNewOnboardingFlyouts(true) is
    // called.
    return sharedPreferences.getBoolean(KEY_NEW_ONBOARDING_FLYOUT, false);
  }

  public void setTargetGroupId(String groupId) {
    sharedPreferences.edit().putString(KEY_TARGET_GROUP, groupId).apply();
  }

  public String getTargetGroupId() {
    // Null when no target group is stored.
    return sharedPreferences.getString(KEY_TARGET_GROUP, null);
  }
}
