/*
 * Drives the settings tab of MainActivity under Robolectric; each test starts from a freshly
 * registered user opened through openSettings. openSettings signs in, waits until the tab buttons
 * have listeners, opens settings and waits for the list adapter. Rows are found by their title
 * with row, which scrolls the ListView position by position because only visible rows exist as
 * child views; switchOf reads the toggle inside a row. Server state is checked by refetching
 * inside waitUntil because saves run in the background. idle advances the main looper in 50 ms
 * steps so posted UI work and view transitions run before views are looked up.
 */
package com.cyvaren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.cyvaren.android.activities.CameraActivity;
import com.cyvaren.android.activities.ImageCroppingActivity;
import com.cyvaren.android.activities.MainActivity;
import com.cyvaren.android.activities.SplashActivity;
import com.cyvaren.android.data.UserService;
import com.cyvaren.android.entities.CyvarenFriendship;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.signup.PhoneVerificationOne;
import com.cyvaren.android.signup.SignUpMainActivity;
import com.cyvaren.android.subclassesenums.FriendshipStatus;
import com.cyvaren.android.utils.CyvarenPrefs;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * registerUser, startSignedIn, openNext, unique, waitUntil and PASSWORD come from AppTest. The
 * static helpers at the end can be called from other tests in this package.
 */
public class SettingsTest extends AppTest {

    // --- the jobs, each from the app's start ---

