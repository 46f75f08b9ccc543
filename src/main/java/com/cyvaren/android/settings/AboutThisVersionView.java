/*
 * Full-screen settings panel that shows the app's version name and slides in from the right when
 * attached. Building it hides the activity's main bottom menu. The back arrow runs onBack, which
 * slides the panel out; only once that animation ends does it remove the panel and show the menu
 * again.
 */
package com.cyvaren.android.settings;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvaren.android.R;
import com.cyvaren.android.extendtions.CyvarenRelativeLayout;

public class AboutThisVersionView extends CyvarenRelativeLayout {
	ViewGroup mRoot;
	Activity activity;

	private TextView mAppVersionName;

	private ImageView backArrow;

	public AboutThisVersionView(Context context) {
		super(context);

		// The context must be an Activity, since the bottom menu is looked up in its window; any
		// other context throws ClassCastException here.
		activity = (Activity) context;

		activity.findViewById(R.id.main_bottom_menu).setVisibility(View.GONE);

		// Inflating with this as root attaches the layout to this view and returns this, so mRoot
		// is the panel itself.
		mRoot = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.settings_view_about, this);

		backArrow = (ImageView) mRoot.findViewById(R.id.settings_about_back_arrow);
		mAppVersionName = (TextView) findViewById(R.id.app_version_name_tv);

		backArrow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBack();
			}
		});
		try {
			String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		
			// For example, versionName "1.2" shows "CYVAREN" with "V1.2" on the next line. If the
			// package lookup fails, the layout's own text stays.
			mAppVersionName.setText("CYVAREN\nV" + versionName);
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}
		
		
		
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
				// Removing the panel and restoring the menu wait for the animation's end so the
				// slide-out stays visible.
				removeCurrentViewFromParent(mRoot);
				activity.findViewById(R.id.main_bottom_menu).setVisibility(View.VISIBLE);
			}
		});
		startAnimation(animation);
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_from_right);
		startAnimation(animation);
	}

	
}
