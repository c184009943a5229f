package com.pritatix;

import android.accounts.Account;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;

import com.pritatix.db.MyDbHelper;
import com.pritatix.network.PritatixSpiceService;
import com.pritatix.sync.ContactSyncService;
import com.pritatix.sync.EventSyncService;
import com.pritatix.utils.FlyoutManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.jpush.android.api.JPushInterface;
import server.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the system's part for the app under Robolectric, as Android would on a phone: serves
 * PritatixSpiceService's binder to RoboSpice, runs the sync adapters and services the app asked
 * for, and delivers pushes. It also starts the stand-in API server and points the app at it.
 */
public final class Host {

    private static ApiServer server;
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    private Host() {
    }

    /** Starts the stand-in server once, points the app at it and serves the spice service. */
    public static synchronized void start() throws Exception {
        if (server == null) {
            System.setOut(new PrintStream(new TeeStream(System.out, printed), true));
            server = ApiServer.start(0);
            System.setProperty("pritatix.api_url", "http://127.0.0.1:" + server.port());
        }
        // Each test is a new process on a phone: no listener or singleton of the last one is left.
        for (Class<?> c : new Class<?>[]{de.greenrobot.event.EventBus.class, FlyoutManager.class, MyDbHelper.class,
                Class.forName("de.keyboardsurfer.android.widget.crouton.Manager")}) {
            for (java.lang.reflect.Field field : c.getDeclaredFields()) {
                if (field.getType() == c && java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        Service spice = Robolectric.setupService(PritatixSpiceService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PritatixSpiceService.class), spice.onBind(new Intent(app, PritatixSpiceService.class)));
    }

    public static String serverUrl() {
        return "http://127.0.0.1:" + server.port();
    }

    /** The last code the server "texted" to the given phone number, read from what it printed. */
    public static String smsCode(String phone) {
        Matcher m = Pattern.compile("SMS to \\S* ?" + phone + ": Your PritaTix code is (\\d{4})").matcher(printed.toString());
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    /** What the server printed so far contains this text. */
    public static boolean printed(String text) {
        return printed.toString().contains(text);
    }

    /** Delivers a push as JPush does (a broadcast under the app's JPush permission), then runs what it started. */
    public static void push(String json) throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED)
                .addCategory("com.pritatix").putExtra(JPushInterface.EXTRA_EXTRA, json), "com.pritatix.permission.JPUSH_MESSAGE");
        runRequested();
    }

    /**
     * Sends a broadcast as the system does. Robolectric's own delivery ignores the data types of
     * manifest filters, so the receivers the package manager resolves for it (type included) get it
     * by name.
     */
    public static void broadcast(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        Intent typed = new Intent(intent).setDataAndType(intent.getData(), intent.resolveType(app));
        for (android.content.pm.ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(typed, 0)) {
            app.sendBroadcast(new Intent(typed).setClassName(app, receiver.activityInfo.name));
        }
        idle();
    }

    /** Runs every sync and service the app has asked the system for, until none is left. */
    public static void runRequested() throws Exception {
        boolean ran = true;
        while (ran) {
            idle();
            ran = runServices() | runSyncs();
        }
    }

    private static boolean runSyncs() throws Exception {
        Account account = PritaTix.get(RuntimeEnvironment.getApplication()).getAccount();
        if (account == null) {
            return false;
        }
        boolean ran = false;
        for (String authority : new String[]{"com.pritatix", ContactsContract.AUTHORITY}) {
            ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority, true);
            if (status.syncRequests > 0) {
                status.syncRequests = 0;
                sync("com.pritatix".equals(authority) ? EventSyncService.class : ContactSyncService.class, authority, account);
                ran = true;
            }
        }
        return ran;
    }

    private static void sync(Class<? extends Service> serviceClass, String authority, Account account) throws Exception {
        // Each test is a new process on a phone: the adapter a service keeps for the process goes.
        for (java.lang.reflect.Field field : serviceClass.getDeclaredFields()) {
            if (android.content.AbstractThreadedSyncAdapter.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        Service service = Robolectric.setupService(serviceClass);
        IBinder binder = service.onBind(new Intent("android.content.SyncAdapter"));
        final CountDownLatch done = new CountDownLatch(1);
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
            public void sendHeartbeat() {
            }

            public void onFinished(SyncResult result) {
                done.countDown();
            }
        }, authority, account, new Bundle());
        ShadowBinder.reset();
        waitFor(() -> done.await(10, TimeUnit.MILLISECONDS));
    }

    private static boolean runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        boolean ran = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (cls == PritatixSpiceService.class) {
                continue;
            }
            Service service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, 1).get();
            if (service instanceof IntentService) {
                waitFor(() -> shadowOf(service).isStoppedBySelf());
            }
            ran = true;
        }
        return ran;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds (twenty seconds at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(5);
        }
        idle();
    }

    private static final class TeeStream extends java.io.OutputStream {
        private final java.io.OutputStream a, b;

        TeeStream(java.io.OutputStream a, java.io.OutputStream b) {
            this.a = a;
            this.b = b;
        }

        public synchronized void write(int c) throws java.io.IOException {
            a.write(c);
            b.write(c);
        }

        public synchronized void write(byte[] buf, int off, int len) throws java.io.IOException {
            a.write(buf, off, len);
            b.write(buf, off, len);
        }
    }
}
