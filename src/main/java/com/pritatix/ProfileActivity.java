/*
 * Settings screen that loads the profile from the server to fill in the name and the picture. A
 * new name and a newly chosen picture are both saved through the same update request. The
 * latest-photos preference is stored as soon as the box changes. Picture selection comes from the
 * parent class, which calls back onImageChosen. Logging out sends the push registration id to the
 * server and, once it replies, wipes local sign-in state and returns to MainActivity with a logout
 * flag.
 */
package com.pritatix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.pritatix.imagechooser.api.ChosenImage;
import com.pritatix.model.CurrentUser;
import com.pritatix.model.networkResult.ApiResult;
import com.pritatix.model.networkResult.GetProfileResult;
import com.pritatix.network.GetProfileRequest;
import com.pritatix.network.LogoutRequest;
import com.pritatix.network.PritaTixRequestListener;
import com.pritatix.network.UpdateUserRequest;
import com.pritatix.network.UpdateUserResult;
import com.pritatix.provider.PritatixContract;
import com.pritatix.utils.AppUtils;
import com.pritatix.utils.PritaTixCroutonStyle;

import java.io.File;

import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

/**
 * The user's settings: name and picture, data usage, the latest-photos hint, and logging out.
 */
public class ProfileActivity extends SelectImageActivity implements View.OnClickListener {

    private ImageView profileImageView;
    private EditText nameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        profileImageView = (ImageView) findViewById(R.id.profile_image);
        nameView = (EditText) findViewById(R.id.name);
        CheckBox latestPhotosView = (CheckBox) findViewById(R.id.show_latest_photos_notification);

        profileImageView.setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.data_usage).setOnClickListener(this);
        findViewById(R.id.logout).setOnClickListener(this);

        // The stored value is set before the listener is attached, so loading it does not write it
        // back.
        latestPhotosView.setChecked(AppUtils.isShowLatestPhotosNotification(this));
        latestPhotosView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppUtils.setShowLatestPhotosNotification(ProfileActivity.this, isChecked);
            }
        });

        // Fetched on every creation, so the fields stay empty until the reply arrives. Failures go
        // to the base listener, because this class does not override onRequestFailure.
        getSpiceManager().execute(new GetProfileRequest(), "pritatix-get-profile", DurationInMillis.ALWAYS_EXPIRED,
                new PritaTixRequestListener<GetProfileResult>(this) {
                    @Override
                    public void onRequestSuccess(GetProfileResult result) {
                        super.onRequestSuccess(result);
                        if (result.isSuccess()) {
                            CurrentUser user = result.getUser();
                            nameView.setText(user.getName());
                            // A null avatar URL leaves the layout's default image in place.
                            if (user.getAvatarUrl() != null) {
                                ImageLoader.getInstance().displayImage(user.getAvatarUrl(), profileImageView);
                            }
                        }
                    }
                });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.profile_image) {
            selectImage();
        } else if (v.getId() == R.id.save) {
            // Blank or whitespace-only names are refused, but the untrimmed text is what gets
            // sent.
            if (nameView.getText().toString().trim().equals("")) {
                makeCrouton(getString(R.string.error_empty_name), PritaTixCroutonStyle.ALERT);
            } else {
                // The name goes in the third slot of the request, and every other slot is null.
                updateUser(new UpdateUserRequest(null, null, new TypedString(nameView.getText().toString()),
                        null, null, null));
            }
        } else if (v.getId() == R.id.data_usage) {
            startActivity(new Intent(this, DataUsageActivity.class));
        } else if (v.getId() == R.id.logout) {
            showProgress();
            // On failure the user stays signed in and sees an error. Any reply, even an
            // unsuccessful one, leads to logout.
            getSpiceManager().execute(new LogoutRequest(AppUtils.getRegistrationId(this)), "pritatix-logout", DurationInMillis.ALWAYS_EXPIRED,
                    new PritaTixRequestListener<ApiResult>(this) {
                        @Override
                        public void onRequestFailure(SpiceException e) {
                            showFailure(e);
                        }

                        @Override
                        public void onRequestSuccess(ApiResult result) {
                            hideProgress();
                            logout();
                        }
                    });
        }
    }

    @Override
    public void onImageChosen(final int requestCode, final ChosenImage chosenImage) {
        // Posted to the UI thread because the views must only be touched there, whichever thread
        // the chooser calls back on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                profileImageView.setImageURI(Uri.fromFile(new File(chosenImage.getFileThumbnail())));
                // Sends the thumbnail file. Its source is tagged from the request code: the pick
                // request means gallery and any other code means camera.
                updateUser(new UpdateUserRequest(new TypedFile("image/*", new File(chosenImage.getFileThumbnail())),
                        new TypedString(requestCode == REQUEST_PICK_PICTURE ? "gallery" : "camera"), null, null, null, null));
            }
        });
    }

    /**
     * Chooser errors are ignored, and the current picture stays unchanged.
     */
    @Override
    public void onError(String error) {
    }

    /**
     * Used for both name and picture saves; the progress stays visible until one of the callbacks
     * hides it.
     */
    private void updateUser(UpdateUserRequest request) {
        showProgress();
        getSpiceManager().execute(request, "pritatix-update-profile", DurationInMillis.ALWAYS_EXPIRED,
                new PritaTixRequestListener<UpdateUserResult>(this) {
                    @Override
                    public void onRequestFailure(SpiceException e) {
                        showFailure(e);
                    }

                    @Override
                    public void onRequestSuccess(UpdateUserResult result) {
                        super.onRequestSuccess(result);
                        hideProgress();
                        if (result.isSuccess()) {
                            // An unsuccessful result shows no message here.
                            makeCrouton(R.string.profile_saved);
                        }
                    }
                });
    }

    private void showFailure(SpiceException e) {
        hideProgress();
        if (e.getCause() instanceof NoNetworkException) {
            makeCrouton(getString(R.string.no_internet_connection), PritaTixCroutonStyle.ALERT);
        } else {
            makeCrouton(getString(R.string.server_error), PritaTixCroutonStyle.ALERT);
        }
    }

    /**
     * Signs out on this device whatever the server answered: the token and the sync account go,
     * the local database and its event-log position are wiped, and the album list hands over to
     * the landing screen.
     */
    private void logout() {
        PritaTix.get(this).setAccessToken(null, null);
        getContentResolver().delete(PritatixContract.BASE_CONTENT_URI, null, null);
        AppUtils.setUserId(this, 0);
        AppUtils.setSynced(this, false);
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove("last_event_timestamp").apply();
        // The stored id is reset to empty so RegisterGcmActivity sends the id again after the next
        // sign-in. Without this it would skip an id equal to the stored one.
        AppUtils.storeRegistrationId(this, "");

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(MainActivity.EXTRA_LOGOUT, true);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and drops the screens above it.
        // In that case the logout extra arrives through onNewIntent rather than onCreate.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
