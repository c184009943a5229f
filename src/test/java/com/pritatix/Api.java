/*
 * Test helper that creates and drives server users through the same Retrofit service interface the
 * app uses. A user is made by signing up anonymously, verifying with the code Host reports for the
 * phone, and then setting the user's name with the returned token. Phone numbers come from one
 * static counter shared by every call, so each user gets a distinct number. signInApp copies a
 * user's token and id into the running Robolectric app, and jpeg writes a real image file to use
 * in uploads.
 */
package com.pritatix;

import com.pritatix.model.networkResult.VerifyResult;
import com.pritatix.network.GsonFactory;
import com.pritatix.network.PritaTixService;
import com.pritatix.utils.AppUtils;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedFile;

/**
 * Other people on the stand-in server, made and driven through the app's own API interface.
 */
public final class Api {

    /**
     * Seeded from nanoTime modulo 1,000,000 so separate runs start at different numbers; every
     * newPhone call takes the next value.
     */
    private static final AtomicInteger phones = new AtomicInteger((int) (System.nanoTime() % 1000000));

    public final long id;
    public final String token;
    public final String phone;
    public final PritaTixService service;

    private Api(long id, String token, String phone) {
        this.id = id;
        this.token = token;
        this.phone = phone;
        // The service carries this user's token, so every call made through it acts as this user.
        this.service = as(token);
    }

    /**
     * Builds a fresh adapter on each call against Host.serverUrl(), using the app's Gson, and adds
     * the token header to every request; register passes an empty token for calls made before any
     * account exists.
     */
    public static PritaTixService as(final String token) {
        return new RestAdapter.Builder().setEndpoint(Host.serverUrl())
                .setConverter(new GsonConverter(GsonFactory.provideGson()))
                .setRequestInterceptor(request -> request.addHeader("PRITATIX-ACCESS-TOKEN", token))
                .build().create(PritaTixService.class);
    }

    public static String newPhone() {
        // The counter is zero-padded to eight digits after the prefix; for example a counter value
        // of 42 gives "13900000042".
        return "139" + String.format("%08d", phones.incrementAndGet());
    }

    /** Signs a new user up by phone: the code is read from what the server "texted". */
    public static Api register(String name) throws Exception {
        String phone = newPhone();
        PritaTixService anonymous = as("");
        // Verification must come after sign-up, and only its result carries the id and access
        // token the new user needs.
        anonymous.signUp("86", phone);
        VerifyResult verified = anonymous.verify("86", phone, Host.smsCode(phone));
        Api user = new Api(verified.getId(), verified.getAccessToken(), phone);
        // The name is set through the new user's own service, so this has to follow construction;
        // the null parts of the update are left out.
        user.service.updateUser(null, null, new retrofit.mime.TypedString(name), null, null);
        return user;
    }

    /** Signs the app in as this user, as the confirmation-code screen does. */
    public Api signInApp() {
        // The phone is stored in the "+86 " form alongside the token, and the user id is stored
        // separately so the app sees this user as signed in.
        PritaTix.get(RuntimeEnvironment.getApplication()).setAccessToken("+86 " + phone, token);
        AppUtils.setUserId(RuntimeEnvironment.getApplication(), id);
        return this;
    }

    /** A real JPEG of a plain colour. */
    public static TypedFile jpeg(int rgb) throws Exception {
        // A 64x48 RGB image with every pixel set to the given colour.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, rgb);
        // Each call writes a new temp file, and the TypedFile sends it as image/jpeg.
        File file = File.createTempFile("photo", ".jpg");
        ImageIO.write(image, "jpg", file);
        return new TypedFile("image/jpeg", file);
    }
}
