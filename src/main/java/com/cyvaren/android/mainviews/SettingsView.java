/*
 * A settings screen with a header showing the profile picture and name over a blurred copy of it,
 * above a pinned-header list built from a string array. Views are found and filled only after the
 * user's push preferences arrive, so the widget fields stay null until then. Item clicks are
 * dispatched by their localized label. They either push a nested view on top (tracked in
 * mNestedView), flip a push-preference flag, log out, or open an email chooser. Flags are saved on
 * pause, back and resume are passed to the nested view, and a picked image replaces the profile
 * picture.
 */
package com.cyvaren.android.mainviews;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.cyvaren.android.Interfaces;
import com.cyvaren.android.CyvarenApp;
import com.cyvaren.android.R;
import com.cyvaren.android.activities.CameraActivity;
import com.cyvaren.android.activities.SplashActivity;
import com.cyvaren.android.adapters.SettingsAdapter;
import com.cyvaren.android.data.UserService;
import com.cyvaren.android.entities.ContactWithCyvarenUser;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.entities.SettingsItem;
import com.cyvaren.android.extendtions.CyvarenRelativeLayout;
import com.cyvaren.android.extendtions.RoundedImageView;
import com.cyvaren.android.settings.AboutThisVersionView;
import com.cyvaren.android.settings.AddMeView;
import com.cyvaren.android.settings.BlockedFriendsView;
import com.cyvaren.android.settings.ProfileInformationView;
import com.cyvaren.android.settings.SettingsWebView;
import com.cyvaren.android.subclassesenums.PushPrefs;
import com.cyvaren.android.utils.L;
import com.cyvaren.android.utils.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;

public class SettingsView extends CyvarenRelativeLayout implements Interfaces.IonSettingsClicked {
	Context mContext;
	public View mNestedView;
	CyvarenUser currentUser;
	ViewGroup mRoot;
	private PinnedHeaderListView settingsLV;
	private RoundedImageView profileImg;
	private ImageView bgImg;
	private TextView nameTv;
	PushPrefs pushPrefs;

	public SettingsView(Context context) {
		super(context);
		mContext = context;
		LayoutInflater inflater = ( LayoutInflater ) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRoot = (ViewGroup) inflater.inflate(R.layout.settings_view, this);
		// findViews and initializeViews run only inside this callback, so the list and header
		// exist only once the preferences have been fetched.
		UserService.getUserPushPrefs(new Interfaces.IobjectReceived() {
			@Override
			public void onObjectReceived(ParseObject object, ParseException e) {
				pushPrefs = (PushPrefs) object;
				findViews();
				initializeViews();
			}
		});
	}

