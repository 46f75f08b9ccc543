/*
 * Collects an email, user name and password, checks them locally and then asks the server whether
 * the email or name is taken before registering. onClick calls checkFieldsSignUpEmailAndProcceed,
 * which stores the three values in fields. Its lookup callback calls registerUser, and that method
 * reads the same fields to create the user and sign in. After sign-in,
 * createCyvarenTeamInboxInfoAndMessagesWithObjs seeds the new account with an inbox entry and
 * copies of the team messages while the screen moves on to phone verification. The seeding needs
 * the signed-in current user, so it is started only from the sign-in callback.
 */
package com.cyvaren.android.signup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.cyvaren.android.Interfaces;
import com.cyvaren.android.R;
import com.cyvaren.android.data.UserService;
import com.cyvaren.android.data.parseService;
import com.cyvaren.android.entities.CyvarenInboxInfo;
import com.cyvaren.android.entities.CyvarenMessage;
import com.cyvaren.android.entities.CyvarenMessageUser;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.entities.UserStatus;
import com.cyvaren.android.utils.ArrowButtonAnimationListener;
import com.cyvaren.android.utils.CleanableEditText;
import com.cyvaren.android.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SignUpStepOne extends Activity implements View.OnClickListener {

	private ImageButton mBackArrow;
	private CleanableEditText mEmailEt;
	private CleanableEditText mUserNameEt;
	private CleanableEditText mPasswordEt;
	private ImageButton mContinueArrow;
	private Context mContext;
	private String mEmail;
	private String mPassword;
	private String mUserName;
	private ProgressBar mProgressBar;
	private TextView mConcentTV;



	//Constants
	final int Max_Chars_Password = 15;
	final int Min_Chars_Password = 6;
	final int Max_Chars_UserName = 15;
	final int Min_Chars_UserName = 1;
	/**
	 * Letters, digits, '.', '_' and '-' only, one or more, so "john.doe" matches and "john doe"
	 * does not.
	 */
	final String usernamePattern = "[a-zA-Z0-9._-]+";
	/**
	 * Letters and digits only, so "abc123" matches and "abc!123" does not.
	 */
	final String passwordPattern = "[a-zA-Z0-9]+";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup_step_one);

		mContext = this;
		
		Map<String, Object> eventValues = new HashMap<String, Object>();
		// An analytics event with empty values is recorded each time this screen is created.
		AppsFlyerLib.trackEvent(mContext, "Sign_Up_Your_Account", eventValues);

		findViews();
	}

	private void findViews() {
		mBackArrow = (ImageButton) findViewById(R.id.activity_sign_up_one_back_btn);
		
		mEmailEt = (CleanableEditText) findViewById(R.id.sign_up_one_email_et);
		mUserNameEt = (CleanableEditText) findViewById(R.id.sign_up_one_username_et);
		mPasswordEt = (CleanableEditText) findViewById(R.id.sign_up_one_password_et);

		mContinueArrow = (ImageButton) findViewById(R.id.sign_up_one_continue_arrow);

		mProgressBar = (ProgressBar) findViewById(R.id.signup_progressbar);

		mConcentTV = (TextView) findViewById(R.id.sign_up_concent);
		
		setConcentText();
		mBackArrow.setOnClickListener(this);
		mContinueArrow.setOnClickListener(this);

		setContinueArrowAnimation(mContinueArrow);
		
		mPasswordEt.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done on the keyboard triggers the continue arrow.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mContinueArrow.performClick();
                    handled = false;
                }
                return handled;
            }
        });
	}

	private void setConcentText() {
		String concentStr = getResources().getString(R.string.signup_policy);
		// LinkMovementMethod makes the links in the HTML policy text respond to taps.
		mConcentTV.setMovementMethod(LinkMovementMethod.getInstance());
		mConcentTV.setText(Html.fromHtml(concentStr));
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.activity_sign_up_one_back_btn:
				onBackPressed();
				break;
	
			case R.id.sign_up_one_continue_arrow:
	
				checkFieldsSignUpEmailAndProcceed();				
	
				break;
			}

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

	// Cancel option
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_from_left,
				R.anim.slide_to_right);
	}

	// Sign up validate check
	public void checkFieldsSignUpEmailAndProcceed() {
		
		// The email is lowercased, but the user name keeps its typed case; only the server lookup
		// uses a lowercased copy.
		mEmail = mEmailEt.getText().toString().toLowerCase(Locale.getDefault());
		mPassword = mPasswordEt.getText().toString();
		mUserName = mUserNameEt.getText().toString();
		
		if (!isEmailValid(mEmail)) {
			String message = getString(R.string.message_email_invalid);
			Utils.showDialog(mContext, message);

		} 
		else if (!isUsernameValid(mUserName)) {
			String message = getString(R.string.message_user_name_invalid);
			Utils.showDialog(mContext, message);
			
		}
		else if (!isPasswordValid(mPassword)) {
			String message = getString(R.string.message_password_invalid);
			Utils.showDialog(mContext, message);
			
		}
		/* All fields valid - try to register user and validate user name and email */
		else {
			// The arrow is hidden and its animation dropped while the server lookup runs, so it
			// cannot be tapped twice.
			mProgressBar.setVisibility(View.VISIBLE);
			mContinueArrow.setVisibility(View.GONE);
			mContinueArrow.setAnimation(null);
			String[] email = { mEmail };
			String[] userName = { mUserName.toLowerCase(Locale.getDefault()) };
			// A single query matches either the email column or the userNameLower column, so any
			// returned user means one of the two values is already in use.
			UserService.getUsersByFieldsMatch("email", email, "userNameLower", userName,
					new Interfaces.IusersReceived() {

						@Override
						public void onUsersReceived(List<CyvarenUser> users,
								ParseException e) {
							mProgressBar.setVisibility(View.GONE);
							mContinueArrow.setVisibility(View.VISIBLE);
							setContinueArrowAnimation(mContinueArrow);
							// Only the first returned user is examined. The email is compared
							// first, and the name is compared without case only when the email
							// differs. A null or empty list leads to registerUser.
							if (users != null && users.size() > 0) {
								CyvarenUser pUser = users.get(0);
								if (mEmail.equals(pUser.getEmail())) {
									Utils.showDialog(mContext, getString(R.string.message_email_taken));
								} else {
									// If the first user matches neither value, no dialog is shown
									// and registration does not run.
									if (mUserName.equalsIgnoreCase(pUser.getUsername())) {
										Utils.showDialog(mContext, "This user name is already taken");
									}
								}
							} else {
								registerUser();
							}
						}
					});
		}
	}

	private boolean isEmailValid(CharSequence email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	private boolean isUsernameValid(String username) {
		//only letters, digits, '.', '_' and '-' allowed
		return (username.matches(usernamePattern) &&
				username.length() >= Min_Chars_UserName && 
				username.length() <= Max_Chars_UserName);
	}
	
	private boolean isPasswordValid(String password) {
		// Length must be 6 to 15 inclusive: "abcde" fails, "abcdef" passes, and a 16-character
		// password fails.
		return (password.matches(passwordPattern) &&
				password.length() >= Min_Chars_Password && 
				password.length() <= Max_Chars_Password);
	}

	/**
	 * Register user with the given details to the parse server
	 */
	private void registerUser() {
		// The new user starts with the MissingPhoneVerification status and the device's current
		// date; the fields passed as empty strings are left blank.
		CyvarenUser newUser = new CyvarenUser(mUserName, "", "", mPassword,
				mEmail, "", "", new Date(), new UserStatus(UserStatus.UserStatusType.MissingPhoneVerification), null);
		UserService.registerUser(newUser, new Interfaces.IstringReceived() {
			
			@Override
			public void onStringReceived(String value, final String error) {
				// A null error means registration succeeded; the callback then signs the new user
				// in with the same name and password.
				if (error == null) {
					Map<String, Object> eventValues = new HashMap<String, Object>();
					AppsFlyerLib.trackEvent(getApplicationContext(), "user registered", eventValues);
					
					// The seeding below reads CyvarenUser.getCurrentUser(), so it runs only
					// inside this sign-in callback.
					UserService.signInUser(mContext, mUserName, "", mPassword,
							new Interfaces.IuserReceived() {
				
								@Override
								public void onUserReceived(CyvarenUser user, ParseException e) {
									// Seeding is started and the screen moves on right away.
									// Because seeding runs asynchronously, navigation does not
									// wait for it.
									if (e == null){
										createCyvarenTeamInboxInfoAndMessagesWithObjs();
										navigateToPhoneVerificationActivity();
									} else {
										Utils.showDialog(mContext, e.getMessage());
									}
								}
					
							});
				} else {
					Utils.showDialog(mContext, error, new Interfaces.ItaskDone() {
						
						@Override
						public void onTaskIsDone(boolean isSucceed) {
							if (error.contains("taken")) {
							}
							
						}
					});
				}
			}
		});
	}
	
	/**
	 * Fetches the server time, then the team messages, then saves an inbox entry from the team
	 * user to the current user dated with that server time. After that save completes, it creates
	 * one MessageUsers row per team message and turns the tutorial flags on. Each step runs only
	 * inside the previous step's callback.
	 */
	protected void createCyvarenTeamInboxInfoAndMessagesWithObjs() {
		 parseService.getServerTime(mContext, new Interfaces.IonDateReceived() {
			 @Override
			 public void onDateReceived(final Calendar date, ParseException e) {
				 // Without a server date, neither the inbox entry nor the messages are created.
				 if (date == null)
					 return;
				 parseService.getCyvarenTeamMessages(new Interfaces.IobjectsReceived() {
					 @Override
					 public void onObjectsReceived(final List<ParseObject> cyvarenTeamMessages, ParseException e) {
						 	if (e != null)
						 		return;
						 	// The team sender is read from the first message and reused for the
						 	// inbox entry and for every copied message.
						 	final CyvarenUser cyvarenTeamUserRef = (CyvarenUser) cyvarenTeamMessages.get(0).getParseUser("cyvarenTeamUserRef");
						 
						 	//Create cyvarenTeamInboxInfoObj
							CyvarenInboxInfo cyvarenTeamInboxInfo = new CyvarenInboxInfo();
							cyvarenTeamInboxInfo.setSenderUser(cyvarenTeamUserRef);
							cyvarenTeamInboxInfo.setReceiverUser((CyvarenUser) CyvarenUser.getCurrentUser());
							cyvarenTeamInboxInfo.setLastMessageSentDate(date.getTime());
							cyvarenTeamInboxInfo.setStatus(1);
											
							cyvarenTeamInboxInfo.saveInBackground(new SaveCallback() {
								@Override
								public void done(ParseException e) {
									// Runs once the inbox entry's save finishes, and builds one
									// MessageUsers row for each team message.
									List<CyvarenMessageUser> listMsgUsers = new ArrayList<CyvarenMessageUser>();
									for (ParseObject cyvarenTeamMessage : cyvarenTeamMessages) {
										
										CyvarenMessage cyvarenTeamMsg = (CyvarenMessage) cyvarenTeamMessage.getParseObject("messageRef");
										/* give the current user a new copy of the team message */
										CyvarenMessageUser teamMessageUser = (CyvarenMessageUser) ParseObject.create("MessageUsers");
										// Each receiver gets a fresh Message object with the same
										// content rather than a reference to the team's shared
										// Message.
										teamMessageUser.setMessage(copyMessageWithoutObjId(cyvarenTeamMsg));
										teamMessageUser.setSenderUser(cyvarenTeamUserRef);
										teamMessageUser.setReceiverUser((CyvarenUser) CyvarenUser.getCurrentUser());
										
										listMsgUsers.add(teamMessageUser);
										
									}
									// All rows are saved in one batch call.
									ParseObject.saveAllInBackground(listMsgUsers);
									
									/* enable tutorials after signing up */
									SharedPreferences prefs = getSharedPreferences(
											"sharedPrefsTutorials", MODE_PRIVATE);
									// These flags are set to true so the tutorials show after
									// sign-up; commit writes them synchronously.
									SharedPreferences.Editor editor = prefs.edit();
									editor.putBoolean(
											"tutorialInbox",
											true);
									editor.putBoolean("tutorialMaskMenu1",
											true);
									editor.putBoolean("tutorialMaskMenu2",
											true);
									editor.commit();
								}
							});
					 }
				});
			 }
		});
	}
	
	private CyvarenMessage copyMessageWithoutObjId(CyvarenMessage cyvarenTeamMsg) {
		// The fields are copied onto an object created without an objectId, so saving it creates a
		// new Message row instead of updating the source.
		CyvarenMessage msgRef = (CyvarenMessage) ParseObject.create("Message");
		
		msgRef.put("Mask1Trigger", cyvarenTeamMsg.getParseObject("Mask1Trigger"));		
		msgRef.put("mask1Photo", cyvarenTeamMsg.getParseFile("mask1Photo"));
		msgRef.put("originalPhoto", cyvarenTeamMsg.getParseFile("originalPhoto"));
		msgRef.put("receiversNames", cyvarenTeamMsg.getString("receiversNames"));
		msgRef.put("receiversNamesLower", cyvarenTeamMsg.getString("receiversNamesLower"));		
		msgRef.put("senderUserRef", cyvarenTeamMsg.getParseUser("senderUserRef"));
		msgRef.put("statusRef", cyvarenTeamMsg.getParseObject("statusRef"));
		msgRef.put("thumbnailOriginalPhoto", cyvarenTeamMsg.getParseFile("thumbnailOriginalPhoto"));
		msgRef.put("typeRef", cyvarenTeamMsg.getParseObject("typeRef"));
		msgRef.put("orientationType", cyvarenTeamMsg.getInt("orientationType"));
		
		return msgRef;
	}

	private void navigateToPhoneVerificationActivity(){
		Intent phoneVerificationActivity = new Intent(SignUpStepOne.this, PhoneVerificationOne.class);
		startActivity(phoneVerificationActivity);
		overridePendingTransition(R.anim.slide_from_right_signup,
				R.anim.slide_to_left_signup);
		// Finishing this step keeps Back from phone verification from returning to the sign-up
		// form.
		finish();//kill signup (first step)
	}
}
