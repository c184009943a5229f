/*
 * Collects a country code and phone number and validates them. It strips both to digits and sends
 * a sign-up or a login request, depending on a launch extra. The country code field starts with
 * the device's calling code and can be replaced through a picker dialog. A request listener holds
 * the cleaned values. When the server reports success, the listener opens the confirmation-code
 * screen with those values and the same sign-up flag.
 */
package com.pritatix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.pritatix.fragment.dialog.CountryCodeDialogFragment;
import com.pritatix.model.networkResult.ApiResult;
import com.pritatix.network.LoginRequest;
import com.pritatix.network.PritaTixRequestListener;
import com.pritatix.network.SignUpRequest;
import com.pritatix.utils.PhoneUtils;
import com.pritatix.utils.PritaTixCroutonStyle;

/**
 * Takes a phone number for sign-up or for a phone login, asks the server to send the SMS code and
 * then opens the code screen.
 */
public class PhoneNumberActivity extends BaseActivity implements
        CountryCodeDialogFragment.CountryCodeDialogListener, View.OnClickListener {

    /**
     * Read on each call to isSignUp, so the request type and the next screen both follow the
     * launch Intent.
     */
    private static final String EXTRA_IS_SIGN_UP = "com.pritatix.extra.isSignUp";

    private EditText countryCodeView;
    private EditText phoneNoView;

    public static Intent newIntent(Context packageContext, boolean isSignUp) {
        Intent intent = new Intent(packageContext, PhoneNumberActivity.class);
        intent.putExtra(EXTRA_IS_SIGN_UP, isSignUp);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_number);

        countryCodeView = (EditText) findViewById(R.id.country_code);
        phoneNoView = (EditText) findViewById(R.id.phone_no);

        // Shown with a leading plus, which submit removes before sending.
        countryCodeView.setText("+" + PhoneUtils.getTelephoneCountryCode(this));
        countryCodeView.setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);
    }

    @Override
    public void onCountryCodeSelected(DialogFragment dialog, int countryCode) {
        countryCodeView.setText("+" + countryCode);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.country_code) {
            new CountryCodeDialogFragment().show(getSupportFragmentManager(), "CountryCodeDialogFragment");
        } else {
            submit();
        }
    }

    private boolean isSignUp() {
        return getIntent().getBooleanExtra(EXTRA_IS_SIGN_UP, false);
    }

    private void submit() {
        String countryCode = countryCodeView.getText().toString();
        String phoneNo = phoneNoView.getText().toString();
        // Validation runs on the text as typed, before the plus, spaces, brackets and dashes are
        // stripped.
        if (!PhoneUtils.isValidPhoneNumber(countryCode, phoneNo)) {
            makeCrouton(getString(R.string.error_phone_field_wrong_format), PritaTixCroutonStyle.ALERT);
            return;
        }
        countryCode = countryCode.replace("+", "");
        // For example, "+1" and "(555) 123-4567" become "1" and "5551234567".
        phoneNo = phoneNo.replaceAll("[\\s()-]", "");

        showProgress();
        if (isSignUp()) {
            // ALWAYS_EXPIRED forces a network call instead of a cached answer, and the two cache
            // keys keep sign-up and login requests apart.
            getSpiceManager().execute(new SignUpRequest(countryCode, phoneNo), "pritatix-sign-up", DurationInMillis.ALWAYS_EXPIRED,
                    new PhoneNumberRequestListener<>(this, countryCode, phoneNo));
        } else {
            getSpiceManager().execute(new LoginRequest(countryCode, phoneNo), "pritatix-login-phone", DurationInMillis.ALWAYS_EXPIRED,
                    new PhoneNumberRequestListener<>(this, countryCode, phoneNo));
        }
    }

    /**
     * Holds the cleaned values so the code screen receives exactly what was sent.
     */
    public final class PhoneNumberRequestListener<T extends ApiResult> extends PritaTixRequestListener<T> {
        private final String countryCode;
        private final String phoneNo;

        public PhoneNumberRequestListener(Activity activity, String countryCode, String phoneNo) {
            super(activity);
            this.countryCode = countryCode;
            this.phoneNo = phoneNo;
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            hideProgress();
            // The cause picks the message: one for no network and one for any other failure. Super
            // is not called here.
            if (e.getCause() instanceof NoNetworkException) {
                makeCrouton(getString(R.string.no_internet_connection), PritaTixCroutonStyle.ALERT);
            } else {
                makeCrouton(getString(R.string.server_error), PritaTixCroutonStyle.ALERT);
            }
        }

        @Override
        public void onRequestSuccess(T result) {
            super.onRequestSuccess(result);
            hideProgress();
            // On an unsuccessful result the progress is hidden and no screen opens.
            if (result.isSuccess()) {
                startActivity(ConfirmationCodeActivity.newIntent(PhoneNumberActivity.this,
                        countryCode, phoneNo, isSignUp()));
            }
        }
    }
}
