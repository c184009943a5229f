package com.pritatix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pritatix.utils.AppUtils;

/**
 * The signed-out start: log in, or sign up by phone. A signed-in user is sent on to the album
 * list, or to profile creation while the profile is still empty.
 */
public class LandingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);
        findViewById(R.id.login).setOnClickListener(this);
        findViewById(R.id.sign_up).setOnClickListener(this);
    }

    /**
     * Also reached after a sign-in elsewhere, when the landing screen is shown again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (PritaTix.get(this).getAccessToken() != null) {
            Class<?> next = AppUtils.isEmptyProfile(this) ? CreateProfileActivity.class : MainActivity.class;
            startActivity(new Intent(this, next));
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login) {
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            startActivity(PhoneNumberActivity.newIntent(this, true));
        }
    }
}
