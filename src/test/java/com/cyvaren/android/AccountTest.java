/*
 * Robolectric tests that drive the app's account screens from the splash screen onward: sign-up,
 * sign-in, password reset, phone verification and the profile picture, plus the older wizards that
 * are started directly by intent. Each test taps real views and then follows the intent the screen
 * started: next waits for it, and open checks its class and builds the activity from it. Waiting
 * is done by runUntil, which moves the paused main-looper clock one frame at a time until a
 * condition holds or a minute of wall time passes. State shared between the steps is the Parse
 * current user, the server's stored data and Robolectric's latest dialog. Because runUntil depends
 * on paused frames, framesFollowTheClock must run before each test.
 */
package com.cyvaren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvaren.android.activities.CameraActivity;
import com.cyvaren.android.activities.ImageCroppingActivity;
import com.cyvaren.android.activities.ImageMaskingActivity;
import com.cyvaren.android.activities.ImageSelectionActivity;
import com.cyvaren.android.activities.MainActivity;
import com.cyvaren.android.activities.SignUpActivity;
import com.cyvaren.android.activities.SignUpActivityWithPhone_Old;
import com.cyvaren.android.activities.SplashActivity;
import com.cyvaren.android.signup.ForgotPassword;
import com.cyvaren.android.signup.PhoneVerificationOne;
import com.cyvaren.android.signup.PhoneVerificationTwo;
import com.cyvaren.android.signup.PhotoSelectionActivity;
import com.cyvaren.android.signup.SignInActivity;
import com.cyvaren.android.signup.SignUpMainActivity;
import com.cyvaren.android.signup.SignUpStepOne;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseSession;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * The tests need a reachable Parse server holding the _User, MessageUsers and InboxInfo classes
 * and a known team account, and assertResetMailed reads a log file that server writes under the
 * working directory.
 */
public class AccountTest extends AppTest {

    /**
     * The sign-up screens' arrows repeat their animation forever; with frames advancing the clock
     * on their own, idling the main looper would never end. Frames run only as the clock is moved,
     * one frame per move.
     */
    @Before
    public void framesFollowTheClock() {
        ShadowChoreographer.setPaused(true);
    }

    // --- the jobs, each from the app's start ---

    @Test
    public void registerSignsUpSeedsTheTeamMessageAndOpensPhoneVerification() throws Exception {
        // The username as the user typed it, which may have capitals; lookups elsewhere in the
        // tests lower-case it.
        String name = unique("Reg");
        signUp(name);
        final ParseUser me = ParseUser.getCurrentUser();
        assertEquals(name, me.getUsername());
        assertEquals(name.toLowerCase(Locale.ROOT) + "@example.com", me.getEmail());
        // A pointer to the team account built from its object id alone, with no fetch; the queries
        // below match pointers by id, so this is enough.
        final ParseUser team = ParseUser.createWithoutData(ParseUser.class, "TeamUser01");
        // The welcome message must appear exactly once, so a message seeded twice fails the test;
        // the inbox row only has to exist.
        runUntil("the team welcome message and its inbox row", () -> ParseQuery.getQuery("MessageUsers")
                .whereEqualTo("receiverUser", me).whereEqualTo("senderUserRef", team).count() == 1
                && ParseQuery.getQuery("InboxInfo").whereEqualTo("receiverUser", me).whereEqualTo("senderUser", team).count() > 0);
    }

    @Test
    public void signInByUsernameOpensMain() throws Exception {
        String name = unique("Sin");
        registerUser(name, "Sin", null);
        assertSignsIn(name, name);
    }

    @Test
    public void signInByEmailOpensMain() throws Exception {
        String name = unique("sie");
        registerUser(name, "Sie", null);
        // logIn makes this user current, so the save writes the new address; logging out again
        // lets the sign-in screen start signed out and find the user by this address alone.
        ParseUser.logIn(name, PASSWORD).setEmail(name + "@mail2.example.co.uk");
        ParseUser.getCurrentUser().save();
        ParseUser.logOut();
        assertSignsIn(name, name + "@mail2.example.co.uk");
    }

    @Test
    public void forgotPasswordByEmailMailsTheReset() throws Exception {
        String name = unique("fge");
        registerUser(name, "Fge", null);
        assertResetMailed(forgotPassword(name + "@example.com"), name + "@example.com");
    }

