/*
 * Runs the app's create-and-send flow under Robolectric, one freshly registered user per test: the
 * main screen opens CameraActivity, a picture is shot or picked, and the started intent is
 * followed into ImageMaskingActivity. There, masks are drawn with synthetic touch events and their
 * triggers are set through the arc menu and its seek bars. The private helpers form one shared
 * path: openCamera installs the two cameras before any activity starts, shoot hands a real JPEG to
 * the activity's private callback, and drawMask leaves a stroked mask with its default trigger
 * confirmed. The sending tests then query the MessageUsers, Comments and NewsFeed classes through
 * Parse to check what the app stored. Private fields (mCamera, mJpegCb, mMaskViews, mStickers,
 * mPhotoWidth) are read by reflection, so renaming any of them breaks these tests.
 */
package com.cyvaren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvaren.android.activities.CameraActivity;
import com.cyvaren.android.activities.ImageMaskingActivity;
import com.cyvaren.android.activities.MainActivity;
import com.cyvaren.android.data.UserService;
import com.cyvaren.android.entities.ContactWithCyvarenUser;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.mainviews.FriendsView;
import com.cyvaren.android.views.CameraPreview;
import com.cyvaren.android.views.MaskDrawView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.stickerview.view.StickerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

/**
 * Create and send: the camera (Robolectric's shadow camera, which hands the app an empty JPEG, so
 * the test hands a real one to the app's JPEG callback), the text screen, masks with their
 * triggers, recipients and sending against the server stand-in.
 */
public class SendTest extends AppTest {

    /**
     * Child positions inside activity_image_masking_arc_menu, as arcItem reads them; if the layout
     * reorders its children, every trigger test taps the wrong item.
     */
    private static final int DELETE = 0, LIKES = 1, TIMER = 2, PEEKVIEW = 3, COLOR = 4;

    // ---- job 17: photo from the camera or the gallery ----

