/*
 * Handles RoboSpice replies typed as ApiResult. When the server reports failure, it shows the
 * error as a Crouton alert on the activity. The message comes from a string resource named by the
 * result's message code, or else from the server's own message text.
 */
package com.pritatix.network;

import android.app.Activity;
import android.content.res.Resources;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.pritatix.model.networkResult.ApiResult;
import com.pritatix.utils.PritaTixCroutonStyle;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.lang.ref.WeakReference;

public class PritaTixRequestListener<T extends ApiResult> implements RequestListener<T> {

    /**
     * A weak reference, so a pending request does not keep the activity alive. If the activity is
     * already gone, no alert is shown.
     */
    private final WeakReference<Activity> weakActivity;

    public PritaTixRequestListener(Activity activity) {
        weakActivity = new WeakReference<>(activity);
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {

    }

    @Override
    public void onRequestSuccess(T result) {
        // Successful results do nothing here. Only results whose isSuccess is false produce a
        // message.
        if (!result.isSuccess()) {
            Activity activity = weakActivity.get();
            if (activity != null) {
                String message;
                if (result.getMessageCode() != null) {
                    try {
                        // The message code is looked up as a string resource name. A code
                        // "group_full" would resolve to the string of that name. getIdentifier
                        // gives 0 for an unknown name, and getString then throws
                        // NotFoundException.
                        message = activity.getString(activity.getResources().getIdentifier(result.getMessageCode(), "string", activity.getPackageName()));
                    } catch (Resources.NotFoundException e) {
                        // When there is no resource with that name, the server's text is used
                        // instead.
                        message = result.getMessage();
                    }
                } else {
                    message = result.getMessage();
                }
                Crouton.makeText(activity, message, PritaTixCroutonStyle.ALERT).show();
            }
        }
    }
}
