package com.cyvaren.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import com.cyvaren.android.activities.MainActivity;
import com.cyvaren.android.activities.SplashActivity;
import com.cyvaren.android.data.UserService;
import com.cyvaren.android.entities.CyvarenComment;
import com.cyvaren.android.entities.CyvarenMessage;
import com.cyvaren.android.entities.CyvarenMessageUser;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.utils.CyvarenPrefs;
import com.cyvaren.android.utils.GraphicsUtils;
import com.cyvaren.android.utils.Utils;
import com.cyvaren.android.views.MaskDrawView;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseTestHooks;
import com.parse.ParseUser;
import com.parse.http.ParseHttpRequest;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Base of the tests: they run the app under Robolectric against the parse-server stand-in, which
 * must be running on 127.0.0.1:1337 (stubs/parse-server/start.sh). Parse answers on background
 * threads and posts its callbacks to the main looper, so waiting means idling that looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    public static final String PASSWORD = "secret12";

    @After
    public void resetStatics() {
        // Lets requests and their callbacks still on their way land now rather than in the next test.
        waitUntil("Parse requests to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return settled();
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        ParseTestHooks.reset();
        ReflectionHelpers.setStaticField(Utils.class, "mAlert", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "friendsView", null);
        MainActivity.refreshOnResumed = true;
        CyvarenApp.mIsInMaintenanceMode = 0;
        CyvarenApp.mLowestVersionSupported = "0";
        CyvarenApp.mBaseContactsWithUsersNew = null;
        CyvarenApp.mBaseContactsWithRelatedUsers = new java.util.ArrayList<>();
        CyvarenApp.mBaseContactsWithUsers = new java.util.ArrayList<>();
        CyvarenApp.mBaseContactsWithUsersWithNoRelatedUsers = new java.util.ArrayList<>();
        com.cyvaren.android.mainviews.FriendsView.mFriendsList = null;
        ReflectionHelpers.setStaticField(com.cyvaren.android.activities.CameraActivity.class, "flashKind", 2);
        org.robolectric.shadows.ShadowCamera.clearCameraInfo();
    }

    /** Idles the main looper until the condition holds, failing after timeoutMs. */
    public static void waitUntil(String what, long timeoutMs, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    public static void waitUntil(String what, Callable<Boolean> condition) {
        waitUntil(what, 60000, condition);
    }

    /**
     * True when nothing the app started off the main thread is on its way: no Parse request, no
     * Parse continuation (bolts' background pool), no AsyncTask, and nothing due on the main looper.
     */
    public static boolean settled() {
        return ParseTestHooks.networkIdle() && idle(bolts.Task.BACKGROUND_EXECUTOR) && idle(AsyncTask.THREAD_POOL_EXECUTOR)
                && shadowOf(Looper.getMainLooper()).isIdle();
    }

    /**
     * Like waitUntil, for screens that load more than once: the condition must hold, with nothing
     * on its way (settled), on three checks in a row.
     */
    public static void waitUntilSettled(String what, final Callable<Boolean> condition) {
        final int[] quietChecks = new int[1];
        waitUntil(what, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                quietChecks[0] = settled() && condition.call() ? quietChecks[0] + 1 : 0;
                return quietChecks[0] >= 3;
            }
        });
    }

    private static boolean idle(Executor executor) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    /** A content provider of the host's that answers only what a test overrides: no rows, no writes. */
    public abstract static class HostProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The server can't be reached from here on: requests go to a closed port. */
    public static void goOffline() throws Exception {
        final int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ParseTestHooks.intercept(chain -> chain.proceed(new ParseHttpRequest.Builder(chain.getRequest())
                .setUrl(chain.getRequest().getUrl().replace(":1337/", ":" + closedPort + "/")).build()));
    }

    public static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }

    /** Waits for the activity to start another one, and returns that intent. */
    public static Intent nextStarted(final Activity from) {
        final Intent[] next = new Intent[1];
        waitUntil("an activity started from " + from.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(from).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Opens the activity that the given one started, checking its class. */
    public static <T extends Activity> T openNext(Activity from, Class<T> expected) {
        Intent intent = nextStarted(from);
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + expected.getSimpleName() + " but " + intent.getComponent().getClassName() + " was started");
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /**
     * Registers a user through the app's data layer, as sign-up does, and logs it out again. A
     * non-null phone makes the user verified with dial code +1.
     */
    public static CyvarenUser registerUser(String username, String firstName, String phone) {
        final CyvarenUser user = new CyvarenUser(username, firstName, "", PASSWORD, username.toLowerCase() + "@example.com",
                phone, phone == null ? null : "+1", new java.util.Date(), null, null);
        final String[] result = new String[2];
        UserService.registerUser(user, new Interfaces.IstringReceived() {
            @Override
            public void onStringReceived(String s, String errorMsg) {
                result[0] = s;
                result[1] = errorMsg == null ? "" : errorMsg;
            }
        });
        waitUntil("sign-up of " + username, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[1] != null;
            }
        });
        assertNotNull("sign-up failed: " + result[1], result[0]);
        ParseUser.logOut();
        return user;
    }

    /**
     * Signs in as the sender and sends a photo with masks {kind, value, peekview seconds} to the
     * receivers, as SendMessageProgressBarView does (the Message, whose constructor uploads its
     * pictures and builds its triggers, one MessageUsers row per receiver and the optional comment
     * in one saveAll), then signs out. It waits for the uploads first: Parse 1.13's saveAll can
     * fail ("relation to a cycle") when an upload ends during the save. Returns the MessageUsers
     * rows, in the receivers' order.
     */
    public static List<ParseObject> send(CyvarenUser sender, String names, String comment, int[][] masks,
                                         CyvarenUser... receivers) throws Exception {
        CyvarenUser me = (CyvarenUser) ParseUser.logIn(sender.getUsername(), PASSWORD);
        Context context = RuntimeEnvironment.getApplication();
        List<MaskDrawView> maskViews = new ArrayList<MaskDrawView>();
        for (int[] mask : masks) {
            Bitmap drawing = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
            drawing.eraseColor(Color.RED);
            MaskDrawView view = new MaskDrawView(context, drawing);
            view.setMaskKind(mask[0]);
            view.mTriggerValue = mask[1];
            view.setPeekview(mask[2]);
            maskViews.add(view);
        }
        Bitmap photo = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        final CyvarenMessage message = new CyvarenMessage(context, maskViews, GraphicsUtils.getImageUri(context, photo), names,
                0, false, false, new Interfaces.ItaskProgress() {
                    @Override
                    public void onTaskProgress(int progress, ParseException e) {
                    }
                });
        waitUntil("the pictures uploaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String key : message.keySet()) {
                    if (message.get(key) instanceof ParseFile && ((ParseFile) message.get(key)).isDirty()) {
                        return false;
                    }
                }
                return true;
            }
        });
        List<ParseObject> rows = new ArrayList<ParseObject>();
        for (CyvarenUser receiver : receivers) {
            rows.add(new CyvarenMessageUser(message, me, receiver, null, null));
        }
        List<ParseObject> all = new ArrayList<ParseObject>(rows);
        if (comment != null) {
            all.add(UserService.createNewComment(new CyvarenComment(message, me, comment)));
        }
        ParseObject.saveAll(all);
        ParseUser.logOut();
        return rows;
    }

    /** Starts the app from SplashActivity with saved credentials and returns the MainActivity it opens. */
    public static MainActivity startSignedIn(String username) {
        CyvarenPrefs.setUsername(RuntimeEnvironment.getApplication(), username);
        CyvarenPrefs.setPassword(RuntimeEnvironment.getApplication(), PASSWORD);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MainActivity main = openNext(splash, MainActivity.class);
        assertNull(shadowOf(main).getNextStartedActivity());
        return main;
    }
}
