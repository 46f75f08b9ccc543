/*
 * Runs a full-screen camera screen that previews the chosen camera, takes a JPEG or accepts a
 * gallery pick, and hands the image on. Capture goes through takePicture to the shutter callback,
 * which records which camera fired, and then to the JPEG callback, which saves the bytes through
 * GraphicsUtils. In profile-picture mode the image Uri is returned to the caller as the activity
 * result; otherwise it is sent to ImageMaskingActivity for a result. The camera is opened in
 * onResume and released in onPause, so every camera call depends on that lifecycle. The static
 * flashKind cycle is shared by switchFlash, onPause and switchCamera, and an orientation listener
 * feeds mPhotoOrientation, which travels with the image.
 */
package com.cyvaren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvaren.android.R;
import com.cyvaren.android.mainviews.SendTextMaskMessageFragment;
import com.cyvaren.android.utils.GraphicsUtils;
import com.cyvaren.android.utils.L;
import com.cyvaren.android.views.CameraPreview;

import java.io.File;
import java.io.IOException;
import java.net.URI;

public class CameraActivity extends ActionBarActivity implements View.OnClickListener {

    /**
     * Flash modes in the order switchFlash cycles through them: ON, then OFF, then AUTO, then back
     * to ON.
     */
    private static final int FLASH_ON = 1;
    private static final int FLASH_OFF = 2;
    private static final int FLASH_AUTO = 3;

    public static final int IMAGE_PICKER_SELECT = 17;

    /**
     * intent codes
     */
    public static final int REQUEST_CODE_CROP = 983;
    /**
     * When this value arrives in the launching intent's "requestCode" extra, the screen runs in
     * profile-picture mode.
     */
    public static final int REQUEST_CODE_PROFILE_PIC = 984;
    /**
     * Request code for ImageMaskingActivity; if that activity returns RESULT_OK, this screen
     * finishes as well.
     */
    public static final int RETURN_FROM_SEND_MESSAGE = 1887;
    public final static int REQUEST_CODE_CHOOSER = 12321;

    /**
     * constants to identify types of messages and fragment tags
     */
    public static final String SEND_TEXT_FRAGMENT = "sendTextFragment";
    public static final String IS_TEXT_MESSAGE = "isTextMessage";

    protected static final String TAG = "Cyvaren";
    private Camera mCamera;
    private RelativeLayout mRoot;
    private CameraPreview mPreview;
    private float mDist;
    /**
     * -1 means no camera with that facing was found by findCameras.
     */
    private int mFrontCameraId = -1, mBackCameraId = -1;
    /**
     * Stays -1 only when findCameras finds no front or back camera, and onResume then falls back
     * to Camera.open() with no id.
     */
    private int mCurrentCameraId = -1;
    private ImageButton takeAPic;
    private ImageButton backArrowBtn;
    private ImageButton mSwitchCamera;
    public ImageButton chooseFromGallery ;
    private ImageButton mFlash ;
    /**
     * Holds the mode that the next switchFlash call will apply, not the one now active. Because it
     * is static, it outlives this activity instance and carries over to the next one.
     */
    private static int flashKind = 2;
    /**
     * Set at shutter time so the save step knows the bytes came from the front camera.
     */
    private boolean mTakenFromFrontCamera;
    private boolean mProfilePicMode = false;	//default is the chat logic, change if started for the profile pic result
    private SurfaceView mSurfaceView;
    /**
     * Device rotation snapped to 0, 90, 180 or 270 by the orientation listener, or the EXIF
     * rotation of a gallery pick; it is passed on as the "orientation" extra.
     */
    private int mPhotoOrientation;
    OrientationEventListener myOrientationEventListener;

