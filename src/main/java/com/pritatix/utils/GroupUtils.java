/*
 * Keeps per-device group state in the default shared preferences: the selected group, a per-group
 * sync marker and a set of groups waiting to sync. The marker key is the prefix plus the group id.
 * A value of 0 means no record, -1 means the sync finished, and any other value is a stored time,
 * so completeGroupSync pairs the -1 marker with removing the group from the pending set.
 */
package com.pritatix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class GroupUtils {

  public final static String PREF_SELECTED_GROUP = "pref_selected_group";
  public final static String PREF_LAST_GROUP_SYNC_TIME = "pref_last_group_sync_time";
  public final static String PREF_PENDING_SYNC_GROUP = "pref_pending_sync_group";

  /**
   * Selecting a group also turns sharing on through AppUtils.
   */
  public static void setSelectedGroup(Context context, String groupId) {
    SharedPreferences sp = getPreferences(context);
    sp.edit().putString(PREF_SELECTED_GROUP, groupId).apply();
    AppUtils.setEnableSharing(context, true);
  }

  private static SharedPreferences getPreferences(final Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context);
  }

  public static String getSelectedGroup(Context context) {
    return getPreferences(context).getString(PREF_SELECTED_GROUP, null);
  }

  public static void setLastGroupSyncTime(Context context, final String groupId, long time) {
    SharedPreferences sp = getPreferences(context);
    sp.edit().putLong(PREF_LAST_GROUP_SYNC_TIME + groupId, time).apply();
  }

  public static long getLastGroupSyncTime(final Context context, final String groupId) {
    SharedPreferences sp = getPreferences(context);
    return sp.getLong(PREF_LAST_GROUP_SYNC_TIME + groupId, 0);
  }

  /**
   * Writes -1 first and then drops the group from the pending set, so a completed group is no
   * longer returned by getNextPendingSyncGroup.
   */
  public static void completeGroupSync(final Context context, final String groupId) {
    setLastGroupSyncTime(context, groupId, -1);
    removePendingSyncGroup(context, groupId);
  }

  public static boolean isGroupSyncCompleted(final Context context, final String groupId) {
    return getLastGroupSyncTime(context, groupId) == -1;
  }

  /**
   * Removing the key makes getLastGroupSyncTime return 0 again, which also clears a completed (-1)
   * mark.
   */
  public static void resetLastGroupSyncTime(final Context context, final String groupId) {
    SharedPreferences sp = getPreferences(context);
    sp.edit().remove(PREF_LAST_GROUP_SYNC_TIME + groupId).apply();
  }

  public static void addPendingSyncGroup(Context context, final String groupId) {
    final SharedPreferences sp = getPreferences(context);
    // The set from getStringSet is copied before it is changed, because Android does not allow
    // changes to the returned instance. Adding a group that is already present leaves the set as
    // it was.
    Set<String> list = new LinkedHashSet<>(sp.getStringSet(PREF_PENDING_SYNC_GROUP, new HashSet<String>()));
    list.add(groupId);
    sp.edit().putStringSet(PREF_PENDING_SYNC_GROUP, list).apply();
  }

  public static void removePendingSyncGroup(Context context, final String groupId) {
    final SharedPreferences sp = getPreferences(context);
    Set<String> list = new LinkedHashSet<>(sp.getStringSet(PREF_PENDING_SYNC_GROUP, new HashSet<String>()));
    list.remove(groupId);
    sp.edit().putStringSet(PREF_PENDING_SYNC_GROUP, list).apply();
  }

  public static String getNextPendingSyncGroup(Context context) {
    final SharedPreferences sp = getPreferences(context);
    Set<String> list = sp.getStringSet(PREF_PENDING_SYNC_GROUP, new HashSet<String>());
    if (list.size() > 0){
      return list.iterator().next();
    } else {
      return null;
    }
  }
}