    @Test
    public void cameraPictureOpensMasking() throws Exception {
        CameraActivity camera = openCamera(signedIn());
        // Id 0 is the back camera that addCameras registers, so the activity starts on the back
        // camera.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        ViewGroup preview = (ViewGroup) camera.findViewById(R.id.activity_camera_surface_view_container);
        assertTrue(preview.getChildAt(0) instanceof CameraPreview);
        // The preview must be running before the shutter is pressed; mCamera is read by reflection
        // because the activity does not expose it.
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(camera, "mCamera")).isPreviewing());
        View shutter = camera.findViewById(R.id.activity_camera_take_a_pic);
        // The shadow camera's empty JPEG cannot be saved: the preview restarts and the shutter works again.
        shutter.performClick();
        // Gives the failed save time to restart the preview; afterwards the shutter is clickable
        // again and no activity has been started.
        idle(100);
        assertTrue(shutter.isClickable());
        assertNull(shadowOf(camera).getNextStartedActivity());

        // This time the callback gets a real 64x48 JPEG, so the save succeeds and the masking
        // screen is started.
        Intent masking = shoot(camera);
        assertEquals(ImageMaskingActivity.class.getName(), masking.getComponent().getClassName());
        // The extra is 0 because the saved file is already upright, as the next assertions show.
        assertEquals(0, masking.getIntExtra("orientation", -1));
        // A back camera shot at display rotation 0 is turned upright: 64x48 becomes 48x64.
        BufferedImage saved = ImageIO.read(new File(masking.getData().getPath()));
        assertEquals(48, saved.getWidth());
        assertEquals(64, saved.getHeight());
        // openMasking also waits until the picture has a laid-out width, so bgBitmap is read only
        // after loading.
        ImageMaskingActivity ima = openMasking(masking);
        assertNotNull(ima.bgBitmap);
    }

    /**
     * Flash cycles off, auto, on, off with each tap; switching to the front camera hides the flash
     * button and switching back shows it.
     */
    @Test
    public void flashCyclesAndCamerasSwitch() {
        CameraActivity camera = openCamera(signedIn());
        View flash = camera.findViewById(R.id.flashBtn);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode(camera));
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, flashMode(camera));
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_ON, flashMode(camera));
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode(camera));

        View switchCamera = camera.findViewById(R.id.activity_camera_switch_camera);
        switchCamera.performClick();
        // Each switch reopens a camera, so the last opened id tracks which side is active.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // INVISIBLE rather than GONE keeps the button's place in the layout.
        assertEquals(View.INVISIBLE, flash.getVisibility());
        switchCamera.performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, flash.getVisibility());
    }

    @Test
    public void galleryPickOpensMaskingWithItsRotation() throws Exception {
        CameraActivity camera = openCamera(signedIn());
        camera.findViewById(R.id.activity_camera_choose_from_gallery).performClick();
        // The gallery button starts a pick intent instead of taking a picture.
        Intent pick = shadowOf(camera).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

        // Written to the app's cache dir so the app can open it through a file Uri.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        ImageIO.write(picture(64, 48), "jpg", picked);
        ExifInterface exif = new ExifInterface(picked.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Delivers the gallery result for the pick intent just started, which reaches the camera
        // activity's onActivityResult.
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Intent masking = nextStarted(camera);
        assertEquals(ImageMaskingActivity.class.getName(), masking.getComponent().getClassName());
        assertEquals(Uri.fromFile(picked), masking.getData());
        assertEquals(90, masking.getIntExtra("orientation", -1));
        // Marks the picture as coming from the gallery rather than the shutter.
        assertTrue(masking.getBooleanExtra("isFromGallery", false));
    }

    /**
     * Profile mode: the camera is launched from settings, and instead of opening the masking
     * screen it returns the picture to its caller.
     */
    @Test
    public void profileModeReturnsThePictureToTheCaller() throws Exception {
        // Needed here because this test does not go through openCamera, which registers the
        // cameras itself.
        addCameras();
        MainActivity main = SettingsTest.openSettings(signedIn());
        main.findViewById(R.id.settings_view_profile_img).performClick();
        Intent chooser = nextStarted(main);
        // The chooser carries the app's own camera intent as its first initial intent.
        Parcelable[] choices = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Intent cameraIntent = (Intent) choices[0];
        // The request code travels as an extra, which is how CameraActivity knows it is in profile
        // mode.
        assertEquals(CameraActivity.REQUEST_CODE_PROFILE_PIC, cameraIntent.getIntExtra("requestCode", 0));

        // Built straight from the intent, since the chooser itself is never resolved in this test.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId()); // the front camera
        // The text-message button is hidden in profile mode.
        assertEquals(View.GONE, camera.findViewById(R.id.activity_camera_send_text).getVisibility());
        camera.findViewById(R.id.activity_camera_take_a_pic).performClick();
        feedJpeg(camera);
        // The activity finishes itself once the picture is saved; only then are its result code
        // and intent checked.
        waitUntil("picture returned", camera::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Intent result = shadowOf(camera).getResultIntent();
        assertTrue(new File(result.getData().getPath()).isFile());
        assertEquals(0, result.getIntExtra("orientation", -1));
    }

    // ---- job 18: text message ----

    @Test
    public void textMessageGoesToMaskingAsAPicture() throws Exception {
        CameraActivity camera = openCamera(signedIn());
        camera.findViewById(R.id.activity_camera_send_text).performClick();
        idle(100);
        EditText text = (EditText) camera.findViewById(R.id.send_text_message_text_ed);
        // new char[200] holds 200 '\0' chars, so the replace yields 200 'x's, 20 more than the
        // field accepts.
        text.setText(new String(new char[200]).replace('\0', 'x'));
        // The field stops at 180 characters.
        assertEquals(180, text.getText().length());
        // With all 180 characters used, the counter shows 0 left of 180.
        assertEquals("0/180", ((TextView) camera.findViewById(R.id.send_text_text_counter_tv)).getText().toString());

        int[] colors = camera.getResources().getIntArray(R.array.colors);
        View area = camera.findViewById(R.id.send_text_message_text_layout);
        // The text area starts on the first colour of R.array.colors.
        assertEquals(colors[0], ((ColorDrawable) area.getBackground()).getColor());
        long t = SystemClock.uptimeMillis();
        // A horizontal swipe on the text field, from x=40 to x=200 at y=50, moves the background
        // to the next colour, colors[1].
        text.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 50, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 200, 50, 0));
        assertEquals(colors[1], ((ColorDrawable) area.getBackground()).getColor());

        // With text present, this button continues to masking; with empty text it closes the
        // screen, as the next test shows.
        camera.findViewById(R.id.send_text_back_to_camera_or_continue_btn).performClick();
        Intent masking = nextStarted(camera);
        assertEquals(ImageMaskingActivity.class.getName(), masking.getComponent().getClassName());
        assertTrue(masking.getBooleanExtra("isTextMessage", false));
        BufferedImage saved = ImageIO.read(new File(masking.getData().getPath()));
        // The saved picture has exactly the text area's size, so the area's current rendering is
        // what gets saved.
        assertEquals(area.getWidth(), saved.getWidth());
        assertEquals(area.getHeight(), saved.getHeight());
        assertNotNull(openMasking(masking).bgBitmap);
    }

    /**
     * Continue with no text removes the text fragment and starts no activity.
     */
    @Test
    public void emptyTextClosesTheTextScreen() {
        CameraActivity camera = openCamera(signedIn());
        camera.findViewById(R.id.activity_camera_send_text).performClick();
        idle(100);
        camera.findViewById(R.id.send_text_back_to_camera_or_continue_btn).performClick();
        idle(100);
        // The fragment is looked up by its tag, so it is gone from the manager, not just hidden.
        assertNull(camera.getSupportFragmentManager().findFragmentByTag(CameraActivity.SEND_TEXT_FRAGMENT));
        assertNull(shadowOf(camera).getNextStartedActivity());
    }

    // ---- job 19: masks and their triggers ----

    @Test
    public void drawnMaskTakesTimerColourAndPeekview() {
        ImageMaskingActivity ima = openMasking(shoot(openCamera(signedIn())));
        // Creating a mask adds a MaskDrawView to mMaskViews; the stroke is drawn before Done.
        ima.findViewById(R.id.activity_image_masking_create_mask).performClick();
        MaskDrawView mask = masks(ima).get(0);
        draw(mask);
        // Done on a stroked mask shows the arc menu; the first mask takes color_1 with a default
        // 5-second timer.
        ima.findViewById(R.id.activity_image_masking_done_txt).performClick();
        idle(100);
        assertEquals(View.VISIBLE, arcItem(ima, TIMER).getVisibility());
        assertEquals(ima.getResources().getColor(R.color.color_1), mask.getColor());
        assertEquals("00:00:05", trigger1(ima));

        arcItem(ima, TIMER).performClick();
        // The menus open after a delay, so the looper is advanced before any of their views are
        // used.
        idle(600);
        // Switches the timer's unit to minutes; a progress of 15 then means 15 minutes, stored as
        // 15 × 60 = 900 seconds.
        ima.findViewById(R.id.menu_time_minutes_container).performClick();
        ((SeekBar) ima.findViewById(R.id.menu_time_seekbar)).setProgress(15);
        ima.findViewById(R.id.menu_time_confirm).performClick();
        idle(600);
        assertEquals(MaskDrawView.MASK_TIME, mask.getMaskKind());
        assertEquals(900, mask.mTriggerValue);
        assertEquals("00:15:00", trigger1(ima));

        // Tapping the first trigger box reopens the arc menu for mask 1.
        ima.findViewById(R.id.activity_image_masking_timer_layout1).performClick();
        arcItem(ima, PEEKVIEW).performClick();
        idle(600);
        ((SeekBar) ima.findViewById(R.id.menu_peekview_seekbar)).setProgress(47);
        // A seek bar progress of 47 is stored as peekview value 4, and the peekview icon appears.
        ima.findViewById(R.id.menu_peekview_confirm).performClick();
        idle(600);
        assertEquals(4, mask.mPeekviewValue);
        assertEquals(View.VISIBLE, ima.findViewById(R.id.activity_image_masking_peekview1_img).getVisibility());

        ima.findViewById(R.id.activity_image_masking_timer_layout1).performClick();
        arcItem(ima, COLOR).performClick();
        idle(600);
        // Choosing palette circle 5 recolours both the mask and its trigger box.
        ima.findViewById(R.id.color_palette_circle_img5).performClick();
        int color5 = ima.getResources().getColor(R.color.color_5);
        assertEquals(color5, mask.getColor());
        // toHexString of an opaque colour gives eight digits with the alpha first, so substring(2)
        // drops it: 0xff112233 becomes "ff112233", then "#112233".
        assertEquals("#" + Integer.toHexString(color5).substring(2), mask.mDefaultColorHex);
        assertEquals(color5, ((ColorDrawable) ima.findViewById(R.id.activity_image_masking_timer_layout1).getBackground()).getColor());
    }

    /**
     * Seconds mode snaps to steps of 5 with a floor of 5; hours mode runs from 0 to 24 and stores
     * seconds.
     */
    @Test
    public void timerSecondsSnapToFivesAndHoursCountInHours() {
        ImageMaskingActivity ima = openMasking(shoot(openCamera(signedIn())));
        MaskDrawView mask = drawMask(ima);
        SeekBar seekBar = (SeekBar) ima.findViewById(R.id.menu_time_seekbar);
        ima.findViewById(R.id.activity_image_masking_timer_layout1).performClick();
        arcItem(ima, TIMER).performClick();
        idle(600);
        assertEquals(60, seekBar.getMax());
        seekBar.setProgress(0);
        // A progress of 0 is lifted to 5, the shortest timer.
        assertEquals(5, seekBar.getProgress());
        seekBar.setProgress(40);
        // 43 lies between steps, so the seek bar stays at 40 and 40 seconds is stored.
        seekBar.setProgress(43); // between steps: the value shown stays 40
        ima.findViewById(R.id.menu_time_confirm).performClick();
        idle(600);
        assertEquals(40, mask.mTriggerValue);
        assertEquals("00:00:40", trigger1(ima));

        ima.findViewById(R.id.activity_image_masking_timer_layout1).performClick();
        arcItem(ima, TIMER).performClick();
        idle(600);
        ima.findViewById(R.id.menu_time_hours_container).performClick();
        // Hours mode changes the seek bar's max from 60 to 24.
        assertEquals(24, seekBar.getMax());
        seekBar.setProgress(24);
        ima.findViewById(R.id.menu_time_confirm).performClick();
        idle(600);
        // 24 hours is stored as 24 × 3600 = 86400 seconds and shown as "24:00:00".
        assertEquals(24 * 3600, mask.mTriggerValue);
        assertEquals("24:00:00", trigger1(ima));
    }

    /**
     * A likes trigger cannot ask for more likes than the user has friends.
     */
    @Test
    public void likesTriggerRunsUpToTheFriendsCount() throws Exception {
        String me = signedIn();
        // Two friends are added before the camera opens, so the masking screen counts 2.
        befriend(me, unique("lka"));
        befriend(me, unique("lkb"));
        ImageMaskingActivity ima = openMasking(shoot(openCamera(me)));
        MaskDrawView mask = drawMask(ima);
        assertEquals(2, ima.friendsCount);
        SeekBar seekBar = (SeekBar) ima.findViewById(R.id.menu_likes_seekbar);
        // The seek bar's range is fixed at 200; its full value is scaled down to the friends
        // count.
        assertEquals(200, seekBar.getMax());
        ima.findViewById(R.id.activity_image_masking_timer_layout1).performClick();
        arcItem(ima, LIKES).performClick();
        idle(600);
        // Full progress (200) with 2 friends stores 2 likes.
        seekBar.setProgress(seekBar.getMax());
        ima.findViewById(R.id.menu_likes_confirm).performClick();
        idle(600);
        assertEquals(MaskDrawView.MASK_LIKES, mask.getMaskKind());
        assertEquals(2, mask.mTriggerValue);
        assertEquals("2", trigger1(ima));
        // Likes masks show their own icon next to the trigger text.
        assertEquals(View.VISIBLE, ima.findViewById(R.id.activity_image_masking_trigger1_img).getVisibility());
    }

    /**
     * Only two masks are allowed: the second takes color_3 and hides the create and emoji buttons,
     * and deleting it brings them back.
     */
    @Test
    public void atMostTwoMasksAndADeletedOneLeavesTheTriggerBar() {
        ImageMaskingActivity ima = openMasking(shoot(openCamera(signedIn())));
        drawMask(ima);
        MaskDrawView second = drawMask(ima);
        assertEquals(ima.getResources().getColor(R.color.color_3), second.getColor());
        View trigger2 = ima.findViewById(R.id.activity_image_masking_timer_layout2);
        assertEquals(View.VISIBLE, trigger2.getVisibility());
        // INVISIBLE keeps the buttons' places in the bar while a third mask is not allowed.
        assertEquals(View.INVISIBLE, ima.findViewById(R.id.activity_image_masking_create_mask).getVisibility());
        assertEquals(View.INVISIBLE, ima.findViewById(R.id.activity_image_masking_add_emoji).getVisibility());

        // Tapping the second trigger box selects mask 2, so DELETE removes that mask and not the
        // first.
        trigger2.performClick();
        arcItem(ima, DELETE).performClick();
        idle(600);
        assertEquals(1, masks(ima).size());
        assertFalse(masks(ima).contains(second));
        // The deleted mask's trigger box is GONE, while the first mask's box stays.
        assertEquals(View.GONE, trigger2.getVisibility());
        assertEquals(View.VISIBLE, ima.findViewById(R.id.activity_image_masking_create_mask).getVisibility());
    }

    /**
     * Done on a mask that has no strokes removes it, and the trigger bar is not shown.
     */
    @Test
    public void aMaskWithoutStrokesIsDropped() {
        ImageMaskingActivity ima = openMasking(shoot(openCamera(signedIn())));
        ima.findViewById(R.id.activity_image_masking_create_mask).performClick();
        assertEquals(1, masks(ima).size());
        ima.findViewById(R.id.activity_image_masking_done_txt).performClick();
        assertEquals(0, masks(ima).size());
        assertEquals(View.INVISIBLE, ima.findViewById(R.id.activity_image_masking_trigger_container).getVisibility());
    }

    /**
     * Stickers placed before Create mask become a single mask, drawn as one path.
     */
    @Test
    public void emojiMaskIsMadeFromStickers() {
        ImageMaskingActivity ima = openMasking(shoot(openCamera(signedIn())));
        ima.findViewById(R.id.activity_image_masking_add_emoji).performClick();
        idle(600);
        // Each sticker needs the emoji menu reopened; ic1 and ic2 are two different emojis.
        ima.findViewById(R.id.menu_emoji1_ic1).performClick();
        idle(600);
        ima.findViewById(R.id.activity_image_masking_add_emoji).performClick();
        idle(600);
        ima.findViewById(R.id.menu_emoji1_ic2).performClick();
        idle(600);
        ima.findViewById(R.id.activity_image_masking_create_mask).performClick();
        idle(100);
        assertEquals(1, masks(ima).size());
        MaskDrawView mask = masks(ima).get(0);
        // Two stickers still yield a single path in mMaskPaths.
        assertEquals(1, mask.mMaskPaths.size());
        // This emoji mask takes color_2, unlike the drawn first mask in the earlier test, which
        // takes color_1.
        assertEquals(ima.getResources().getColor(R.color.color_2), mask.getColor());
        assertEquals(View.VISIBLE, arcItem(ima, TIMER).getVisibility());
        assertEquals("00:00:05", trigger1(ima));
    }

    /**
     * Saving state while the emoji pager is open and rebuilding from that state must not throw,
     * and the new screen must still lay out its picture.
     */
    @Test
    public void maskingScreenWithTheEmojiPagerIsRecreated() {
        Intent shot = shoot(openCamera(signedIn()));
        ActivityController<ImageMaskingActivity> rotated = Robolectric.buildActivity(ImageMaskingActivity.class, shot).setup();
        laidOut(rotated.get()).findViewById(R.id.activity_image_masking_add_emoji).performClick();
        idle(600);
        Bundle state = new Bundle();
        // The same order the platform runs when the screen is torn down for a configuration
        // change: save, pause, stop, destroy.
        rotated.saveInstanceState(state).pause().stop().destroy();
        // setup(state) passes the saved bundle to the new activity, like a real recreation.
        laidOut(Robolectric.buildActivity(ImageMaskingActivity.class, shot).setup(state).get());
    }

    /**
     * With every camera open failing, capture and switch stay off so nothing can use a camera that
     * is null.
     */
    @Test
    @Config(shadows = CameraInUse.class)
    public void cameraThatCannotOpenKeepsCaptureAndSwitchOff() {
        CameraActivity camera = openCamera(signedIn());
        assertFalse(camera.findViewById(R.id.activity_camera_take_a_pic).isClickable());
        assertFalse(camera.findViewById(R.id.activity_camera_switch_camera).isClickable());
    }

    /** A camera another app holds: opening it fails, as the platform's does. */
    @Implements(Camera.class)
    public static class CameraInUse extends ShadowCamera {
        /**
         * Replaces Camera.open(int) for every id, so the back and front cameras both fail.
         */
        @Implementation
        protected static Camera open(int cameraId) {
            // The same exception type and message the platform throws when the camera service
            // refuses.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /**
     * Even after 100 stickers, no sticker takes the ids 0 or 1, and masks built afterwards still
     * work.
     */
    @Test
    public void stickersLeaveTheEmojiContainersIdsFree() {
        ImageMaskingActivity ima = openMasking(shoot(openCamera(signedIn())));
        // Containers are found by the ids 0 and 1, so no sticker may take them.
        for (int i = 0; i < 100; i++) {
            // Each pass reopens the emoji menu and adds one sticker, so 100 stickers exist after
            // the loop.
            ima.findViewById(R.id.activity_image_masking_add_emoji).performClick();
            idle(50);
            ima.findViewById(R.id.menu_emoji1_ic1).performClick();
        }
        // mStickers holds every sticker placed so far; each one's id must be above 1.
        List<StickerView> stickers = ReflectionHelpers.getField(ima, "mStickers");
        for (StickerView sticker : stickers) {
            assertTrue(sticker.getId() > 1);
        }
        // Turns all the stickers into mask 1 and confirms its default timer, which frees the
        // create button for a second mask.
        ima.findViewById(R.id.activity_image_masking_create_mask).performClick();
        idle(100);
        arcItem(ima, TIMER).performClick();
        idle(600);
        ima.findViewById(R.id.menu_time_confirm).performClick();
        idle(600);
        ima.findViewById(R.id.activity_image_masking_add_emoji).performClick();
        idle(600);
        ima.findViewById(R.id.menu_emoji1_ic2).performClick();
        idle(600);
        // A second sticker mask is created alongside the first; it gets color_3 as the second
        // mask.
        ima.findViewById(R.id.activity_image_masking_create_mask).performClick();
        assertEquals(2, masks(ima).size());
        assertEquals(ima.getResources().getColor(R.color.color_3), masks(ima).get(1).getColor());
    }

    // ---- job 20: recipients and sending ----

    @Test
    public void sentMessageReachesTheFriendsInbox() throws Exception {
        String me = signedIn();
        String friend = unique("rita");
        CyvarenUser rita = befriend(me, friend);
        CameraActivity camera = openCamera(me);
        // The masking intent is kept so that its result can be handed back to the camera as the
        // answer to that request.
        Intent maskingIntent = shoot(camera);
        ImageMaskingActivity ima = openMasking(maskingIntent);
        drawMask(ima);

        // Rita is the only friend, so the picker lists exactly one row.
        ListView list = openRecipients(ima);
        assertEquals(1, list.getAdapter().getCount());
        tick(list, 0);
        ((EditText) ima.findViewById(R.id.send_message_first_comment_ed)).setText("  look at this ");
        // Sending finishes the masking screen with RESULT_OK once the upload is done.
        ima.findViewById(R.id.main_friends_send_buttom_line_send_message).performClick();
        waitUntil("sent", ima::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(ima).getResultCode());
        // Returning RESULT_OK to the camera also finishes the camera, so the user lands back on
        // the main screen.
        shadowOf(camera).receiveResult(maskingIntent, shadowOf(ima).getResultCode(), null);
        assertTrue(camera.isFinishing());

        // The MessageUsers row for the receiver links the sender and the message.
        ParseObject row = receivedBy(rita).get(0);
        assertEquals(ParseUser.getCurrentUser().getObjectId(), row.getParseObject("senderUserRef").getObjectId());
        ParseObject message = row.getParseObject("message");
        // The thumbnail, the full picture and the mask's picture are all uploaded; the file name
        // is the assertion message.
        for (String file : new String[]{"thumbnailOriginalPhoto", "originalPhoto", "mask1Photo"}) {
            assertNotNull(file, message.getParseFile(file).getUrl());
        }
        // With one mask there is no second mask picture.
        assertNull(message.get("mask2Photo"));
        // befriend stored the friend's name with its first letter capitalised, so the receivers'
        // names contain "Rita".
        assertTrue(message.getString("receiversNames").contains("Rita"));
        ParseObject trigger = message.getParseObject("Mask1Trigger");
        // drawMask kept the default 5-second timer, and that value is what gets stored.
        assertEquals(5, trigger.getInt("timeOutInSeconds"));
        // The trigger type is checked by its object id.
        assertEquals("ZXeUxzdxMQ", trigger.getParseObject("triggerType").getObjectId());
        assertEquals("#" + Integer.toHexString(ima.getResources().getColor(R.color.color_1)).substring(2), trigger.getString("formatedMaskColor"));
        ParseQuery<ParseObject> comments = new ParseQuery<>("Comments");
        comments.whereEqualTo("message", message);
        // The typed comment "  look at this " is stored trimmed at both ends.
        assertEquals("look at this", comments.getFirst().getString("text"));

        // getInbox answers through a callback, so the list is handed over in a holder and the test
        // waits for it.
        AtomicReference<List<ParseObject>> inbox = new AtomicReference<>();
        UserService.getInbox(rita, (objects, e) -> inbox.set(objects));
        waitUntil("the friend's inbox", () -> inbox.get() != null);
        assertEquals(1, inbox.get().size());
        assertEquals(ParseUser.getCurrentUser().getObjectId(), inbox.get().get(0).getParseObject("senderUser").getObjectId());
        // One unread message from one sender gives one inbox row with a count of 1.
        assertEquals(1, inbox.get().get(0).getInt("countNewMessages"));
    }

    /**
     * After a send, the friends who received it head the picker under a recent heading, and they
     * are saved to the preferences file.
     */
    @Test
    public void recentFriendsComeFirstAndAreKept() throws Exception {
        String me = signedIn();
        // The "a" and "b" prefixes fix the order by name: ann first, bob second.
        CyvarenUser ann = befriend(me, "a" + unique("nn"));
        CyvarenUser bob = befriend(me, "b" + unique("ob"));
        // One main activity serves both sends, so the second picker sees the recents from the
        // first.
        MainActivity main = startSignedIn(me);
        waitUntil("friends", () -> FriendsView.mFriendsList != null);

        ImageMaskingActivity ima = maskedPicture(main);
        ListView list = openRecipients(ima);
        // Row 1 is bob's in the plain list ordered by name.
        tick(list, 1); // bob, second by name
        ima.findViewById(R.id.main_friends_send_buttom_line_send_message).performClick();
        waitUntil("first send", ima::isFinishing);

        ImageMaskingActivity next = maskedPicture(main);
        ListView recent = openRecipients(next);
        // After one send to bob, the list holds three rows: a recent heading, bob, then ann.
        assertEquals(3, recent.getAdapter().getCount()); // a "recent" heading, bob, ann
        // The adapter's first item is bob's, the friend who received the last message.
        assertEquals(bob.getObjectId(), ((ContactWithCyvarenUser) recent.getAdapter().getItem(0)).getUser().getObjectId());
        // Ticks ann, the last of the three rows, so both friends end up in the recents.
        tick(recent, 2); // ann
        next.findViewById(R.id.main_friends_send_buttom_line_send_message).performClick();
        waitUntil("second send", next::isFinishing);

        // Both are kept where the next start of the app reads them: in the preferences file.
        File prefs = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs/" + FriendsView.RECENT_FRIENDS_FILE + ".xml");
        // The preferences XML is read as text; each friend's object id must appear in it.
        String saved = new String(Files.readAllBytes(prefs.toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains(ann.getObjectId()) && saved.contains(bob.getObjectId()));
    }

    /**
     * When a likes mask asks for more likes than there are recipients, sending is blocked by a
     * warning until the likes are lowered.
     */
    @Test
    public void likesMaskAskingMoreLikesThanRecipientsWarns() throws Exception {
        String me = signedIn();
        CyvarenUser first = befriend(me, "a" + unique("lk"));
        befriend(me, "b" + unique("lk"));
        ImageMaskingActivity ima = openMasking(shoot(openCamera(me)));
        MaskDrawView mask = drawMask(ima);
        ima.findViewById(R.id.activity_image_masking_timer_layout1).performClick();
        arcItem(ima, LIKES).performClick();
        idle(600);
        ((SeekBar) ima.findViewById(R.id.menu_likes_seekbar)).setProgress(200);
        ima.findViewById(R.id.menu_likes_confirm).performClick();
        idle(600);
        // 200 is scaled to 2, the number of friends.
        assertEquals(2, mask.mTriggerValue);

        ListView list = openRecipients(ima);
        // Only one recipient is ticked while the mask asks for 2 likes.
        tick(list, 0);
        View send = ima.findViewById(R.id.main_friends_send_buttom_line_send_message);
        // This press shows the warning and hides the send button instead of sending.
        send.performClick();
        View warning = ima.findViewById(R.id.warning_likes_send_message);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals(View.INVISIBLE, send.getVisibility());
        // The warning has its own seek bar with the same id, so it is looked up inside the warning
        // view.
        SeekBar likes = (SeekBar) warning.findViewById(R.id.menu_likes_seekbar);
        // Progress 100 of 200 lowers the ask to 1 like, which no longer exceeds the one recipient;
        // the send button comes back.
        likes.setProgress(100);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        waitUntil("sent", ima::isFinishing);

        ParseObject trigger = receivedBy(first).get(0).getParseObject("message").getParseObject("Mask1Trigger");
        // The stored trigger holds the lowered 1 like, not the 2 set on the mask.
        assertEquals(1, trigger.getInt("numberOfLikes"));
        assertEquals("dNAdnpeWNW", trigger.getParseObject("triggerType").getObjectId());
    }

    /**
     * A user with no friends can only send a test message, which arrives in their own inbox under
     * the app's test user.
     */
    @Test
    public void withoutFriendsTheMessageGoesToSelf() throws Exception {
        ImageMaskingActivity ima = openMasking(shoot(openCamera(signedIn())));
        drawMask(ima);
        // Opens the recipients picker directly, since there is no friend row to wait for.
        ima.findViewById(R.id.activity_image_masking_create_continue).performClick();
        idle(600);
        // With no friends the picker loads the friendships again before it shows its list.
        waitUntilSettled("the friendships loaded", () -> true);
        // The empty-list layout replaces the list and offers the test message button.
        assertEquals(View.VISIBLE, ima.findViewById(R.id.empty_friends_list_message_layout).getVisibility());
        ima.findViewById(R.id.main_friends_send_test_message_btn).performClick();
        waitUntil("sent", ima::isFinishing);

        // The receiver is the signed-in user themselves.
        ParseObject row = receivedBy((CyvarenUser) ParseUser.getCurrentUser()).get(0);
        // Both the row and the message name CYVAREN_TEST_USER_OBJ_ID as sender, not the signed-in
        // user.
        assertEquals(CyvarenApp.CYVAREN_TEST_USER_OBJ_ID, row.getParseObject("senderUserRef").getObjectId());
        assertEquals(CyvarenApp.CYVAREN_TEST_USER_OBJ_ID, row.getParseObject("message").getParseObject("senderUserRef").getObjectId());
    }

    // ---- helpers ----

    private static String signedIn() {
        // A fresh user per test, registered with the display name "Sam", keeps each test's friends
        // and messages apart.
        String me = unique("snd");
        registerUser(me, "Sam", null);
        return me;
    }

    /** Starts the app for the user, waits for the friends list and taps the camera button. */
    private static CameraActivity openCamera(String me) {
        // The cameras must be registered before the activity is set up.
        addCameras();
        MainActivity main = startSignedIn(me);
        // The camera button is tapped only after the friends list is loaded.
        waitUntil("friends", () -> FriendsView.mFriendsList != null);
        main.findViewById(R.id.activity_main_camera_btn).performClick();
        return openNext(main, CameraActivity.class);
    }

    /**
     * Uses the given main activity rather than starting a new one, so state kept by that activity
     * carries over between sends.
     */
    private static ImageMaskingActivity maskedPicture(MainActivity main) throws Exception {
        main.findViewById(R.id.activity_main_camera_btn).performClick();
        ImageMaskingActivity ima = openMasking(shoot(openNext(main, CameraActivity.class)));
        drawMask(ima);
        return ima;
    }

    /** Takes a picture and returns the intent that opens the masking screen. */
    private static Intent shoot(CameraActivity camera) {
        // The shutter press comes first; feedJpeg then answers it with a real JPEG.
        camera.findViewById(R.id.activity_camera_take_a_pic).performClick();
        feedJpeg(camera);
        // The intent the camera starts once the picture has been saved.
        return nextStarted(camera);
    }

    /** The shadow camera's shutter hands the app an empty JPEG; this hands its callback a real one. */
    private static void feedJpeg(CameraActivity camera) {
        try {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(picture(64, 48), "jpg", jpeg);
            // mJpegCb is the activity's own JPEG callback, read by reflection and called directly
            // with the bytes.
            Camera.PictureCallback callback = ReflectionHelpers.getField(camera, "mJpegCb");
            // The second argument is the Camera, which is null here.
            callback.onPictureTaken(jpeg.toByteArray(), null);
        } catch (IOException e) {
            // Turns the IOException into a test failure, so callers need no throws clause for it.
            throw new AssertionError(e);
        }
    }

    private static BufferedImage picture(int width, int height) {
        // A 64x48 RGB image, one colour on its left half and another on its right, so the
        // orientation of a turned or flipped copy can be told apart.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // For width 64, columns 0–31 get the first colour and columns 32–63 the second.
                image.setRGB(x, y, x < width / 2 ? 0xff3366 : 0x33aa55);
            }
        }
        return image;
    }

    private static ImageMaskingActivity openMasking(Intent intent) {
        // The masking screen is set up from the given intent and returned only once its picture
        // has been laid out.
        return laidOut(Robolectric.buildActivity(ImageMaskingActivity.class, intent).setup().get());
    }

    private static ImageMaskingActivity laidOut(ImageMaskingActivity ima) {
        // mPhotoWidth is still 0 until the picture has been measured, and masks drawn before then
        // would have no size to work with.
        waitUntil("the picture laid out", () -> (Integer) ReflectionHelpers.getField(ima, "mPhotoWidth") > 0);
        return ima;
    }

    private static List<MaskDrawView> masks(ImageMaskingActivity ima) {
        // The activity's list of mask views; the newest mask is last.
        return ReflectionHelpers.getField(ima, "mMaskViews");
    }

    private static View arcItem(ImageMaskingActivity ima, int index) {
        // arcItem picks a child by its position, using the DELETE to COLOR constants.
        return ((ViewGroup) ima.findViewById(R.id.activity_image_masking_arc_menu)).getChildAt(index);
    }

    private static String trigger1(ImageMaskingActivity ima) {
        // The text of the first mask's trigger box, such as "00:00:05" or "2".
        return ((TextView) ima.findViewById(R.id.activity_image_masking_trigger1_txt)).getText().toString();
    }

    /** Draws a mask with one stroke and keeps the default trigger (5 seconds) from its menu. */
    private static MaskDrawView drawMask(ImageMaskingActivity ima) {
        ima.findViewById(R.id.activity_image_masking_create_mask).performClick();
        // The mask just created is the last in mMaskViews.
        MaskDrawView mask = masks(ima).get(masks(ima).size() - 1);
        draw(mask);
        // Done needs the stroke drawn first; a mask without one is dropped.
        ima.findViewById(R.id.activity_image_masking_done_txt).performClick();
        idle(100);
        // Opening the timer menu and confirming it at once keeps the default 5 seconds.
        arcItem(ima, TIMER).performClick();
        idle(600);
        ima.findViewById(R.id.menu_time_confirm).performClick();
        idle(600);
        return mask;
    }

    private static void draw(View mask) {
        long t = SystemClock.uptimeMillis();
        // One stroke: down at (20,20), moves to (60,60) and (100,80), and up at the same (100,80)
        // point.
        float[][] points = {{20, 20}, {60, 60}, {100, 80}, {100, 80}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < points.length; i++) {
            // Events are 10 ms apart and share one down time, so they read as a single gesture.
            mask.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, actions[i], points[i][0], points[i][1], 0));
        }
    }

    private static ListView openRecipients(ImageMaskingActivity ima) {
        // Continue opens the recipients picker on the same activity.
        ima.findViewById(R.id.activity_image_masking_create_continue).performClick();
        ListView list = (ListView) ima.findViewById(R.id.main_friends_listview);
        // Waits until the adapter is set and every item has a child view, so each child index
        // matches an adapter position.
        waitUntil("recipients listed", () -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
        return list;
    }

    private static void tick(ListView list, int row) {
        // A row is ticked by clicking its child view; its index equals the adapter position only
        // while the list is not scrolled.
        list.getChildAt(row).performClick();
    }

    private static List<ParseObject> receivedBy(CyvarenUser receiver) throws Exception {
        ParseQuery<ParseObject> query = new ParseQuery<>("MessageUsers");
        // Rows sent to the given user, whoever sent them.
        query.whereEqualTo("receiverUser", receiver);
        // include fetches the message and its first trigger in the same query, so the tests can
        // read them without fetching again.
        query.include("message.Mask1Trigger");
        return query.find();
    }

    private static void idle(long ms) {
        // Advances the main looper clock in 50 ms steps, rounding up: idle(100) runs 2 steps,
        // idle(120) runs 3, which makes 150 ms.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static String flashMode(CameraActivity camera) {
        // The camera the activity currently holds; its parameters show the flash mode it last set.
        Camera device = ReflectionHelpers.getField(camera, "mCamera");
        return device.getParameters().getFlashMode();
    }

    /** A back camera with id 0 and a front one with id 1, as on most phones. */
    private static void addCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Ids 0 and 1 match the ids the tests expect from getLastOpenedCameraId.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    /**
     * Registers a friend whose push preferences accept requests at once (the app's default), and
     * sends them the user's request as the app does; the server accepts it.
     */
    private static CyvarenUser befriend(String me, String friend) throws Exception {
        // The display name is the user name with its first letter capitalised, for example "rita…"
        // becomes "Rita…".
        registerUser(friend, Character.toUpperCase(friend.charAt(0)) + friend.substring(1), null);
        // Signs in as the friend so that the friend's own push preferences are loaded and created.
        ParseUser.logIn(friend, PASSWORD);
        ParseObject[] prefs = new ParseObject[1];
        UserService.getUserPushPrefs((object, e) -> prefs[0] = object);
        // The wait ends only once the preferences have an object id, meaning they exist on the
        // server before the request is sent.
        waitUntil("push preferences", () -> prefs[0] != null && prefs[0].getObjectId() != null);
        CyvarenUser user = (CyvarenUser) ParseUser.getCurrentUser();
        ParseUser.logOut();
        // Switches to the sender, who sends the friend request.
        ParseUser.logIn(me, PASSWORD);
        boolean[] sent = new boolean[1];
        UserService.addFriend(user, (succeed, error) -> sent[0] = succeed);
        // Waits for addFriend to report success.
        waitUntil("friend request", () -> sent[0]);
        ParseQuery<ParseObject> news = new ParseQuery<>("NewsFeed");
        news.whereEqualTo("senderRef", user);
        // A NewsFeed row whose senderRef is the friend is what this wait takes as the server's
        // acceptance.
        waitUntil("the request accepted", () -> news.count() > 0);
        // Leaves no one signed in; callers sign in again through startSignedIn.
        ParseUser.logOut();
        return user;
    }
}
