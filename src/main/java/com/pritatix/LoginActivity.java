/*
 * Collects an email and password, checks them locally, and sends a login request through a
 * RoboSpice SpiceManager that runs between onStart and onStop. The nested listener handles the
 * reply. Failures show an alert crouton, and an unverified-SMS result opens phone number entry. A
 * success carrying a token stores the user's details, packs the account data into an intent and
 * passes it to finishLogin. finishLogin adds or updates the Android account, stores the token and
 * opens the landing screen, and a successful sign-up result takes the same path.
 */
package com.pritatix;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.pritatix.model.networkResult.LoginResult;
import com.pritatix.network.LoginRequest;
import com.pritatix.network.PritaTixRequestListener;
import com.pritatix.network.PritatixSpiceService;
import com.pritatix.utils.AppUtils;
import com.pritatix.utils.PritaTixCroutonStyle;
import com.pritatix.utils.PhoneUtils;
import com.pritatix.utils.StringUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/** Login screen that signs the user in with email and password.
 *
 */
public class LoginActivity extends BaseActivity {

    /**
     * Token type read from the launching intent, defaulting to "Full access" when none is given.
     */
    private String mAuthTokenType;

    private LoginRequest mLoginRequest;

    public static final String EXTRA_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";
    public static final String EXTRA_ERROR_MESSAGE = "ERR_MSG";
    public static final String EXTRA_USER_PASS = "USER_PASS";
    public static final String EXTRA_ACCOUNT_NAME = "ACCOUNT_NAME";
    public static final String EXTRA_ACCOUNT_TYPE = "ACCOUNT_TYPE";
    public static final String EXTRA_AUTH_TYPE = "AUTH_TYPE";
    private EditText mEmailView;
    private TextView mPasswordView;
    private AccountManager mAccountManager;

    /**
     * Request code whose RESULT_OK reply onActivityResult treats as login data.
     */
    private final int REQUEST_SIGN_UP = 1;

    private final String TAG = "LoginActivity";
    private boolean mShowPassword = false;
    public static final String ARG_DEFAULT_EMAIL = "default_email";
    private static final String ARG_NEW_USER = "new_user";
    private static final String ARG_PASSWORD = "password";

