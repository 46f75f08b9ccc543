/*
 * Walks the user through phone verification in two screens that share one Done button in the
 * action bar: the first screen takes a country and number and sends an SMS code, then swaps its
 * layout for a second screen where the typed code is checked against the code stored on the
 * current user. isFirstTimePressDone decides which of the two jobs a Done press does. On success
 * the number is saved on the user and goToNextScreen picks the next activity from the launch
 * extras; Skip goes the same way without a number.
 */
package com.cyvaren.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.cyvaren.android.activities.FindFriendsActivity;
import com.cyvaren.android.activities.MainActivity;
import com.cyvaren.android.data.UserService;
import com.cyvaren.android.entities.Country;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.extendtions.CyvarenActivity;
import com.cyvaren.android.utils.L;
import com.cyvaren.android.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PhoneVerificationActivity extends CyvarenActivity implements
		View.OnClickListener {
	private ArrayList<Country> mCountries;
	/**
	 * Filled in the same order as mCountries, so a position picked in the chooser dialog indexes
	 * straight back into mCountries.
	 */
	private ArrayList<String> mCountriesNames = new ArrayList<String>();
	protected Country mSelectedCountry;

	private TextView mCountryCode;
	private EditText mVerificationCountryNameEt;
	EditText mPhoneNumberEt;

	Button mSendMeCode;
	Context mContext;
	/**
	 * Launch extra; when true the activity closes (or opens friend finding) instead of going to
	 * the main screen.
	 */
	boolean closeAfter = false;
	/**
	 * False while the first screen is showing; set once a code has been sent, so later Done
	 * presses verify the code instead of sending one.
	 */
	boolean isFirstTimePressDone = false;
	/**
	 * Digits only, without the dial code, which is kept separately in mSelectedCountry.
	 */
	String mPhoneNumber;
	boolean isFromProfileInfo;

	EditText mPhoneVeriCode;

	private TextView secondScreenTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().show();
		setContentView(R.layout.activity_phone_verification);

		mContext = this;
		closeAfter = getIntent().getBooleanExtra("closeAfter", false);
		isFromProfileInfo = getIntent().getBooleanExtra("fromProfileInfo",
				false);

		// Must run before initializeViews, which writes to actionBarTitle that setCustomActionBar
		// may first have to create; the country list is loaded last because it fills views found
		// in initializeViews.
		editCustomActionBar();
		initializeViews();
		initializeCountriesArray();

	}

	private void initializeViews() {
		mVerificationCountryNameEt = (EditText) findViewById(R.id.verification_country);
		mVerificationCountryNameEt.setOnClickListener(this);

		mCountryCode = (TextView) findViewById(R.id.verification_country_code);
		mPhoneNumberEt = (EditText) findViewById(R.id.phone_number);

		String yourPhoneNumber = getString(R.string.your_phone_number);
		actionBarTitle.setText(yourPhoneNumber);

		actionBarTitle.setVisibility(View.VISIBLE);

		mPhoneNumberEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Done appears from four characters, although checkFieldsSignUpPhoneNumber needs
				// five, so pressing Done at "1234" shows the invalid-number dialog.
				if (s.toString().length() > 3) {
					actionBarRightTxt.setVisibility(View.VISIBLE);
				} else {
					actionBarRightTxt.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	private void initializeViewsForSecondScreen() {

		String yourCode = getString(R.string.your_code);
		actionBarTitle.setText(yourCode);

		secondScreenTitle = (TextView) findViewById(R.id.verification_code_title_tv);

		mSendMeCode = (Button) findViewById(R.id.verification_send);
		mSendMeCode.setOnClickListener(this);

		mPhoneVeriCode = (EditText) findViewById(R.id.verification_code_et);

		mPhoneVeriCode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Submit automatically once the code looks complete
				if (s.toString().length() > 3) {
					actionBarRightTxt.setVisibility(View.VISIBLE);
					Utils.hideSoftKeyboard((Activity) mContext);
					actionBarRightTxt.callOnClick();

				} else {
					actionBarRightTxt.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	private void editCustomActionBar() {

		if (actionBarLayout == null) {
			super.setCustomActionBar();
		}

		actionBarLeftText.setText("");
		actionBarLeftText.setText(getResources().getString(R.string.skip));
		actionBarLeftText.setVisibility(View.VISIBLE);
		actionBarLeftText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToNextScreen(false);
			}
		});

		actionBarTitle.setText("");
		actionBarAppIcon.setVisibility(View.INVISIBLE);

		actionBarRightImg.setVisibility(View.INVISIBLE);

		actionBarRightTxt.setText(getResources().getString(R.string.done));
		actionBarRightTxt.setVisibility(View.GONE);
		actionBarRightTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final CyvarenUser currentUser = (CyvarenUser) CyvarenUser
						.getCurrentUser();

				// First press validates the number and sends the SMS; every later press verifies
				// the entered code.
				if (!isFirstTimePressDone) {
					if (checkFieldsSignUpPhoneNumber())
						sendVerificationCode(currentUser);
				} else {
					if (currentUser != null && checkFieldsSignUpPhoneNumber()) {

						// Detached while the fetch is in flight so repeated presses cannot start a
						// second check; the error and wrong-code paths put it back, the success
						// path leaves the screen.
						actionBarRightTxt.setOnClickListener(null);

						final View.OnClickListener doneListener = this;
						currentUser.fetchInBackground(new GetCallback<CyvarenUser>() {
							@Override
							public void done(CyvarenUser user, ParseException e) {
								if (e != null) {
									e.printStackTrace();
									Utils.showDialog(mContext, e.getMessage());
									actionBarRightTxt.setOnClickListener(doneListener);
									return;
								}

								String verificationCode = currentUser
										.getString("phoneNumberVerificationCode");

								String verificationCodeEntered = mPhoneVeriCode
										.getText().toString();

								// A null stored code never equals the entered text, so it falls
								// into the wrong-code branch.
								if (verificationCodeEntered.equals(verificationCode)) {
									{
										currentUser.setPhoneNumber(
												mPhoneNumber.toString(),
												mSelectedCountry.getDialCode());

										// Coming from profile info passes false, so with
										// closeAfter set the activity just finishes rather than
										// opening friend finding.
										if (isFromProfileInfo == true) {

											goToNextScreen(false);

											L.d("PhoneVerificationActivity finished");

										} else {
											goToNextScreen(true);
										}
									}
								} else {

									String wrongVerCode = getString(R.string.wrong_code);
									Utils.showDialog(mContext, wrongVerCode, false);

									actionBarRightTxt.setOnClickListener(doneListener);
									return;
								}
							}
						});

					}

				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.verification_country:
			showCountryCodeChooser();
			break;
		case R.id.verification_send:
			sendVerificationCode((CyvarenUser) CyvarenUser.getCurrentUser());
			break;

		}
	}

	private void sendVerificationCode(CyvarenUser currentUser) {

		// Also reached from the resend button on the second screen, where the first-screen field
		// no longer shows but its reference still holds the typed number.
		if (currentUser != null) {
			mPhoneNumber = mPhoneNumberEt.getEditableText().toString();
		}
		final String phoneNumber = mSelectedCountry.getDialCode()
				+ mPhoneNumber.toString();

		// Inflating the second layout replaces the first screen; because resend calls this method
		// again, the title is read fresh from the layout each time and the number is not appended
		// twice.
		setContentView(R.layout.activity_phone_verification_2nd_page);
		initializeViewsForSecondScreen();

		// Disabled until the send finishes: a failure re-enables it at once, a success only after
		// the countdown ends.
		mSendMeCode.setEnabled(false);

		UserService.sendSMSVerification(phoneNumber, new Interfaces.ItaskDone() {
			@Override
			public void onTaskIsDone(boolean succeed) {
				if (succeed) {

					// Block resending for 30 seconds, showing the countdown
					new CountDownTimer(30000, 1000) {

						public void onTick(long millisUntilFinished) {

							String resendIn = getResources().getString(
									R.string.resend_in)
									+ " ";
							int seconds = (int) (millisUntilFinished / 1000);
							mSendMeCode.setText(resendIn + seconds);

						}

						public void onFinish() {
							mSendMeCode.setText(getString(R.string.resend_code));
							mSendMeCode.setEnabled(true);
						}
					}.start();
				} else {
					mSendMeCode.setEnabled(true);
				}
			}
		});

		String title = secondScreenTitle.getText().toString() + "("
				+ mSelectedCountry.getDialCode() + ") " + mPhoneNumber;
		secondScreenTitle.setText(title);
		isFirstTimePressDone = true;

	}

	/**
	 * Check the fields Validation for the sign up phone number step
	 * 
	 * @return true if the phone number is valid, false otherwise
	 */
	private boolean checkFieldsSignUpPhoneNumber() {

		mPhoneNumber = mPhoneNumberEt.getEditableText().toString();

		// Requires only digits and at least five of them: "12345" passes, "1234" and "12-345"
		// fail.
		if (!(mPhoneNumber.matches("[0-9]+") && mPhoneNumber.length() > 4)) {

			String invalidPhoneNum = getString(R.string.phone_num_invalid);
			Utils.showDialog(mContext, invalidPhoneNum);
			return false;
		}

		return true;
	}

	protected void showCountryCodeChooser() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, mCountriesNames);

		builder.setSingleChoiceItems(adapter, 1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped row of mCountriesNames, valid for mCountries because
						// both lists share the same order.
						mSelectedCountry = mCountries.get(which);
						mCountryCode.setText(mSelectedCountry.getDialCode());
						mVerificationCountryNameEt.setText(mSelectedCountry
								.getISOCode()
								+ " - "
								+ mSelectedCountry.getName());
						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void initializeCountriesArray() {
		try {
			InputStream is = mContext.getAssets().open("countryCodes.json");

			// The whole asset is read in one call into a buffer sized from available().
			int size = is.available();

			byte[] buffer = new byte[size];

			is.read(buffer);

			is.close();

			String json = new String(buffer, "UTF-8");

			Gson gson = new Gson();

			// TypeToken carries the generic List<Country> type so Gson builds Country objects
			// instead of untyped maps.
			Type countrylistType = new TypeToken<List<Country>>() {
			}.getType();

			mCountries = gson.fromJson(json, countrylistType);

			for (Country country : mCountries) {
				mCountriesNames.add(country.getName());
			}

			// Falls back to the US entry when no country is found for the user.
			mSelectedCountry = Utils
					.getUserCountry(PhoneVerificationActivity.this, mCountries);
			if (mSelectedCountry == null) {
				mSelectedCountry = Utils.getDefaultUSCountry(mCountries);
			}

			mVerificationCountryNameEt.setText(mSelectedCountry.getISOCode()
					+ " - " + mSelectedCountry.getName());
			mCountryCode.setText(mSelectedCountry.getDialCode());

		} catch (IOException ex) {
			ex.printStackTrace();

		}
	}

	/**
	 * Moves on to the next screen (or just closes) and finishes this one
	 */
	private void goToNextScreen(boolean phoneFilled) {

		// Three outcomes: closeAfter with a number goes to FindFriendsActivity, closeAfter without
		// one just closes, and otherwise MainActivity opens whatever phoneFilled is; this activity
		// always finishes.
		if (closeAfter) {
			if (phoneFilled) {
				Intent findFriends = new Intent(mContext,
						FindFriendsActivity.class);
				startActivity(findFriends);
				finish();
			} else {
				finish();
			}

		} else {
			Intent mainActivity = new Intent(mContext, MainActivity.class);
			startActivity(mainActivity);
			finish();
		}

	}

}
