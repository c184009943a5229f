/*
 * The skip check compares the current id with the one stored through AppUtils. An id is therefore
 * resent on every launch until a successful reply stores it, and ProfileActivity's logout resets
 * it to empty. Nothing is sent while signed out.
 */
package com.pritatix;

import android.os.Bundle;
import android.text.TextUtils;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.pritatix.model.networkResult.ApiResult;
import com.pritatix.network.PritaTixRequestListener;
import com.pritatix.network.UpdateTokenRequest;
import com.pritatix.utils.AppUtils;

import cn.jpush.android.api.JPushInterface;

import static com.pritatix.utils.LogUtils.LOGI;

/**
 * Registers the device for JPush pushes and sends a new registration id to the server once the
 * user is signed in. The id is stored only after the server has accepted it.
 */
public class RegisterGcmActivity extends BaseActivity {

    private static final String TAG = "RegisterGcmActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JPushInterface.init(getApplicationContext());
        final String registrationId = JPushInterface.getRegistrationID(this);
        // There are three early exits: signed out, no id yet, or the id the server already has.
        // For example, a stored id equal to the current one sends nothing.
        if (PritaTix.get(this).getAccessToken() == null || TextUtils.isEmpty(registrationId)
                || registrationId.equals(AppUtils.getRegistrationId(this))) {
            return;
        }
        LOGI(TAG, "Sending registration id " + registrationId);
        // Each call is a fresh request. A failed or unsuccessful send stores nothing, so the next
        // launch tries again.
        getSpiceManager().execute(new UpdateTokenRequest("jpush", registrationId), "pritatix-update-token", DurationInMillis.ALWAYS_EXPIRED,
                new PritaTixRequestListener<ApiResult>(this) {
                    @Override
                    public void onRequestSuccess(ApiResult result) {
                        super.onRequestSuccess(result);
                        if (result.isSuccess()) {
                            AppUtils.storeRegistrationId(RegisterGcmActivity.this, registrationId);
                        }
                    }
                });
    }
}
