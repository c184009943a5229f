/*
 * Application subclass, reached through get(Context), that holds app-wide state. The access token
 * and other settings live in a private preferences file, and a sync account is kept in step with
 * the token. It also keeps in-memory key/value pairs and records which screen, album and photo are
 * current. onCreate initialises the image loader and records a launch for the rater. It also
 * counts started minus stopped activities, and isAppRunningInForeground reads that count. The
 * notification collections are static and are shared across threads.
 */
package com.pritatix;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pritatix.apprater.AppRater;
import com.pritatix.model.notification.PritaTixNotification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.greenrobot.event.EventBus;

/**
 * The application: signed-in state (access token and sync account), what is on screen, and the
 * notifications merged so far.
 */
public class PritaTix extends Application {

    public static final String ACCOUNT_TYPE = "com.pritatix.account";
    private static final String PREF = "PritaTix";
    private static final String PREF_ACCESS_TOKEN = "pref_access_token";
    private static final String PREF_SHORT_CODE = "pref_short_code";
    private static final String PREF_CAMERA_FILTER_TYPE = "pref_camera_filter_type";

    // Written on the push service's thread, read on the UI thread.
    public static final List<PritaTixNotification> notifications = Collections.synchronizedList(new ArrayList<PritaTixNotification>());
    public static final Map<String, Boolean> notifiedGroup = new ConcurrentHashMap<String, Boolean>();

    /**
     * Kept in memory only, so every value is lost when the process ends.
     */
    private final Map<String, String> keyValues = new ConcurrentHashMap<String, String>();
    private volatile String currentClass;
    private volatile String currentViewingGroup;
    private volatile String currentPhotoId;
    /**
     * Started minus stopped activities, changed only by the lifecycle callbacks registered in
     * onCreate.
     */
    private int startedActivities;

    public static PritaTix get(Context context) {
        // The cast succeeds only when this class is the app's Application.
        return (PritaTix) context.getApplicationContext();
    }

    public static EventBus getEventBus() {
        return EventBus.getDefault();
    }

    /**
     * Empties both shared collections together so they stay in step.
     */
    public static void clearNotification() {
        notifications.clear();
        notifiedGroup.clear();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        AppRater.setAppLaunch(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREF, MODE_PRIVATE);
    }

    public String getAccessToken() {
        return prefs().getString(PREF_ACCESS_TOKEN, null);
    }

    /**
     * Signs in under the given account name, or out when the token is null: the sync account of
     * type com.pritatix.account is made or removed with the token.
     */
    public void setAccessToken(String accountName, String token) {
        // commit writes synchronously, so the token is stored before the accounts change; the
        // other setters here use apply.
        prefs().edit().putString(PREF_ACCESS_TOKEN, token).commit();
        AccountManager accountManager = AccountManager.get(this);
        // On sign-out every account of the type is removed. On sign-in only accounts with a
        // different name go; for example, switching from user a to user b removes a.
        for (Account account : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
            if (token == null || !account.name.equals(accountName)) {
                accountManager.removeAccountExplicitly(account);
            }
        }
        // After the loop, any account left has the requested name, so an account is added only
        // when none is left.
        if (token != null && getAccount() == null) {
            accountManager.addAccountExplicitly(new Account(accountName, ACCOUNT_TYPE), null, null);
        }
    }

    public Account getAccount() {
        Account[] accounts = AccountManager.get(this).getAccountsByType(ACCOUNT_TYPE);
        // Returns the first account of the type; setAccessToken leaves at most one.
        return accounts.length > 0 ? accounts[0] : null;
    }

    public String getShortCode() {
        return prefs().getString(PREF_SHORT_CODE, null);
    }

    public void setShortCode(String shortCode) {
        prefs().edit().putString(PREF_SHORT_CODE, shortCode).apply();
    }

    public String getKV(String key) {
        return keyValues.get(key);
    }

    public void setKV(String key, String value) {
        keyValues.put(key, value);
    }

    public String getCurrentClass() {
        return currentClass;
    }

    public void setCurrentClass(String currentClass) {
        this.currentClass = currentClass;
    }

    public void clearCurrentClass() {
        currentClass = null;
    }

    public String getCurrentViewingGroup() {
        return currentViewingGroup;
    }

    public void setCurrentViewingGroup(String groupId) {
        currentViewingGroup = groupId;
    }

    public String getCurrentPhotoId() {
        return currentPhotoId;
    }

    public void setCurrentPhotoId(String photoId) {
        currentPhotoId = photoId;
    }

    /**
     * The filter the camera opens with, an index into GPUImageFilterFactory's types.
     */
    public int getCameraFilterType() {
        // Returns 0 when no filter has been stored yet.
        return prefs().getInt(PREF_CAMERA_FILTER_TYPE, 0);
    }

    public void setCameraFilterType(int type) {
        prefs().edit().putInt(PREF_CAMERA_FILTER_TYPE, type).apply();
    }

    public boolean isAppRunningInForeground() {
        // True while at least one activity is between onStart and onStop.
        return startedActivities > 0;
    }
}
