/*
 * Shows a sign-in form and passes the entered name or email and password to
 * UserService.signInUser. On success it opens MainActivity in a cleared task. findViews routes the
 * continue arrow, back arrow and forgot-password link to onClick, and it prefills the name field
 * from CyvarenPrefs. A tap on the arrow runs checkFieldsSignin, which stores the lowercased name
 * and the password in fields that loginUser then reads, so validation must run before loginUser.
 * While the request runs, the arrow is hidden and a progress bar is shown; the callback reverses
 * this.
 */
package com.cyvaren.android.signup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.ParseException;
import com.cyvaren.android.Interfaces;
import com.cyvaren.android.R;
import com.cyvaren.android.activities.MainActivity;
import com.cyvaren.android.data.UserService;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.extendtions.CyvarenActivity;
import com.cyvaren.android.utils.ArrowButtonAnimationListener;
import com.cyvaren.android.utils.CleanableEditText;
import com.cyvaren.android.utils.CyvarenPrefs;
import com.cyvaren.android.utils.Utils;

import java.util.Locale;

public class SignInActivity extends CyvarenActivity implements View.OnClickListener {

	private TextView mForgotPasswordTextView;
	private ImageButton mContinueArrow;
	private ImageButton mBackArrow;
	/**
	 * Filled by checkFieldsSignin and read later by loginUser's request, together with
	 * mSignInPassword.
	 */
	private String mUserNameOrEmail;
	private String mSignInPassword;
	private Context mContext;
	private ProgressBar mProgressBar;
	private CleanableEditText mMailTextView;
	private CleanableEditText mPasswordTextView;

	//Constants
	final int Max_Chars_Password = 15;
	/**
	 * Checked in checkFieldsSignin: a 5-character password is rejected and a 6-character one
	 * passes.
	 */
	final int Min_Chars_Password = 6;
	final int Max_Chars_UserName = 15;
	/**
	 * A minimum of 1 means only an empty name field is rejected.
	 */
	final int Min_Chars_UserName = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signin);

		mContext = this;

		findViews();
	}

	private void findViews() {
		mMailTextView = (CleanableEditText) findViewById(R.id.sign_in_email_et);
		mPasswordTextView = (CleanableEditText) findViewById(R.id.sign_in_password_et);
		mForgotPasswordTextView = (TextView) findViewById(R.id.sign_in_forgot);
		mContinueArrow = (ImageButton) findViewById(R.id.continue_arrow);
		mBackArrow = (ImageButton) findViewById(R.id.activity_sign_up_back_btn);
		mProgressBar = (ProgressBar) findViewById(R.id.signInProgressBar);

		mContinueArrow.setOnClickListener(this);
		mBackArrow.setOnClickListener(this);
		mForgotPasswordTextView.setOnClickListener(this);

		setContinueArrowAnimation(mContinueArrow);
		
		// The name saved by an earlier valid attempt in checkFieldsSignin is put back into the
		// field, and the clear icon is hidden for the prefilled text.
		String prevLoggingUsername = CyvarenPrefs.getUserName(mContext);
		if (prevLoggingUsername != null && prevLoggingUsername.length() > 0){
			mMailTextView.setText(prevLoggingUsername);
			mMailTextView.setClearDrawableVisible(false);
		}

		mPasswordTextView.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Pressing Done on the keyboard acts like tapping the arrow while it shows.
                // Returning false leaves the default Done handling to the framework.
                if (actionId == EditorInfo.IME_ACTION_DONE && mContinueArrow.getVisibility() == View.VISIBLE) {
                    mContinueArrow.performClick();
                    handled = false;
                }
                return handled;
            }
        });
	}

	/**
	 * Set animation for the continue arrow button
	 * 
	 * @param v
	 */
	private void setContinueArrowAnimation(View v) {
		Animation pointAnim = AnimationUtils.loadAnimation(mContext,
				R.anim.signup_arrow_translation);
		ArrowButtonAnimationListener listener = new ArrowButtonAnimationListener(
				mContext);
		listener.setView(v);
		pointAnim.setAnimationListener(listener);
		v.setAnimation(pointAnim);
		v.startAnimation(pointAnim);
	}

	// Sign in validate check
	public boolean checkFieldsSignin(final boolean isChangeUserClicked) {
		boolean isFieldsValidate = false;

		// The name is lowercased with the default locale before the check and before storage, so
		// "Bob" is sent and saved as "bob".
		mUserNameOrEmail = mMailTextView.getEditableText().toString().toLowerCase(Locale.getDefault());
		mSignInPassword = mPasswordTextView.getEditableText().toString();
		
		if (mUserNameOrEmail.length() < Min_Chars_UserName) {
			String message = getString(R.string.message_user_name_and_email_invalid);
			Utils.showDialog(mContext, message);
		}else if (mSignInPassword.length() < Min_Chars_Password && isChangeUserClicked == false) {
			String message = getString(R.string.message_password_invalid);
			Utils.showDialog(mContext, message, new Interfaces.ItaskDone() {
				
				@Override
				public void onTaskIsDone(boolean isSucceed) {
				}
			});

		} else{
			isFieldsValidate = true;
			// Only a pair that passes both checks saves the name, and findViews uses it to prefill
			// the field next time.
			CyvarenPrefs.setUsername(mContext, mUserNameOrEmail);			
		} 
		
		return isFieldsValidate;
	}

	private void loginUser() {
		UserService.signInUser(mContext, mUserNameOrEmail, mSignInPassword,
				new Interfaces.IuserReceived() {
					
					@Override
					public void onUserReceived(CyvarenUser user, ParseException error) {
						// The arrow and progress bar are restored before branching, so both
						// success and failure leave the form usable.
						mContinueArrow.setVisibility(View.VISIBLE);
						mProgressBar.setVisibility(View.GONE);
						if (user != null) {
							/* open main activity in a fresh task */
							Intent mainMenuIntent = new Intent(mContext,
									MainActivity.class);
							// NEW_TASK together with CLEAR_TASK empties the back stack, so Back
							// from MainActivity does not return to the sign-in screens.
							mainMenuIntent
									.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(mainMenuIntent);

							/* kill this activity */
							finish();
						} else {
							String errorMessage = getString(R.string.invalid_credentials);
							Utils.showDialog(mContext, errorMessage);

							// The arrow's animation was cleared when it was tapped, so it is
							// restarted after a failed attempt.
							setContinueArrowAnimation(mContinueArrow);
						}
						
					}
				});
	}

	// Click on sigin activity button like sigin or forgot password
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.continue_arrow:
			if (checkFieldsSignin(false)) {
				Utils.hideSoftKeyboard(SignInActivity.this);
				// Hiding the arrow and dropping its animation stops it from being tapped again
				// while the request is running.
				mContinueArrow.setVisibility(View.GONE);
				mContinueArrow.setAnimation(null);
				mProgressBar.setVisibility(View.VISIBLE);

				/* sign in user and go to main activity */
				loginUser();
			}

			break;

		case R.id.activity_sign_up_back_btn:
			onBackPressed();
			break;

		case R.id.sign_in_forgot:

			// open the forgot password with animation
			Intent forgotPasswordIntent = new Intent(this,
					ForgotPassword.class);
			startActivity(forgotPasswordIntent);
			overridePendingTransition(R.anim.slide_from_right_signup,
					R.anim.slide_to_left_signup);
			break;
		}
	}

	// When the old activity is on command this method will open it with
	// animation direction
	@Override
	public void onBackPressed() {
		// The slide transition is set after super.onBackPressed so the closing screen slides out
		// to the right.
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_from_left,
				R.anim.slide_to_right);
	}
}
