/*
 * Starts password recovery from either an email address or a country code plus phone number. The
 * country code field is prefilled from PhoneUtils, and tapping it opens CountryCodeDialogFragment,
 * whose choice comes back through onCountryCodeSelected. submit sends a ForgotPasswordRequest
 * through the spice manager with a listener that shows failure alerts. On success the user goes to
 * EmailResetDoneActivity for an email reset, or to ResetPasswordActivity with the country code and
 * phone number the server returned.
 */
package com.pritatix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.pritatix.fragment.dialog.CountryCodeDialogFragment;
import com.pritatix.model.networkResult.ForgotPasswordResult;
import com.pritatix.network.ForgotPasswordRequest;
import com.pritatix.network.PritaTixRequestListener;
import com.pritatix.utils.PritaTixCroutonStyle;
import com.pritatix.utils.PhoneUtils;

public class ForgotPasswordActivity extends BaseActivity implements CountryCodeDialogFragment.CountryCodeDialogListener, View.OnClickListener
{
    private EditText countryCodeView;
    private EditText phoneNoView;
    private EditText emailView;
    private View nextView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        countryCodeView = (EditText) findViewById(R.id.country_code);
        phoneNoView = (EditText) findViewById(R.id.phone_no);
        emailView = (EditText) findViewById(R.id.email);
        nextView = findViewById(R.id.next);

        // Set telephone country code
        countryCodeView.setText("+" + PhoneUtils.getTelephoneCountryCode(this));

        countryCodeView.setOnClickListener(this);
        nextView.setOnClickListener(this);
    }

    private void showCountryCodeDialog()
    {
        // Create an instance of the dialog fragment and show it
        DialogFragment dialog = new CountryCodeDialogFragment();
        dialog.show(getSupportFragmentManager(), "CountryCodeDialogFragment");
    }

    // FLURRY
    @Override
    protected void onStart()
    {
        super.onStart();
        FlurryAgent.logEvent("ForgotPassword_Landed");
    }

    @Override
    public void onCountryCodeSelected(DialogFragment dialog, int countryCode)
    {
        // For example 44 becomes "+44".
        countryCodeView.setText("+" + countryCode);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.next:
                submit();
                break;

            case R.id.country_code:
                showCountryCodeDialog();
                break;
        }
    }

    private void submit()
    {
        String email = emailView.getText().toString();
        String phoneNo = phoneNoView.getText().toString();

        // Email wins: when both fields are filled only the email is sent and the phone number is
        // ignored; the text is not trimmed, so spaces alone count as filled.
        if (!email.equals(""))
        {
            ForgotPasswordRequest request = new ForgotPasswordRequest(email, null, null);

            showProgress();
            getSpiceManager().execute(request, "pritatix-forgot-password", DurationInMillis.ALWAYS_EXPIRED, new ForgotPasswordRequestListener(this));
        }
        else if(!phoneNo.equals(""))
        {
            // Validation receives the code with its "+" prefix, as displayed.
            if (PhoneUtils.isValidPhoneNumber(countryCodeView.getText().toString(), phoneNo))
            {
                // For example "+44" becomes "44", the form passed to the request.
                String countryCode = countryCodeView.getText().toString().replace("+","");

                ForgotPasswordRequest request = new ForgotPasswordRequest(null, countryCode, phoneNo);

                showProgress();
                // Same cache key as the email path; ALWAYS_EXPIRED makes each attempt go to the
                // network.
                getSpiceManager().execute(request, "pritatix-forgot-password", DurationInMillis.ALWAYS_EXPIRED, new ForgotPasswordRequestListener(this));

            }
            else
            {
                makeCrouton(getString(R.string.error_phone_field_wrong_format), PritaTixCroutonStyle.ALERT);
            }
        }
        else
        {
            makeCrouton(getString(R.string.no_email_or_mobile_error), PritaTixCroutonStyle.ALERT);
        }
    }

    public final class ForgotPasswordRequestListener extends PritaTixRequestListener<ForgotPasswordResult>
    {
        public ForgotPasswordRequestListener(Activity activity)
        {
            super(activity);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException)
        {
            // Show a network or server error
            if (spiceException.getCause() instanceof NoNetworkException)
            {
                makeCrouton(getString(R.string.no_internet_connection), PritaTixCroutonStyle.ALERT);
            }
            else
            {
                makeCrouton(getString(R.string.server_error), PritaTixCroutonStyle.ALERT);
            }

            // Progress is hidden after the alert is queued, on either failure branch.
            hideProgress();
        }

        @Override
        public void onRequestSuccess(final ForgotPasswordResult forgotPasswordResult)
        {
            super.onRequestSuccess(forgotPasswordResult);
            hideProgress();

            // A result that is not a success only hides progress; no message is shown.
            if(forgotPasswordResult.isSuccess())
            {
                // The branch follows the email in the server result, not which field the user
                // filled.
                if(forgotPasswordResult.getEmail() != null)
                {
                    Intent intent = new Intent(ForgotPasswordActivity.this, EmailResetDoneActivity.class);
                    // This activity is not finished, so going back from the next screen returns
                    // here.
                    startActivity(intent);
                }
                else
                {
                    Intent intent = ResetPasswordActivity.newIntent(ForgotPasswordActivity.this,
                                                                    forgotPasswordResult.getCountryCode(),
                                                                    forgotPasswordResult.getPhoneNo());
                    startActivity(intent);
                }
            }

        }
    }
}
