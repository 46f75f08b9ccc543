/*
 * Runs sign-in and sign-up as one activity built around a four-page ViewPager, whose adapter hands
 * back views already present in the layout: a landing page, a login page, an
 * email/password/birthday page and a username/name/photo page. The page-change listener writes the
 * current page into the static mCurrentPagePosition. The top continue button and back handling
 * both switch on that value. Sign-up goes landing, then the email page (validated, then checked
 * for an existing account through UserService), then the username page (validated, optional camera
 * photo passed through a cropper), then registerUser, which registers, signs in and opens phone
 * verification. Login validates its fields, calls UserService.signInUser and on success opens
 * MainActivity.
 */
package com.cyvaren.android.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.ParseException;
import com.cyvaren.android.Interfaces;
import com.cyvaren.android.PhoneVerificationActivity;
import com.cyvaren.android.R;
import com.cyvaren.android.data.UserService;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.entities.UserStatus;
import com.cyvaren.android.extendtions.CustomViewPager;
import com.cyvaren.android.extendtions.CyvarenActivity;
import com.cyvaren.android.extendtions.RoundedImageView;
import com.cyvaren.android.utils.CleanableEditText;
import com.cyvaren.android.utils.L;
import com.cyvaren.android.utils.CyvarenPrefs;
import com.cyvaren.android.utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SignUpActivity extends CyvarenActivity {

	/**
	 * Page indices in pager order: login 0, landing 1, email 2, username 3. The adapter maps each
	 * index to a layout view, and changeActionBar and onBackPressed switch on the same values.
	 */
	final int PAGE_LOGIN = 0;
	final int PAGE_MAIN = 1;
	final int PAGE_SIGNUP_USERNAME = 3;
	final int PAGE_SIGNUP_EMAIL = 2;
	/**
	 * Inclusive bounds, so a password needs 6 to 15 characters and a sign-up username 1 to 15.
	 * Sign-in checks only the minimums.
	 */
	final int Max_Chars_Password = 15;
	final int Min_Chars_Password = 6;
	final int Max_Chars_UserName = 15;
	final int Min_Chars_UserName = 1;
	final String TAG_LOGIN = "Login";
	final String TAG_SIGNUP = "Sign up";
	/**
	 * Serves as both the adapter count and the offscreen limit, so every page stays attached and
	 * the adapter is never asked to tear one down.
	 */
	final int numberOfScreens = 4;
	CustomViewPager pager;
	/**
	 * Static, so it is shared by every instance of the activity. It starts at PAGE_MAIN, matching
	 * the page onCreate shows.
	 */
	static int mCurrentPagePosition = 1;
	private ImageButton mBackButton;
	private ImageButton mContinueButton;
	private RoundedImageView mProfilePicImageView;
	private Handler mHandler;
	/**
	 * Counts repeats of the username-page hint animation so it can pause after every fourth
	 * repeat.
	 */
	int animHelperCounter;

	// SignUpEmail
	CleanableEditText mEmailEt;
	CleanableEditText mPasswordEt;
	CleanableEditText mBirthDateEt;
	CleanableEditText mUserNameSignUpEt;
	CleanableEditText mFirstNameSignUpEt;
	CleanableEditText mLastNameSignUpEt;

	// sign in
	CleanableEditText mSignInEmailEt;
	CleanableEditText mSignInPasswordEt;


	String mUserName;
	String mFirstName;
	String mLastName;
	String mEmail;
	String mPassword;
	String mUserNameOrEmail;
	String mSignInPassword;

	Context mContext;



	/**
	 * Set only by DatePickerFragment.onDateSet. While it stays null, validation of the email page
	 * fails.
	 */
	Date mBirthday = null;
	/**
	 * Format for DateFormat.format; 5 March 2001 renders as "05 March , 2001" (the month name
	 * depends on the locale).
	 */
	private final String DATE_FORMAT = "dd MMMM , yyyy";
	DialogFragment dateFragment;
	ProgressBar signUpUsernameProgressBar;
	ProgressBar signUpEmailProgressBar;
	ProgressBar signInProgressBar;

	/**
	 * Usernames allow ASCII letters, digits, dot, underscore and hyphen. Passwords allow only
	 * ASCII letters and digits, so "abc12!" fails even though it has 6 characters.
	 */
	String usernamePattern = "[a-zA-Z0-9._-]+";
	String passwordPattern = "[a-zA-Z0-9]+";

	/**
	 * Hidden field that takes focus after page changes and date picks. This makes the focused
	 * field lose focus, so its bullet hides and the birthday field can trigger the picker again on
	 * its next focus.
	 */
	EditText dummy;
	/**
	 * True once a cropped photo has been accepted. It decides whether tapping the picture opens
	 * the camera or the popup menu.
	 */
	boolean isPhotoTaken;
	Uri mProfilePicUri = null;
	ImageButton loginBtn;
	TextView mSignInforgetPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up);
		isPhotoTaken = false;
		initializeViews();
		// initializeViews moved to the username page before the listener was attached. This change
		// back to PAGE_MAIN happens after it was attached, so onPageSelected fires and syncs
		// mCurrentPagePosition and the top buttons.
		pager.setCurrentItem(PAGE_MAIN, true);
		// Used only by the hint animation to restart it after a pause. The animation starts from a
		// later network callback, so the handler exists by then.
		mHandler = new Handler();
	}

	public void showDatePickerDialog() {
		// Each call creates a new fragment, and the chosen date comes back through onDateSet
		// writing into this activity.
		dateFragment = new DatePickerFragment();
		dateFragment.show(getSupportFragmentManager(), "datePicker");

	}

	private void initializeViews() {

		// setTopNavigation must run before changeActionBar, because changeActionBar uses the two
		// buttons it looks up.
		mContext = this;
		signInProgressBar = (ProgressBar) findViewById(R.id.signInProgressBar);
		dummy = (EditText) findViewById(R.id.sign_up_activity_dummy_focus);
		setTopNavigation();
		WizardPagerAdapter adapter = new WizardPagerAdapter();
		pager = (CustomViewPager) findViewById(R.id.pager);

		pager.setOffscreenPageLimit(numberOfScreens);
		pager.setAdapter(adapter);
		// Set before the page-change listener is attached, so no onPageSelected happens here.
		pager.setCurrentItem(PAGE_SIGNUP_USERNAME);
		changeActionBar(PAGE_MAIN);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// On each page change: hide the keyboard, record the position, move focus to the
				// hidden field and update the top buttons.
				Utils.hideSoftKeyboard((Activity) mContext);
				mCurrentPagePosition = position;
				dummy.requestFocus();
				changeActionBar(position);
			}
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) { }
			@Override
			public void onPageScrollStateChanged(int state) {  }
		});
		// ---------------- action listeners --------------------
		View.OnClickListener clickListener = (new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.sign_in_iv:
					// The login button stays disabled until the sign-in callback returns or a
					// validation dialog from checkFieldsSignin is dismissed. Both paths re-enable
					// it.
					loginBtn.setClickable(false);
					signInProgressBar.setVisibility(View.VISIBLE);
					if (checkFieldsSignin(false))
						loginUser();
					else signInProgressBar.setVisibility(View.GONE);
					break;
				case R.id.pager_main_signup:
					pager.setCurrentItem(PAGE_SIGNUP_EMAIL, true);
					break;

				case R.id.pager_main_login:
					pager.setCurrentItem(PAGE_LOGIN, true);
					// Prefills the login field with the stored username when one exists. The clear
					// icon is hidden because the field has no focus yet.
					String prevLoggingUsername = CyvarenPrefs.getUserName(mContext);
					if (prevLoggingUsername != null && prevLoggingUsername.length() > 0) {
						mSignInEmailEt.setText(prevLoggingUsername);
						mSignInEmailEt.setClearDrawableVisible(false);
					}
					break;

				case R.id.sign_up_username_profile_pic_selector:
					if (!isPhotoTaken)
						launchCamera();
					else launchPopupMenu();

					break;
				case R.id.sign_in_forgot:
					// Password recovery needs an address in email form, lowercased with the
					// default locale. A plain username gets the invalid-recovery dialog instead.
					mUserNameOrEmail = mSignInEmailEt.getText().toString().toLowerCase(Locale.getDefault());
					if (isEmailValid(mUserNameOrEmail))
						forgotPassword(mUserNameOrEmail);
					else Utils.showDialog(mContext, getString(R.string.message_recovery_invalid), false);
					break;	

				default:
					break;

				}
			}
		});

		View.OnFocusChangeListener focusListener = (new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Maps the field to its own id and its bullet id. An unlisted view leaves both at
				// 0, and the dotId check then keeps the lookup result from being used.
				int cleanableETId = 0 , dotId = 0;
				boolean nonEmpty = true;
				switch (v.getId()) {
				case R.id.sign_in_email_et:
					cleanableETId = R.id.sign_in_email_et;
					dotId = R.id.sign_in_email_et_bullet;
					break;
				case R.id.sign_in_password_et:
					cleanableETId = R.id.sign_in_password_et;
					dotId = R.id.sign_in_password_et_bullet;
					break;

				case R.id.sign_up_email_et:
					cleanableETId = R.id.sign_up_email_et;
					dotId = R.id.sign_up_email_et_bullet;
					break;
				case R.id.sign_up_email_pass_et:
					cleanableETId = R.id.sign_up_email_pass_et;
					dotId = R.id.sign_up_email_pass_et_bullet;
					break;
				case R.id.sign_up_email_birthday_text:
					cleanableETId = R.id.sign_up_email_birthday_text;
					dotId = R.id.sign_up_email_birthday_text_bullet;
					// The picker opens only while the email page is current, so focus landing on
					// an offscreen page does not pop it up. Removing the key listener leaves the
					// picker as the only way to fill the field.
					if (hasFocus && mCurrentPagePosition == PAGE_SIGNUP_EMAIL) {
						showDatePickerDialog();
						CleanableEditText dobView = (CleanableEditText) findViewById(R.id.sign_up_email_birthday_text);
						dobView.setKeyListener(null);
					}

					break;
				case R.id.sign_up_username_username_et:
					cleanableETId = R.id.sign_up_username_username_et;
					dotId = R.id.sign_up_username_username_et_bullet;
					break;
				case R.id.sign_up_username_first_et:
					cleanableETId = R.id.sign_up_username_first_et;
					dotId = R.id.sign_up_username_first_et_bullet;
					break;
				case R.id.sign_up_username_second_et:
					cleanableETId = R.id.sign_up_username_second_et;
					dotId = R.id.sign_up_username_second_et_bullet;
					break;
				default:
					break;
				}

				CleanableEditText cleanableEditText = (CleanableEditText) findViewById(cleanableETId);
				if (dotId != 0) {
					if (hasFocus) {
						findViewById(dotId).setVisibility(View.VISIBLE);
						// The clear icon shows only when the focused field has text. On losing
						// focus both the icon and the bullet are hidden.
						nonEmpty = cleanableEditText.getText().toString().length() < 1 ? false : true;
						L.d("R.id.sign_in_email_et = " + R.id.sign_in_email_et);
						L.d("dotId = " + dotId);
						cleanableEditText.setClearDrawableVisible(nonEmpty);
					} else {
						findViewById(dotId).setVisibility(View.INVISIBLE);
						cleanableEditText.setClearDrawableVisible(false);
					}
				}
			}

		});

		mSignInforgetPassword = (TextView) findViewById(R.id.sign_in_forgot);
		mSignInforgetPassword.setOnClickListener(clickListener);

		mSignInEmailEt = (CleanableEditText) findViewById(R.id.sign_in_email_et);
		mSignInEmailEt.setOnFocusChangeListener(focusListener);

		mSignInPasswordEt = (CleanableEditText) findViewById(R.id.sign_in_password_et);
		mSignInPasswordEt.setOnFocusChangeListener(focusListener);
		//--------------Main screen sign in sign up listeners---------------
		loginBtn = (ImageButton) findViewById(R.id.sign_in_iv);
		loginBtn.setOnClickListener(clickListener);

		ImageView SignIn = (ImageView) findViewById(R.id.pager_main_login);
		SignIn.setOnClickListener(clickListener);

		ImageView signUp  = (ImageView) findViewById(R.id.pager_main_signup);
		signUp.setOnClickListener(clickListener);
		////---SignUp email---
		mEmailEt = (CleanableEditText) findViewById(R.id.sign_up_email_et);
		mEmailEt.setOnFocusChangeListener(focusListener);

		mPasswordEt = (CleanableEditText) findViewById(R.id.sign_up_email_pass_et);
		mPasswordEt.setOnFocusChangeListener(focusListener);

		mBirthDateEt = (CleanableEditText) findViewById(R.id.sign_up_email_birthday_text);
		mBirthDateEt.setOnFocusChangeListener(focusListener);

		signUpEmailProgressBar = (ProgressBar) findViewById(R.id.sign_up_email_progressBar);

		// ----Sign UP user name views ---------
		signUpUsernameProgressBar = (ProgressBar) findViewById(R.id.sign_up_username_progressBar);

		mUserNameSignUpEt = (CleanableEditText) findViewById(R.id.sign_up_username_username_et);
		mUserNameSignUpEt.setOnFocusChangeListener(focusListener);

		mFirstNameSignUpEt = (CleanableEditText) findViewById(R.id.sign_up_username_first_et);
		mFirstNameSignUpEt.setOnFocusChangeListener(focusListener);

		mLastNameSignUpEt = (CleanableEditText) findViewById(R.id.sign_up_username_second_et);
		mLastNameSignUpEt.setOnFocusChangeListener(focusListener);
		mLastNameSignUpEt.setOnClickListener(clickListener);

		mProfilePicImageView = (RoundedImageView) findViewById(R.id.sign_up_username_profile_pic);
		RelativeLayout profilePicSelect = (RelativeLayout) findViewById(R.id.sign_up_username_profile_pic_selector);
		profilePicSelect.setOnClickListener(clickListener);


		// Leaves straight for PhoneVerificationActivity, the same target used after registration.
		ImageView goToMask = (ImageView) findViewById(R.id.goToMask);
		goToMask.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goToNextScreen(false);
			}
		});

	}

	/**
	 * Launch profile picture menu
	 */
	protected void launchPopupMenu() {
		// Popup anchored on the profile image. "Remove" restores the silhouette and clears the uri
		// and flag, so the next tap opens the camera. Every item returns true to mark the click
		// handled.
		final PopupMenu popupMenu = new PopupMenu(getApplicationContext(), mProfilePicImageView);
		popupMenu.inflate(R.menu.profile_pic_menu);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.cancelProfilePicMenu:
					popupMenu.dismiss();
					break;
				case R.id.removeProfilePic:
					mProfilePicImageView.setImageResource(R.drawable.silhouette_profile_pic);
					mProfilePicUri = null;
					isPhotoTaken = false;
					break;
				default:
					break;
				}
				return true;
			}
		});
		popupMenu.show();

	}

	/**
	 * Launch camera to take a photo
	 */
	protected void launchCamera() {
		Intent cameraIntent = new Intent(this, CameraActivity.class);
		int requestCode = CameraActivity.REQUEST_CODE_PROFILE_PIC;
		// The request code is passed both as an extra and as the result code, so CameraActivity
		// can tell which flow started it.
		cameraIntent.putExtra("requestCode", requestCode);
		startActivityForResult(cameraIntent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// IMAGE_PICKER_SELECT is handled the same as a camera result; both pass the photo to the
		// cropper under REQUEST_CODE_CROP.
		if (requestCode == CameraActivity.REQUEST_CODE_PROFILE_PIC && resultCode == RESULT_OK || requestCode == CameraActivity.IMAGE_PICKER_SELECT && resultCode == RESULT_OK)  {
			Uri profilePicUri = data.getData();
			// The orientation is only logged; the cropper receives just the uri.
			int photoOrientation = data.getIntExtra("orientation", 0);
			L.i("got profile image uri: " + profilePicUri.toString() + ". photo orientation =" + photoOrientation);

			// Start editor
			Intent cropImage=new Intent(this,ImageCroppingActivity.class);
			cropImage.setData(profilePicUri);
			startActivityForResult(cropImage, CameraActivity.REQUEST_CODE_CROP);
		}
		else if (requestCode == CameraActivity.REQUEST_CODE_CROP && resultCode == RESULT_OK)  {
			// Result from the cropping activity; an action means the photo should be retaken
			if (data.getAction()!=null)
			{
				launchCamera();
			}else {
				// This uri is stored, shown, and later read as bytes by registerUser.
				mProfilePicUri = data.getData();
				mProfilePicImageView.setImageURI(mProfilePicUri);
				isPhotoTaken = true;
			}
		}
	}

	private void setTopNavigation() {
		mBackButton = (ImageButton) findViewById(R.id.activity_sign_up_back_btn);
		mContinueButton = (ImageButton) findViewById(R.id.activity_sign_up_continue_btn);
		changeActionBar(PAGE_MAIN);
		mContinueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The action depends on the current page. On the email page it validates and
				// checks the email remotely. On the username page it validates, offers a photo if
				// none is set, then registers. Other pages do nothing, and changeActionBar hides
				// the button on them.
				switch (mCurrentPagePosition) {
				case PAGE_SIGNUP_EMAIL:
					checkFieldsSignUpEmailAndProcceed();						
					break;
				case PAGE_SIGNUP_USERNAME:
					if (checkFieldsSignUpUserName()) {
						if (mProfilePicUri == null)
							Utils.showDialog(mContext, getString(R.string.no_image_selected), 
									getString(R.string.set_photo), getString(R.string.skip), new Interfaces.IresultReceived() {
								@Override
								public void onResultReceived(boolean setImage, String error) {
									// Choosing to set a photo only opens the camera; registration
									// waits until continue is pressed again. Skipping registers
									// without a photo.
									if (setImage) launchCamera();
									else registerUser();
								}
							});
						else registerUser();
					}
					break;

				default:		
					break;
				}
			}
		});
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	protected void changeActionBar(int page) {
		// Landing hides both buttons, login shows only back, and both sign-up pages show both.
		switch (page) {
		case PAGE_LOGIN:
			mBackButton.setVisibility(View.VISIBLE);
			mContinueButton.setVisibility(View.INVISIBLE);
			break;
		case PAGE_MAIN:
			mBackButton.setVisibility(View.INVISIBLE);
			mContinueButton.setVisibility(View.INVISIBLE);
			break;
		case PAGE_SIGNUP_EMAIL:
			mBackButton.setVisibility(View.VISIBLE);
			mContinueButton.setVisibility(View.VISIBLE);
			break;
		case PAGE_SIGNUP_USERNAME:
			mBackButton.setVisibility(View.VISIBLE);
			mContinueButton.setVisibility(View.VISIBLE);
			break;	
		default:
			break;
		}

	}

	/**
	 * Returns existing child views of the layout, looked up by id, instead of inflating pages.
	 * getCount of 4 limits positions to the four cases.
	 */
	class WizardPagerAdapter extends PagerAdapter {
		@Override
		public Object instantiateItem(View collection, int position) {
			int resId = 0;
			switch (position) {
			case PAGE_LOGIN:
				resId = R.id.page_sign_in;
				break;
			case PAGE_MAIN:
				resId = R.id.page_main;
				break;
			case PAGE_SIGNUP_EMAIL:
				resId = R.id.pager_sign_up_email;
				break;
			case PAGE_SIGNUP_USERNAME:
				resId = R.id.pager_sign_up_username;
				break;
			default:
				break;
			}
			return findViewById(resId);
		}
		@Override
		public int getCount() {
			return numberOfScreens;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison, since instantiateItem returns the page view itself.
			return view == ((View) object);
		}
	}

	private void loginUser() {

		// Sends mUserNameOrEmail and mSignInPassword as filled in by checkFieldsSignin, so it must
		// run after that call. Both outcomes clear the progress bar and re-enable the button, and
		// any failure shows the same invalid-credentials message.
		UserService.signInUser(mContext, mUserNameOrEmail, mSignInPassword, new Interfaces.IuserReceived() {

			@Override
			public void onUserReceived(CyvarenUser user, ParseException error) {
				signInProgressBar.setVisibility(View.GONE);
				loginBtn.setClickable(true);
				if (user != null) {
					goToNextScreen(true);
					Utils.hideSoftKeyboard(SignUpActivity.this);
				} else {
					String errorMessage = getString(R.string.invalid_credentials);
					Utils.showDialog(mContext, errorMessage);
				}
			}
		});
	}

	public void checkFieldsSignUpEmailAndProcceed(){

		// Checks run in this order and stop at the first failure, each with its own dialog: email
		// format, then password pattern and a length of 6 to 15, then a birthday that is set and
		// passes Utils.isSevenYearsOld. "abc12" fails on length, and "abcdef" passes.
		mEmail = mEmailEt.getText().toString().toLowerCase(Locale.getDefault());
		mPassword = mPasswordEt.getText().toString();

		if (!isEmailValid(mEmail)) Utils.showDialog(mContext, getString(R.string.message_email_invalid));
		else if (!mPassword.matches(passwordPattern) || mPassword.length() < Min_Chars_Password || mPassword.length() > Max_Chars_Password)
			Utils.showDialog(mContext, getString(R.string.message_password_invalid));
		else if (mBirthday == null || !Utils.isSevenYearsOld(mBirthday)) 
			Utils.showDialog(mContext, getString(R.string.message_birthday_invalid));
		else {		
			signUpEmailProgressBar.setVisibility(View.GONE);
			// Queries users whose "email" field matches. Any result means the address is taken,
			// and a null list proceeds just like an empty one.
			String[] search = new String[] {mEmail};
			UserService.getUsersByFieldMatch("email", search, new Interfaces.IusersReceived() {

				@Override
				public void onUsersReceived(List<CyvarenUser> users, ParseException error) {
					signUpEmailProgressBar.setVisibility(View.GONE);
					if (users !=null && users.size() > 0) Utils.showDialog(mContext, getString(R.string.message_email_taken));
					else {
						pager.setCurrentItem(PAGE_SIGNUP_USERNAME, true);
						final ImageView signUpImage = (ImageView) findViewById(R.id.sign_up_username_click_img);
						final Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.horizontal);
						// The counter resets each time the page is reached. Repeats 1 to 3 play,
						// the 4th clears the animation and restarts it after 2000 ms, and the
						// counter keeps rising, so the 8th and 12th repeats pause too.
						animHelperCounter = 0;
						anim.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {

							}

							@Override
							public void onAnimationRepeat(Animation animation) {
								animHelperCounter++;
								// Pause the hint animation after every four repeats
								if (animHelperCounter % 4 == 0) {

									signUpImage.clearAnimation();
									mHandler.postDelayed(new Runnable() {

										@Override
										public void run() {
											signUpImage.startAnimation(anim);

										}
									}, 2000);
								}
								L.d("animHelperCounter = " + animHelperCounter);
							}

							@Override
							public void onAnimationEnd(Animation animation) {

							}
						});
						signUpImage.startAnimation(anim);
					}
				}
			});
		}
	}

	boolean isEmailValid(CharSequence email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static class DatePickerFragment extends DialogFragment
	implements DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// The dialog opens on today's date seven years back. Calendar.MONTH is 0-based, which
			// is what DatePickerDialog expects.
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			return new DatePickerDialog(getActivity(), this, year - 7, month, day);   
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Starts from the current instant, so only year, month and day are replaced and the
			// time of day stays as now. The host must be a SignUpActivity because its fields are
			// written directly.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.DATE, day);
			SignUpActivity activity = (SignUpActivity) getActivity();
			activity.mBirthday = cal.getTime();

			CharSequence f = DateFormat.format(activity.DATE_FORMAT, activity.mBirthday);
			activity.mBirthDateEt.setText(f);

			// Hides the bullet and moves focus away, so tapping the birthday field again refocuses
			// it and reopens the picker.
			activity.findViewById(R.id.sign_up_email_birthday_text_bullet).setVisibility(View.INVISIBLE);
			activity.dummy.requestFocus();

		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling also moves focus away, so the picker can reopen on the next tap.
			super.onCancel(dialog);
			((SignUpActivity) getActivity()).dummy.requestFocus();
			L.d("mBirthDateEt canceled");
		}
	}

	public boolean checkFieldsSignUpUserName() {
		boolean succeed = false;
		// Checks run in order: username pattern and a length of 1 to 15, then
		// Utils.isContainsLettersOrEmpty on both names, then at least one name non-empty, then at
		// least one name of 2 or more characters. For example, "A" with an empty last name fails
		// the final check, while "Al" passes.
		mUserName = mUserNameSignUpEt.getEditableText().toString();
		mFirstName = mFirstNameSignUpEt.getEditableText().toString();
		mLastName = mLastNameSignUpEt.getEditableText().toString();
		if (!mUserName.matches(usernamePattern) || mUserName.length() < Min_Chars_UserName || mUserName.length() > Max_Chars_UserName)
			Utils.showDialog(mContext, getString(R.string.message_user_name_invalid));
		else if (!Utils.isContainsLettersOrEmpty(mFirstName) || !Utils.isContainsLettersOrEmpty(mLastName))
			Utils.showDialog(mContext, getString(R.string.message_name_invalid));
		else if (mFirstName.length() == 0 && mLastName.length() == 0)
			Utils.showDialog(mContext, getString(R.string.message_enter_first_or_last_name));
		else if (mFirstName.length() < 2 && mLastName.length() < 2)
			Utils.showDialog(mContext, getString(R.string.message_name_must_contain_2_letters));
		else succeed = true;
		return succeed;
	}

	public boolean checkFieldsSignin(boolean checkWithoutPassword) {
		boolean succeed = false;

		// Checks only that the identifier is non-empty and, unless checkWithoutPassword is set,
		// that the password has at least 6 characters; there is no pattern or maximum. Each
		// failure dialog re-enables the login button when dismissed. The values stored here are
		// what loginUser sends.
		EditText userNameEditText = (EditText) findViewById(R.id.sign_in_email_et);
		EditText passwordEditText = (EditText) findViewById(R.id.sign_in_password_et);
		// Get text from edit texts
		mUserNameOrEmail = userNameEditText.getEditableText().toString().toLowerCase(Locale.getDefault());
		mSignInPassword = passwordEditText.getEditableText().toString();
		if (mUserNameOrEmail.length() < Min_Chars_UserName) Utils.showDialog(mContext, getString(R.string.message_user_name_and_email_invalid), new Interfaces.ItaskDone() {

				@Override
				public void onTaskIsDone(boolean succeed) {
					loginBtn.setClickable(true);
				}
			});

		else if ((mSignInPassword.length() < Min_Chars_Password) && !checkWithoutPassword) 
			Utils.showDialog(mContext, getString(R.string.message_password_invalid), new Interfaces.ItaskDone() {

				@Override
				public void onTaskIsDone(boolean succeed) {
					loginBtn.setClickable(true);
				}
			});
		else succeed = true;
		return succeed;
	}

	private void registerUser() {
		// Combines values kept by both validators: email and password from the email page, names
		// from the username page, the picked birthday, a MissingPhoneVerification status, and
		// photo bytes read from mProfilePicUri, which is null when the photo was skipped.
		signUpUsernameProgressBar.setVisibility(View.VISIBLE);
		CyvarenUser user = new CyvarenUser(mUserName, mFirstName, mLastName, mPassword, mEmail,
				"", "", mBirthday, new UserStatus(UserStatus.UserStatusType.MissingPhoneVerification), Utils.getByteArrayFromUri(mContext, mProfilePicUri));

		UserService.registerUser(user, new Interfaces.IstringReceived() {

			@Override
			public void onStringReceived(String ack, String error) {
				if (error == null) {
					// After registration succeeds, signs in with the new username and password.
					// The progress bar is hidden whether or not sign-in succeeds.
					UserService.signInUser(mContext, mUserName, "", mPassword, new Interfaces.IuserReceived() {

						@Override
						public void onUserReceived(CyvarenUser user, ParseException e) {
							if (e == null) {
								goToNextScreen(false);
							} else {
								Utils.showDialog(mContext, e.getMessage());
							}
							signUpUsernameProgressBar.setVisibility(View.GONE);
						}
					});
				} else {
					showProgressBar(false);
					Utils.showDialog(mContext, error, new Interfaces.ItaskDone() {

						@Override
						public void onTaskIsDone(boolean succeed) {
							if (error.contains("taken")) {
							}
						}
					});
				}
			}	
		});

	}

	private void forgotPassword(String email) {
		// Progress is shown for the duration of the request. A true result, or a false result with
		// no error, both show the instructions-sent message; only a non-null error is shown as
		// itself.
		showProgressBar(true);
		UserService.resetPassword(mContext, email, new Interfaces.IresultReceived() {

			@Override
			public void onResultReceived(boolean result, String error) {
				showProgressBar(false);
				if (result) Utils.showDialog(mContext, getString(R.string.message_forgot_instruction_sent));
				else if (error != null) Utils.showDialog(mContext, error, false);
				else Utils.showDialog(mContext, getString(R.string.message_forgot_instruction_sent));
			}
		});
	}

	public void goToNextScreen(boolean skipPhoneVerification) {
		// True opens MainActivity (after login); false opens PhoneVerificationActivity. finish()
		// removes this activity from the back stack.
		Intent nextScreen = new Intent(mContext, PhoneVerificationActivity.class);
		if (skipPhoneVerification) nextScreen = new Intent(mContext, MainActivity.class);
		startActivity(nextScreen);
		finish();
	}
	@Override
	public void onBackPressed() {
		// Walks the wizard backward: username to email, email to landing, login to landing, and
		// landing closes the activity. The top back button calls this too.
		switch (mCurrentPagePosition) {
		case PAGE_SIGNUP_EMAIL:
			pager.setCurrentItem(PAGE_MAIN, true);
			break;
		case PAGE_SIGNUP_USERNAME:
			pager.setCurrentItem(PAGE_SIGNUP_EMAIL, true);
			break;
		case PAGE_LOGIN:
			pager.setCurrentItem(PAGE_MAIN, true);
			break;
		case PAGE_MAIN:
			finish();
			break;
		default:
			break;
		}
	}


}