	private void findViews() {
		bgImg = (ImageView)findViewById(R.id.settings_view_bg_img);
		settingsLV = (PinnedHeaderListView)findViewById(R.id.settings_view_list);
		// The header is inflated without a parent and added before setAdapter, which older
		// ListView versions require.
		RelativeLayout headerView = (RelativeLayout)LayoutInflater.from(mContext).inflate(R.layout.settings_view_top_view, null);
		nameTv = (TextView) headerView.findViewById(R.id.settings_view_name_tv);
		profileImg = (RoundedImageView) headerView.findViewById(R.id.settings_view_profile_img);
		profileImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				launchCamera();
			}
		});
		settingsLV.addHeaderView(headerView);
		String[] menuTexts=getResources().getStringArray(R.array.settings_menu);
		SettingsItem[] settingsArray = new SettingsItem[menuTexts.length];
		
		// Notification and auto-accept entries are shown with a switch
		for (int i = 0; i < menuTexts.length; i++) {
			SettingsItem itm;
			// The test is a case-sensitive substring match on the displayed text, so any label
			// containing "Notif" or "Auto" gets a switch.
			if(menuTexts[i].contains("Notif") || menuTexts[i].contains("Auto")){
				itm = new SettingsItem(menuTexts[i], true);
			}
			else{
				itm = new SettingsItem(menuTexts[i], false);
			} 

			settingsArray[i] = itm;
		}
		SettingsAdapter adapter = new SettingsAdapter((Activity)mContext, settingsArray, this, pushPrefs, this);
		settingsLV.setAdapter(adapter);
	}

	/**
	 * The gallery and the camera both return under REQUEST_CODE_CHOOSER. The "requestCode" extra on
	 * each intent is what differs between them.
	 */
	public void launchCamera() {

		// Offers the gallery and the in-app camera in one chooser
		List<Intent> yourIntentsList = new ArrayList<Intent>();
		Intent selectIntent=new Intent(android.content.Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);  
		selectIntent.putExtra("requestCode", CameraActivity.IMAGE_PICKER_SELECT);
		yourIntentsList.add(selectIntent);

		Intent intent = new Intent(mContext, CameraActivity.class);
		intent.putExtra("requestCode", CameraActivity.REQUEST_CODE_PROFILE_PIC);
		yourIntentsList.add(intent);
		// The gallery intent becomes the chooser's main target, and the camera intent is offered
		// as an extra initial choice.
		Intent chooserIntent = Intent.createChooser(yourIntentsList.remove(0), "Select Source");
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, yourIntentsList.toArray(new Parcelable[]{}));
		((Activity)mContext).startActivityForResult(chooserIntent, CameraActivity.REQUEST_CODE_CHOOSER);
	}

	private void initializeViews() {
		currentUser = (CyvarenUser)CyvarenUser.getCurrentUser();
		setName();
		currentUser.getProfilePic(new Interfaces.IimageReceived() {
			@Override
			public void onImageReceived(Bitmap img, String error) {
				profileImg.setImageBitmap(img);
				// The blurred background is drawn only on API 18 and above; below that the
				// background image is left as it is. If blurring throws, the unblurred image is
				// used instead.
				if(Build.VERSION.SDK_INT>=18){
					try{
						bgImg.setImageBitmap(blur(img));}
					catch (Exception e) {
						e.printStackTrace();
						bgImg.setImageBitmap(img);
					}

				}
			}
		});
	}
	
	public void setName(){
		String name = new ContactWithCyvarenUser(null, currentUser).getFullName(false);
		nameTv.setText(name);
		L.d("initializeViews name = " + name);
	}

	// Returns a blurred copy; the given bitmap, shown as the profile picture, is left as it is
	private Bitmap blur(Bitmap imageToBlur) {
		// Runs the RenderScript intrinsic blur with radius 3 (the intrinsic accepts up to 25) on
		// 8-bit four-channel pixels. The output is copied into a new bitmap of the same size and
		// config.
		RenderScript rs=RenderScript.create(mContext);
		final Allocation input = Allocation.createFromBitmap(rs, imageToBlur, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
		final Allocation output = Allocation.createTyped(rs, input.getType());
		final ScriptIntrinsicBlur script= ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		script.setRadius(3.f);
		script.setInput(input);
		script.forEach(output);
		Bitmap blurred = Bitmap.createBitmap(imageToBlur.getWidth(), imageToBlur.getHeight(), imageToBlur.getConfig());
		output.copyTo(blurred);
		return blurred;
	}
	@Override
	public void onSettingsClicked(String name, boolean isChecked) {
		// Every item needs a connection; without one, only the connection notice is shown. Labels
		// are matched against string resources, so menu texts must equal them exactly.
		if(CyvarenApp.isNetworkConnected(mContext)){
			Resources res = mContext.getResources();
			if(name.equals(res.getString(R.string.profile_info))){
				ProfileInformationView profileInformationView = new ProfileInformationView(mContext, this);
				// Setting a null click listener still makes the view clickable, so touches stop at
				// the overlay and do not reach the list beneath.
				profileInformationView.setOnClickListener(null);
				mRoot.addView(profileInformationView);
				mNestedView = profileInformationView;
			}
			else if(name.equals(res.getString(R.string.my_profile_id))){
				AddMeView addMeView = new AddMeView(mContext);
				addMeView.setOnClickListener(null);
				mRoot.addView(addMeView);
				mNestedView = addMeView;
			}
			else if(name.equals(res.getString(R.string.comments_notification))){
				// Switch changes only update the in-memory preferences; onPause saves them.
				pushPrefs.setGetComments(isChecked);
			}
			else if(name.equals(res.getString(R.string.friends_req_notification))){
				pushPrefs.setGetFriends(isChecked);
			}
			else if(name.equals(res.getString(R.string.message_notification))){
				pushPrefs.setGetMessages(isChecked);
			}
			else if(name.equals(res.getString(R.string.auto_accept_friend_request))){
				pushPrefs.setAutoAcceptFriendRequest(isChecked);
			}
			else if(name.equals(res.getString(R.string.blocked))){
				BlockedFriendsView blockedFriendsView = new BlockedFriendsView(mContext);
				blockedFriendsView.setOnClickListener(null);
				mRoot.addView(blockedFriendsView);
				mNestedView = blockedFriendsView;
			}
			else if(name.equals(res.getString(R.string.privacy_policy)) || name.equals(res.getString(R.string.terms_of_use))){ 
				SettingsWebView settingsWebView = new SettingsWebView(mContext, name);
				mRoot.addView(settingsWebView);
				mNestedView = settingsWebView;
			}
			else if(name.equals(res.getString(R.string.about_this_version))){
				AboutThisVersionView aboutThisVersionView = new AboutThisVersionView(mContext);
				aboutThisVersionView.setOnClickListener(null);
				mRoot.addView(aboutThisVersionView);
				mNestedView = aboutThisVersionView;
			}
			else if(name.equals(res.getString(R.string.log_out))){
				String logoutStr = getResources().getString(R.string.log_out);

				String cancel = getResources().getString(R.string.cancel);
				Utils.showDialog(mContext, logoutStr + "?", logoutStr, cancel, new Interfaces.IresultReceived() {
					@Override
					public void onResultReceived(boolean isPositiveClick, String errorMsg) {
						// On confirm, the user is logged out, the splash screen is started, all
						// notifications are cleared and this activity is finished.
						if(isPositiveClick){
							UserService.logout(mContext);
							Intent mainIntent = new Intent(mContext,SplashActivity.class);
							mContext.startActivity(mainIntent);
							NotificationManager manager = (NotificationManager) mContext.getSystemService(Activity.NOTIFICATION_SERVICE);
							manager.cancelAll();
							((Activity)mContext).finish();
						}
					}
				});
			}
			else if(name.equals(res.getString(R.string.report_a_problem))){
				sendEmail();
			}
		}
		else{
			CyvarenApp.isConnectedToInternet(mContext, null, false, true, null);
		}
	}
	
	private void sendEmail() {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"report@mail.example"});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Report a problem");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Hi, I would like to report that:\n");
		mContext.startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}
	
	@Override
	public boolean onPause() {
		L.e("on pause called from settings view");
		try 
		{
			// The catch also covers a pause that comes before the preferences have arrived, when
			// pushPrefs is still null.
			pushPrefs.saveInBackground();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public boolean onBackPressed() {
		// Returns true only when the tracked nested view is one of the listed types and is
		// currently shown. Otherwise it returns false so the caller handles back. Only the most
		// recently opened nested view is tracked.
		boolean isBackPressed = false;
		L.e("on back called from settings view");
		if(mNestedView != null) {
			if(mNestedView instanceof ProfileInformationView && mNestedView.isShown()){
				((ProfileInformationView)mNestedView).onBack();
				// The name is reread because the profile view may have changed it.
				setName();
			}
			else if(mNestedView instanceof AddMeView && mNestedView.isShown()){
				((AddMeView)mNestedView).onBack();
			}
			else if(mNestedView instanceof SettingsWebView && mNestedView.isShown()){
				((SettingsWebView)mNestedView).onBack();
			}
			else if(mNestedView instanceof AboutThisVersionView && mNestedView.isShown()){
				((AboutThisVersionView)mNestedView).onBack();
			}
			else if(mNestedView instanceof BlockedFriendsView && mNestedView.isShown()){
				((BlockedFriendsView)mNestedView).onBack();
			}
			else
				return isBackPressed;
			isBackPressed = true;
		}
		return isBackPressed;
	}

	@Override
	public boolean onResume() {
		// Only a profile-information view receives resume, and true is returned just in that case.
		boolean onResumeReached = false;
		L.e("on resume called from settings view");
		if(mNestedView != null) {
			if(mNestedView instanceof ProfileInformationView){
				((ProfileInformationView)mNestedView).onResume();
				onResumeReached = true;
			}
		}
		return onResumeReached;
	}

	public boolean onActivityResult(final Uri mProfilePicUri) {
		// The picture is shown from the URI at once, then decoded separately for the blurred
		// background.
		profileImg.setImageURI(mProfilePicUri);
		try {
			Bitmap bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), mProfilePicUri);
			if(Build.VERSION.SDK_INT>=18){
				try{
					bgImg.setImageBitmap(blur(bitmap));
				}catch (Exception e) {
					e.printStackTrace();
					bgImg.setImageBitmap(bitmap);
				}

			}
		}
		catch (FileNotFoundException e) 	{e.printStackTrace(); }
		catch (IOException e) 				{e.printStackTrace(); }
		// Upload runs even if decoding for the background failed, since both exceptions are caught
		// above.
		currentUser.setProfilePic(Utils.getByteArrayFromUri(mContext, mProfilePicUri));
		currentUser.saveInBackground();
		return true;
	}
}
