/*
 * Runs the app under Robolectric as a user would, against a MessengerServer started for each test.
 * server() builds that server, adds three users, registers every route set and makes the JVM trust
 * only its certificate and host. launch, launchToLogin and loginToHome move from screen to screen,
 * and each hop goes through next, which turns the app's queued start intents into built and
 * resumed activities. idle and idleUntil run the paused main looper in step with wall-clock time
 * and call runServices, so the services the app starts are created, bound and given their
 * commands. The built activities, the running services and the unconsumed start intents live in
 * static collections that closeApp, stop and tearDown empty.
 */
package com.miraria.globalmessenger.testing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.android_permission.PermissionSplashScreenActivity;
import com.miraria.globalmessenger.android_permission.PersonalSplashScreenActivity;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.ui.screen.messenger.ChatActivity;
import com.miraria.globalmessenger.ui.screen.messenger.HomeActivity;
import com.miraria.globalmessenger.ui.screen.messenger.LoginActivity;
import com.miraria.globalmessenger.ui.screen.messenger.SplashActivity;
import com.miraria.globalmessenger.util.SessionUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import stub.server.CallsRoutes;
import stub.server.Fire119Routes;
import stub.server.GroupwareRoutes;
import stub.server.HomeRoutes;
import stub.server.ProtocolRoutes;
import stub.server.ChatRoutes;
import stub.server.MessengerServer;
import stub.server.SettingsRoutes;

/**
 * Drives the app from its start against the server stand-in, as a user would: the launcher
 * splash, the personal notice, the permission screen, the login screen, home. Robolectric runs in
 * PAUSED looper mode, so {@link #idle} runs the main looper (its clock following real time) while
 * the app's background threads and socket reader work, and runs the services the app starts.
 * The stand-in and the services belong to the current test (a new Application means a new test):
 * they are replaced on the first use in each test, and {@link #tearDown} stops them.
 */
public final class AppDriver {
    public static final String ALICE = "alice";
    public static final String ALICE_PASSWORD = "alice-pw1";
    public static final String ALICE_KEY = "U1001";
    public static final String BOB = "bob";
    public static final String BOB_PASSWORD = "bob-pw2";
    public static final String BOB_KEY = "U1002";
    public static final String CAROL = "carol";
    public static final String CAROL_PASSWORD = "carol-pw3";
    public static final String CAROL_KEY = "U1003";
    public static final String DEPARTMENT = "Sales";
    public static final String PUSH_TOKEN = "stub-push-token";
    /**
     * Lets loginToHome find a password from the user id alone; an id not in the map gives a null
     * password.
     */
    private static final Map<String, String> PASSWORDS = Map.of(ALICE, ALICE_PASSWORD, BOB, BOB_PASSWORD, CAROL, CAROL_PASSWORD);

    /**
     * server and serverApp are replaced together: server() rebuilds whenever the current
     * Application is not serverApp, which is how a new test is recognised.
     */
    private static MessengerServer server;
    private static Application serverApp;
    /**
     * Running services keyed by class name, in start order; runServices fills it, stopService and
     * the teardown methods empty it, and reportServices publishes its keys.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Keyed by identity, so each built activity instance finds its own controller whatever its
     * equals does; launch and next add entries, closeApp and stop clear them.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> activities = new IdentityHashMap<>();

    private AppDriver() {
    }

    /** The stand-in of this test: started on first use, with alice, bob and carol and every part's routes. */
    public static MessengerServer server() {
        Application app = RuntimeEnvironment.getApplication();
        // When a server exists but belongs to an earlier Application, stop() first closes that
        // test's activities and services along with it.
        if (server == null || serverApp != app) {
            stop();
            // mvn test -Ddriver.log=true prints the app's log
            if (Boolean.getBoolean("driver.log")) ShadowLog.stream = System.out;
            // Android creates this provider of the manifest at process start; Robolectric only on use
            newProcessLifecycle();
            Robolectric.setupContentProvider(androidx.lifecycle.ProcessLifecycleOwnerInitializer.class,
                    app.getPackageName() + ".lifecycle-process");
            try {
                // server and serverApp are assigned only after users, routes and trust are all in
                // place, so a failure leaves them null (stop() already cleared them) and the next
                // call tries again.
                MessengerServer s = new MessengerServer().start();
                s.addUser(ALICE, ALICE_PASSWORD, ALICE_KEY, "Alice Kim").department = DEPARTMENT;
                s.addUser(BOB, BOB_PASSWORD, BOB_KEY, "Bob Lee").department = DEPARTMENT;
                s.addUser(CAROL, CAROL_PASSWORD, CAROL_KEY, "Carol Park").department = DEPARTMENT;
                GroupwareRoutes.register(s);
                Fire119Routes.register(s);
                ProtocolRoutes.register(s);
                ChatRoutes.register(s);
                HomeRoutes.register(s);
                CallsRoutes.register(s);
                SettingsRoutes.register(s);
                trust(s);
                server = s;
                serverApp = app;
            } catch (Exception e) {
                throw new IllegalStateException("stand-in did not start", e);
            }
        }
        return server;
    }

