/*
 * Screen where the user enters the SMS confirmation code for a phone number. A
 * ConfirmationCodeController links a hidden EditText to four digit views and calls onCodeInputted,
 * which sends a VerifyRequest; a code received over the event bus fills the same EditText. When
 * verification succeeds, the token, user id, country code and onboarding flags are stored, and the
 * user goes to profile creation or the landing screen. A three-minute countdown keeps the resend
 * link disabled; tapping it once enabled resends the SMS and restarts the countdown.
 */
package com.pritatix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.pritatix.event.ConfirmationCodeReceivedEvent;
import com.pritatix.model.networkResult.VerifyResult;
import com.pritatix.network.PritaTixRequestListener;
import com.pritatix.network.ResendSMSRequest;
import com.pritatix.network.VerifyRequest;
import com.pritatix.utils.AppUtils;
import com.pritatix.utils.ConfirmationCodeController;
import com.pritatix.utils.FlyoutManager;
import com.pritatix.utils.PritaTixCroutonStyle;
import com.pritatix.utils.PhoneUtils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The click listener serves the resend link, and the controller listener receives the completed
 * code.
 */
public class ConfirmationCodeActivity extends BaseActivity implements
        View.OnClickListener, ConfirmationCodeController.ConfirmationCodeListener {

    private EditText confirmationCodeView;
    private TextView descriptionView;
    private TextView confirmationDigit1View;
    private TextView confirmationDigit2View;
    private TextView confirmationDigit3View;
    private TextView confirmationDigit4View;
    private TextView countDownView;
    /**
     * The only countdown in use; restartCountDownTask cancels it before replacing it.
     */
    private CountDownAsyncTask countDownTask;

    private String countryCode;
    private String phoneNo;
    private VerifyRequest verifyRequest;
    private ConfirmationCodeController codeController;

    /**
     * newIntent fills these extras; onCreate reads the country code and phone number, and
     * isSignUpIntent reads the sign-up flag.
     */
    private static final String EXTRA_IS_SIGN_UP = "com.pritatix.extra.isSignUp";
    private static final String EXTRA_COUNTRY_CODE = "com.pritatix.countryCode";
    private static final String EXTRA_PHONE_NUMBER = "com.pritatix.phoneNumber";

    public static Intent newIntent(Context packageContext, String countryCode,
                                   String phoneNumber, boolean isSignUp) {
        Intent intent = new Intent(packageContext,
                ConfirmationCodeActivity.class);
        intent.putExtra(EXTRA_COUNTRY_CODE, countryCode);
        intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
        intent.putExtra(EXTRA_IS_SIGN_UP, isSignUp);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets onEventMainThread receive codes; onDestroy unregisters it.
        PritaTix.getEventBus().register(this);
        setContentView(R.layout.activity_confirmation_code);

        countDownView = (TextView) findViewById(R.id.confirmation_code_count_down);
        descriptionView = (TextView) findViewById(R.id.confirmation_desc);
        confirmationCodeView = (EditText) findViewById(R.id.confirmation_code);

        confirmationDigit1View = (TextView) findViewById(R.id.confirmation_code_1);
        confirmationDigit2View = (TextView) findViewById(R.id.confirmation_code_2);
        confirmationDigit3View = (TextView) findViewById(R.id.confirmation_code_3);
        confirmationDigit4View = (TextView) findViewById(R.id.confirmation_code_4);

        codeController = new ConfirmationCodeController(confirmationCodeView,
                confirmationDigit1View, confirmationDigit2View,
                confirmationDigit3View, confirmationDigit4View);
        codeController.setListener(this);

        // Both values come from newIntent and are reused for the description, the resend request
        // and the verify request.
        countryCode = getIntent().getStringExtra(EXTRA_COUNTRY_CODE);
        phoneNo = getIntent().getStringExtra(EXTRA_PHONE_NUMBER);

        descriptionView.setText(Html.fromHtml(getString(
                R.string.confirmation_desc, countryCode, phoneNo)));

        restartCountDownTask();

        countDownView.setOnClickListener(this);
    }

    /**
     * Cancelling the previous task first stops two tasks from writing to the same view. 180000 ms
     * is 3 minutes.
     */
    private void restartCountDownTask() {
        stopCountDownTask();
        countDownTask = new CountDownAsyncTask(180000, countDownView);
        countDownTask.execute();
    }

    private void stopCountDownTask() {
        // cancel(true) interrupts the sleep in doInBackground, and the loop exits at its next
        // isCancelled check.
        if (countDownTask != null && !countDownTask.isCancelled()) {
            countDownTask.cancel(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PritaTix.getEventBus().unregister(this);
        // Stops the countdown so it no longer updates a view of the destroyed screen.
        stopCountDownTask();
    }

    /**
     * EventBus delivers this on the main thread while the activity is registered. Setting the text
     * goes through the same path as typing.
     */
    public void onEventMainThread(ConfirmationCodeReceivedEvent event) {
        // auto fill code; the code controller verifies it
        confirmationCodeView.setText(event.getCode());
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.logEvent("SignUpConfirmationCode_Landed");
    }

    /**
     * Returns false and shows an alert crouton when the code is empty. focusView is only set in
     * that branch, so requestFocus is only reached when it is non-null.
     */
    private boolean validateInput() {
        View focusView = null;
        boolean hasError = false;
        String error = "";

        String confirmationCode = confirmationCodeView.getText().toString();

        // Check for a valid confirmation code
        if (TextUtils.isEmpty(confirmationCode)) {
            hasError = true;
            error = error
                    + getString(R.string.error_confirmation_code_field_required)
                    + "\n";
            focusView = confirmationDigit1View;
        }

        if (hasError) {
            focusView.requestFocus();
            // trim removes the trailing newline added after each message.
            makeCrouton(error.trim(), PritaTixCroutonStyle.ALERT);
        }

        return !hasError;
    }

    @Override
    public void onClick(View v) {
        // Android delivers no clicks to a disabled view, and the countdown disables this link
        // while time remains, so a resend only happens after the countdown has run out.
        switch (v.getId()) {
            case R.id.confirmation_code_count_down:
                resendConfirmationCode();
                restartCountDownTask();
                break;
        }
    }

    private void resendConfirmationCode() {
        ResendSMSRequest request = new ResendSMSRequest(countryCode, phoneNo);
        // A fire-and-forget request: the null listener means the result is neither shown nor
        // checked.
        getSpiceManager().execute(request, "pritatix-resend-sms", DurationInMillis.ALWAYS_EXPIRED, null);
    }

    @Override
    public void onCodeInputted(String codeText) {
        // verify phone no + code
        sendVerifyRequest(codeText);
    }

    /**
     * The progress dialog shown here is hidden by VerifyRequestListener on both failure and
     * success.
     */
    private void sendVerifyRequest(String code) {
        verifyRequest = new VerifyRequest(countryCode, phoneNo, code);
        showProgress();
        getSpiceManager().execute(verifyRequest, "pritatix-verify-code",
                DurationInMillis.ALWAYS_EXPIRED, new VerifyRequestListener(this));
    }

    private void launchCreateProfileActivity(boolean hasGroup) {
        Intent intent = new Intent(this, CreateProfileActivity.class);
        startActivity(intent);
    }

    private void launchLandingActivity() {
        Intent intent = new Intent(this, LandingActivity.class);
        // If LandingActivity is already in the stack, the screens above it are removed and that
        // instance receives the intent instead of a new one being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Being static, the task holds the TextView but no implicit reference to the activity.
     */
    private static class CountDownAsyncTask extends
            AsyncTask<Void, Long, Void> {

        private final TextView countDownView;
        private final long endTime;
        private long currentTime;

        /**
         * endTime is fixed at construction, time milliseconds after now, and currentTime is
         * updated after each one-second sleep.
         */
        public CountDownAsyncTask(long time, TextView countDownView) {
            this.countDownView = countDownView;
            this.currentTime = System.currentTimeMillis();
            this.endTime = System.currentTimeMillis() + time;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each loop tick publishes the remaining milliseconds. The last tick usually
            // overshoots endTime, so the value turns negative (for example −3), and
            // onProgressUpdate switches to the resend text.
            while (endTime > currentTime && !isCancelled()) {
                try {
                    Thread.sleep(1000L);
                    currentTime = System.currentTimeMillis();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                publishProgress(endTime - currentTime);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            Context context = countDownView.getContext();
            // Remaining time is formatted as a UTC date at the epoch with "m:ss", so 125000 ms
            // shows as "2:05".
            if (values[0] >= 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("m:ss", Locale.getDefault());
                DateFormatSymbols symbols = new DateFormatSymbols();
                symbols.setAmPmStrings(new String[] {
                        context.getString(R.string.am),
                        context.getString(R.string.pm) });
                sdf.setDateFormatSymbols(symbols);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                String result = sdf.format(new Date(values[0]));
                countDownView.setText(context.getString(
                        R.string.confirmation_code_resend_count_down, result));
                // The link stays disabled while the countdown is running.
                countDownView.setEnabled(false);
            } else {
                countDownView.setText(context
                        .getString(R.string.confirmation_code_resend_sms));
                // A negative remainder means time is up, so the link is enabled for resending.
                countDownView.setEnabled(true);
            }
        }

    }

    /**
     * A non-static inner class, so it can call the activity's hideProgress, makeCrouton and
     * pritatix.
     */
    public final class VerifyRequestListener extends
            PritaTixRequestListener<VerifyResult> {

        public VerifyRequestListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            hideProgress();
            // A missing connection, detected through the exception's cause, gets its own message;
            // every other failure is shown as a server error.
            if (spiceException.getCause() instanceof NoNetworkException) {
                makeCrouton(getString(R.string.no_internet_connection),
                        PritaTixCroutonStyle.ALERT);
            } else {
                makeCrouton(getString(R.string.server_error),
                        PritaTixCroutonStyle.ALERT);
            }
        }

        @Override
        public void onRequestSuccess(VerifyResult result) {
            super.onRequestSuccess(result);
            if (result.isSuccess()) {
                String authToken = result.getAccessToken();
                // When the result reports success but has no token, nothing is stored and the
                // screen does not change; only the progress dialog is hidden.
                if (authToken != null) {

                    FlurryAgent.logEvent(isSignUpIntent() ? "User_SignedUp"
                            : "User_LoggedIn");

                    pritatix.setAccessToken(
                            result.getPhoneNumberWithCountryCode(), authToken);
                    AppUtils.setUserId(ConfirmationCodeActivity.this,
                            result.getId());
                    PhoneUtils.setCountryCode(ConfirmationCodeActivity.this,
                            result.getCountryCode());

                    // hasGroup is always stored as true, whatever the result says.
                    boolean hasGroup = true;
                    // do not show tutorial for existing users.
                    AppUtils.setHasGroup(ConfirmationCodeActivity.this,
                            hasGroup);
                    // The tutorial is marked as shown only for a login, so new sign-ups still see
                    // it.
                    AppUtils.setHasShownTutorial(ConfirmationCodeActivity.this,
                            !isSignUpIntent());

                    AppUtils.setFromSignUp(ConfirmationCodeActivity.this,
                            isSignUpIntent());
                    if (isSignUpIntent()) {
                        FlyoutManager
                                .getInstance(ConfirmationCodeActivity.this)
                                .setNeedNewOnboardingFlyouts(true);
                    }

                    // An empty profile sends the user to profile creation; otherwise they go to
                    // the landing screen.
                    boolean emptyProfile = result.isEmptyProfile();
                    if (emptyProfile) {
                        launchCreateProfileActivity(result.isHasGroup());
                    } else {
                        launchLandingActivity();
                    }

                }
            } else {
                // A rejected code clears the input so the user can type it again.
                confirmationCodeView.setText("");
            }

            hideProgress();
        }
    }

    /**
     * Returns false when the extra is absent, so the flow is then treated as a login.
     */
    private boolean isSignUpIntent() {
        return getIntent().getBooleanExtra(EXTRA_IS_SIGN_UP, false);
    }

}
