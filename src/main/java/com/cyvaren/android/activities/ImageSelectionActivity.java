/*
 * Offers three actions: pick an image from the gallery, take a photo with the camera, or log out.
 * Both image paths end by starting ImageMaskingActivity with the image uri and finishing this
 * screen. The camera path keeps its target uri in mPhotoUri, which is saved and restored across
 * recreation because the camera's result intent is not used to find it. Logout goes through
 * UserService and then opens SignUpActivity.
 */
package com.cyvaren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyvaren.android.R;
import com.cyvaren.android.data.UserService;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.extendtions.CyvarenActivity;

import java.io.File;

public class ImageSelectionActivity extends CyvarenActivity implements View.OnClickListener
{

    /**
     * Request codes that let onActivityResult tell camera and gallery results apart; any two
     * distinct values would work.
     */
    private static final int    TAKE_PHOTO          = 16;

    private static final int    IMAGE_PICKER_SELECT = 17;

    /**
     * Bundle key under which mPhotoUri is saved.
     */
    private static final String PHOTO_URI           = "photo_uri";

    private Uri                 mPhotoUri;

    Context mContext;
    /**
     * Time in milliseconds of the last gallery launch; it is public and static, so it can be read
     * without an instance.
     */
    public static long timeStamp;

    
    
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mContext = this;

        // The activity can be destroyed while the camera app runs; the saved uri lets the camera
        // result be handled after recreation.
        if (savedInstanceState != null)
        {
            String photoUriString = savedInstanceState.getString(PHOTO_URI);

            if (photoUriString != null)
            {
                mPhotoUri = Uri.parse(photoUriString);
            }
        }

        setContentView(R.layout.activity_image_selection);
        
        CyvarenUser user = (CyvarenUser)CyvarenUser.getCurrentUser();
        TextView statusText = (TextView) findViewById(R.id.status);
        if (user != null)
        {
        	statusText.setText("Hello : " + user.getUsername() + " your login was successful");
        	
        }
        else
        {
        	statusText.setText("login failed");
        }

        Button chooseFromGalleryBtn = (Button) findViewById(R.id.activity_image_selection_choose_from_gallery);
        Button takeAPhotoBtn = (Button) findViewById(R.id.activity_image_selection_take_a_photo);
        Button logoutBtn = (Button) findViewById(R.id.activity_image_selection_logout);


        chooseFromGalleryBtn.setOnClickListener(this);
        takeAPhotoBtn.setOnClickListener(this);
        logoutBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.activity_image_selection_choose_from_gallery:
                Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickIntent, IMAGE_PICKER_SELECT);
                
                timeStamp = System.currentTimeMillis();
                break;
            case R.id.activity_image_selection_take_a_photo:
                takePhoto();
                break;
            case R.id.activity_image_selection_logout:
                UserService.logout(this);
                Intent signUp = new Intent(this, SignUpActivity.class);
                startActivity(signUp);
                finish();
                break;
        }
    }

    private void takePhoto()
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A fixed file name at the root of external storage, so each capture overwrites the
        // previous one.
        File photo = new File(Environment.getExternalStorageDirectory(), "CyvarenTempPic.jpg");
        mPhotoUri = Uri.fromFile(photo);
        // With EXTRA_OUTPUT the camera writes the full image to that file, which onActivityResult
        // then reaches through mPhotoUri.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        startActivityForResult(intent, TAKE_PHOTO);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        if (mPhotoUri != null)
        {
            savedInstanceState.putString(PHOTO_URI, mPhotoUri.toString());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case TAKE_PHOTO:
                if (resultCode == RESULT_OK)
                {
                    if (mPhotoUri != null)
                    {
                        Intent intent = new Intent(this, ImageMaskingActivity.class);
                        intent.setData(mPhotoUri);
                        startActivity(intent);
                        finish();
                    }
                }
                break;
            case IMAGE_PICKER_SELECT:
                // The gallery's image uri comes from the result intent; a cancel or missing data
                // leaves this screen open.
                if (resultCode == RESULT_OK && data != null && data.getData() != null)
                {
                    Uri selectedImage = data.getData();
                    Intent intent = new Intent(this, ImageMaskingActivity.class);
                    intent.setData(selectedImage);
                    startActivity(intent);
                    finish();

                }
                break;
        }
    }
}