    /**
     * A new Application is a new process, but ProcessLifecycleOwner is a static singleton: its
     * counts of started and resumed screens (which a screen paused twice by a test leaves below
     * zero) start afresh, as in a new process, or the app would never be told it went to the background.
     */
    private static void newProcessLifecycle() {
        Object owner = androidx.lifecycle.ProcessLifecycleOwner.get();
        try {
            // The two int counters go to 0 and the two boolean flags to true, the state of an
            // owner that has started nothing.
            for (String f : new String[] {"mStartedCounter", "mResumedCounter", "mPauseSent", "mStopSent"}) {
                java.lang.reflect.Field field = owner.getClass().getDeclaredField(f);
                field.setAccessible(true);
                if (field.getType() == int.class) field.setInt(owner, 0);
                else field.setBoolean(owner, true);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The test JVM trusts the stand-in's self-signed certificate (and only it) for HTTPS. */
    private static void trust(MessengerServer s) throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) makes an empty key store, so the server's certificate is its only
        // trusted entry.
        ks.load(null, null);
        ks.setCertificateEntry("stub", s.getCertificate());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        // the app's own TLS contexts (SSLContext.init(null, null, null), as HttpHelper's) take Conscrypt's default trust, made once
        java.lang.reflect.Field trust = Class.forName("org.conscrypt.SSLParametersImpl").getDeclaredField("defaultX509TrustManager");
        trust.setAccessible(true);
        // Set on the static field so TLS contexts created later without their own trust managers
        // also accept only this certificate.
        trust.set(null, tmf.getTrustManagers()[0]);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        final String host = s.getDomain();
        // Accepts exactly the server's domain string; any other host name fails verification even
        // with a trusted certificate.
        HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> host.equals(hostname));
    }

    /**
     * The app goes away as when the user leaves it and the system stops it: every activity the
     * driver built is finished and destroyed and every service destroyed (its connection closes).
     * The stand-in and the app's stored data stay, for the next start.
     */
    public static void closeApp() {
        // Activities already destroyed, such as finishing screens that next destroyed, are skipped
        // so their controllers are not driven twice.
        for (Map.Entry<Activity, ActivityController<? extends Activity>> e : activities.entrySet()) {
            if (e.getKey().isDestroyed()) continue;
            e.getKey().finish();
            // finish() marks the screen as finishing; close() then runs the rest of its lifecycle
            // down to destroy.
            e.getValue().close();
        }
        activities.clear();
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        services.clear();
        // services is empty now, so the ActivityManager reports no running services.
        reportServices();
        // Start intents queued by the closing screens are drained and dropped, so the next launch
        // cannot pick them up.
        peekStarted();
        started.clear();
        // the app's process lifecycle reports the background 700 ms after the last screen stopped
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Lets the callbacks and network traffic set off by the background report settle.
        idle(500);
    }

    /**
     * The push service hands the app the pushes the stand-in sent to the user's device: each as
     * the RECEIVE broadcast with its data as extras.
     */
    public static int deliverPushes(String userKey) {
        Application app = RuntimeEnvironment.getApplication();
        // takePushes removes the pushes from the server, so a second call for the same key
        // delivers only newer ones; the count returned is 0 when there were none.
        List<MessengerServer.Push> pushes = server().takePushes(userKey);
        for (MessengerServer.Push p : pushes) {
            // setPackage keeps the broadcast to the app's own receivers.
            Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
            for (Map.Entry<String, String> e : p.data.entrySet()) intent.putExtra(e.getKey(), e.getValue());
            app.sendBroadcast(intent);
        }
        idle(300);
        return pushes.size();
    }

