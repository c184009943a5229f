/*
 * Adds headers to every outgoing Retrofit request: the access token when one exists, the default
 * locale, a user agent, a close-connection hint and the app's version name. PritaTix is held
 * weakly, so once it is gone the token and version headers are left out and the request still goes
 * out.
 */
package com.pritatix.network;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pritatix.PritaTix;

import java.lang.ref.WeakReference;
import java.util.Locale;

import retrofit.RequestInterceptor;

public class RestRequestInterceptor implements RequestInterceptor {

    private final WeakReference<PritaTix> pritaTixWeakReference;

    public RestRequestInterceptor(PritaTix pritatix) {
        pritaTixWeakReference = new WeakReference<PritaTix>(pritatix);
    }

    @Override
    public void intercept(RequestFacade request) {
        String token = getToken();
        // With no token, or once PritaTix is collected, the request is sent unauthenticated.
        if (token != null) {
            request.addHeader("PRITATIX-ACCESS-TOKEN", token);
        }

        // Locale.toString gives values such as en_US.
        request.addHeader("locale", Locale.getDefault().toString());

        String userAgent = System.getProperty("http.agent")+";jpush";
        request.addHeader("User-Agent", userAgent);

        // Asks the server to close the connection after the response, so no connection is kept
        // open for reuse.
        request.addHeader("Connection", "Close");

        //add version header
        PritaTix pritatix = pritaTixWeakReference.get();
        if (pritatix != null) {
            try {
                // If the package lookup fails, the version header is skipped and the request is
                // sent without it.
                PackageInfo pInfo = pritatix.getPackageManager().getPackageInfo(pritatix.getPackageName(), 0);
                String version = pInfo.versionName;
                request.addHeader("Version", version);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
    }


    private String getToken(){
        PritaTix pritatix = pritaTixWeakReference.get();
        if(pritatix!=null){
            return pritatix.getAccessToken();
        }

        return null;
    }
}