    /**
     * Fires at the moment of capture, before the JPEG arrives, so the camera choice recorded here
     * matches the frame taken.
     */
    Camera.ShutterCallback mShutterCB = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            buttonsEnabled(false);
            if (mCurrentCameraId == mFrontCameraId) {
                mTakenFromFrontCamera = true;
            } else {
                mTakenFromFrontCamera = false;
            }
            // mPhotoOrientation is always a multiple of 90, so this quotient is only 0, 2, 4 or 6.
            // Cases 2 (90°) and 6 (270°) log landscape; this block only logs and changes no state.
            int orientationCompensation = mPhotoOrientation / 45;
            switch (orientationCompensation) {
                case 1:
                case 2:
                case 5:
                case 6:
                    L.e("Configuration.ORIENTATION_LANDSCAPE");
                    break;
                default:
                    L.e("Configuration.ORIENTATION_PORTRAIT");
                    break;
            }
            L.e("camera - onShutter() - photo orientation by sensor:" + mPhotoOrientation + " : " + orientationCompensation);
        }
    };

    /**
     * Receives the JPEG bytes and passes them to GraphicsUtils together with the profile mode,
     * front-camera flag and display rotation; the rest runs in the save callback.
     */
    Camera.PictureCallback mJpegCb = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Display display = getWindowManager().getDefaultDisplay();
            L.d("mJpegCb entered");
            GraphicsUtils.saveBytesToImageFile(data, mProfilePicMode, mTakenFromFrontCamera, display.getRotation(), new GraphicsUtils.IGetImageFile() {
                @Override
                public void onImageSaved(File outputFile) {
                    // A failed save leaves the preview stopped after takePicture, so the preview
                    // is restarted and the buttons are re-enabled on the UI thread, whichever
                    // thread delivers this callback.
                    if (outputFile == null || !outputFile.exists()) {
                        L.e("CameraActivity - error saving image");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resetCamera();
                                buttonsEnabled(true);
                            }
                        });
                        return;
                    }

                    Uri imageUri = Uri.fromFile(outputFile);

                    // The EXIF orientation is read here only for the log; nothing below uses it.
                    try {
                        ExifInterface exif = new ExifInterface(imageUri.getPath());
                        int orientation = exif.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);
                        L.i("exif rotation = " + orientation);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Profile mode hands the file Uri and sensor orientation back to the caller
                    // and ends this screen; chat mode opens the masking screen instead.
                    if (mProfilePicMode == true) {
                        Intent returnProfilePic = new Intent();
                        returnProfilePic.setData(imageUri);
                        returnProfilePic.putExtra("orientation", mPhotoOrientation);
                        CameraActivity.this.setResult(RESULT_OK, returnProfilePic);
                        CameraActivity.this.finish();
                    } else {
                        L.d("mJpegCb finished");
                        Intent intent = new Intent(CameraActivity.this, ImageMaskingActivity.class);
                        intent.setData(imageUri);
                        //TODO: in case of 270 degrees, change to 90 (until getting it right on all devices/orientations)
                        if (mPhotoOrientation == 270) {
                            mPhotoOrientation = 90;
                        }
                        intent.putExtra("orientation", mPhotoOrientation);
                        L.d("mPhotoOrientation = " + mPhotoOrientation);
                        startActivityForResult(intent, RETURN_FROM_SEND_MESSAGE);
                        overridePendingTransition(R.anim.slide_from_right, 0);
                    }
                }
            });
        }
    };

    Camera.PictureCallback mRawCB = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            //TODO : delete this call back

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        L.d("CameraActivity Entered onCreate");
        // Window features have to be requested before content is set, so this line runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        this.getSupportActionBar().hide();

        setContentView(R.layout.activity_camera);

        // The mode flag must be settled before setViews and findCameras, because both of them
        // check it.
        if (getIntent().getExtras() != null) {
            int requestCode = getIntent().getExtras().getInt("requestCode", 0);
            if (requestCode == REQUEST_CODE_PROFILE_PIC) {
                mProfilePicMode = true;
            }
        }

        setViews();
        findCameras();

        mRoot = (RelativeLayout) findViewById(R.id.activity_camera_root);

        FrameLayout surfaceViewContainer = (FrameLayout) mRoot.findViewById(R.id.activity_camera_surface_view_container);

        mPreview = new CameraPreview(this, surfaceViewContainer);
        mPreview.setKeepScreenOn(true);
        mPreview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // mCamera is still null here, since the camera is only opened in onResume, so this call
        // changes nothing; onResume applies the flash mode.
        switchFlash();
        mFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFlash();
            }
        });

        // Track the device orientation to rotate the buttons and record the photo orientation
        myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Maps the sensor angle to one of four steps. Example: 100 gives 90 and 200 gives
                // 180. Values on a boundary such as exactly 45 or 135, angles under 45 or over
                // 315, and an unknown reading all give 0.
                float ResultOrientation = 0;
                if (45 < orientation && orientation < 135)
                    ResultOrientation = 90;
                else if (135 < orientation && orientation < 225)
                    ResultOrientation = 180;
                else if (225 < orientation && orientation < 315)
                    ResultOrientation = 270;

                // The buttons rotate against the device so their icons stay upright. Example:
                // device at 90 gives rotation -90. The take-a-pic button stands for all of them,
                // so they are only updated when its angle differs.
                if (takeAPic.getRotation() != -ResultOrientation) {
                    mSwitchCamera.setRotation(-ResultOrientation);
                    takeAPic.setRotation(-ResultOrientation);
                    chooseFromGallery.setRotation(-ResultOrientation);
                    if (mFlash.getVisibility() == View.VISIBLE) mFlash.setRotation(-ResultOrientation);
                }
                mPhotoOrientation = (int) ResultOrientation;
            }
        };
        enableOrientationEventListener();
    }

    /**
     * Scans every camera; if several share a facing, the highest index wins. Back is preferred,
     * front is the fallback, and profile mode prefers front when it exists.
     */
    private void findCameras() {
        int numberOfCameras = Camera.getNumberOfCameras();
        L.i("findCameras() - num of cameras:" + numberOfCameras);

        // Find the IDs of the front and back facing cameras
        for (int camIdx = 0; camIdx < numberOfCameras; camIdx++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(camIdx, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mFrontCameraId = camIdx;
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mBackCameraId = camIdx;
            }
        }

        if (mBackCameraId > -1) {
            mCurrentCameraId = mBackCameraId;
        } else if (mFrontCameraId > -1) {
            mCurrentCameraId = mFrontCameraId;
        }

        if (mProfilePicMode == true && mFrontCameraId > -1) {
            mCurrentCameraId = mFrontCameraId;
        }

        // The switch button is hidden unless both a front and a back camera exist.
        if (mFrontCameraId == -1 || mBackCameraId == -1) {        //No available two cameras
            mSwitchCamera.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the buttons and routes their clicks to onClick. The flash button gets its own listener
     * in onCreate, and the back arrow is handled here through onBackPressed.
     */
    private void setViews() {
        takeAPic = (ImageButton) findViewById(R.id.activity_camera_take_a_pic);
        mSwitchCamera = (ImageButton) findViewById(R.id.activity_camera_switch_camera);
        chooseFromGallery = (ImageButton) findViewById(R.id.activity_camera_choose_from_gallery);
        backArrowBtn = (ImageButton) findViewById(R.id.activity_camera_back_arrow);
        ImageView sendTextBtn = (ImageView) findViewById(R.id.activity_camera_send_text);

        takeAPic.setOnClickListener(this);
        mSwitchCamera.setOnClickListener(this);
        chooseFromGallery.setOnClickListener(this);

        // Text messages belong only to chat mode, so profile mode hides this button and never
        // gives it a listener.
        if (mProfilePicMode) {
            sendTextBtn.setVisibility(View.GONE);
        } else {
            sendTextBtn.setOnClickListener(this);
        }

        mFlash = (ImageButton) findViewById(R.id.flashBtn);
        backArrowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Covers only capture, switch and gallery; the flash and back buttons stay clickable.
     */
    public void buttonsEnabled(boolean clickable) {
        takeAPic.setClickable(clickable);
        mSwitchCamera.setClickable(clickable);
        chooseFromGallery.setClickable(clickable);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_camera_take_a_pic:
                //TODO: delete the pic if pressed few times
                buttonsEnabled(false);
                // No raw callback is passed, so only the shutter and JPEG callbacks run. The
                // buttons stay disabled until onResume or a failed save re-enables them.
                mCamera.takePicture(mShutterCB, null, mJpegCb);
                L.d("mJpegCb called");
                break;

            case R.id.activity_camera_switch_camera:
                switchCamera();
                break;

            case R.id.activity_camera_choose_from_gallery:
                startActivityForResult(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), IMAGE_PICKER_SELECT);
                break;

            case R.id.activity_camera_send_text:
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                SendTextMaskMessageFragment sendTextFragment = new SendTextMaskMessageFragment();
                // Lays the text-message fragment over the whole content area under the
                // SEND_TEXT_FRAGMENT tag, without removing the camera view.
                transaction.add(android.R.id.content, sendTextFragment, SEND_TEXT_FRAGMENT);
                transaction.commit();

                break;
            default:
                break;
        }
    }

    /**
     * Both branches simply finish, so the result is the same in either mode.
     */
    private void goBackToMainActivity() {

        if (mProfilePicMode == false) {
            finish();	//normal logic finish, so the activity that started this will continue holding it's state
        } else {
            finish();
        }
    }

    /**
     * The preview is detached and the camera released before the other one is opened. Flash is
     * forced to OFF, and switchFlash then applies OFF and moves the cycle on to AUTO.
     */
    private void switchCamera() {
        mCamera.stopPreview();
        //NB: if you don't release the current camera before switching, you app will crash
        mPreview.setCamera(null);
        mCamera.release();
        mCamera = null;
        flashKind = FLASH_OFF;
        //swap the id of the camera to be used
        if (mCurrentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            mCurrentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
            mFlash.setVisibility(View.INVISIBLE);

        } else {
            mCurrentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
            mFlash.setVisibility(View.VISIBLE);
        }

        mCamera = Camera.open(mCurrentCameraId);
        // The preview is always rotated 90°, which fits a portrait-locked layout.
        mCamera.setDisplayOrientation(90);
        mPreview.switchCamera(mCamera);
        //TODO: check if we can delete this call:
        mCamera.startPreview();
        switchFlash();
    }

    /**
     * Devices without an orientation sensor only log, so the buttons never rotate and
     * mPhotoOrientation stays at its last value.
     */
    private void enableOrientationEventListener() {
        if (myOrientationEventListener.canDetectOrientation() == false) {
            L.e("Can't DetectOrientation !!!!!");
        } else {
            myOrientationEventListener.enable();
        }
    }

    @Override
    protected void onResume() {
        L.d("CameraActivity Entered onResume");
        buttonsEnabled(true);
        enableOrientationEventListener();
        // The camera is reopened on every resume because onPause() releases it. If opening fails
        // the error is logged and capture and switch stay disabled.
        try {
            // The preview is resumed before the camera is opened, and the camera is attached only
            // after its preview has started.
            mPreview.onResume();
            if (mCurrentCameraId != -1) {
                mCamera = Camera.open(mCurrentCameraId);
            } else {
                mCamera = Camera.open();
            }

            mCamera.setDisplayOrientation(90);
            mCamera.startPreview();
            mPreview.setCamera(mCamera);
        } catch (Exception e) {
            L.d("CameraActivity Crashed onResume");
            e.printStackTrace();
            takeAPic.setClickable(false);
            mSwitchCamera.setClickable(false);
        }
        // The flash button is hidden whenever the front camera is active.
        if (mCurrentCameraId == mFrontCameraId) mFlash.setVisibility(View.GONE);
        L.d("flashKind 1 = " + flashKind);
        // This reapplies the mode that onPause wound flashKind back to, then moves the cycle
        // forward again.
        switchFlash();
        L.d("flashKind 2 = " + flashKind);
        super.onResume();
        L.d("CameraActivity Finished onResume");
    }

    @Override
    protected void onPause() {
        L.d("CameraActivity Entered onPause");
        super.onPause();
        // Undoes the advance made by the last switchFlash so that onResume reapplies the same
        // mode. Example: OFF was applied and flashKind became AUTO (3); it drops back to 2 here,
        // and onResume applies OFF again. 0 wraps to AUTO.
        flashKind--;
        if (flashKind <= 0) flashKind = FLASH_AUTO;
        if (mCamera != null) {
            mCamera.stopPreview();
            mPreview.onPause();
            mCamera.setPreviewCallback(null);
            // The camera is locked and then released so another app, or the next onResume, can
            // open it; the preview loses its reference below.
            mCamera.lock();
            mCamera.release();
            mCamera = null;
            if (mPreview != null) {
                mPreview.setCamera(null);
            }
        }

    }

    @Override
    protected void onStop() {

        // The listener is disabled here and turned back on in onResume, so the sensor is not
        // followed while the screen is hidden.
        super.onStop();
        if (myOrientationEventListener != null) {
            myOrientationEventListener.disable();
        }
    }

    /**
     * Restarts the preview that takePicture stopped; it needs mCamera to still be open.
     */
    private void resetCamera() {
        mCamera.startPreview();
        mPreview.setCamera(mCamera);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handle result of pick image chooser
        super.onActivityResult(requestCode, resultCode, data);
        L.d("onActivityResult : requestCode - " + requestCode + " resultCode - " + resultCode);

        switch (requestCode) {
            // The gallery result is ignored when it is cancelled or has no data Uri.
            case IMAGE_PICKER_SELECT:
                if (resultCode == RESULT_OK) {
                    if (data != null && data.getData() != null) {
                        Uri selectedImage = data.getData();
                        // Profile mode returns the picked Uri without an orientation extra, unlike
                        // the camera path.
                        if (mProfilePicMode == true) {
                            Intent returnProfilePic = new Intent();
                            returnProfilePic.setData(selectedImage);
                            CameraActivity.this.setResult(RESULT_OK, returnProfilePic);
                            CameraActivity.this.finish();

                        } else {
                            // Gallery images carry their own rotation, so it is read from EXIF
                            // here rather than taken from the device sensor.
                            mPhotoOrientation = getCameraPhotoOrientation(getApplicationContext(), selectedImage);
                            Intent intent = new Intent(CameraActivity.this, ImageMaskingActivity.class);
                            intent.setData(selectedImage);
                            L.d("mPhotoOrientation = " + mPhotoOrientation);
                            intent.putExtra("orientation", mPhotoOrientation);
                            intent.putExtra("isFromGallery", true);
                            startActivityForResult(intent, RETURN_FROM_SEND_MESSAGE);
                            overridePendingTransition(R.anim.slide_from_right, 0);
                        }
                    }
                }
                break;

            case RETURN_FROM_SEND_MESSAGE: //TODO: change intent codes to make more sense
                L.d("finished sending message");
                if (resultCode == RESULT_OK) {
                    CameraActivity.this.finish();
                }
                break;

            default:
                // Any other request code that returns RESULT_OK also closes this screen.
                if (resultCode == RESULT_OK) {
                    CameraActivity.this.finish();
                }
                break;
        }
    }

    /**
     * Returns the rotation degree read from the exif data of a picture picked from the gallery.
     *
     * @param context
     * @param imageUri
     * @return rotation in degrees, 0 if unknown
     */
    public int getCameraPhotoOrientation(Context context, Uri imageUri){
        int rotate = 0;
        try {
            String imagFilePath= "" ;
            File imageFile ;
            boolean googlePhotosUri = imageUri.toString().contains("com.google.");

            // A file: Uri is turned straight into a path. Other Uris are looked up through the
            // media DATA column, except Uris containing "com.google.", which get no path lookup.
            if (imageUri.toString().startsWith("file")){
                imageFile = new File(URI.create(imageUri.toString()));
                imagFilePath = imageFile.getAbsolutePath();
            }
            else {
                if (!googlePhotosUri) {
                    Cursor cursor = getContentResolver().query(imageUri, null, null, null, null);
                    if (cursor != null) {
                        cursor.moveToFirst();
                    }
                    int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    imagFilePath = cursor.getString(idx);
                    cursor.close();
                }
            }

            imageFile = new File(imagFilePath);

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
            Log.i("RotateImage", "Exif orientation: " + orientation);
            Log.i("RotateImage", "Rotate value: " + rotate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }


    @Override
    public void onBackPressed() {
        goBackToMainActivity();
    }

    @Override
    protected void onDestroy() {
        L.e("camera activity destroyed");

        super.onDestroy();
        // Shows the action bar again, which onCreate hid.
        this.getSupportActionBar().show();
    }

    /**
     * Applies the mode held in flashKind, sets the matching icon, then advances the cycle: 1 to 2,
     * 2 to 3, 3 to 1. Example: flashKind 3 sets AUTO and leaves 1, so the next press turns the
     * flash on. Each mode is wrapped in its own try, so a camera that rejects it only logs, and
     * the cycle still advances. With no open camera, nothing changes.
     */
    private void switchFlash(){
        if(mCamera != null){
            Camera.Parameters parameters=mCamera.getParameters();
            switch (flashKind) {
                case FLASH_ON:
                    try {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                        mCamera.setParameters(parameters);
                        mFlash.setImageResource(R.drawable.flash_icon_on);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    break;

                case FLASH_OFF:
                    try {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        mCamera.setParameters(parameters);
                        //Tells the camera to not use the flash

                        mFlash.setImageResource(R.drawable.flash_icon_off);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    break;

                case FLASH_AUTO:
                    try {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                        mCamera.setParameters(parameters);
                        mFlash.setImageResource(R.drawable.flash_icon);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
            if(flashKind % 3 == 0){
                flashKind = FLASH_ON;
            }
            else{
                flashKind = flashKind + 1;
            }
        }
    }
}
