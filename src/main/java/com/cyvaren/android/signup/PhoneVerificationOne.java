/*
 * Collects a phone number, with a country chosen from a bundled list, and requests an SMS
 * verification code before moving on to PhoneVerificationTwo. onCreate reads three boolean intent
 * extras, finds the views, sets up the action bar according to where the screen was opened from,
 * loads countries from the countryCodes.json asset and preselects one, then starts the arrow
 * animation. Tapping the arrow or pressing Done validates the number, shows a progress bar and
 * sends the dial code plus the number. The callback either opens the next screen with the number,
 * prefix and flags or shows an error, and restores the arrow in both cases. Skip options lead to
 * PhotoSelectionActivity or FindFriendsActivity, or close the screen.
 */
package com.cyvaren.android.signup;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvaren.android.Interfaces;
import com.cyvaren.android.R;
import com.cyvaren.android.activities.FindFriendsActivity;
import com.cyvaren.android.data.UserService;
import com.cyvaren.android.entities.Country;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.extendtions.CyvarenActivity;
import com.cyvaren.android.utils.ArrowButtonAnimationListener;
import com.cyvaren.android.utils.L;
import com.cyvaren.android.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * 
 Activity that asks for phone number from user and then send SMS
 
 */

public class PhoneVerificationOne extends CyvarenActivity {

	/**
	 * Holds this activity, assigned in onCreate; used for assets, animations, dialogs and intents.
	 */
	private ContextWrapper mContext;

	private EditText mPhoneNumberEt;
	/**
	 * Written only by checkFieldsSignUpPhoneNumber, which stores the normalized digits that are
	 * later passed to sendVerificationCode.
	 */
	private String mPhoneNumber;
	/**
	 * Dial code of the selected country, set when the countries load and again each time a country
	 * is picked; it is prepended to the number when the code is sent.
	 */
	protected String mDialCode;
	private TextView mCountryCode;

	// Continue button
	private ImageButton mContinueArrow;
	
	private ProgressBar mProgressBar;
	
	public final static int PHONE_VERIFICATION_FINISHED = 8737595;

