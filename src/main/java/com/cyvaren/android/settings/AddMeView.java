/*
 * Settings panel that shows the current user's name and profile picture and shares a screenshot of
 * itself as a JPEG. Building it hides the activity's bottom menu, finds the views, wires their
 * listeners, then fills them from CyvarenUser.getCurrentUser(). The menu comes back in
 * onDetachedFromWindow, whatever removed the panel. Each of the three share buttons goes to
 * shareImageWhatsApp, which captures the panel, writes the image to a file on external storage and
 * opens a share chooser. For facebookBtn or whatsappBtn the chooser is narrowed to that app's
 * package when it is installed.
 */
package com.cyvaren.android.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvaren.android.Interfaces;
import com.cyvaren.android.R;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.extendtions.CyvarenRelativeLayout;
import com.cyvaren.android.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AddMeView extends CyvarenRelativeLayout implements View.OnClickListener {

	ViewGroup mRoot;
	/**
	 * Must be an Activity: it is cast to Activity to reach the bottom menu, and it also starts the
	 * chooser.
	 */
	Context mContext;

	CyvarenUser currentUser;


	private TextView usernameTV;

	private ImageView profilePic;

	private ImageButton facebookBtn;

	private ImageButton whatsappBtn;

	private Button shareBtn;

	private ImageView backArrow;

	public AddMeView(Context context) {
		super(context);

		mContext = context;

		((Activity) mContext).findViewById(R.id.main_bottom_menu).setVisibility(View.GONE);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRoot = (ViewGroup) inflater.inflate(R.layout.settings_view_add_me, this);

		findViews();

		initViews();

	}

	private void findViews() {
		usernameTV = (TextView) findViewById(R.id.add_me_username_tv);
		profilePic = (ImageView) findViewById(R.id.add_me_profile_pic_img);

		facebookBtn = (ImageButton) findViewById(R.id.add_me_facebook_btn);
		whatsappBtn = (ImageButton) findViewById(R.id.add_me_whatsapp_btn);
		shareBtn = (Button) findViewById(R.id.add_me_share_btn);

		backArrow = (ImageView) findViewById(R.id.add_me_back_arrow);

		facebookBtn.setOnClickListener(this);
		whatsappBtn.setOnClickListener(this);
		shareBtn.setOnClickListener(this);

		backArrow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBack();
			}
		});

	}

	private void initViews() {
		// A current user must exist, as its methods are called without a null check; a null
		// username leaves the layout's own text.
		currentUser = (CyvarenUser) CyvarenUser.getCurrentUser();

		String username = currentUser.getUsername();
		if (username != null) {
			usernameTV.setText(username);
		}

		

		// The picture arrives through a callback, and the bitmap is set whatever the error string
		// holds.
		currentUser.getProfilePic(new Interfaces.IimageReceived() {

			@Override
			public void onImageReceived(Bitmap img, String error) {
				profilePic.setImageBitmap(img);
				
			}
		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_from_right);
		startAnimation(animation);
	}

	public void onBack() {
		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_to_right);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				removeCurrentViewFromParent(mRoot);
			}
		});
		startAnimation(animation);
	};

	/**
	 * Restoring the menu here, rather than at the end of the slide-out, also covers removal by
	 * means other than onBack.
	 */
	@Override
	protected void onDetachedFromWindow() {
		((Activity) mContext).findViewById(R.id.main_bottom_menu).setVisibility(View.VISIBLE);
		super.onDetachedFromWindow();
	}

	@Override
	public void onClick(View v) {
		if (v == facebookBtn) {
			shareImageWhatsApp(v);
		} else if (v == whatsappBtn) {
			shareImageWhatsApp(v);
		} else if (v == shareBtn) {
			shareImageWhatsApp(v);
		}

	}

	public void shareImageWhatsApp(View v) {
		// The three buttons are hidden only for the capture, so they are left out of the shared
		// image and shown again right after.
		facebookBtn.setVisibility(View.INVISIBLE);
		whatsappBtn.setVisibility(View.INVISIBLE);
		shareBtn.setVisibility(View.INVISIBLE);

		Bitmap bitmap = Utils.screenShot(mRoot);

		facebookBtn.setVisibility(View.VISIBLE);
		whatsappBtn.setVisibility(View.VISIBLE);
		shareBtn.setVisibility(View.VISIBLE);

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/jpeg");

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Quality 100 is the highest JPEG quality.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

		// The same file name is used for each share, so each write replaces the previous image;
		// createNewFile just returns false when the file already exists. A write failure is only
		// printed, and the share still goes ahead with the file Uri.
		File f = new File(Environment.getExternalStorageDirectory() + File.separator + "temporary_file.jpg");
		try {
			f.createNewFile();
			FileOutputStream fo = new FileOutputStream(f);
			fo.write(bytes.toByteArray());
			fo.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));

		String toDownloadGoTo = getResources().getString(R.string.to_download_go_to);
		share.putExtra(Intent.EXTRA_TEXT, toDownloadGoTo);

		// When the chosen app is missing, only a toast is shown, and the chooser still opens for
		// any app that accepts the image.
		if(v == facebookBtn) {
			
			if(isPackageInstalled("com.facebook.katana", mContext)){
				share.putExtra(Intent.EXTRA_TEXT, " ");
				share.setPackage("com.facebook.katana");
			}else{
				Toast.makeText(mContext, "Please Install Facebook", Toast.LENGTH_LONG).show();
			}
			
		}else if(v == whatsappBtn) {
			if(isPackageInstalled("com.whatsapp", mContext)) {
				share.setPackage("com.whatsapp");
			}else{
				Toast.makeText(mContext, "Please Install Whatsapp", Toast.LENGTH_LONG).show();
			}
			
			
		}

		mContext.startActivity(Intent.createChooser(share, "Share Image"));

	}

	/**
	 * Reports true unless getPackageInfo throws NameNotFoundException, which it does for a package
	 * that is not installed.
	 */
	private boolean isPackageInstalled(String packagename, Context context) {

		boolean isInstalled = true;

		PackageManager packageManager = context.getPackageManager();

		try {
			packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			isInstalled = false;
		}

		return isInstalled;
	}
}