    @Test
    public void forgotPasswordByUsernameMailsTheReset() throws Exception {
        String name = unique("Fgu");
        registerUser(name, "Fgu", null);
        // A reset asked for by username goes to the account's address, which the test expects with
        // the name lower-cased.
        assertResetMailed(forgotPassword(name), name.toLowerCase(Locale.ROOT) + "@example.com");
    }

    @Test
    public void phoneVerificationSavesTheNumberAndOpensPhotoSelection() throws Exception {
        // With the SIM country set to gb, the first verification screen must preselect +44, which
        // the saved prefix confirms later.
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimCountryIso("gb");
        PhoneVerificationOne one = signUp(unique("ph"));
        assertEquals("+44", text(one, R.id.verification_country_code));
        // The number is typed with its leading 0, as people write it locally.
        PhoneVerificationTwo two = sendCode(one, "07700900123");
        // Typing the full code is what moves the screen on; no button is tapped after it.
        type(two, R.id.verification_code_two_et, storedCode());
        assertStarted(two, PhotoSelectionActivity.class);
        // The search form joins prefix and digits and drops the leading 0: 07700900123 under +44
        // becomes +447700900123, while phoneNumber keeps 7700900123 and the prefix is stored
        // apart.
        runUntil("the verified number saved", () -> "+447700900123".equals(ParseUser.getCurrentUser().fetch().getString("phoneNumberSearch")));
        assertEquals("7700900123", ParseUser.getCurrentUser().getString("phoneNumber"));
        assertEquals("+44", ParseUser.getCurrentUser().getString("phoneNumberPrefix"));
    }