    /**
     * Stops the stand-in and the services the app started; the next test's Application is a new
     * process, with a new process lifecycle (no observer of this test's Application left in it).
     */
    public static void tearDown() {
        // The old activities and services are closed first; then the counters are reset and the
        // registry replaced for the next Application.
        stop();
        newProcessLifecycle();
        try {
            // A fresh LifecycleRegistry drops every observer this test's Application registered,
            // so none of them is called in the next test.
            java.lang.reflect.Field registry = androidx.lifecycle.ProcessLifecycleOwner.class.getDeclaredField("mRegistry");
            registry.setAccessible(true);
            registry.set(androidx.lifecycle.ProcessLifecycleOwner.get(),
                    new androidx.lifecycle.LifecycleRegistry(androidx.lifecycle.ProcessLifecycleOwner.get()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Shared by server() and tearDown(): each activity and service is closed on its own with
     * failures swallowed, so one failure cannot keep the rest, or the server, from stopping.
     */
    private static void stop() {
        for (Map.Entry<Activity, ActivityController<? extends Activity>> e : activities.entrySet()) {
            try {
                if (!e.getKey().isDestroyed()) e.getValue().close();
            } catch (RuntimeException ex) {
                // the test is over: a screen failing to close does not hide its result
            }
        }
        for (ServiceController<? extends Service> c : services.values()) {
            try {
                c.destroy();
            } catch (RuntimeException e) {
                // already gone with the test's Application
            }
        }
        services.clear();
        activities.clear();
        started.clear();
        if (server != null) {
            server.stop();
            server = null;
            serverApp = null;
        }
    }

    /**
     * Starts the app at its launcher and goes, as a user would, through the personal notice
     * (agree) and the permission screen (allow: the system grants) to the login screen.
     */
    public static LoginActivity launchToLogin() {
        server();
        Activity current = launch();
        // At most 6 steps, so screens that keep sending each other back end the loop and fail the
        // assertion below instead of hanging.
        for (int step = 0; step < 6 && !(current instanceof LoginActivity); step++) {
            if (current instanceof PersonalSplashScreenActivity) {
                // Agreeing must start a SplashActivity, which the next turn of the loop waits out.
                click(current, R.id.bt_next);
                current = next(current, SplashActivity.class);
            } else if (current instanceof PermissionSplashScreenActivity) {
                click(current, R.id.bt_next);
                ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
                assertNotNull("the permission screen asks the system", request);
                // Granting at the application level makes later permission checks by the app
                // succeed.
                shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                // A new int array is all zeros, which is PackageManager.PERMISSION_GRANTED, so the
                // screen is told every permission was granted.
                int[] granted = new int[request.requestedPermissions.length];
                current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                current = next(current, SplashActivity.class);
            } else if (current instanceof SplashActivity) {
                current = afterSplash((SplashActivity) current);
            } else {
                throw new AssertionError("start went to " + current);
            }
        }
        assertTrue("start ends on the login screen, not " + current, current instanceof LoginActivity);
        return (LoginActivity) current;
    }

    /** Starts the launcher SplashActivity, waits out the splash and returns the screen it opened. */
    public static Activity launch() {
        // The token is stored only when none is kept yet, so a token from an earlier launch in the
        // same test stays.
        server();
        // Firebase messaging (not in the build) would hand the app its push token at start; the
        // app keeps it where its FCM provider (ResultCheckTask) reads it.
        if (SessionUtil.getPushToken(RuntimeEnvironment.getApplication()).isEmpty()) {
            SessionUtil.setPushToken(RuntimeEnvironment.getApplication(), PUSH_TOKEN);
        }
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class));
        // Registered before setup(), so closeApp and stop can still close the splash if setup
        // throws.
        activities.put(c.get(), c);
        c.setup();
        return afterSplash(c.get());
    }

    private static Activity afterSplash(SplashActivity splash) {
        // Moves the looper clock one second at once, so a splash delay of up to 1000 ms runs out;
        // a longer one would leave next() without a started screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Activity.class accepts whatever screen the splash started last.
        return next(splash, Activity.class);
    }

    /** Logs in from the login screen with the user's id and password and returns the home screen. */
    public static HomeActivity loginToHome(String user) {
        LoginActivity login = launchToLogin();
        // The domain typed is the server's own, the only host name the installed verifier accepts.
        typeLogin(login, server().getDomain(), user, PASSWORDS.get(user));
        click(login, R.id.bt_login);
        // Waits up to 20 s of real time for a HomeActivity start; the message carries the latest
        // toast and the requests the server got, showing where login stopped.
        assertTrue("login reaches home; toast: " + ShadowToast.getTextOfLatestToast() + "; server got: "
                + server().getReceived(), idleUntil(() -> hasStarted(HomeActivity.class), 20000));
        return next(login, HomeActivity.class);
    }

    /** Types the server address, id and password into the login screen's fields. */
    public static void typeLogin(LoginActivity login, String domain, String id, String password) {
        ((EditText) login.findViewById(R.id.ed_domain)).setText(domain);
        ((EditText) login.findViewById(R.id.ed_id)).setText(id);
        ((EditText) login.findViewById(R.id.ed_password)).setText(password);
        idle(100);
    }

    /** Opens the room from home's room tab, as the user does: a tap on its row once it is listed. */
    public static ChatActivity openRoom(HomeActivity home, String roomKey) {
        // The room list fills asynchronously after the tab opens, hence the polling wait below.
        click(home, R.id.tab_chat);
        ListView rooms = home.findViewById(R.id.home_room_list);
        assertTrue("room " + roomKey + " listed", idleUntil(() -> roomRow(rooms, roomKey) >= 0, 20000));
        int row = roomRow(rooms, roomKey);
        // The row view comes from the adapter and is passed with its position and id, as a tap on
        // the list would pass them.
        rooms.performItemClick(rooms.getAdapter().getView(row, null, rooms), row, rooms.getItemIdAtPosition(row));
        return next(home, ChatActivity.class);
    }

    /**
     * Returns the first position holding a ChatRoom with this key; items of other types are
     * skipped, and -1 means none.
     */
    private static int roomRow(ListView rooms, String roomKey) {
        for (int i = 0; i < rooms.getCount(); i++) {
            Object item = rooms.getItemAtPosition(i);
            if (item instanceof ChatRoom && roomKey.equals(((ChatRoom) item).getRoomKey())) return i;
        }
        return -1;
    }

    /** Clicks a view of the activity. */
    public static void click(Activity activity, int viewId) {
        View v = activity.findViewById(viewId);
        // The resource entry name in the message tells which view was absent.
        assertNotNull("view " + activity.getResources().getResourceEntryName(viewId) + " on " + activity, v);
        // performClick returns false when no click listener ran, so a view with nothing attached
        // fails here.
        assertTrue(v.performClick());
        // Runs only what is queued now: no clock advance and no service handling, unlike idle().
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A finger on the middle of v as its window shows it: down and up at that place, sent to the
     * window's root, held past the long-press timeout for a long press; the view that gets it is
     * the one the screen shows there. A cell of a list is scrolled into view first, as a user
     * would, and v found again in the cell then shown at its place. Returns whether v was shown.
     */
    public static boolean touch(View v, boolean longPress) {
        View cell = v;
        while (cell.getParent() instanceof View && !(cell.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) cell = (View) cell.getParent();
        androidx.recyclerview.widget.RecyclerView list = cell.getParent() instanceof androidx.recyclerview.widget.RecyclerView ? (androidx.recyclerview.widget.RecyclerView) cell.getParent() : null;
        int position = list == null ? -1 : list.getChildAdapterPosition(cell);
        if (list != null) list.scrollToPosition(position);
        v.requestLayout();
        idle(100);
        // After scrolling the holder may be bound to another item view, so v is found again by id
        // in the current one; that lookup can give null, handled below.
        if (list != null && list.findViewHolderForAdapterPosition(position) != null) v = list.findViewHolderForAdapterPosition(position).itemView.findViewById(v.getId());
        if (v == null || !v.isShown()) return false;
        v.requestRectangleOnScreen(new android.graphics.Rect(0, 0, v.getWidth(), v.getHeight()), true);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Example: a 200 by 60 view whose top left is at (100, 400) in the window is touched at
        // (200, 430).
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // A long press holds for twice the long-press timeout so the view's delayed long-press
        // check fires before the up; a tap holds 50 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(longPress ? 2L * android.view.ViewConfiguration.getLongPressTimeout() : 50));
        // Both events carry the same down time, so the window takes them as one gesture.
        v.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(down, SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
        return true;
    }

    /**
     * Opens a screen's drawer at the end as a finger does: a swipe from the window's right edge to
     * its left, a step of 4 px at a time so the drawer follows it all the way.
     */
    public static void openDrawer(Activity activity) {
        View window = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        // Example: a 1080 px wide window gives x = 1079, 1075, down to 3, that is 270 events; the
        // first is DOWN and the last, with x below 4, is UP.
        for (int x = window.getWidth() - 1, i = 0; x >= 0; x -= 4, i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : x < 4 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            // Event times advance 16 ms per event, so the drag has a steady speed; every event is
            // at half the window's height.
            window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 16L * i, action, x, window.getHeight() / 2f, 0));
        }
        idle(300);
    }

    /** Whether the app has started an activity of this class that the driver has not built yet. */
    public static boolean hasStarted(Class<? extends Activity> cls) {
        // peekStarted keeps the intents it collects, so repeated checks and a later next() all see
        // them.
        for (Intent i : peekStarted()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return true;
        }
        return false;
    }

    /** The activities the app started and the driver has not built yet, oldest first. */
    private static List<Intent> peekStarted() {
        ShadowApplication sa = shadowOf((Application) RuntimeEnvironment.getApplication());
        Intent i;
        while ((i = sa.getNextStartedActivity()) != null) started.add(i);
        return started;
    }

    private static final List<Intent> started = new ArrayList<>();

    /**
     * Builds and resumes the activity of class cls (or a subclass) that the app started last (from
     * {@code from} or elsewhere); {@code from} is paused and stopped, and destroyed if finishing.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        peekStarted();
        Intent intent = null;
        // Searched newest first, so when several matching screens were started the last one wins.
        for (int i = started.size() - 1; i >= 0; i--) {
            Intent candidate = started.get(i);
            if (candidate.getComponent() == null) {
                // an implicit intent (e.g. the in-call screen's action) goes to the activity taking it
                android.content.pm.ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(candidate, 0);
                if (ri == null) continue;
                // The resolved intent gets an explicit component, so the rest of the method treats
                // it as any other.
                candidate.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
            }
            try {
                Class<?> c = Class.forName(candidate.getComponent().getClassName());
                if (cls.isAssignableFrom(c)) {
                    intent = candidate;
                    break;
                }
            } catch (ClassNotFoundException e) {
                // not an activity of the app
            }
        }
        // All pending intents are dropped, matched or not, so a screen started before this hop
        // cannot be picked by a later next().
        started.clear();
        assertNotNull(from + " started no " + cls.getSimpleName(), intent);
        Class<T> target;
        try {
            target = (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ActivityController<? extends Activity> fromController = from == null ? null : activities.get(from);
        // from is paused before the new screen is built and stopped after the new one is resumed,
        // the order in which Android replaces one activity with another.
        if (fromController != null && !from.isDestroyed()) fromController.pause();
        ActivityController<T> c = Robolectric.buildActivity(target, intent);
        activities.put(c.get(), c);
        c.setup();
        if (fromController != null && !from.isDestroyed()) {
            fromController.stop();
            // Only a screen that called finish() is destroyed and forgotten; others stay in
            // activities for closeApp or a test to close later.
            if (from.isFinishing()) {
                fromController.destroy();
                activities.remove(from);
            }
        }
        idle(200);
        return c.get();
    }

    /** The controller of an activity the driver built (to pause, stop, destroy or recreate it). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> controller(T activity) {
        // Null for an activity the driver did not build or has already removed.
        return (ActivityController<T>) activities.get(activity);
    }

    /**
     * Runs the main looper (its clock following real time), the services the app starts and
     * stops, and lets background threads and the socket reader work, until all is quiet for a
     * moment, at most ms milliseconds of real time.
     */
    /** The texts of the visible views under v, each in brackets. */
    public static String texts(View v) {
        // An invisible or gone view adds nothing, and neither do its children. Example: a visible
        // layout holding TextViews showing Hi and Bob gives [Hi][Bob]; buttons and edit fields are
        // TextViews too.
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.widget.TextView) sb.append('[').append(((android.widget.TextView) v).getText()).append(']');
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) sb.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** Idles until the activity's visible views show the text. */
    public static void waitForText(Activity a, String text) {
        // On failure the message lists every visible text, showing what the screen held instead.
        assertTrue("'" + text + "' on " + a.getClass().getSimpleName() + ": " + texts(a.getWindow().getDecorView()),
                AppDriver.idleUntil(() -> texts(a.getWindow().getDecorView()).contains(text), 20000));
    }

    public static void idle(long ms) {
        // Quiet means no new request at the server and an idle main looper for 300 ms of real time
        // in a row; any change restarts quietSince. So idle(100) always runs the full 100 ms,
        // while idle(500) may return after 300 quiet ms.
        final int[] lastReceived = {-1};
        final long[] quietSince = {System.currentTimeMillis()};
        idleUntil(() -> {
            // Reads the field, not server(), so idling never starts a server; with none the count
            // stays 0.
            int received = server == null ? 0 : server.getReceived().size();
            if (received != lastReceived[0] || !shadowOf(Looper.getMainLooper()).isIdle()) {
                lastReceived[0] = received;
                quietSince[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - quietSince[0] >= 300;
        }, ms);
    }

    /** Idles as {@link #idle} until the condition holds; returns whether it held within ms. */
    public static boolean idleUntil(BooleanSupplier condition, long ms) {
        // Each turn runs the queued looper tasks, starts or stops services and runs what they
        // posted, checks the condition, sleeps 20 ms, then moves the looper clock by the real time
        // that passed, so delayed tasks come due as on a device.
        long end = System.currentTimeMillis() + ms;
        long last = System.currentTimeMillis();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            looper.idle();
            if (runServices()) looper.idle();
            // Checked before the deadline, so a condition that already holds returns true even
            // with ms at 0.
            if (condition.getAsBoolean()) return true;
            long now = System.currentTimeMillis();
            if (now >= end) {
                // the app's clock has followed the whole wait when it ends
                looper.idleFor(Duration.ofMillis(now - last));
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is set again for the caller and the wait reports failure.
                Thread.currentThread().interrupt();
                return false;
            }
            // Example: when the sleep and the checks took 23 ms, the looper clock moves 23 ms and
            // last becomes now.
            long step = System.currentTimeMillis() - last;
            last = System.currentTimeMillis();
            looper.idleFor(Duration.ofMillis(step));
        }
    }

    /** Runs the services the app started or stopped since the last call; returns whether any. */
    private static boolean runServices() {
        ShadowApplication sa = shadowOf((Application) RuntimeEnvironment.getApplication());
        boolean any = false;
        Intent intent;
        // A service class is built, created and bound once; each further start of the same class
        // reuses that controller and only gets onStartCommand again.
        while ((intent = sa.getNextStartedService()) != null) {
            any = true;
            ComponentName cn = intent.getComponent();
            // An intent without a component is consumed but not run; it still counts as a change.
            if (cn == null) continue;
            ServiceController<? extends Service> c = services.get(cn.getClassName());
            if (c == null) {
                c = Robolectric.buildService(serviceClass(cn), intent).create();
                services.put(cn.getClassName(), c);
                // onBind is called directly and its binder registered, so the app's bindService
                // calls for this component receive it.
                IBinder binder = c.get().onBind(intent);
                shadowOf((Application) RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(cn, binder);
                // a bind to this service later gets its own binder, not the last started one's
                shadowOf((Application) RuntimeEnvironment.getApplication())
                        .setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cn), cn, binder);
            }
            // Flags are 0 and the start id comes from the uptime clock in ms, cast to int.
            c.withIntent(intent).startCommand(0, (int) SystemClock.uptimeMillis());
            // A service that called stopSelf during its command is destroyed and dropped at once.
            if (shadowOf(c.get()).isStoppedBySelf()) stopService(cn.getClassName());
        }
        while ((intent = sa.getNextStoppedService()) != null) {
            any = true;
            if (intent.getComponent() != null) stopService(intent.getComponent().getClassName());
        }
        // The ActivityManager's list is republished only when something changed.
        if (any) reportServices();
        return any;
    }

    /** The system reports the services the driver runs as running (ActivityManager.getRunningServices). */
    private static void reportServices() {
        // The list is rebuilt from the service names, so the reported services match services
        // exactly; each entry carries only its component name.
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(RuntimeEnvironment.getApplication(), name);
            running.add(info);
        }
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    private static void stopService(String name) {
        // Removing before destroying makes a second stop of the same name do nothing.
        ServiceController<? extends Service> c = services.remove(name);
        if (c != null) c.destroy();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(ComponentName cn) {
        try {
            // A class name not on the classpath fails the test with an AssertionError.
            return (Class<? extends Service>) Class.forName(cn.getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The running instance of a service the app started, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        // Looked up by the exact class name, the key runServices stores, so a subclass's name or a
        // stopped service gives null.
        ServiceController<? extends Service> c = services.get(cls.getName());
        return c == null ? null : (T) c.get();
    }
}