    @Test
    public void listUnderHeaderAndSwitchesSavedWhenTabIsLeft() throws Exception {
        // Each test uses a new name from unique, so rows saved by one test never match another
        // test's queries.
        String name = unique("set");
        registerUser(name, "Settie", null);
        ParseUser.logIn(name, PASSWORD);
        // A 40x40 picture: columns 0-19 black, 20-39 white, giving a hard edge between x = 19 and
        // x = 20 for a blur to soften.
        Bitmap halves = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.BLACK);
        for (int x = 20; x < 40; x++) {
            for (int y = 0; y < 40; y++) {
                halves.setPixel(x, y, Color.WHITE);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG keeps the pixels exact, so any softening seen later comes from the app, not from the
        // file format.
        halves.compress(Bitmap.CompressFormat.PNG, 100, png);
        ParseUser.getCurrentUser().put("profilePic", new ParseFile("profilePic.png", png.toByteArray()));
        ParseUser.getCurrentUser().save();
        // Logs out so openSettings starts the app and signs in from scratch.
        ParseUser.logOut();
        final MainActivity main = openSettings(name);
        assertEquals("Settie", ((TextView) main.findViewById(R.id.settings_view_name_tv)).getText().toString().trim());
        waitUntil("the picture in the header", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) main.findViewById(R.id.settings_view_bg_img)).getDrawable() instanceof BitmapDrawable;
            }
        });
        Bitmap bg = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.settings_view_bg_img)).getDrawable()).getBitmap();
        // Pixel (19,20) lies in the last black column of the source; its red would be 0 unblurred.
        // A value strictly between 0 and 255 means white from the right half was mixed in.
        int edge = Color.red(bg.getPixel(19, 20));
        assertTrue("blurred edge " + edge, edge > 0 && edge < 255);
        // The front picture keeps the stored file's 40-pixel width.
        assertEquals(40, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.settings_view_profile_img)).getDrawable()).getBitmap().getWidth());
        // row fails the test if any title in the settings_menu array has no row in the list.
        for (String title : main.getResources().getStringArray(R.array.settings_menu)) {
            row(main, title);
        }
        // The tab is expected to have created a PushPrefs row with all four flags true; pushPrefs
        // polls until a row for the current user exists.
        final ParseObject prefs = pushPrefs();
        assertTrue(prefs.getBoolean("getComments") && prefs.getBoolean("getFriendReqs")
                && prefs.getBoolean("getMessages") && prefs.getBoolean("autoApproveFriends"));
        int[] switches = {R.string.comments_notification, R.string.friends_req_notification,
                R.string.message_notification, R.string.auto_accept_friend_request};
        // Each click flips its switch at once in the UI; the server copy is checked only after the
        // tab is left.
        for (int title : switches) {
            assertTrue(switchOf(main, title).isChecked());
            row(main, main.getString(title)).performClick();
            assertFalse(switchOf(main, title).isChecked());
        }
        // Leaving the tab for messages is what the test expects to save the prefs. The poll
        // refetches until all four flags read false.
        main.findViewById(R.id.activity_main_messages_btn).performClick();
        waitUntil("push prefs saved", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                prefs.fetch();
                return !prefs.getBoolean("getComments") && !prefs.getBoolean("getFriendReqs")
                        && !prefs.getBoolean("getMessages") && !prefs.getBoolean("autoApproveFriends");
            }
        });
    }

    @Test
    public void profilePhotoFromGalleryIsCroppedAndSaved() throws Exception {
        String name = unique("pic");
        registerUser(name, "Pic", null);
        MainActivity main = openSettings(name);
        main.findViewById(R.id.settings_view_profile_img).performClick();
        // The profile picture click starts a chooser for a result: its main intent is ACTION_PICK,
        // and the camera screen is offered as an extra initial intent.
        ShadowActivity.IntentForResult source = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(12321, source.requestCode);
        assertEquals(Intent.ACTION_PICK, ((Intent) source.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Parcelable[] others = source.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(CameraActivity.class.getName(), ((Intent) others[0]).getComponent().getClassName());

        // Hands back a gallery picture as if the user picked it. MainActivity then starts the crop
        // screen for a result.
        shadowOf(main).receiveResult(source.intent, Activity.RESULT_OK, new Intent().setData(picture()));
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(983, crop.requestCode);
        // Built from the exact intent MainActivity sent, so the cropping screen gets the same
        // picture uri.
        final ImageCroppingActivity cropping = Robolectric.buildActivity(ImageCroppingActivity.class, crop.intent).setup().get();
        // Waits until the picture is shown as a BitmapDrawable before Crop is pressed.
        waitUntil("the picture to crop", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) cropping.findViewById(R.id.activity_image_cropping_view)).getDrawable() instanceof BitmapDrawable;
            }
        });
        // withText searches the whole content view; a Button matches because it is a TextView.
        withText(cropping.findViewById(android.R.id.content), "Crop").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropping).getResultCode());
        // Returns the cropping result to MainActivity as if the system delivered it; the saved
        // profilePic is awaited below.
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropping).getResultIntent());

        // A separate copy of the user loaded from the server; fetch in the poll updates this copy,
        // not the signed-in user object.
        final ParseUser user = ParseUser.getQuery().get(ParseUser.getCurrentUser().getObjectId());
        waitUntil("profilePic saved", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                user.fetch();
                return user.getParseFile("profilePic") != null;
            }
        });
        Bitmap saved = BitmapFactory.decodeByteArray(user.getParseFile("profilePic").getData(), 0, user.getParseFile("profilePic").getData().length);
        // picture() made a 320-pixel-wide image, but the stored file must be 200 pixels wide.
        assertEquals(200, saved.getWidth());
        // the blurred copy behind (Robolectric's MediaStore.getBitmap gives a placeholder bitmap)
        assertTrue(((ImageView) main.findViewById(R.id.settings_view_bg_img)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void profileInfoSavesNameAndEmailOnBack() throws Exception {
        String name = unique("info");
        registerUser(name, "Old", null);
        MainActivity main = openSettings(name);
        row(main, main.getString(R.string.profile_info)).performClick();
        // Lets the switch to the profile info view run before its fields are looked up.
        idle(500);
        ((EditText) main.findViewById(R.id.item_profile_firstname_et)).setText("Newname");
        ((EditText) main.findViewById(R.id.item_profile_email_et)).setText(name + "@new.example");
        // Back closes the profile view, as the null lookup below shows, and the edited name must
        // then reach both the header and the server.
        main.onBackPressed();
        idle(500);
        assertNull(main.findViewById(R.id.item_profile_firstname_et));
        assertEquals("Newname", ((TextView) main.findViewById(R.id.settings_view_name_tv)).getText().toString().trim());
        final ParseUser user = ParseUser.getQuery().get(ParseUser.getCurrentUser().getObjectId());
        waitUntil("profile saved", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                user.fetch();
                return "Newname".equals(user.getString("firstName"));
            }
        });
        // Expected with the name lower-cased, so the saved address must be lower-case as well.
        assertEquals(name.toLowerCase() + "@new.example", user.getEmail());
    }

    @Test
    public void profileInfoPhoneFieldOpensVerification() {
        String name = unique("phone");
        registerUser(name, "Phone", null);
        MainActivity main = openSettings(name);
        row(main, main.getString(R.string.profile_info)).performClick();
        idle(500);
        EditText phone = (EditText) main.findViewById(R.id.item_profile_mobilenumber_et);
        // Giving the phone field focus, without a click, must start PhoneVerificationOne with both
        // fromProfileInfo and closeAfter set.
        phone.requestFocus();
        Intent verify = shadowOf(main).getNextStartedActivity();
        assertEquals(PhoneVerificationOne.class.getName(), verify.getComponent().getClassName());
        assertTrue(verify.getBooleanExtra("fromProfileInfo", false) && verify.getBooleanExtra("closeAfter", false));
        // back from verification without a number: the field stays empty
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // A marker value the resume's refresh is expected to overwrite. The wait below ends once
        // it changes, so that refresh finishes inside this test.
        CyvarenApp.mLowestVersionSupported = "0.0";
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertEquals("", phone.getText().toString());
        // lets the resume's refresh answer within this test
        waitUntil("the refresh on resume", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !"0.0".equals(CyvarenApp.mLowestVersionSupported);
            }
        });
    }

    @Test
    public void addMeSharesPictureOfTheCard() {
        String name = unique("addme");
        registerUser(name, "Add", null);
        MainActivity main = openSettings(name);
        row(main, main.getString(R.string.my_profile_id)).performClick();
        idle(500);
        // The add-me card shows the username as it was registered.
        assertEquals(name, ((TextView) main.findViewById(R.id.add_me_username_tv)).getText().toString());
        // Share writes a JPEG of the card to a file and offers it through a chooser; decoding that
        // file below proves it holds an image.
        main.findViewById(R.id.add_me_share_btn).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // decodeFile returns null for a missing or undecodable file, so a non-null result proves a
        // readable image.
        assertNotNull(BitmapFactory.decodeFile(stream.getPath()));
    }

    @Test
    public void blockedUsersListedAndUnblockAccepts() throws Exception {
        String blockedName = unique("blocked");
        registerUser(blockedName, "Blocky", null);
        String name = unique("blocker");
        registerUser(name, "Blocker", null);
        MainActivity main = openSettings(name);
        // Loads the other user by username; the blocker stays the current user.
        final CyvarenUser other = (CyvarenUser) ParseUser.getQuery().whereEqualTo("username", blockedName).getFirst();
        // The status is set to Blocked only inside addFriend's callback, after the friendship row
        // exists.
        UserService.addFriend(other, new Interfaces.IresultReceived() {
            @Override
            public void onResultReceived(boolean ok, String error) {
                UserService.updateFriendshipStatus((CyvarenUser) ParseUser.getCurrentUser(), other, FriendshipStatus.FriendshipStatusType.Blocked);
            }
        });
        // status gives the objectId of the friendship's statusRef, or an empty string while no row
        // exists, so polling before the save is harmless.
        waitUntil("the friendship blocked", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return status(other).equals("86tu6DwA0B");
            }
        });

        row(main, main.getString(R.string.blocked)).performClick();
        idle(500);
        final ListView list = (ListView) main.findViewById(R.id.view_blocked_friends_lv);
        waitUntil("the blocked list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getChildCount counts laid-out rows, so exactly 1 means the single blocked user
                // is shown.
                return list.getAdapter() != null && list.getChildCount() == 1;
            }
        });
        assertEquals(blockedName, ((TextView) list.getChildAt(0).findViewById(R.id.item_blocked_friend_username_tv)).getText().toString());
        // Unblock on the row must change the friendship to the status id awaited below.
        list.getChildAt(0).findViewById(R.id.item_blocked_friend_unblock_btn).performClick();
        waitUntil("the friendship accepted", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return status(other).equals("JERkpVsOlc");
            }
        });
        // A short idle lets the list drop the unblocked row before its count is checked.
        idle(100);
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void privacyPolicyAndTermsOpenTheirPages() {
        String name = unique("web");
        registerUser(name, "Web", null);
        MainActivity main = openSettings(name);
        row(main, main.getString(R.string.privacy_policy)).performClick();
        idle(500);
        // Robolectric's WebView shadow records the last URL passed to it instead of loading the
        // page.
        assertEquals("http://www.sample-site.example/privacy", shadowOf((WebView) main.findViewById(R.id.settings_webview)).getLastLoadedUrl());
        assertEquals(main.getString(R.string.privacy_policy), ((TextView) main.findViewById(R.id.settings_webview_title_tv)).getText().toString());
        // The back arrow must remove the web view and show the bottom menu again.
        main.findViewById(R.id.settings_webview_back_arrow).performClick();
        idle(500);
        assertNull(main.findViewById(R.id.settings_webview));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_bottom_menu).getVisibility());
        // The second page is opened from the settings list, which shows the list is back after the
        // first page closes.
        row(main, main.getString(R.string.terms_of_use)).performClick();
        idle(500);
        assertEquals("http://www.sample-site.example/terms", shadowOf((WebView) main.findViewById(R.id.settings_webview)).getLastLoadedUrl());
    }

    @Test
    public void aboutShowsTheVersionName() throws Exception {
        String name = unique("about");
        registerUser(name, "About", null);
        MainActivity main = openSettings(name);
        row(main, main.getString(R.string.about_this_version)).performClick();
        idle(500);
        // The version comes from the package manager, so the check follows whatever the build
        // sets.
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        assertNotNull(version);
        // Expected text is CYVAREN, a newline, then V and the version; for version 1.2 that is
        // CYVAREN then V1.2.
        assertEquals("CYVAREN\nV" + version, ((TextView) main.findViewById(R.id.app_version_name_tv)).getText().toString());
    }

    @Test
    public void reportAProblemOpensAnEmail() {
        String name = unique("report");
        registerUser(name, "Report", null);
        MainActivity main = openSettings(name);
        row(main, main.getString(R.string.report_a_problem)).performClick();
        // Report a problem starts a chooser around an ACTION_SEND mail intent; its first recipient
        // is checked.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("report@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void logOutAfterConfirmSignsOutAndOpensSplash() {
        String name = unique("logout");
        registerUser(name, "Logout", null);
        MainActivity main = openSettings(name);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // A posted notification that logging out must clear.
        notifications.notify(7, new Notification());
        // Before log out the installation is linked to the user; afterwards that link must be
        // gone.
        assertNotNull(ParseInstallation.getCurrentInstallation().get("user"));
        row(main, main.getString(R.string.log_out)).performClick();
        // Runs the main looper so the confirmation dialog shows; the user stays signed in until a
        // button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ParseUser.getCurrentUser());
        // dialog_btn_1 confirms log out; logOutCancelledKeepsTheUser presses dialog_btn_2 to
        // cancel.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_1).performClick();
        assertNull(ParseUser.getCurrentUser());
        // The password saved in CyvarenPrefs must be removed too.
        assertNull(CyvarenPrefs.getPassword(main));
        assertNull(ParseInstallation.getCurrentInstallation().get("user"));
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(main.isFinishing());
        // openNext follows the started activity: MainActivity goes to SplashActivity, which with
        // no signed-in user goes on to SignUpMainActivity.
        SplashActivity splash = openNext(main, SplashActivity.class);
        openNext(splash, SignUpMainActivity.class);
    }

    // --- the rules and branches they rest on ---

    @Test
    public void storedPushPrefsAreShownAndNotCreatedAgain() throws Exception {
        String name = unique("stored");
        registerUser(name, "Stored", null);
        ParseUser.logIn(name, PASSWORD);
        // A PushPrefs row saved before the app opens, with getMessages false. The switches must
        // reflect this row, not the defaults.
        ParseObject stored = ParseObject.create("PushPrefs");
        stored.put("userRef", ParseUser.getCurrentUser());
        stored.put("getComments", true);
        stored.put("getFriendReqs", true);
        stored.put("getMessages", false);
        stored.put("autoApproveFriends", true);
        stored.save();
        ParseUser.logOut();
        MainActivity main = openSettings(name);
        assertFalse(switchOf(main, R.string.message_notification).isChecked());
        assertTrue(switchOf(main, R.string.comments_notification).isChecked());
        // Exactly one row afterwards: opening the tab did not create a second one.
        assertEquals(1, ParseQuery.getQuery("PushPrefs").whereEqualTo("userRef", ParseUser.getCurrentUser()).count());
    }

    @Test
    public void invalidEmailKeepsTheOldOne() throws Exception {
        String name = unique("badmail");
        registerUser(name, "Bad", null);
        MainActivity main = openSettings(name);
        row(main, main.getString(R.string.profile_info)).performClick();
        idle(500);
        ((EditText) main.findViewById(R.id.item_profile_firstname_et)).setText("Renamed");
        ((EditText) main.findViewById(R.id.item_profile_email_et)).setText("not an email");
        main.findViewById(R.id.item_profile_back_arrow).performClick();
        idle(500);
        final ParseUser user = ParseUser.getQuery().get(ParseUser.getCurrentUser().getObjectId());
        waitUntil("profile saved", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                user.fetch();
                return "Renamed".equals(user.getString("firstName"));
            }
        });
        // The address the user was registered with stays in place.
        assertEquals(name.toLowerCase() + "@example.com", user.getEmail());
    }

    @Test
    public void logOutCancelledKeepsTheUser() {
        String name = unique("stay");
        registerUser(name, "Stay", null);
        MainActivity main = openSettings(name);
        row(main, main.getString(R.string.log_out)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // dialog_btn_2 closes the dialog without logging out; no activity starts and MainActivity
        // keeps running.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_2).performClick();
        assertNotNull(ParseUser.getCurrentUser());
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void cropRetakeOffersTheSourcesAgain() throws Exception {
        String name = unique("retake");
        registerUser(name, "Retake", null);
        MainActivity main = openSettings(name);
        main.findViewById(R.id.settings_view_profile_img).performClick();
        ShadowActivity.IntentForResult source = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(source.intent, Activity.RESULT_OK, new Intent().setData(picture()));
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        ImageCroppingActivity cropping = Robolectric.buildActivity(ImageCroppingActivity.class, crop.intent).setup().get();
        // Retake on the cropping screen returns a result that must make MainActivity start the
        // picture source chooser again, with the same request code as the first time.
        withText(cropping.findViewById(android.R.id.content), "Retake").performClick();
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropping).getResultIntent());
        assertEquals(12321, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void offlineRowShowsNoConnectionAndChangesNothing() {
        String name = unique("offline");
        registerUser(name, "Offline", null);
        MainActivity main = openSettings(name);
        // With no active network, the row click must leave the switch on and add
        // CheckConnectionFragment instead.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        row(main, main.getString(R.string.comments_notification)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(switchOf(main, R.string.comments_notification).isChecked());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("CheckConnectionFragment"));
    }

    @Test
    public void addMeWithoutFacebookSaysSoAndSharesAnyway() {
        String name = unique("nofb");
        registerUser(name, "NoFb", null);
        MainActivity main = openSettings(name);
        row(main, main.getString(R.string.my_profile_id)).performClick();
        idle(500);
        // No Facebook app exists under Robolectric, so the button must show the toast and still
        // share through a chooser whose intent names no package.
        main.findViewById(R.id.add_me_facebook_btn).performClick();
        assertEquals("Please Install Facebook", ShadowToast.getTextOfLatestToast());
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(share.getPackage());
    }

    // --- helpers ---

    /** Starts the app signed in as the user and opens the settings tab. */
    static MainActivity openSettings(String username) {
        final MainActivity main = startSignedIn(username);
        // Waits until the tab bar has listeners; performClick on a view without one does nothing.
        waitUntil("the tabs", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.activity_main_settings_btn).hasOnClickListeners();
            }
        });
        main.findViewById(R.id.activity_main_settings_btn).performClick();
        // The settings list appears after the click, so both the view and its adapter are awaited.
        waitUntil("the settings list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) main.findViewById(R.id.settings_view_list);
                return list != null && list.getAdapter() != null;
            }
        });
        // A last short idle lets the list lay out its first rows.
        idle(100);
        return main;
    }

    static void idle(long ms) {
        // Runs in 50 ms steps, rounding up: idle(120) takes three steps, 150 ms in all, and
        // idle(0) runs none. Tasks posted during one step can run in a later one.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The settings row with this title, scrolled into view. */
    static View row(MainActivity main, String title) {
        ListView list = (ListView) main.findViewById(R.id.settings_view_list);
        // Only visible positions have child views, so each position is selected in turn and the
        // visible children are searched after layout. The first row whose subtitle matches is
        // returned.
        for (int pos = 0; pos < list.getCount(); pos++) {
            list.setSelection(pos);
            idle(50);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = (TextView) list.getChildAt(i).findViewById(R.id.settings_view_subtitle_tv);
                if (text != null && title.equals(text.getText().toString())) {
                    return list.getChildAt(i);
                }
            }
        }
        // fail throws AssertionError, so the null below is never actually returned.
        fail("no settings row " + title);
        return null;
    }

    static Switch switchOf(MainActivity main, int title) {
        // The toggle inside the row; a row without one gives null.
        return (Switch) row(main, main.getString(title)).findViewById(R.id.settings_view_switch);
    }

    /**
     * Depth-first search: the view itself, then its children in order. Returns the first TextView
     * whose text equals the string exactly, or null.
     */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static ParseObject pushPrefs() {
        // One-element array so the anonymous Callable can hand the found row out.
        final ParseObject[] prefs = new ParseObject[1];
        waitUntil("push prefs on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                List<ParseObject> found = ParseQuery.getQuery("PushPrefs").whereEqualTo("userRef", ParseUser.getCurrentUser()).find();
                // If several rows match, the first one returned by the query is used.
                prefs[0] = found.isEmpty() ? null : found.get(0);
                return prefs[0] != null;
            }
        });
        return prefs[0];
    }

    static String status(CyvarenUser other) throws Exception {
        List<CyvarenFriendship> found = ParseQuery.getQuery(CyvarenFriendship.class)
                .whereEqualTo("userRelatingRef", ParseUser.getCurrentUser()).whereEqualTo("userRelatedRef", other).find();
        // Empty string when no friendship row exists yet, so callers compare without a null check.
        return found.isEmpty() ? "" : found.get(0).getParseObject("statusRef").getObjectId();
    }

    /** A gallery picture: a file the picker would hand back. */
    static Uri picture() throws Exception {
        // A 320x240 solid-colour JPEG at quality 90 in the app's cache dir. The fixed file name
        // means each call overwrites the previous picture.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 40, 40));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // A file uri, like one a gallery picker could return.
        return Uri.fromFile(file);
    }
}