    @Test
    public void galleryPictureCroppedAndNicknameSavedThenMain() throws Exception {
        PhotoSelectionActivity photo = photoSelection();
        // The picture tap starts a chooser for a result; the test answers as a gallery would, with
        // a 60 by 40 file uri.
        Intent chooser = tapForResult(photo, R.id.sign_up_username_profile_pic);
        shadowOf(photo).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture(60, 40)));
        ImageCroppingActivity crop = open(photo, ImageCroppingActivity.class);
        final ImageView view = (ImageView) crop.findViewById(R.id.activity_image_cropping_view);
        // The cropping screen loads the picture asynchronously, so the clock is moved on until its
        // view holds a drawable.
        runUntil("the picture shown for cropping", () -> view.getDrawable() != null);
        clickText(crop, "Rotate");
        clickText(crop, "Crop");
        assertTrue(crop.isFinishing());
        // The cropped picture stays private to the app.
        assertEquals(crop.getCacheDir().getPath(), new File(shadowOf(crop).getResultIntent().getData().getPath()).getParent());
        // The crop's result goes back to photo selection under the intent that started the crop,
        // as the platform would route it.
        shadowOf(photo).receiveResult(crop.getIntent(), Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        type(photo, R.id.sign_up_nickname_et, "Nicky");
        // Done in the action bar saves nickname and picture and only then opens the main screen.
        photo.findViewById(R.id.action_bar_right_text).performClick();
        assertStarted(photo, MainActivity.class);
        ParseUser me = ParseUser.getCurrentUser().fetch();
        assertEquals("Nicky", me.getString("firstName"));
        // Only the bounds are decoded: whatever the 60 by 40 source and the rotation, the saved
        // profile picture must be 200 by 200.
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        byte[] saved = ((ParseFile) me.get("profilePic")).getData();
        BitmapFactory.decodeByteArray(saved, 0, saved.length, size);
        assertEquals(200, size.outWidth);
        assertEquals(200, size.outHeight);
    }

    @Test
    @Config(shadows = CameraThatShoots.class)
    public void cameraPictureGoesToCroppingAndRetakeOpensTheCameraAgain() throws Exception {
        // One back camera at index 0 and one front camera at index 1, so the camera screen can
        // find a camera facing either way.
        ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK));
        ShadowCamera.addCameraInfo(1, cameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT));
        PhotoSelectionActivity photo = photoSelection();
        Intent chooser = tapForResult(photo, R.id.sign_up_username_profile_pic);
        // The camera is offered as the first of the chooser's extra initial intents; the test
        // launches it directly instead of going through the chooser.
        Intent cameraIntent = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        final CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
        camera.findViewById(R.id.activity_camera_take_a_pic).performClick();
        // The shadow hands over the JPEG inside takePicture, but the screen finishes only after it
        // has dealt with the picture, which can take further frames.
        runUntil("the camera to hand back its picture", () -> camera.isFinishing());
        Intent shot = shadowOf(camera).getResultIntent();
        // The camera hands back a file uri, and the cropping screen must receive exactly that uri.
        assertEquals("file", shot.getData().getScheme());
        shadowOf(photo).receiveResult(chooser, Activity.RESULT_OK, shot);
        ImageCroppingActivity crop = open(photo, ImageCroppingActivity.class);
        assertEquals(shot.getData(), crop.getIntent().getData());
        // Retake ends cropping with a result; photo selection answers it by starting the camera
        // again, tagged with the profile-picture request code in the requestCode extra.
        clickText(crop, "Retake");
        shadowOf(photo).receiveResult(crop.getIntent(), Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        Intent again = next(photo);
        assertEquals(CameraActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(CameraActivity.REQUEST_CODE_PROFILE_PIC, again.getIntExtra("requestCode", 0));
    }

    // --- the older screens, started by an intent ---

    @Test
    public void imageSelectionHandsGalleryOrCameraPictureToMasking() throws Exception {
        String name = unique("sel");
        registerUser(name, "Sel", null);
        ParseUser.logIn(name, PASSWORD);
        ImageSelectionActivity gallery = Robolectric.buildActivity(ImageSelectionActivity.class).setup().get();
        // The status line must name the signed-in user.
        assertTrue(text(gallery, R.id.status).contains(name));
        Uri picture = picture(30, 30);
        Intent pick = tapForResult(gallery, R.id.activity_image_selection_choose_from_gallery);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        assertEquals(picture, assertStarted(gallery, ImageMaskingActivity.class).getData());

        // The media store provider is registered before the camera screen is built, so its capture
        // request can be given an output uri.
        Robolectric.setupContentProvider(MediaStoreScanner.class, MediaStore.AUTHORITY);
        ImageSelectionActivity camera = Robolectric.buildActivity(ImageSelectionActivity.class).setup().get();
        Intent capture = tapForResult(camera, R.id.activity_image_selection_take_a_photo);
        assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The camera returns no data intent, so the screen has to fall back on the file it asked
        // the camera to write: a fixed name in external storage.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "CyvarenTempPic.jpg")),
                assertStarted(camera, ImageMaskingActivity.class).getData());
    }

    @Test
    public void imageSelectionLogsOutToSignUp() throws Exception {
        String name = unique("out");
        registerUser(name, "Out", null);
        ParseUser.logIn(name, PASSWORD);
        ImageSelectionActivity selection = Robolectric.buildActivity(ImageSelectionActivity.class).setup().get();
        selection.findViewById(R.id.activity_image_selection_logout).performClick();
        assertStarted(selection, SignUpActivity.class);
        // Logging out must clear the Parse current user as well as change screens.
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void olderSignUpRegistersAndVerifiesThePhone() throws Exception {
        String name = unique("old");
        SignUpActivity wizard = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        registerInOlderWizard(wizard, name);
        // With no picture chosen the wizard warns first; its second button goes on without a
        // picture.
        waitForDialog(wizard.getString(R.string.no_image_selected));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_2).performClick();
        com.cyvaren.android.PhoneVerificationActivity verification = open(wizard, com.cyvaren.android.PhoneVerificationActivity.class);
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
        assertEquals("Olde", ParseUser.getCurrentUser().getString("firstName"));

        // Seven digits with no prefix; the saved search number below comes out as +15550123, so
        // the screen's default prefix here is +1.
        type(verification, R.id.phone_number, "5550123");
        tapShown(verification, R.id.action_bar_right_text);
        // The code counts as sent once the server user holds a verification code.
        runUntil("the code sent", () -> ParseUser.getCurrentUser().fetch().getString("phoneNumberVerificationCode") != null);
        type(verification, R.id.verification_code_et, storedCode());
        assertStarted(verification, MainActivity.class);
        runUntil("the verified number saved", () -> "+15550123".equals(ParseUser.getCurrentUser().fetch().getString("phoneNumberSearch")));
    }

    @Test
    public void olderWizardsKeepTheBirthdayPickerAcrossARotation() {
        // Both older wizards must keep the open picker across the same rotation.
        for (Class<? extends Activity> type : Arrays.asList(SignUpActivity.class, SignUpActivityWithPhone_Old.class)) {
            ActivityController<? extends Activity> rotated = Robolectric.buildActivity(type).setup();
            rotated.get().findViewById(R.id.pager_main_signup).performClick();
            birthdayPicker(rotated.get());
            Bundle state = new Bundle();
            // The state is saved while the picker is open, then the activity is torn down as a
            // rotation would do it.
            rotated.saveInstanceState(state).pause().stop().destroy();
            // The new activity restored from that state must show the picker again, so the latest
            // dialog has to be a DatePickerDialog.
            final Activity wizard = Robolectric.buildActivity(type).setup(state).get();
            DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
            birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            runUntil("the birthday set", () -> text(wizard, R.id.sign_up_email_birthday_text).length() > 0);
        }
    }

    @Test
    public void olderSignUpResetsThePasswordAndSignsIn() throws Exception {
        String name = unique("ols");
        registerUser(name, "Ols", null);
        SignUpActivity wizard = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        wizard.findViewById(R.id.pager_main_login).performClick();
        // Tapping sign in with both fields empty must be refused with the invalid name or email
        // dialog.
        wizard.findViewById(R.id.sign_in_iv).performClick();
        assertDialogThenClose(wizard, R.string.message_user_name_and_email_invalid);
        // The sign-in arrow must be clickable again after the refusal, or the later tap would do
        // nothing.
        assertTrue(wizard.findViewById(R.id.sign_in_iv).isClickable());
        type(wizard, R.id.sign_in_email_et, name + "@example.com");
        wizard.findViewById(R.id.sign_in_forgot).performClick();
        assertResetMailed(wizard, name + "@example.com");
        // Closes the reset confirmation so the later dialogs are read fresh.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_1).performClick();
        type(wizard, R.id.sign_in_password_et, PASSWORD);
        wizard.findViewById(R.id.sign_in_iv).performClick();
        assertStarted(wizard, MainActivity.class);
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void oldSignUpWithPhoneSignsInToPhoneVerification() throws Exception {
        String name = unique("opw");
        registerUser(name, "Opw", null);
        SignUpActivityWithPhone_Old wizard = Robolectric.buildActivity(SignUpActivityWithPhone_Old.class).setup().get();
        wizard.findViewById(R.id.pager_main_login).performClick();
        type(wizard, R.id.sign_in_email_et, name);
        type(wizard, R.id.sign_in_password_et, PASSWORD);
        wizard.findViewById(R.id.sign_in_iv).performClick();
        // Signing in here leads to phone verification, not to the main screen.
        assertStarted(wizard, com.cyvaren.android.PhoneVerificationActivity.class);
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void oldSignUpWithPhoneRegistersAndSkipsPhoneVerification() throws Exception {
        String name = unique("opr");
        SignUpActivityWithPhone_Old wizard = Robolectric.buildActivity(SignUpActivityWithPhone_Old.class).setup().get();
        registerInOlderWizard(wizard, name);
        com.cyvaren.android.PhoneVerificationActivity verification = open(wizard, com.cyvaren.android.PhoneVerificationActivity.class);
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
        assertEquals("Olde", ParseUser.getCurrentUser().fetch().getString("firstName"));
        // The left action bar text skips verification and must still lead to the main screen.
        tapShown(verification, R.id.action_bar_left_text);
        assertStarted(verification, MainActivity.class);
    }

    // --- the rules the jobs rest on ---

    @Test
    public void signUpFieldChecksShowTheirDialogAndRegisterNothing() throws Exception {
        SignUpStepOne step = tap(startSignedOut(), R.id.button_signup, SignUpStepOne.class);
        String name = unique("bad");
        // Each check runs on the same screen; every refusal's dialog is closed before the next
        // attempt is made.
        fillSignUp(step, "not-an-email", name, PASSWORD);
        assertDialogThenClose(step, R.string.message_email_invalid);
        // The space in the username is what makes it invalid here.
        fillSignUp(step, name + "@example.com", "bad name", PASSWORD);
        assertDialogThenClose(step, R.string.message_user_name_invalid);
        fillSignUp(step, name + "@example.com", name, "abc-123");
        assertDialogThenClose(step, R.string.message_password_invalid);
        // Nothing is started and no user row exists under this lowercased name.
        assertNull(shadowOf(step).getNextStartedActivity());
        assertEquals(0, ParseQuery.getQuery("_User").whereEqualTo("userNameLower", name).count());
    }

    @Test
    public void signUpWithTakenEmailOrUsernameShowsItsDialog() throws Exception {
        String taken = unique("Tkn");
        registerUser(taken, "Taken", "5550100");
        SignUpStepOne step = tap(startSignedOut(), R.id.button_signup, SignUpStepOne.class);
        String fresh = unique("new");
        // The taken address is given in lower case along with a fresh username, so only the email
        // check can fail.
        fillSignUp(step, taken.toLowerCase(Locale.ROOT) + "@example.com", fresh, PASSWORD);
        waitForDialog(step.getString(R.string.message_email_taken));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_1).performClick();
        fillSignUp(step, fresh + "@example.com", taken.toLowerCase(Locale.ROOT), PASSWORD);
        // The username-taken message is compared with this literal text, not with a string
        // resource.
        waitForDialog("This user name is already taken");
        assertNull(shadowOf(step).getNextStartedActivity());
        assertEquals(0, ParseQuery.getQuery("_User").whereEqualTo("userNameLower", fresh).count());
    }

    @Test
    public void signInWithWrongPasswordShowsTheErrorAndStays() throws Exception {
        String name = unique("wrg");
        registerUser(name, "Wrg", null);
        SignInActivity in = tap(startSignedOut(), R.id.button_login, SignInActivity.class);
        type(in, R.id.sign_in_email_et, name);
        type(in, R.id.sign_in_password_et, "wrongpass1");
        in.findViewById(R.id.continue_arrow).performClick();
        waitForDialog(in.getString(R.string.invalid_credentials));
        assertNull(shadowOf(in).getNextStartedActivity());
        // A failed sign-in must leave no current user.
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void forgotPasswordForUnknownUsernameAsksForARegisteredOne() throws Exception {
        ForgotPassword forgot = forgotPassword(unique("nobody"));
        waitForDialog(forgot.getString(R.string.enter_registered_username_or_email));
    }

    @Test
    public void forgotPasswordOfflineGivesTheArrowBack() throws Exception {
        final ForgotPassword forgot = forgotPasswordScreen();
        // With no network the request fails, and the screen must swap its progress bar back for
        // the arrow.
        goOffline();
        type(forgot, R.id.forgot_password_et, unique("off"));
        forgot.findViewById(R.id.continue_arrow).performClick();
        runUntil("the arrow back", () -> forgot.findViewById(R.id.continue_arrow).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, forgot.findViewById(R.id.forgotPasswordProgressBar).getVisibility());
    }

    @Test
    public void wrongVerificationCodeShowsItsDialogAndSavesNothing() throws Exception {
        PhoneVerificationOne one = signUp(unique("wc"));
        assertEquals("+1", text(one, R.id.verification_country_code));
        PhoneVerificationTwo two = sendCode(one, "5550199");
        // Guards the test itself: if the real code were 0000, the wrong-code case would pass by
        // accident.
        assertNotEquals("0000", storedCode());
        type(two, R.id.verification_code_two_et, "0000");
        waitForDialog(two.getString(R.string.wrong_code));
        assertNull(shadowOf(two).getNextStartedActivity());
        // The stored phoneNumber stays the empty string it held after sign-up.
        assertEquals("", ParseUser.getCurrentUser().fetch().getString("phoneNumber"));
    }

    @Test
    public void codeCheckWithARevokedSessionShowsTheFailure() throws Exception {
        PhoneVerificationTwo two = sendCode(signUp(unique("vo")), "5550177");
        // The code is read while the session still works.
        String code = storedCode();
        // The session ends on the server, as when the account signs out everywhere.
        bolts.Task<ParseSession> session = ParseSession.getCurrentSessionInBackground();
        // Blocks until the session is known, so it exists before it is deleted.
        session.waitForCompletion();
        session.getResult().delete();
        type(two, R.id.verification_code_two_et, code);
        runUntil("the failure shown", () -> dialogText() != null);
        // Any dialog other than wrong code passes: the failure is the server rejecting the check,
        // not a code mismatch.
        assertNotEquals(two.getString(R.string.wrong_code), dialogText());
        assertNull(shadowOf(two).getNextStartedActivity());
    }

    @Test
    public void profileSaveOfflineGivesDoneBack() throws Exception {
        PhotoSelectionActivity photo = photoSelection();
        type(photo, R.id.sign_up_nickname_et, "Nick");
        goOffline();
        photo.findViewById(R.id.action_bar_right_text).performClick();
        // Done raises a dialog first; its second button goes on with the save.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_2).performClick();
        // When the save fails offline, Done must be shown again so the user can retry.
        runUntil("Done back", () -> photo.findViewById(R.id.action_bar_right_text).getVisibility() == View.VISIBLE);
        assertNotNull(dialogText());
        assertNull(shadowOf(photo).getNextStartedActivity());
    }

    @Test
    public void olderVerificationRefusesAShortNumberBeforeSending() throws Exception {
        String name = unique("osn");
        registerUser(name, "Osn", null);
        ParseUser.logIn(name, PASSWORD);
        com.cyvaren.android.PhoneVerificationActivity verification =
                Robolectric.buildActivity(com.cyvaren.android.PhoneVerificationActivity.class).setup().get();
        // Four digits are refused on the device, before anything is sent.
        type(verification, R.id.phone_number, "1234");
        tapShown(verification, R.id.action_bar_right_text);
        assertDialogThenClose(verification, R.string.phone_num_invalid);
        // The code entry view is not in the layout at all, so no code was ever asked for.
        assertNull(verification.findViewById(R.id.verification_code_et));
    }

    // --- helpers ---

    /** The camera of a device: the shutter hands over a real JPEG. */
    @Implements(Camera.class)
    public static class CameraThatShoots extends ShadowCamera {
        /**
         * Calls the shutter callback and then the JPEG callback at once, with an 80 by 60 picture
         * whose left half is orange and right half blue; the raw callback is not called.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            shutter.onShutter();
            jpeg.onPictureTaken(jpeg(80, 60), null);
        }
    }

    /**
     * The device's media store as far as a camera request needs it: the platform has it take note
     * of the file the camera is to write and hands the camera the content uri it gives back.
     */
    public static class MediaStoreScanner extends HostProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Whatever method is called, answers with a bundle whose EXTRA_STREAM holds the
            // external files content uri for row 1.
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, MediaStore.Files.getContentUri("external", 1));
            return scanned;
        }
    }

    /**
     * CameraInfo with only the facing set, enough for the camera screen to tell back from front.
     */
    private static Camera.CameraInfo cameraInfo(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        return info;
    }

    /**
     * Columns with x below width / 2 are orange, the rest blue: for a width of 80, columns 0 to 39
     * are orange and 40 to 79 blue.
     */
    private static byte[] jpeg(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, x < width / 2 ? Color.ORANGE.getRGB() : Color.BLUE.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (java.io.IOException e) {
            // Turned into an AssertionError so callers such as the takePicture override need no
            // throws clause.
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }

    /** A picture in a file, as a gallery hands it over. */
    private static Uri picture(int width, int height) throws Exception {
        // A new temporary file in the app's cache directory, so each call returns a distinct uri.
        File file = File.createTempFile("gallery", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        Files.write(file.toPath(), jpeg(width, height));
        return Uri.fromFile(file);
    }

    /**
     * The splash screen must pass straight to the signed-out start screen; open fails the test if
     * it starts anything else.
     */
    private static SignUpMainActivity startSignedOut() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return open(splash, SignUpMainActivity.class);
    }

    /** Taps a button of the first screen, which moves on once the button's animation has ended. */
    private static <T extends Activity> T tap(SignUpMainActivity main, int button, Class<T> next) {
        main.findViewById(button).performClick();
        // Peeks rather than takes, so open can still consume the started intent.
        runUntil("the next screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        return open(main, next);
    }

    /**
     * Returns the intent without waiting: the start must happen inside the click, otherwise this
     * returns null.
     */
    private static Intent tapForResult(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Registers through the sign-up screens and returns the phone verification screen it opens. */
    private static PhoneVerificationOne signUp(String name) {
        SignUpStepOne step = tap(startSignedOut(), R.id.button_signup, SignUpStepOne.class);
        // The domain is typed with capitals; the registration test expects it stored in lower
        // case.
        fillSignUp(step, name + "@Example.com", name, PASSWORD);
        PhoneVerificationOne one = open(step, PhoneVerificationOne.class);
        // Sign-up seeds the team's welcome for the new user in the background; it lands here, not
        // in a later test that has signed out.
        final ParseQuery<ParseObject> welcome = ParseQuery.getQuery("MessageUsers").whereEqualTo("receiverUser", ParseUser.getCurrentUser());
        // Exactly one welcome message counts as done; the clock keeps moving until it lands.
        runUntil("the team welcome", () -> welcome.count() == 1);
        return one;
    }

    private static void fillSignUp(SignUpStepOne step, String email, String name, String password) {
        type(step, R.id.sign_up_one_email_et, email);
        type(step, R.id.sign_up_one_username_et, name);
        type(step, R.id.sign_up_one_password_et, password);
        step.findViewById(R.id.sign_up_one_continue_arrow).performClick();
    }

    private static PhotoSelectionActivity photoSelection() {
        PhoneVerificationOne one = signUp(unique("pic"));
        // The left action bar text skips phone verification and leads to photo selection.
        one.findViewById(R.id.action_bar_left_text).performClick();
        return open(one, PhotoSelectionActivity.class);
    }

    private static PhoneVerificationTwo sendCode(PhoneVerificationOne one, String number) {
        type(one, R.id.phone_number, number);
        one.findViewById(R.id.phone_verification_continue_arrow).performClick();
        return open(one, PhoneVerificationTwo.class);
    }

    /** The code the server stored for the signed-in user, as the verification screens read it. */
    private static String storedCode() throws Exception {
        // fetch reloads the user from the server, so a code saved there after sign-up is seen.
        String code = ParseUser.getCurrentUser().fetch().getString("phoneNumberVerificationCode");
        assertNotNull(code);
        return code;
    }

    private static void assertSignsIn(String name, String typed) {
        SignInActivity in = tap(startSignedOut(), R.id.button_login, SignInActivity.class);
        type(in, R.id.sign_in_email_et, typed);
        type(in, R.id.sign_in_password_et, PASSWORD);
        in.findViewById(R.id.continue_arrow).performClick();
        assertStarted(in, MainActivity.class);
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
    }

    private static ForgotPassword forgotPasswordScreen() {
        SignInActivity in = tap(startSignedOut(), R.id.button_login, SignInActivity.class);
        in.findViewById(R.id.sign_in_forgot).performClick();
        return open(in, ForgotPassword.class);
    }

    private static ForgotPassword forgotPassword(String typed) {
        ForgotPassword forgot = forgotPasswordScreen();
        type(forgot, R.id.forgot_password_et, typed);
        forgot.findViewById(R.id.continue_arrow).performClick();
        return forgot;
    }

    /** The reset was confirmed on screen and the server stand-in logged the mail it sent. */
    private static void assertResetMailed(Activity screen, final String email) {
        waitForDialog(screen.getString(R.string.message_forgot_instruction_sent));
        // The whole log is reread on each turn until it contains a mail line for this exact
        // address.
        runUntil("the reset mail to " + email, () -> new String(Files.readAllBytes(Paths.get("stubs/parse-server/logs/server.log")),
                StandardCharsets.UTF_8).contains("[mail] to " + email));
    }

    private static Intent assertStarted(Activity from, Class<? extends Activity> expected) {
        Intent next = next(from);
        // The message shows the whole intent; an intent with no component compares as null and
        // fails with that message.
        assertEquals(next.toString(), expected.getName(), next.getComponent() == null ? null : next.getComponent().getClassName());
        return next;
    }

    /** Fills the older sign-up wizard's email and username pages and taps Continue on the last. */
    private static void registerInOlderWizard(final Activity wizard, String name) {
        wizard.findViewById(R.id.pager_main_signup).performClick();
        type(wizard, R.id.sign_up_email_et, name + "@mail2.example.co.uk");
        type(wizard, R.id.sign_up_email_pass_et, PASSWORD);
        DatePickerDialog birthday = birthdayPicker(wizard);
        // The month argument is zero-based, as DatePicker expects.
        birthday.updateDate(1990, 4, 17);
        birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil("the birthday set", () -> text(wizard, R.id.sign_up_email_birthday_text).length() > 0);
        wizard.findViewById(R.id.activity_sign_up_continue_btn).performClick();
        final ViewPager pager = (ViewPager) wizard.findViewById(R.id.pager);
        // Continue moves the pager on; page index 3 is where the username fields live.
        runUntil("the username page", () -> pager.getCurrentItem() == 3);
        type(wizard, R.id.sign_up_username_username_et, name);
        type(wizard, R.id.sign_up_username_first_et, "Olde");
        wizard.findViewById(R.id.activity_sign_up_continue_btn).performClick();
    }

    /** Taps a control that the user can see: shown itself, and in a bar that is showing. */
    /** Taps the birthday field of an older wizard, and returns the picker it opens. */
    private static DatePickerDialog birthdayPicker(Activity wizard) {
        // Focusing the field, not clicking it, is what opens the picker.
        wizard.findViewById(R.id.sign_up_email_birthday_text).requestFocus();
        runUntil("the birthday picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        return (DatePickerDialog) ShadowDialog.getLatestDialog();
    }

    private static void tapShown(Activity activity, int id) {
        View control = activity.findViewById(id);
        // isShown is true only if the view and every ancestor are visible and the view is attached
        // to a window.
        assertTrue("not shown", control.isShown());
        control.performClick();
    }

    /**
     * Fails with ClassCastException if the id does not name a TextView.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void clickText(Activity activity, String label) {
        // Searches the whole window from its decor view, so buttons in any part of the layout are
        // found.
        Button button = findButton(activity.getWindow().getDecorView(), label);
        assertNotNull("no button " + label, button);
        button.performClick();
    }

    private static Button findButton(View view, String label) {
        // contentEquals compares the exact label, case included; the search is depth-first and the
        // first match in child order wins.
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for the activity to start another one, and returns that intent. */
    private static Intent next(final Activity from) {
        // Waits with peek, then takes the intent, so each started activity is returned only once.
        runUntil("an activity started from " + from.getClass().getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Opens the activity that the given one started, checking its class. */
    private static <T extends Activity> T open(Activity from, Class<T> expected) {
        Intent intent = next(from);
        // The next activity is built from the started intent, so its data and extras reach it; the
        // activity that started it stays alive.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /**
     * Like waitUntil, but moves the clock too, a frame at a time, so that frames and delayed tasks
     * run (here and on the background loopers the platform waits for).
     */
    private static void runUntil(String what, Callable<Boolean> condition) {
        // The limit is in wall time, not in the paused looper clock.
        long end = System.currentTimeMillis() + 60000;
        try {
            // Boolean.TRUE.equals treats a null answer as false.
            while (!Boolean.TRUE.equals(condition.call())) {
                assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
                // One frame per step: each advance of the clock runs at most one frame.
                shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
                // The sleep gives background threads, such as Parse network calls, time to make
                // progress between frames.
                Thread.sleep(5);
            }
        } catch (Exception e) {
            // Only Exceptions are wrapped with the description; the timeout's own AssertionError
            // is an Error and passes through unchanged.
            throw new AssertionError(what, e);
        }
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when there is no dialog, it has been dismissed, or it has no dialog_message view,
        // as with the date picker.
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.dialog_message) == null) {
            return null;
        }
        return ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
    }

    private static void waitForDialog(final String text) {
        // The text must match exactly; a different dialog keeps the loop going until the timeout.
        runUntil("the dialog \"" + text + "\"", () -> text.equals(dialogText()));
    }

    private static void assertDialogThenClose(Activity screen, int message) {
        // No waiting here: the dialog must already be up when the check is made, and its first
        // button closes it.
        assertEquals(screen.getString(message), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_1).performClick();
    }
}