	/**
	 * Parsed from the asset in initializeCountriesArray. Its order matches mCountriesNames, which
	 * the chooser relies on to map a tapped row position back to a Country.
	 */
	private ArrayList<Country> mCountries;
	private ArrayList<String> mCountriesNames = new ArrayList<String>();
	private EditText mVerificationCountryNameEt;
	protected Country mSelectedCountry;
	/**
	 * When set by the intent, skip finishes this screen instead of opening photo selection; it is
	 * also forwarded to PhoneVerificationTwo.
	 */
	private boolean closeAfter;
	private boolean isFromProfileInfo;
	/**
	 * Read from the "isFromSendMessageScreen" extra; it selects the action bar layout that has a
	 * back arrow and a right-hand Skip leading to FindFriendsActivity.
	 */
	private boolean isFromSendMessagesScreen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().show();
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.orange)));
		setContentView(R.layout.activity_phone_verification_one);
		mContext = this;
		
		Map<String, Object> eventValues = new HashMap<String, Object>();
		// Reports this sign-up step to AppsFlyer with an empty value map.
		AppsFlyerLib.trackEvent(mContext, "Sign_Up_Your_Phone", eventValues);
		closeAfter = getIntent().getBooleanExtra("closeAfter", false);
		isFromProfileInfo = getIntent().getBooleanExtra("fromProfileInfo", false);
		isFromSendMessagesScreen = getIntent().getBooleanExtra("isFromSendMessageScreen", false);
		findViews();
		editCustomActionBar();
		// Must follow findViews, since it writes the chosen country into the country field and the
		// code label.
		initializeCountriesArray();
		setContinueArrowAnimation(mContinueArrow);
		
	}

	private void findViews() {
		mVerificationCountryNameEt = (EditText) findViewById(R.id.verification_country);
		mVerificationCountryNameEt.setOnClickListener(clickListener);
		// Consumes every touch and turns a finger lift into a click plus hiding the soft keyboard,
		// so tapping the country field opens the chooser instead of accepting typed text.
		mVerificationCountryNameEt.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mVerificationCountryNameEt.performClick();
					Utils.hideSoftKeyboard(PhoneVerificationOne.this);
				}
				
				return true;
			}
		});
		mCountryCode = (TextView) findViewById(R.id.verification_country_code);
		mPhoneNumberEt = (EditText) findViewById(R.id.phone_number);
		mContinueArrow = (ImageButton) findViewById(R.id.phone_verification_continue_arrow);
		mContinueArrow.setOnClickListener(clickListener);
		mProgressBar = (ProgressBar) findViewById(R.id.phone_verification_ProgressBar);
		mPhoneNumberEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE){
					mContinueArrow.performClick();
				}

				return false;
			}
		});
	}

	private void editCustomActionBar() {
		// The action bar fields come from CyvarenActivity and are built lazily here on first use.
		if(actionBarLayout == null)
			setCustomActionBar();
		
		actionBarLayout.setBackgroundColor(getResources().getColor(R.color.orange));
		actionBarTitle.setText("");
		// The back arrow starts hidden. The profile-info case is checked first, so it wins if both
		// entry flags are set.
		actionBarBackArrow.setVisibility(View.GONE);
		if (isFromProfileInfo) {
			actionBarBackArrow.setImageResource(R.drawable.left_arrows_no_frame);
			actionBarBackArrow.setVisibility(View.VISIBLE);
			actionBarBackArrow.setOnClickListener(clickListener);
		} else if (isFromSendMessagesScreen){
			actionBarBackArrow.setImageResource(R.drawable.left_arrows_no_frame);
			actionBarBackArrow.setVisibility(View.VISIBLE);
			actionBarBackArrow.setOnClickListener(clickListener);
			actionBarRightTxt.setVisibility(View.VISIBLE);
			actionBarRightTxt.setText(getString(R.string.skip));
			actionBarRightTxt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens FindFriendsActivity with isReturnedFromPhoneVerification set, slides
					// it up and closes this screen.
					Intent i = new Intent(mContext, FindFriendsActivity.class);
					i.putExtra("isReturnedFromPhoneVerification", true);
					startActivity(i);
					overridePendingTransition(R.anim.slide_up, 0);
					finish();
				}
			});
		} else {
			actionBarLeftText.setVisibility(View.VISIBLE);
			actionBarLeftText.setTextColor(getResources().getColor(R.color.white_text));
			actionBarLeftText.setText(getResources().getString(R.string.skip));
			actionBarLeftText.setOnClickListener(clickListener);
		}
		
		actionBarRightImg.setVisibility(View.INVISIBLE);
	}

	/**
	 * One listener serves the country field, the continue arrow, the left Skip text and the back
	 * arrow, dispatching on view id; any other id is ignored.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.verification_country: 
				showCountryCodeChooser();
				break;
			case R.id.phone_verification_continue_arrow:
				
				// The busy state is set before validation. A failed check reverts it at once;
				// otherwise the sendVerificationCode callback reverts it.
				mProgressBar.setVisibility(View.VISIBLE);
				mContinueArrow.setVisibility(View.GONE);
				mContinueArrow.setAnimation(null);

				if (checkFieldsSignUpPhoneNumber()) {
					sendVerificationCode((CyvarenUser) CyvarenUser.getCurrentUser(), mPhoneNumber, mDialCode);
				} else {
					mProgressBar.setVisibility(View.GONE);
					mContinueArrow.setVisibility(View.VISIBLE);
					setContinueArrowAnimation(mContinueArrow);
				}
				break;
			case R.id.action_bar_left_text:
				skipPhoneNavigateToNextActivity();
				break;
			case R.id.back_arrow:
				onBackPressed();
				break;

			default:
				break;
			}

		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_from_left,
				R.anim.slide_to_right);
	}

	private boolean checkFieldsSignUpPhoneNumber() {
		boolean flag = true;
		// Reads the typed text and, only when it is not empty, passes it through
		// Utils.removeZeroFromPhoneNumber before checking it.
		mPhoneNumber = mPhoneNumberEt.getEditableText().toString();
		L.d("mPhoneNumber = " + mPhoneNumber);
		if (mPhoneNumber.length() > 0) {
			mPhoneNumber = Utils.removeZeroFromPhoneNumber(mPhoneNumber);
		}
		L.d("mPhoneNumber = " + mPhoneNumber);
		// After normalization, only an all-digit string longer than four characters passes:
		// "55512" is accepted, while "1234", "" or "555-1234" shows the invalid-number dialog.
		if (mPhoneNumber.matches("[0-9]+") && mPhoneNumber.length() > 4) {

		} else {
			flag = false;
			Utils.setDialogLayoutID(R.layout.dialog_orange);
			Utils.showDialog(mContext, getString(R.string.phone_num_invalid));
		}

		return flag;
	}

	// Sends the SMS verification code and, on success, opens the code entry screen
	private void sendVerificationCode(CyvarenUser currentUser, final String number, final String prefix) {
		// The intent is built up front but filled and started only in the success branch of the
		// callback.
		final Intent phoneVerificationActivityTwo = new Intent(this, PhoneVerificationTwo.class);
		// Prefix and number are joined with no separator, so a dial code "+1" and the number
		// "5551234567" are sent as "+15551234567".
		UserService.sendSMSVerification(prefix + number, new Interfaces.ItaskDone() {
			public void onTaskIsDone(boolean succeed) {
				if(succeed) {
					phoneVerificationActivityTwo.putExtra("phoneNumber", number);
					phoneVerificationActivityTwo.putExtra("phoneNumberPrefix", prefix);
					phoneVerificationActivityTwo.putExtra("fromProfileInfo", isFromProfileInfo);
					phoneVerificationActivityTwo.putExtra("closeAfter", closeAfter);
					startActivity(phoneVerificationActivityTwo);
					overridePendingTransition(R.anim.slide_from_right_signup,
							R.anim.slide_to_left_signup);
				} else {
					Utils.showDialog(PhoneVerificationOne.this, "Send error", false);
				}
				// Runs after either branch, so the arrow is already restored if the user comes
				// back from the next screen.
				mProgressBar.setVisibility(View.GONE);
				mContinueArrow.setVisibility(View.VISIBLE);
				setContinueArrowAnimation(mContinueArrow);
			}
		});
	}

	private void skipPhoneNavigateToNextActivity() {
		// With closeAfter, the screen finishes, and finish is also called in the profile-info
		// branch; otherwise photo selection opens on top and this screen stays in the back stack.
		if (closeAfter) {
			if (isFromProfileInfo) {
				finish();
			}
			finish();
		} else {
			Intent photoSelectionActivity = new Intent(PhoneVerificationOne.this,
					PhotoSelectionActivity.class);
			startActivity(photoSelectionActivity);
		}
		overridePendingTransition(R.anim.slide_from_right_signup,
				R.anim.slide_to_left_signup);
	}

	
	protected void showCountryCodeChooser() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, mCountriesNames);
		// Passes index 1 as the checked item, so the second entry appears selected at first
		// whatever the current country is. Picking a row looks up mCountries at the same position,
		// updates the code label, country field and mDialCode, then closes the dialog.
		builder.setSingleChoiceItems(adapter, 1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mSelectedCountry = mCountries.get(which);
						mCountryCode.setText(mSelectedCountry.getDialCode());
						mVerificationCountryNameEt.setText(mSelectedCountry.getISOCode() + " - "
								+ mSelectedCountry.getName());
						mDialCode = mSelectedCountry.getDialCode();
						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void initializeCountriesArray() {
		try {
			InputStream is;
			is = mContext.getAssets().open("countryCodes.json");

			// Sizes the buffer from available() and fills it with a single read before decoding
			// the bytes as UTF-8.
			int size = is.available();

			byte[] buffer = new byte[size];

			is.read(buffer);

			is.close();

			String json = new String(buffer, "UTF-8");

			Gson gson = new Gson();
			// The TypeToken carries the List<Country> type, so Gson builds Country objects for
			// each array element.
			Type countrylistType = new TypeToken<List<Country>>() {}.getType();
			mCountries = gson.fromJson(json, countrylistType);
			for (Country country : mCountries) {
				mCountriesNames.add(country.getName());
			}
			// Prefers the country returned by Utils.getUserCountry and falls back to
			// Utils.getDefaultUSCountry when that is null; the result fills both the field and the
			// label.
			mSelectedCountry = Utils.getUserCountry(this, mCountries);
			if (mSelectedCountry == null) {
				mSelectedCountry = Utils.getDefaultUSCountry(mCountries);
			}
			mVerificationCountryNameEt.setText(mSelectedCountry.getISOCode() + " - " + mSelectedCountry.getName());
			mCountryCode.setText(mSelectedCountry.getDialCode());
			mDialCode = mSelectedCountry.getDialCode();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	// Set the animation mechanism to the continue and sign up arrow buttons
	private void setContinueArrowAnimation(View view) {
		// Loads a new animation for each call and binds a fresh listener to the view before
		// starting it.
		Animation pointAnim = AnimationUtils.loadAnimation(
				mContext, R.anim.signup_arrow_translation);
		ArrowButtonAnimationListener listener = new ArrowButtonAnimationListener(mContext);
		listener.setView(view);
		pointAnim.setAnimationListener(listener);
		view.setAnimation(pointAnim);
		view.startAnimation(pointAnim);
	}

}
