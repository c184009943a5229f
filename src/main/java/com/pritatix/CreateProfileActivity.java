/*
 * Collects a display name and an optional profile picture during sign-up, sends them to the
 * server, then moves on to the landing screen. Tapping the image wrapper starts the inherited
 * image selection, and the chosen image and its request code are kept in fields until the next
 * button is pressed. On next, a blank name shows an alert; otherwise a contact sync is requested
 * and an UpdateUserRequest carrying the name and a pending picture record runs through the spice
 * manager. The listener reports network or server failures, and on success uploads the picture in
 * a second request, marks the profile as filled and opens LandingActivity.
 */
package com.pritatix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.pritatix.imagechooser.api.ChosenImage;
import com.pritatix.network.PritaTixRequestListener;
import com.pritatix.network.PendingUploadProfilePic;
import com.pritatix.network.UpdateUserRequest;
import com.pritatix.network.UpdateUserResult;
import com.pritatix.sync.ContactSyncHelper;
import com.pritatix.utils.AppUtils;
import com.pritatix.utils.PritaTixCroutonStyle;

import java.io.File;

import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public class CreateProfileActivity extends SelectImageActivity
{
    private ImageView mProfileImageView;
    private TextView mNameView;
    private ChosenImage mChosenImage;
    /**
     * Request code that delivered mChosenImage; compared with REQUEST_PICK_PICTURE to label the
     * picture source "gallery", and any other code gives "camera".
     */
    private int mChosenImageSource;

    private UpdateUserRequest mUpdateUserRequest;

    private void nextButtonPressed()
    {
        if (validate())
        {
            sendUpdateProfileToServer();
        }
        else
        {
            makeCrouton(getString(R.string.error_empty_name), PritaTixCroutonStyle.ALERT);
        }
    }

    /**
     * @return true if the name field is not blank
     */
    private boolean validate()
    {

        // Trimming makes a name of only spaces, such as "   ", fail; the untrimmed text is what is
        // sent later.
        return !(mNameView.getText().toString().trim().equals(""));
    }

    private void profilePicPressed()
    {
        selectImage();
    }

    @Override
    public void onImageChosen(final int requestCode, final ChosenImage chosenImage)
    {
        // Views may only be changed on the UI thread, so the thumbnail update and field writes are
        // posted there.
        runOnUiThread(new Runnable()
        {

            @Override
            public void run() {
                // A null image leaves the previous thumbnail and selection unchanged.
                if (chosenImage != null)
                {
                    // Set thumbnail
                    mProfileImageView.setImageURI(Uri.parse(new File(chosenImage.getFileThumbnail()).toString()));
                    mChosenImage = chosenImage;
                    mChosenImageSource = requestCode;
                }
            }
        });
    }

    @Override
    public void onError(String error)
    {
    }
    @Override
    protected void onStart()
    {
        super.onStart();
        FlurryAgent.logEvent("SignUpCreateProfile_Landed");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_profile);

        getSupportActionBar().setDisplayShowTitleEnabled(true);

        mProfileImageView = (ImageView) findViewById(R.id.profile_image);

        mNameView = (TextView) findViewById(R.id.name);

        findViewById(R.id.profile_image_wrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                profilePicPressed();
            }
        });

        findViewById(R.id.next).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                nextButtonPressed();
            }
        });
    }

    private void sendUpdateProfileToServer()
    {
        // Refresh contacts
        ContactSyncHelper.requestManualSync(PritaTix.get(this).getAccount());

        // Sent exactly as typed, with any surrounding spaces; validate only checked that trimming
        // leaves something.
        String name = mNameView.getText().toString();

        // Create pending profile pic if one was chosen
        PendingUploadProfilePic pendingUploadProfilePic = null;
        // With no picture chosen the pending record stays null and the request carries only the
        // name.
        if (mChosenImage != null)
        {
            pendingUploadProfilePic = new PendingUploadProfilePic(mChosenImage.getFileThumbnail(),
                    mChosenImageSource == REQUEST_PICK_PICTURE ? "gallery" : "camera");
        }

        // Create request
        mUpdateUserRequest = new UpdateUserRequest(null,
                null,
                new TypedString(name),
                null,
                null,
                pendingUploadProfilePic);

        // Progress is shown before the request runs; the listener hides it on both failure and
        // success.
        showProgress();
        // ALWAYS_EXPIRED makes any cached result under this key count as stale, so the update
        // always goes to the network.
        getSpiceManager().execute(mUpdateUserRequest,
                "pritatix-update-profile",
                DurationInMillis.ALWAYS_EXPIRED,
                new UpdateProfileRequestListener(this));
    }

    /**
     * Inner class, so it can call the activity's progress, crouton and navigation helpers
     * directly.
     */
    public final class UpdateProfileRequestListener extends PritaTixRequestListener<UpdateUserResult>
    {
        public UpdateProfileRequestListener(Activity activity)
        {
            super(activity);
        }

        @Override
        public void onRequestFailure(SpiceException e)
        {
            hideProgress();
            // The spice exception wraps the real cause; only a NoNetworkException cause gets the
            // no-connection message.
            if (e.getCause() instanceof NoNetworkException)
            {
                makeCrouton(getString(R.string.no_internet_connection), PritaTixCroutonStyle.ALERT);
            }
            else
            {
                makeCrouton(getString(R.string.server_error), PritaTixCroutonStyle.ALERT);
            }
        }

        @Override
        public void onRequestSuccess(final UpdateUserResult result)
        {
            super.onRequestSuccess(result);
            hideProgress();

            // When isSuccess is false, progress is hidden but nothing else happens: no message is
            // shown and the user stays on this screen.
            if (result.isSuccess())
            {
                // Update user profile pic
                PendingUploadProfilePic pendingUploadProfilePic = result.getPendingProfilePic();
                if (pendingUploadProfilePic != null)
                {
                    // The picture is sent as a file part built from the path stored in the pending
                    // record returned by the server result.
                    TypedFile bodyProfilePic = new TypedFile("image/*", new File(pendingUploadProfilePic.getPath()));

                    UpdateUserRequest updateProfileRequest = new UpdateUserRequest(bodyProfilePic,
                            new TypedString(pendingUploadProfilePic.getSource()),
                            null,
                            null,
                            null,
                            null);

                   // No listener is given, so the upload's outcome is not observed and the landing
                   // screen opens without waiting for it.
                   getSpiceManager().execute(updateProfileRequest,
                            "pritatix-create-profile",
                            DurationInMillis.ALWAYS_EXPIRED,
                            null);
                }

                AppUtils.setIsEmptyProfile(CreateProfileActivity.this, false);
                launchLandingActivity();
            }
        }
    }

    private void launchLandingActivity()
    {
        Intent intent = new Intent(this, LandingActivity.class);
        // If LandingActivity is already on the back stack, the activities above it are cleared and
        // that instance receives the intent instead of a new one being created; finish also
        // removes this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

}
