/*
 * Tests the app's start path on Robolectric: the splash screen opens sign-up or main depending on
 * saved credentials, survives a revoked session, and stops behind an overlay when offline, in
 * maintenance or on an unsupported version. Network conditions are faked by putting interceptors
 * on the Parse REST client through ParseTestHooks.intercept, which rewrite request URLs or the
 * bodies of server responses. Helpers inherited from AppTest (unique, registerUser, startSignedIn,
 * openNext, waitUntil) drive the activities and wait for the asynchronous Parse work.
 */
package com.cyvaren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvaren.android.activities.MainActivity;
import com.cyvaren.android.activities.SplashActivity;
import com.cyvaren.android.mainviews.MessageView;
import com.cyvaren.android.signup.SignUpMainActivity;
import com.parse.ParseSession;
import com.parse.ParseTestHooks;
import com.parse.ParseUser;
import com.parse.http.ParseHttpRequest;
import com.parse.http.ParseHttpResponse;
import com.parse.http.ParseNetworkInterceptor;

import bolts.Task;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;

public class StartTest extends AppTest {

    @Test
    public void withoutSavedCredentialsOpensSignUp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // No user is registered or logged in by this test, unlike the next one.
        openNext(splash, SignUpMainActivity.class);
    }

    @Test
    public void withSavedCredentialsSignsInAndOpensMain() {
        String name = unique("start");
        registerUser(name, "Start", null);
        MainActivity main = startSignedIn(name);
        // The tabs are built once getServerTime answers; the messages tab is shown first.
        final ViewGroup container = (ViewGroup) main.findViewById(R.id.main_activity_layout_container);
        waitUntil("the messages tab", () -> container.getChildCount() > 0 && container.getChildAt(0) instanceof MessageView);
        // The test takes the tag "on" on the messages button as the sign of the selected tab.
        assertEquals("on", main.findViewById(R.id.activity_main_messages_btn).getTag());
    }

    @Test
    public void revokedSessionIsDroppedAndSavedCredentialsSignInAgain() throws Exception {
        String name = unique("revoked");
        registerUser(name, "Revoked", null);
        ParseUser.logIn(name, PASSWORD);
        // The server ends the session (as a password reset does); the app still holds its token.
        Task<ParseSession> session = ParseSession.getCurrentSessionInBackground();
        // Blocks until the session is fetched; before completion getResult would give null.
        session.waitForCompletion();
        // Deleting the session on the server leaves the app's stored token invalid, so
        // startSignedIn must get past a rejected token to reach main.
        session.getResult().delete();
        startSignedIn(name);
    }

    @Test
    public void offlineShowsConnectionOverlayAndGoesOnWhenBack() throws IOException {
        // The device is offline and the server can't be reached (requests go to a closed port).
        final int closedPort;
        // Port 0 lets the system pick a free port; closing the socket right away leaves nothing
        // listening there, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Atomic because the interceptor runs on Parse's network threads while the test thread
        // flips it.
        final AtomicBoolean offline = new AtomicBoolean(true);
        ParseTestHooks.intercept(chain -> {
            ParseHttpRequest request = chain.getRequest();
            if (offline.get()) {
                request = new ParseHttpRequest.Builder(request).setUrl(request.getUrl().replace(":1337/", ":" + closedPort + "/")).build();
            }
            return chain.proceed(request);
        });
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // The app's connectivity check reads this mobile network state, so the device looks
        // offline.
        shadowOf(mobile).setConnectionStatus(NetworkInfo.State.DISCONNECTED);

        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil("the connection overlay", () -> overlay(splash, "CheckConnectionFragment") != null);
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Back online: the overlay sees it on its next check and the start goes on.
        offline.set(false);
        shadowOf(mobile).setConnectionStatus(NetworkInfo.State.CONNECTED);
        // Runs main-thread work posted for the next 5 seconds, which includes the overlay's
        // delayed recheck.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        openNext(splash, SignUpMainActivity.class);
        // The overlay fragment is gone once the start has moved on.
        assertNull(overlay(splash, "CheckConnectionFragment"));
    }

    @Test
    public void maintenanceShowsValidityOverlayInsteadOfGoingOn() {
        // Rows with variablesType 3 get value 1, which the test expects to switch maintenance on.
        ParseTestHooks.intercept(variable(3, "value", 1));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View shown = validityOverlay(splash);
        assertEquals(splash.getString(R.string.message_app_in_maintnance), ((TextView) shown.findViewById(R.id.error_message_textView)).getText().toString());
        // The store button stays hidden for maintenance; only the close button is offered.
        assertEquals(View.GONE, shown.findViewById(R.id.upgrade_from_play_store).getVisibility());
        shown.findViewById(R.id.close_app_btn).performClick();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void versionBelowLowestSupportedShowsUpgradeInsteadOfGoingOn() {
        // Sets the lowest supported version string to "999" in rows of variablesType 4, above the
        // app's version.
        ParseTestHooks.intercept(variable(4, "strValue", "999"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View shown = validityOverlay(splash);
        assertEquals(splash.getString(R.string.message_not_supported_app_version), ((TextView) shown.findViewById(R.id.error_message_textView)).getText().toString());
        shown.findViewById(R.id.upgrade_from_play_store).performClick();
        // Returns the intent the store button started; null here would mean no activity was
        // started.
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(CyvarenApp.CYVAREN_DOWNLOAD_LINK, store.getDataString());
        assertTrue(splash.isFinishing());
    }

    private static Fragment overlay(SplashActivity splash, String tag) {
        return splash.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Waits for the validity overlay, checks that the start went no further, and returns its view. */
    private static View validityOverlay(final SplashActivity splash) {
        // The fragment can be found before its view exists, so both are checked on each poll.
        waitUntil("the validity overlay", () -> overlay(splash, "CheckValidityFragment") != null && overlay(splash, "CheckValidityFragment").getView() != null);
        assertNull(shadowOf(splash).getNextStartedActivity());
        return overlay(splash, "CheckValidityFragment").getView();
    }

    /** Serves the server's VariablesAndroid rows with one field of one variablesType changed. */
    private static ParseNetworkInterceptor variable(final int type, final String field, final Object value) {
        return chain -> {
            // The real request is always sent; every response other than VariablesAndroid passes
            // through unchanged.
            ParseHttpResponse response = chain.proceed(chain.getRequest());
            if (!chain.getRequest().getUrl().contains("/classes/VariablesAndroid")) {
                return response;
            }
            try {
                // The "\A" delimiter makes the whole stream one token, so the body is read in one
                // call.
                JSONObject body = new JSONObject(new Scanner(response.getContent(), "UTF-8").useDelimiter("\\A").next());
                JSONArray rows = body.getJSONArray("results");
                for (int i = 0; i < rows.length(); i++) {
                    // A row without variablesType makes getInt throw, which ends as the
                    // IOException below.
                    if (rows.getJSONObject(i).getInt("variablesType") == type) {
                        rows.getJSONObject(i).put(field, value);
                    }
                }
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                // The total size is set from the new bytes because the edited body can differ in
                // length from the original.
                return new ParseHttpResponse.Builder(response).setContent(new ByteArrayInputStream(bytes)).setTotalSize(bytes.length).build();
            } catch (JSONException e) {
                // Wrapped because the lambda may throw only IOException, as the interceptor's
                // method declares.
                throw new IOException(e);
            }
        };
    }
}