    /**
     * Started in onStart and asked to stop in onStop, so requests run only while the screen is
     * started.
     */
    private SpiceManager spiceManager = new SpiceManager(PritatixSpiceService.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the default font that the Calligraphy wrapper from attachBaseContext applies when
        // views are inflated.
        CalligraphyConfig.initDefault("fonts/Roboto-Regular.ttf");
        setContentView(R.layout.activity_login);
        mAccountManager = AccountManager.get(getBaseContext());

        mAuthTokenType = getIntent().getStringExtra(EXTRA_AUTH_TYPE);

        if (mAuthTokenType == null)
            mAuthTokenType = "Full access";

        // Set up the login form.
        mEmailView = (EditText) findViewById(R.id.email);
        mPasswordView = (TextView) findViewById(R.id.password);

        // Pre-fills the email field from the extra; when there is none, the field is left empty.
        final String accountName =
                getIntent().getStringExtra(EXTRA_ACCOUNT_NAME);
        mEmailView.setText(accountName);

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                attemptLogin(false);
            }
        });

        findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                LoginActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {
        // The manager is started before super.onStart, so it is running before the rest of
        // start-up.
        spiceManager.start(this);
        super.onStart();
        FlurryAgent.logEvent("Login_Landed");
    }

    @Override
    protected void onStop() {
        spiceManager.shouldStop();
        super.onStop();
    }

    @Override
    protected SpiceManager getSpiceManager() {
        return spiceManager;
    }

    @Override
    protected void attachBaseContext(final Context newBase) {
        // Wrapping the base context lets Calligraphy apply fonts to the views this activity
        // inflates.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    /**
     * Checks both fields and joins every message into one alert. Focus goes to the last failing
     * check, so email wins over password. For example, if both fields are empty, the alert lists
     * the password message and then the email message, and focus lands on email. The email format
     * is checked only when the field is not empty.
     */
    private boolean validateInput() {
        final String email = mEmailView.getText().toString();
        final String password = mPasswordView.getText().toString();
        boolean hasError = false;
        View focusView = null;
        String errorMsg = "";
        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            focusView = mPasswordView;
            errorMsg += getString(R.string.error_password_field_required) + "\n";
            hasError = true;
        }
        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            focusView = mEmailView;
            errorMsg += getString(R.string.error_email_field_required) + "\n";
            hasError = true;
        } else if (!StringUtils.isValidEmail(email)) {
            focusView = mEmailView;
            errorMsg += getString(R.string.error_invalid_email) + "\n";
            hasError = true;
        }

        if (hasError) {
            focusView.requestFocus();
            // trim drops the trailing newline left by the last message.
            makeCrouton(errorMsg.trim(), PritaTixCroutonStyle.ALERT);
        }
        return !hasError;
    }

    /**
     * Nothing is sent when validation fails.
     */
    public void attemptLogin(final boolean showPassword) {
        if (validateInput()) {
            login();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Only a successful sign-up result goes to finishLogin, so its intent must carry the
        // account name, type, token and password extras.
        if (requestCode == REQUEST_SIGN_UP
                && resultCode == RESULT_OK) {
            finishLogin(data);
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    public void login() {
        final String userEmail = mEmailView.getText().toString();
        final String userPass = mPasswordView.getText().toString();
        mLoginRequest = LoginRequest.byEmail(userEmail, userPass);
        showProgress();
        // Runs the login through the SpiceManager under the cache key "pritatix-login".
        getSpiceManager().execute(mLoginRequest, "pritatix-login", DurationInMillis.ALWAYS_EXPIRED, new LoginRequestListener(this));
    }

    /**
     * Adds or updates the account from the login result and opens the landing page.
     */

    private void finishLogin(Intent intent) {
        Log.d(TAG, "> finishLogin");

        // Reads the extras that LoginRequestListener or the sign-up result put into the intent.
        final String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        final String accountPassword = intent.getStringExtra(EXTRA_USER_PASS);
        final Account account = new Account(accountName, intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
        final String authToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
        String authtokenType = mAuthTokenType;
        // addAccountExplicitly returns false when the account cannot be added, for example if it
        // already exists; then only the stored password is updated.
        if (!mAccountManager.addAccountExplicitly(account, accountPassword, null)) {
            mAccountManager.setPassword(account, accountPassword);
        }
        pritatix.setAccessToken(accountName, authToken);

        Intent landingIntent = new Intent(this, LandingActivity.class);
        // Clears any activities above the landing screen if it is already in the task.
        landingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(landingIntent);
    }

    // Handles the result of the login request
    public final class LoginRequestListener extends PritaTixRequestListener<LoginResult> {
        public LoginRequestListener(final Activity activity) {
            super(activity);
        }

        @Override
        public void onRequestFailure(final SpiceException e) {
            // A NoNetworkException cause gives the no-connection message; any other failure gives
            // the generic server error. Progress is hidden in both cases.
            if (e.getCause() instanceof NoNetworkException)
                makeCrouton(getString(R.string.no_internet_connection), PritaTixCroutonStyle.ALERT);
            else
                makeCrouton(getString(R.string.server_error), PritaTixCroutonStyle.ALERT);
            hideProgress();
        }

        @Override
        public void onRequestSuccess(final LoginResult result) {
            super.onRequestSuccess(result);
            // Progress is hidden before branching, so every success path clears it.
            hideProgress();
            final Bundle data = new Bundle();
            final String authToken = result.getAccessToken();

            // When isSuccess is false, this method does nothing further.
            if (result.isSuccess()) {

                final String email = result.getEmail();

                // An unverified-SMS result opens phone number entry; no account is stored and no
                // login is finished.
                if (result.isUnverifiedSms()) {
                    startActivity(PhoneNumberActivity.newIntent(LoginActivity.this, false));

                } else {
                    // Without a token, the bundle stays empty and finishLogin is skipped, though
                    // the profile flag and country code below are still saved.
                    if (authToken != null) {
                        AppUtils.setUserEmail(LoginActivity.this, email);
                        FlurryAgent.setUserId(email);
                        FlurryAgent.logEvent("User_LoggedIn");

                        AppUtils.setHasGroup(LoginActivity.this, true);
                        AppUtils.setUserId(LoginActivity.this, result.getId());

                        data.putString(AccountManager.KEY_ACCOUNT_NAME, email);
                        data.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.pritatix.account");
                        data.putString(AccountManager.KEY_AUTHTOKEN, authToken);
                        data.putString(EXTRA_USER_PASS, result.getPassword());
                    }
                    AppUtils.setIsEmptyProfile(LoginActivity.this, result.isEmptyProfile());
                    if (result.getCountryCode() != null)
                        PhoneUtils.setCountryCode(LoginActivity.this, result.getCountryCode());
                    final Intent res = new Intent();
                    res.putExtras(data);
                    if (authToken != null)
                        finishLogin(res);
                }
            }
        }
    }
}
