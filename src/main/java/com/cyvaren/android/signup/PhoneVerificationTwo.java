/*
 * Drives the second step of phone verification. It shows the number the code was sent to, waits
 * for the user to type the code, and then routes onward. Typing four or more characters fetches
 * the current user in the background and compares the stored verification code with the entry. A
 * match stores the number on the user and moves on; a mismatch shows a dialog. The confirm button
 * doubles as a resend button, locked by a 30-second countdown that starts when the views are bound
 * and again after each successful resend. The closeAfter and fromProfileInfo extras, read once in
 * onCreate, decide which screen follows.
 */
package com.cyvaren.android.signup;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.cyvaren.android.Interfaces;
import com.cyvaren.android.R;
import com.cyvaren.android.activities.FindFriendsActivity;
import com.cyvaren.android.activities.MainActivity;
import com.cyvaren.android.data.UserService;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.extendtions.CyvarenActivity;
import com.cyvaren.android.utils.L;
import com.cyvaren.android.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class PhoneVerificationTwo extends CyvarenActivity implements View.OnClickListener {

	private EditText mVirificationCode;
	private TextView mVerificationInstructions;
	private Button mConfirmButton;
	private String mPrefix;
	private String mPhoneNumber;
	/**
	 * When true, goToNextScreen picks FindFriendsActivity or MainActivity and clears back to it,
	 * instead of going on to PhotoSelectionActivity.
	 */
	private boolean closeAfter;
	/**
	 * Set when reached from profile info; a correct code then leads to the same screen as
	 * skipping.
	 */
	private boolean isFromProfileInfo;
	
	/**
	 * Cached in onCreate; checkCode refreshes this instance in place and reads the code from it.
	 */
	private CyvarenUser mCurrentUser;
	private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		getSupportActionBar().show();
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.orange)));
		
		setContentView(R.layout.activity_phone_verification_two);
		
		mContext = this;
		//AF sign up phone number verification
		Map<String, Object> eventValues = new HashMap<String, Object>();
		AppsFlyerLib.trackEvent(mContext, "Sign_Up_Your_Code", eventValues);
		
		mCurrentUser = (CyvarenUser) CyvarenUser.getCurrentUser();
		
		// The action bar is styled first. getDataFromIntent runs last because it appends to the
		// instructions text view that findViews looks up.
		editCustomActionBar();
		findViews();
		getDataFromIntent();
	}

	private void getDataFromIntent() {

		// Both flags default to false when the extra is absent.
		closeAfter = getIntent().getBooleanExtra("closeAfter", false);
		isFromProfileInfo = getIntent().getBooleanExtra("fromProfileInfo", false);
		
		mPrefix = getIntent().getStringExtra("phoneNumberPrefix");
		mPhoneNumber = getIntent().getStringExtra("phoneNumber");
		
		// The number line is appended only when both parts arrived; otherwise the layout's
		// instructions stay as they are. For prefix P and number N the text gains a new line
		// reading "(P) N".
		if(mPhoneNumber != null && mPrefix != null){
			String tempInstructions = mVerificationInstructions.getText().toString();
			tempInstructions += "\n(" + mPrefix + ") " + mPhoneNumber;
			
			mVerificationInstructions.setText(tempInstructions);
		}
	}

	private void findViews() {

		mVirificationCode = (EditText) findViewById(R.id.verification_code_two_et);
		mVerificationInstructions = (TextView) findViewById(R.id.verification_code_two_tv);
		mConfirmButton = (Button) findViewById(R.id.verification_code_confirm_btn);

		mVirificationCode.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				//4 is the length of the verification code
				if(s.toString().length() > 3){
					Utils.hideSoftKeyboard(PhoneVerificationTwo.this);
					checkCode();	
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		mConfirmButton.setOnClickListener(this);

		// The button starts disabled and only becomes usable when this first countdown ends.
		initiateCountDown();
	}

	private void editCustomActionBar() {

		// The shared action-bar views come from setCustomActionBar in the base class; they are
		// built here only if not yet present.
		if(actionBarLayout == null)
			setCustomActionBar();

		actionBarLayout.setBackgroundColor(getResources().getColor(R.color.orange));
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
		actionBarRightTxt.setText(getResources().getString(R.string.skip));
		// The right text becomes a skip action; onClick sends it to goToNextScreen(false) without
		// storing any phone number.
		actionBarRightTxt.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		
			case R.id.verification_code_confirm_btn:
				
				// Resends a code to the number passed in; prefix and number are concatenated into
				// one string for the request.
				sendVerificationCode((CyvarenUser) CyvarenUser.getCurrentUser(), mPhoneNumber, mPrefix);
				break;
				
			case R.id.back_arrow:
				
				onBackPressed();
				break;
				
			case R.id.action_bar_right_text:
				
				goToNextScreen(false);
				break;
			
		}
	}
	
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
		
		overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
	}
	
	private void sendVerificationCode(final CyvarenUser currentUser, String number, final String prefix) {

		// Disabled before the request so repeated taps can't start more sends. Success hands
		// control back to a fresh countdown, and failure re-enables the button at once.
		mConfirmButton.setEnabled(false);
		
		UserService.sendSMSVerification(prefix + number, new Interfaces.ItaskDone() {
			
			@Override
			public void onTaskIsDone(boolean succeed) {

				if(succeed)
					initiateCountDown();
				else
					mConfirmButton.setEnabled(true);
			}
		});
	}

	private void initiateCountDown() {

		mConfirmButton.setEnabled(false);
		
		// Ticks once a second for thirty seconds. Each tick shows the whole seconds left,
		// truncated; for example, 29,850 ms left shows 29. onFinish then swaps in the resend text
		// and enables the button.
		CountDownTimer countDownTimer = new CountDownTimer(30000, 1000) {
			public void onTick(long millisUntilFinished) {
				
				String resendIn = getResources().getString(R.string.resend_in) + " ";
				
				int seconds = (int) (millisUntilFinished / 1000);
				
				mConfirmButton.setText(resendIn + seconds);
			}

			public void onFinish() {

				mConfirmButton.setText(getString(R.string.resend_code));
				mConfirmButton.setEnabled(true);
			}
		};

		countDownTimer.start();
	}

	private void checkCode() {
		
		// The fetch refreshes mCurrentUser so the code compared is the one now on the server. A
		// fetch error shows its message and skips the comparison.
		mCurrentUser.fetchInBackground(new GetCallback<CyvarenUser>() {

			@Override
			public void done(CyvarenUser user, ParseException e) {

				if (e != null) {

					e.printStackTrace();
					Utils.showDialog(PhoneVerificationTwo.this, e.getMessage());
					return;
				}

				String verificationCode = mCurrentUser.getString("phoneNumberVerificationCode");
				String verificationCodeEntered = mVirificationCode.getText().toString();

				L.d("verificationCode received = " + (verificationCode != null));
				L.d("verificationCodeEntered length = " + verificationCodeEntered.length());

				// A null stored code never matches, so a user with no code on record always gets
				// the wrong-code dialog.
				if(verificationCode != null && verificationCode.equals(verificationCodeEntered)){
			
					//set phone number for the user
					mCurrentUser.setPhoneNumber(mPhoneNumber.toString(), mPrefix);
			
					// From profile info, a match is treated like a skip (false); otherwise true,
					// which with closeAfter leads to FindFriendsActivity.
					if(isFromProfileInfo)
						goToNextScreen(false);
					else
						goToNextScreen(true);
				
				}
				else{

					String wrongVerCode = getString(R.string.wrong_code);
					// The orange dialog layout is set just before showing, matching this screen's
					// colour.
					Utils.setDialogLayoutID(R.layout.dialog_orange);
					Utils.showDialog(PhoneVerificationTwo.this, wrongVerCode, false);
				}
			}
		});
	}
	
	private void navigateToNextActivity(){

		Intent photoSelectionActivity = new Intent(this, PhotoSelectionActivity.class);
		startActivity(photoSelectionActivity);

		overridePendingTransition(R.anim.slide_from_right_signup, R.anim.slide_to_left_signup);
	}

	
	private void goToNextScreen(boolean phoneFilled) {
		
		//check for flags and extras if need to go to another activity
		if(closeAfter){
			if(phoneFilled){
				Intent findFriends = new Intent(this, FindFriendsActivity.class);
				findFriends.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				findFriends.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(findFriends);
				finish();
				
			}else{
				Intent mainActivity = new Intent(this, MainActivity.class);
				mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mainActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(mainActivity);
				finish();
			}
		}else{
			//AF phone number confirmed
			Map<String, Object> eventValues = new HashMap<String, Object>();
			AppsFlyerLib.trackEvent(mContext, "phone number confirmed", eventValues);
			Intent photoSelectionActivity = new Intent(this, PhotoSelectionActivity.class);
			startActivity(photoSelectionActivity);
			finish();
		}
		// Runs after every branch, so all exits use the forward slide animation.
		overridePendingTransition(R.anim.slide_from_right_signup, R.anim.slide_to_left_signup);
	}

}
