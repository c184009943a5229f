/*
 * Hands the system a binder for an account authenticator. onCreate builds the Authenticator, and
 * onBind returns that authenticator's binder. Only addAccount does real work: it returns a bundle
 * holding an intent for LoginActivity. The intent carries the account type, the token type, an
 * adding-new-account flag and the response to answer, and the system is left to launch it. Every
 * other request either returns null or throws UnsupportedOperationException.
 */
package com.pritatix.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.pritatix.LoginActivity;

/**
 * Serves the authenticator of the com.pritatix.account accounts that the syncs run under; adding
 * one opens the log-in screen.
 */
public class AuthenticatorService extends Service {

    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Relies on onCreate having run first; the system creates a service before it binds to it.
        return mAuthenticator.getIBinder();
    }

    static class Authenticator extends AbstractAccountAuthenticator {
        private final Context mContext;

        Authenticator(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) {
            Intent intent = new Intent(mContext, LoginActivity.class);
            intent.putExtra(LoginActivity.EXTRA_ACCOUNT_TYPE, accountType);
            intent.putExtra(LoginActivity.EXTRA_AUTH_TYPE, authTokenType);
            intent.putExtra(LoginActivity.EXTRA_IS_ADDING_NEW_ACCOUNT, true);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            Bundle bundle = new Bundle();
            // Returning KEY_INTENT instead of an account tells the account manager to start this
            // intent for the user.
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // Requests to edit properties, fetch a token, update credentials or check features all
            // throw, so callers of these must expect a failure.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            throw new UnsupportedOperationException();
        }
    }
}
