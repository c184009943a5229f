/*
 * Collects a confirmation code and a new password, checks both locally, and sends them with the
 * country code and phone number from the launching intent as one ResetPasswordRequest through the
 * spice manager. Start the screen with newIntent, because submit reads both extras back from
 * getIntent(). The nested listener hides the progress that submit shows and reports a network or
 * server failure in a crouton. On a successful result it returns to the login screen and closes
 * this one.
 */
package com.pritatix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.pritatix.model.networkResult.ApiResult;
import com.pritatix.network.PritaTixRequestListener;
import com.pritatix.network.ResetPasswordRequest;
import com.pritatix.utils.PritaTixCroutonStyle;

/**
 * Sets a new password with the code the server sent by SMS to the given phone number, then leads
 * back to the login screen.
 */
public class ResetPasswordActivity extends BaseActivity {

    /**
     * Extra keys that newIntent writes and submit reads back, so both sides must use these same
     * constants.
     */
    private static final String EXTRA_COUNTRY_CODE = "com.pritatix.countryCode";
    private static final String EXTRA_PHONE_NUMBER = "com.pritatix.phoneNumber";

    private EditText codeView;
    private EditText passwordView;

    /**
     * countryCode is without "+".
     */
    public static Intent newIntent(Context packageContext, String countryCode, String phoneNumber) {
        Intent intent = new Intent(packageContext, ResetPasswordActivity.class);
        intent.putExtra(EXTRA_COUNTRY_CODE, countryCode);
        intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        codeView = (EditText) findViewById(R.id.confirmation_code);
        passwordView = (EditText) findViewById(R.id.password);
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        // The code is trimmed but the password is not, so spaces typed in a password count toward
        // its length and are sent as they are.
        String code = codeView.getText().toString().trim();
        String password = passwordView.getText().toString();
        if (code.isEmpty()) {
            makeCrouton(getString(R.string.error_confirmation_code_field_required), PritaTixCroutonStyle.ALERT);
        } else if (password.length() < Config.PASSWORD_REQUIRED_LENGTH) {
            makeCrouton(getString(R.string.error_password_too_short, Config.PASSWORD_REQUIRED_LENGTH),
                    PritaTixCroutonStyle.ALERT);
        } else {
            ResetPasswordRequest request = new ResetPasswordRequest(getIntent().getStringExtra(EXTRA_COUNTRY_CODE),
                    getIntent().getStringExtra(EXTRA_PHONE_NUMBER), password, code);
            // Progress is shown only when a request is really sent; both listener callbacks hide
            // it again.
            showProgress();
            // ALWAYS_EXPIRED makes any cached result under this key count as stale, so each tap
            // goes to the network.
            getSpiceManager().execute(request, "pritatix-reset-password", DurationInMillis.ALWAYS_EXPIRED, new ResetPasswordRequestListener(this));
        }
    }

    /**
     * An inner class, so it can call the activity's makeCrouton, hideProgress, startActivity and
     * finish directly.
     */
    public final class ResetPasswordRequestListener extends PritaTixRequestListener<ApiResult> {
        public ResetPasswordRequestListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            hideProgress();
            // Only a failure whose cause is a NoNetworkException is shown as a missing connection;
            // every other failure gets the generic server error.
            if (e.getCause() instanceof NoNetworkException) {
                makeCrouton(getString(R.string.no_internet_connection), PritaTixCroutonStyle.ALERT);
            } else {
                makeCrouton(getString(R.string.server_error), PritaTixCroutonStyle.ALERT);
            }
        }

        @Override
        public void onRequestSuccess(ApiResult result) {
            // The base listener handles the result first, before the progress is hidden.
            super.onRequestSuccess(result);
            hideProgress();
            // On an unsuccessful result the screen stays open, so the user can correct the code
            // and try again.
            if (result.isSuccess()) {
                Intent intent = new Intent(ResetPasswordActivity.this, LoginActivity.class);
                // CLEAR_TOP with SINGLE_TOP: if a LoginActivity is already in the task, the
                // activities above it are finished and that instance receives the intent instead
                // of a new one being created.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        }
    }
}
