/*
 * Final sign-up step: collects an optional nickname and profile photo, stores them on the current
 * user, and enters the app. Tapping the picture opens a chooser of gallery or camera, and the
 * picked image goes through ImageCroppingActivity. The cropped URI is then shown and kept; once a
 * photo is set, tapping offers remove, choose new or cancel. Done, or the keyboard's done key,
 * writes the nickname, asks about a missing photo and defaults firstName to the username. It saves
 * the user in the background when something new was set and opens MainActivity as a fresh task.
 * The action-bar spinner replaces Done meanwhile and is swapped back on a save error or a return
 * to the chooser.
 */
package com.cyvaren.android.signup;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.cyvaren.android.Interfaces;
import com.cyvaren.android.R;
import com.cyvaren.android.activities.CameraActivity;
import com.cyvaren.android.activities.ImageCroppingActivity;
import com.cyvaren.android.activities.MainActivity;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.extendtions.CyvarenActivity;
import com.cyvaren.android.extendtions.RoundedImageView;
import com.cyvaren.android.utils.L;
import com.cyvaren.android.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PhotoSelectionActivity extends CyvarenActivity implements View.OnClickListener {

	private CyvarenUser mCurrentUser;
	/**
	 * Null means no cropped photo yet; completeSignUp branches on it.
	 */
	private Uri mProfilePicUri = null;
	private RoundedImageView mProfilePicImageView;
	private EditText mNickname;
	private Context mContext;

	/**
	 * Set when a crop result arrives and cleared by remove. It decides whether a tap on the
	 * picture opens the chooser or the popup menu.
	 */
	private boolean isPhotoTaken = false;
	/**
	 * Set once a nonempty nickname is put on the user; nothing shown resets it.
	 */
	private boolean isNickNameFilled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		getSupportActionBar().show();
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.green)));
		setContentView(R.layout.activity_signup_photo);

		mContext = this;
		//AF sign up choose photo
		Map<String, Object> eventValues = new HashMap<String, Object>();
		AppsFlyerLib.trackEvent(mContext, "Sign_Up_Your_Profile", eventValues);
		
		mCurrentUser = (CyvarenUser) CyvarenUser.getCurrentUser();

		editCustomActionBar();
		findViews();
	}

	private void findViews() {

		mProfilePicImageView = (RoundedImageView) findViewById(R.id.sign_up_username_profile_pic);
		mProfilePicImageView.setOnClickListener(this);
		
		mNickname = (EditText) findViewById(R.id.sign_up_nickname_et);

		mNickname.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// The keyboard's done action presses the action-bar Done text, running the same
				// path as a tap. Returning false leaves the event unconsumed, so default handling
				// still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE)
					actionBarRightTxt.performClick();

				return false;
			}
		});
	}
	
	private void editCustomActionBar() {

		if(actionBarLayout == null)
			setCustomActionBar();

		actionBarLayout.setBackgroundColor(getResources().getColor(R.color.photo_activity_green));
		actionBarTitle.setText("");
		actionBarLeftText.setVisibility(View.GONE);

		int padding = (int) getResources().getDimension(R.dimen.padding_arrows_sign_up);
		int margin = (int) getResources().getDimension(R.dimen.margin_arrows_sign_up);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)getResources().getDimension(R.dimen.imageview_arrow_height), (int)getResources().getDimension(R.dimen.imageview_arrow_width));
		lp.setMargins(0,margin,0,0);

		actionBarBackArrow.setLayoutParams(lp);
		actionBarBackArrow.setPadding(padding, padding, padding, padding);
		actionBarBackArrow.requestLayout();

		actionBarBackArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_bar_back));
		actionBarBackArrow.setVisibility(View.VISIBLE);
		actionBarBackArrow.setOnClickListener(this);

		actionBarRightImg.setVisibility(View.GONE);

		actionBarRightTxt.setVisibility(View.VISIBLE);
		actionBarRightTxt.setTextColor(getResources().getColor(R.color.white_text));
		actionBarRightTxt.setText(getResources().getString(R.string.done).toUpperCase(Locale.getDefault()));
		actionBarRightTxt.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {

		switch(v.getId()){

			case R.id.sign_up_username_profile_pic:

				if (!isPhotoTaken)
					createChooser();
				else
					launchPopupMenu();
				break;
				
			case R.id.back_arrow:
					
				onBackPressed();
				break;
				
			case R.id.action_bar_right_text:
					
				// The spinner replaces Done until the flow leaves the screen or restores the text.
				actionBarRightProgressBar.setVisibility(View.VISIBLE);
				actionBarRightTxt.setVisibility(View.INVISIBLE);
				completeSignUp();
				break;
		}
	}

	private void completeSignUp() {

		String nickname = mNickname.getText().toString();

		// An empty field leaves firstName untouched here; later branches default it to the
		// username.
		if(nickname != null && nickname.length() > 0){
			mCurrentUser.put("firstName", nickname);
			isNickNameFilled = true;
		}

		//no profile picture
		if (mProfilePicUri == null) {

			Utils.setDialogLayoutID(R.layout.dialog_green);
			Utils.showDialog(mContext, getString(R.string.no_image_selected), getString(R.string.set_photo), getString(R.string.skip), new Interfaces.IresultReceived() {
				
				@Override
				public void onResultReceived(boolean setImage, String error) {
					
					//set photo was chosen: open the chooser
					if (setImage){
						
						createChooser();
						actionBarRightTxt.setVisibility(View.VISIBLE);
						actionBarRightProgressBar.setVisibility(View.INVISIBLE);
					}
					//skip: ignore the picture and go on
					else{
						
						if(!isNickNameFilled){
							// With no nickname typed and skip chosen, firstName takes the
							// username. Both flags are false in that case, so saveAndEnterApp goes
							// to MainActivity without a save call.
							mCurrentUser.put("firstName", mCurrentUser.getUsername());
						}
						
						saveAndEnterApp();
					}
				}
			});
			
		}
		//profile picture does exists
		else{
			
			// The cropped image is read into bytes from its URI. isPhotoTaken is always true when
			// a URI is set, so the save below always happens on this branch.
			mCurrentUser.setProfilePic(Utils.getByteArrayFromUri(mContext, mProfilePicUri));
			
			if(!isNickNameFilled){
				mCurrentUser.put("firstName", mCurrentUser.getUsername());
			}
			
			saveAndEnterApp();
		}
	}

	private void saveAndEnterApp() {

		
		// A save is made only when a nickname or photo was set. A save error restores Done and
		// shows the message, leaving the user here to retry.
		if(isNickNameFilled || isPhotoTaken){
			
			mCurrentUser.saveInBackground(new SaveCallback() {
				
				@Override
				public void done(ParseException e) {

					if(e == null)
						navigateToMainActivity();
					else{
						actionBarRightTxt.setVisibility(View.VISIBLE);
						actionBarRightProgressBar.setVisibility(View.INVISIBLE);
						Utils.showDialog(mContext, e.getMessage());
					}
				}
			});
		}
		else{
			
			navigateToMainActivity();
		}
	}

	private void navigateToMainActivity() {

		Intent mainActivity = new Intent(mContext, MainActivity.class);
		// NEW_TASK with CLEAR_TASK empties the current task, so back from MainActivity cannot
		// return to the sign-up screens.
		mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(mainActivity);
		finish();

		
	}
	
	
	protected void launchPopupMenu(){

		// Anchored to the picture view; returning true from the listener marks each item as
		// handled.
		PopupMenu popupMenu = new PopupMenu(getApplicationContext(), mProfilePicImageView);
		popupMenu.inflate(R.menu.profile_pic_menu);

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				switch(item.getItemId()){

					case R.id.removeProfilePic:

						// Resetting all three puts the screen back in the no-photo state: the next
						// tap opens the chooser, and Done raises the missing-photo dialog.
						mProfilePicImageView.setImageResource(R.drawable.silhouette_pic_new);
						mProfilePicUri = null;
						isPhotoTaken =  false;
						break;

					case R.id.chooseNew:
						createChooser();
						break;

					case R.id.cancelProfilePicMenu:
						popupMenu.dismiss();
						break;
				}

				return true;
			}
		});

		popupMenu.show();

	}

	private void createChooser() {

		//Creates list and intent for camera and gallery
		List<Intent> targetedShareIntents = new ArrayList<Intent>();

		Intent gallaryIntent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// The request code also travels as an extra, since the result itself arrives under
		// REQUEST_CODE_CHOOSER.
		gallaryIntent.putExtra("requestCode", CameraActivity.IMAGE_PICKER_SELECT);
		targetedShareIntents.add(gallaryIntent);

		Intent cameraIntent = new Intent(mContext, CameraActivity.class);
		cameraIntent.putExtra("requestCode", CameraActivity.REQUEST_CODE_PROFILE_PIC);
		targetedShareIntents.add(cameraIntent);

		// remove(0) makes the gallery pick intent the chooser's main target, leaving only the
		// camera intent to add as an extra initial option.
		Intent chooserIntent = Intent.createChooser(
				targetedShareIntents.remove(0),
				getResources().getString(R.string.chooser_title));
		chooserIntent.putExtra(
				Intent.EXTRA_INITIAL_INTENTS,
				targetedShareIntents.toArray(new Parcelable[] {})
				);

		startActivityForResult(chooserIntent, CameraActivity.REQUEST_CODE_CHOOSER);
	}

	protected void launchCamera() {

		Intent cameraIntent = new Intent(this, CameraActivity.class);
		int requestCode = CameraActivity.REQUEST_CODE_PROFILE_PIC;
		cameraIntent.putExtra("requestCode", requestCode);
		// Used when the crop screen asks for a retake; the result returns under
		// REQUEST_CODE_PROFILE_PIC and so goes through cropping again.
		startActivityForResult(cameraIntent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Any of the three source codes with RESULT_OK carries an image URI to crop. Results that
		// are not RESULT_OK match neither branch and change nothing.
		if ((requestCode == CameraActivity.REQUEST_CODE_PROFILE_PIC
				|| requestCode == CameraActivity.IMAGE_PICKER_SELECT
				|| requestCode == CameraActivity.REQUEST_CODE_CHOOSER)
				&& resultCode == RESULT_OK){

			Uri uri = data.getData();
			// Orientation defaults to 0 when absent and is only logged here.
			int photoOrientation = data.getIntExtra("orientation",0);

			L.i("got profile image uri: " + uri.toString() + ". photo orientation =" + photoOrientation);
			//crop the selected image
			Intent cropImage = new Intent(this, ImageCroppingActivity.class);
			cropImage.setData(uri);
			startActivityForResult(cropImage, CameraActivity.REQUEST_CODE_CROP);
		}
		else if(requestCode == CameraActivity.REQUEST_CODE_CROP && resultCode == RESULT_OK){

			// A crop result carrying an action is treated as a retake request and opens the
			// camera; one without an action carries the cropped image URI.
			if(data.getAction() != null){
				launchCamera();
			}

			else{
				mProfilePicUri = data.getData();

				mProfilePicImageView.setImageURI(mProfilePicUri);
				isPhotoTaken = true;
			}
		}
	}

	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
		
		// The reverse slide animation marks moving back a step.
		overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
	}

}
