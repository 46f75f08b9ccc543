/*
 * Shows a landing screen with sign-up and login buttons. A tap plays a translate animation on the
 * tapped button. MyAnimationListener opens SignUpStepOne or SignInActivity, chosen by the button's
 * id, only when that animation ends. Because fillAfter keeps the button at its end position,
 * onResume clears both buttons' animations to put them back when the user returns.
 */
package com.cyvaren.android.signup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.cyvaren.android.R;
import com.cyvaren.android.extendtions.CyvarenActivity;

public class SignUpMainActivity extends CyvarenActivity implements
		View.OnClickListener{

	private Button mSignupBtn;
	private Button mLoginBtn;

	private Animation animBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup_main);
	
		findAndInitializeViews();
	}

	private void findAndInitializeViews() {
		mSignupBtn = (Button) findViewById(R.id.button_signup);
		mLoginBtn = (Button) findViewById(R.id.button_login);

		mSignupBtn.setOnClickListener(this);
		mLoginBtn.setOnClickListener(this);
	}

	private void setAnimationsToButtons(View v) {
		animBtn = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.login_button_translate);

		MyAnimationListener listener = new MyAnimationListener();
		listener.setView(v);
		animBtn.setAnimationListener(listener);
		// fillAfter keeps the button where the translation ends until onResume clears it.
		animBtn.setFillAfter(true);
		v.setAnimation(animBtn);
		v.startAnimation(animBtn);
	}

	/**
	 * setView must be called before the animation starts, because onAnimationEnd reads the view's
	 * id to choose the next screen.
	 */
	public class MyAnimationListener implements Animation.AnimationListener {
		
		View view;

		public void setView(View view) {
			this.view = view;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			Intent willStartActivity;
			switch (view.getId()) {

			case R.id.button_signup:

				willStartActivity = new Intent(SignUpMainActivity.this,
						SignUpStepOne.class);

				startActivity(willStartActivity);

				break;

			case R.id.button_login:

				willStartActivity = new Intent(SignUpMainActivity.this,
						SignInActivity.class);
				
				startActivity(willStartActivity);

				break;

			}
			
			// The slide transition is applied after the switch, so it runs even if the id matches
			// neither case.
			SignUpMainActivity.this.overridePendingTransition(
					R.anim.slide_from_right_signup,
					R.anim.slide_to_left_signup);

		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
	}

	@Override
	public void onClick(View v) {

		setAnimationsToButtons(v);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing here undoes the fillAfter offset left by the last tap, so the buttons show in
		// place again.
		mSignupBtn.clearAnimation();
		mLoginBtn.clearAnimation();
		
		
	}

}
