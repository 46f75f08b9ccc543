/*
 * Runs the app's tabbed home screen: a bottom menu of image buttons swaps which custom view
 * (messages, friends, activity, settings) is visible in one container, and the camera button opens
 * a separate activity. The tab views are built and the buttons wired only once the server-time
 * request returns a date; setViews then clicks the first tab. Every click goes through onClick,
 * which records the button, restyles the action bar, adds the tab's view to the container on first
 * use and makes it mCurrentView. changeBtnOnOff and changeVisibilityToView flip the "on"/"off"
 * button tags and show or hide views, starting or stopping refresh and sending an analytics screen
 * hit. Resume, pause and back events are offered to mCurrentView first, and onResume replays the
 * last tab click to reload it.
 */
package com.cyvaren.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.cyvaren.android.Interfaces;
import com.cyvaren.android.CyvarenApp;
import com.cyvaren.android.R;
import com.cyvaren.android.data.UserService;
import com.cyvaren.android.data.parseService;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.extendtions.CyvarenActivity;
import com.cyvaren.android.extendtions.CyvarenRelativeLayout;
import com.cyvaren.android.mainviews.ActivityView;
import com.cyvaren.android.mainviews.FriendsView;
import com.cyvaren.android.mainviews.MessageView;
import com.cyvaren.android.mainviews.SentMessagesView;
import com.cyvaren.android.mainviews.SettingsView;
import com.cyvaren.android.utils.L;
import com.cyvaren.android.utils.Utils;

import java.util.Calendar;

public class MainActivity extends CyvarenActivity implements
		View.OnClickListener
{

	/**
	 * Receives onResume, onPause and onBackPressed before the activity does; null until the first
	 * tab click.
	 */
	CyvarenRelativeLayout mCurrentView;
	private static final int VIEW_COUNT = 3;
	/**
	 * Each tab view gets one of these ids so onClick can test container.findViewById(id) and add
	 * the view only on its first selection.
	 */
	private static final int MESSAGE_VIEW_ID = 1;
	private static final int FRIENDS_VIEW_ID = 2;
	private static final int ACTIVITY_VIEW_ID = 3;
	/**
	 * Matched in changeVisibilityToView to show or hide sentMessagesView.
	 */
	private static final int SENT_MESSAGES_VIEW_ID = 4;
	private static final int SETTINGS_VIEW_ID = 5;
	private static final int PROFILE_INFO = 5;
	// variables for the views
	SettingsView settingsView;
	MessageView messageView;
	/**
	 * Static, like the counter views below, so the field is shared by every instance; each
	 * initMainViews call replaces it.
	 */
	static FriendsView friendsView;
	ActivityView activityView;
	SentMessagesView sentMessagesView;
	/**
	 * Last tab button clicked, other than the camera; onResume clicks it again to rebuild that
	 * tab.
	 */
	ImageButton lastOnePressed;
	// variables for the buttons
	ImageButton cameraBtn;
	ImageButton friendsBtn;
	ImageButton msgBtn;
	ImageButton settingsBtn;
	ImageButton activityBtn;
	Context mContext;
	/**
	 * When false, the next onResume skips the replay and sets this back to true, so only one
	 * resume is skipped.
	 */
	public static boolean refreshOnResumed = true;
	/**
	 * Absent extra gives false, so a normal launch opens the messages tab and a push launch opens
	 * friends.
	 */
	boolean isFromPush;
	// variable for the main container
	ViewGroup container;
	// friends new counter;
	public static TextView friendsNewCounter;
	/**
	 * Static so the static setNewFriendsCount can reach it; null until setViews assigns it.
	 */
	public static RelativeLayout friendsNewCircle;
	public FrameLayout bottomMenu;
	/**
	 * Visible when the inbox count is above zero, gone otherwise.
	 */
	ImageView inboxIndicatorImg;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getSupportActionBar().show();

		this.mContext = MainActivity.this;
		setContentView(R.layout.activity_main);
		isFromPush = getIntent().getBooleanExtra("fromPush", false);
		CyvarenApp.setInstallation();// set the installation variable for parse
		// The tab views and menu are built once a server time is known, the last stored one if
		// this request fails; with none, no button gets a listener. onResume can run before this
		// callback, while mCurrentView and lastOnePressed are still null.
		parseService.getServerTime(mContext, new Interfaces.IonDateReceived()
		{
			@Override
			public void onDateReceived(Calendar date, com.parse.ParseException e)
			{
				// initMainViews must run before setViews, since setViews clicks a tab and the
				// click adds that tab's view and calls methods on it.
				if (date != null)
				{
					initMainViews();
					setViews();
					setNewFriendsCount();
				}
			}
		});

	}

	/**
	 * Sets both tutorial mask flags to true in the "sharedPrefsTutorials" preferences; commit
	 * writes them synchronously.
	 */
	private void paramsForTesting()
	{
		SharedPreferences tutorialMaskMenuPrefs = getSharedPreferences("sharedPrefsTutorials", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = tutorialMaskMenuPrefs.edit();

		prefsEditor.putBoolean("tutorialMaskMenu1", true);
		prefsEditor.putBoolean("tutorialMaskMenu2", true);
		prefsEditor.commit();
	}

	/**
	 * Builds the four tab views with their fixed ids but doesn't add them to the container;
	 * onClick adds each on first selection. sentMessagesView is built on demand instead.
	 */
	protected void initMainViews()
	{
		messageView = new MessageView(this, actionBarBackArrow);
		messageView.setId(MESSAGE_VIEW_ID);

		friendsView = new FriendsView(this);
		friendsView.setId(FRIENDS_VIEW_ID);

		activityView = new ActivityView(mContext);
		activityView.setId(ACTIVITY_VIEW_ID);

		settingsView = new SettingsView(mContext);
		settingsView.setId(SETTINGS_VIEW_ID);

	}

	/**
	 * set the views and initiate the menu
	 */
	private void setViews()
	{
		cameraBtn = (ImageButton) findViewById(R.id.activity_main_camera_btn);
		cameraBtn.setOnClickListener(this);

		friendsBtn = (ImageButton) findViewById(R.id.activity_main_friends_btn);
		friendsBtn.setOnClickListener(this);

		friendsNewCounter = (TextView) findViewById(R.id.activity_main_new_friends_counter);
		friendsNewCircle = (RelativeLayout) findViewById(R.id.activity_main_new_friends_circle);

		// settings tab
		settingsBtn = (ImageButton) findViewById(R.id.activity_main_settings_btn);
		settingsBtn.setOnClickListener(this);

		msgBtn = (ImageButton) findViewById(R.id.activity_main_messages_btn);
		msgBtn.setOnClickListener(this);
		activityBtn = (ImageButton) findViewById(R.id.activity_main_activity_btn);
		activityBtn.setOnClickListener(this);

		// Main container that handles all the views
		container = (ViewGroup) findViewById(R.id.main_activity_layout_container);
		bottomMenu = (FrameLayout) findViewById(R.id.main_bottom_menu);

		inboxIndicatorImg = (ImageView) findViewById(R.id.activity_main_inbox_indicator_img);

		if (isFromPush)
		{ // If the app was opened after clicking on a push notification then
			// the Friends view should be the default on creation
			friendsBtn.callOnClick();
		}
		else
		{
			// callOnClick runs onClick at once, which uses the container and every button found
			// above, so this must stay last.
			msgBtn.callOnClick();
		}
	}

	/**
	 * on click: messages button, activity button, camera
	 */
	@Override
	public void onClick(View v)
	{
		// The camera isn't recorded here, but its case clicks msgBtn, so after the camera
		// lastOnePressed is the messages button.
		if (v instanceof ImageButton)
		{
			if (v.getId() != R.id.activity_main_camera_btn)
			{ //If the button that was clicked isn't the camera
				lastOnePressed = (ImageButton) v;
			}
		}
		// Every tab shows the action bar; the settings case hides it again below.
		setActionBarVisible(true);
		mIsActionBarVisible = true;
		switch (v.getId())
		{
			case R.id.activity_main_messages_btn:
				changeBtnOnOff(R.id.activity_main_messages_btn);
				actionBarTitle.setVisibility(View.INVISIBLE);
				actionBarAppIcon.setVisibility(View.VISIBLE);
				actionBarLayout.setBackgroundColor(getResources().getColor(R.color.background));
				actionBarRightImg.setImageResource(R.drawable.send_icon);
				actionBarRightImg.setVisibility(View.VISIBLE);

				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				// Replaced on each messages click so the icon's action matches the tab. It opens
				// the sent list over the hidden messages view, stops message refresh and hides the
				// bottom menu; the view's callback restarts refresh, makes messageView current
				// again and clears the reference so onResume won't treat the list as open.
				actionBarRightImg.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
						Utils.hideSoftKeyboard(MainActivity.this);
						actionBarRightImg.setVisibility(View.INVISIBLE);
						actionBarAppIcon.setVisibility(View.INVISIBLE);
						String sentMessagesActionbarTitle = getResources().getString(R.string.sent_messages);
						actionBarTitle.setText(sentMessagesActionbarTitle);
						actionBarTitle.setTextColor(getResources().getColor(android.R.color.white));
						actionBarTitle.setVisibility(View.VISIBLE);
						bottomMenu.setVisibility(View.GONE);
						changeVisibilityToView(R.id.activity_main_messages_btn, false);
						sentMessagesView = new SentMessagesView(MainActivity.this, actionBarBackArrow, new Interfaces.ItaskDone()
						{
							@Override
							public void onTaskIsDone(boolean succeed)
							{
								actionBarRightImg.setVisibility(View.VISIBLE);
								actionBarAppIcon.setVisibility(View.VISIBLE);
								actionBarTitle.setVisibility(View.INVISIBLE);
								messageView.startRefreshingData();
								sentMessagesView = null;
								mCurrentView = messageView;
								changeVisibilityToView(R.id.activity_main_messages_btn, true);
							}
						});
						// A new SentMessagesView is added to the container each time the icon is
						// pressed.
						container.addView(sentMessagesView);
						messageView.stopRefreshingData();
						mCurrentView = sentMessagesView;
					}
				});
				// Later clicks reuse the view already in the container instead of adding it again.
				if (container.findViewById(MESSAGE_VIEW_ID) == null)
				{
					messageView.setId(MESSAGE_VIEW_ID);
					container.addView(messageView);
				}
				mCurrentView = messageView;
				break;
			case R.id.activity_main_activity_btn:
				mCurrentView = null;
				changeBtnOnOff(R.id.activity_main_activity_btn);
				actionBarRightImg.setVisibility(View.INVISIBLE);
				actionBarLayout.setBackgroundColor(getResources().getColor(R.color.background));
				actionBarTitle.setVisibility(View.VISIBLE);
				actionBarAppIcon.setVisibility(View.INVISIBLE);
				actionBarTitle.setText(getString(R.string.activity));
				actionBarTitle.setTextColor(Color.WHITE);

				if (container.findViewById(ACTIVITY_VIEW_ID) == null)
				{
					activityView.setId(ACTIVITY_VIEW_ID);
					container.addView(activityView);
					L.d("activity view added");
				}
				mCurrentView = activityView;
				break;
			// The hidden tab is switched back to messages (the msgBtn click re-enters onClick and
			// makes messageView current), then that view is hidden, CameraActivity starts and
			// darkEverything blacks out the screen behind it.
			case R.id.activity_main_camera_btn:
				changeBtnOnOff(R.id.activity_main_camera_btn);
				changeVisibilityToView(R.id.activity_main_messages_btn, false);
				getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.black)));
				msgBtn.callOnClick();
				messageView.setVisibility(View.INVISIBLE);
				Intent cameraIntent = new Intent(this, CameraActivity.class);
				startActivity(cameraIntent);
				darkEverything();
				friendsView.getData();
				Log.d("Camera btn", "Pressed");
				break;
			case R.id.activity_main_friends_btn:
				changeBtnOnOff(R.id.activity_main_friends_btn);
				L.d("friendsview entered");
				actionBarRightImg.setImageResource(R.drawable.add_friend_icon);
				actionBarRightImg.setVisibility(View.VISIBLE);
				actionBarLayout.setBackgroundColor(Color.WHITE);
				actionBarTitle.setVisibility(View.VISIBLE);
				actionBarAppIcon.setVisibility(View.INVISIBLE);
				actionBarTitle.setText(getString(R.string.friends_first_capital));
				actionBarTitle.setTextColor(getResources().getColor(R.color.background));

				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				// Replaces the messages listener on the same icon, so here it opens
				// FindFriendsActivity with a slide-up transition.
				actionBarRightImg.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						L.d("actionBarRightImg clicked");

						Intent i = new Intent(mContext, FindFriendsActivity.class);
						i.putExtra("isFromSendMessageScreen", true);
						startActivity(i);
						overridePendingTransition(R.anim.slide_up, R.anim.anim_not_moving);
					}
				});
				if (container.findViewById(FRIENDS_VIEW_ID) == null)
				{
					friendsView.setId(FRIENDS_VIEW_ID);
					container.addView(friendsView);
					L.d("friends view added");
				}
				mCurrentView = friendsView;
				break;

			case R.id.activity_main_settings_btn:
				changeBtnOnOff(R.id.activity_main_settings_btn);
				changeVisibilityToView(R.id.activity_main_settings_btn, true);
				// Settings hides the action bar and records that in the inherited
				// mIsActionBarVisible flag.
				setActionBarVisible(false);
				mIsActionBarVisible = false;
				if (container.findViewById(SETTINGS_VIEW_ID) == null)
				{
					settingsView.setId(SETTINGS_VIEW_ID);
					container.addView(settingsView);
					L.d("settings view added");
				}
				mCurrentView = settingsView;
				break;
			default:
				break;
		}
		// Runs after every click, so each tab switch requests the friend request and inbox counts
		// again; setNewMessagesIndication also restarts messageView refresh whichever tab is
		// shown.
		setNewFriendsCount();
		setNewMessagesIndication();

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		L.e("Main Activity onDestroy called");
	}

	/**
	 * changes the on off state of the buttons
	 * 
	 * @param btnId
	 *            id of button that we want on:
	 *            camera / friends / messages /
	 *            settings
	 */
	private void changeBtnOnOff(int btnId)
	{
		// The else-if chain turns off only the first tab tagged "on", so at most one may be on;
		// with none, the camera is taken as current. Example, messages to friends: msgBtn gets
		// inbox_off and is enabled, messageView stops refreshing and goes GONE; then friendsBtn is
		// tagged on, gets friends_on and is disabled, and friendsView is shown and loads data.
		if (settingsBtn.getTag().equals("on"))
		{
			settingsBtn.setImageResource(R.drawable.settings_tab_off);
			settingsBtn.setTag("off");
			settingsBtn.setEnabled(true);
			if (settingsView != null)
			{
				changeVisibilityToView(R.id.activity_main_settings_btn, false);
			}
		}
		else if (msgBtn.getTag().equals("on"))
		{
			msgBtn.setImageResource(R.drawable.inbox_off);
			msgBtn.setTag("off");
			msgBtn.setEnabled(true);
			if (messageView != null)
			{
				changeVisibilityToView(R.id.activity_main_messages_btn, false);
			}
		}
		else if (activityBtn.getTag().equals("on"))
		{
			activityBtn.setImageResource(R.drawable.activity_off);
			activityBtn.setTag("off");
			activityBtn.setEnabled(true);
			if (activityView != null)
			{
				changeVisibilityToView(R.id.activity_main_activity_btn, false);
			}
		}
		else if (friendsBtn.getTag().equals("on"))
		{
			friendsBtn.setImageResource(R.drawable.friends_off);
			friendsBtn.setTag("off");
			friendsBtn.setEnabled(true);
			if (friendsView != null)
			{
				changeVisibilityToView(R.id.activity_main_friends_btn, false);
			}
		}
		else
		// means camera is on
		{
			cameraBtn.setTag("off");
		}
		// Works because btnId is a button's layout id; the tag is set before the switch below
		// reads it.
		ImageButton btnChange = (ImageButton) findViewById(btnId);
		btnChange.setTag("on");
		Animation animPop = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_pop);
		btnChange.startAnimation(animPop);
		switch (btnId)
		{
			case R.id.activity_main_messages_btn:
				if (msgBtn.getTag().toString().equals("on"))
				{
					msgBtn.setImageResource(R.drawable.inbox_on);
					// The selected button is disabled, so tapping the current tab again doesn't
					// re-run onClick; the chain above re-enables it when another tab is chosen.
					msgBtn.setEnabled(false);
				}
				break;
			case R.id.activity_main_activity_btn:
				if (activityBtn.getTag().toString().equals("on"))
				{
					activityBtn.setImageResource(R.drawable.activity_on);
					activityBtn.setEnabled(false);
				}
				break;
			case R.id.activity_main_friends_btn:
				if (friendsBtn.getTag().toString().equals("on"))
				{
					friendsBtn.setImageResource(R.drawable.friends_on);
					friendsBtn.setEnabled(false);
				}
				break;
			case R.id.activity_main_settings_btn:
				if (settingsBtn.getTag().toString().equals("on"))
				{
					settingsBtn.setImageResource(R.drawable.settings_tab_on);
					settingsBtn.setEnabled(false);
				}
				break;
			default:
				break;
		}
		// Shows the new view after the old one was hidden above; for the camera id this changes
		// nothing.
		changeVisibilityToView(btnId, true);
	}

	/**
	 * changes the visibility of the view that tis chosen in the menu
	 * 
	 * @param btnId
	 *            id of the button the view was
	 *            chosen from: messages /
	 *            settings / friends / camera /
	 *            activity
	 * @param visible
	 *            true to turn the view on
	 */
	private void changeVisibilityToView(int btnId, boolean visible)
	{
		L.d("changeVisibilityToView");
		// Cases are button ids plus SENT_MESSAGES_VIEW_ID; any other id, such as the camera
		// button, falls to default. Each view that is shown also gets an analytics screen hit.
		switch (btnId)
		{
			case SENT_MESSAGES_VIEW_ID:
				if (visible)
				{
					sentMessagesView.setVisibility(View.VISIBLE);
					setGoogleAnalyticsForViews(sentMessagesView);
				}
				else
				{
					sentMessagesView.setVisibility(View.GONE);
				}
				break;
			case R.id.activity_main_messages_btn:
				if (messageView != null)
				{
					if (visible)
					{
						// Refresh starts when the messages view is shown and stops when it is
						// hidden.
						messageView.startRefreshingData();
						messageView.setVisibility(View.VISIBLE);
						setGoogleAnalyticsForViews(messageView);
					}
					else
					{
						messageView.stopRefreshingData();
						messageView.setVisibility(View.GONE);
					}
				}
				break;
			case R.id.activity_main_activity_btn:
				if (activityView != null)
				{
					if (visible)
					{
						activityView.setVisibility(View.VISIBLE);
						activityView.getData(true);
						setGoogleAnalyticsForViews(activityView);
					}
					else
					{
						activityView.setVisibility(View.GONE);
					}
				}
				break;
			case R.id.activity_main_friends_btn:
				if (friendsView != null)
				{
					if (visible)
					{
						friendsView.setVisibility(View.VISIBLE);
						friendsView.getData();
						// The friends tab uses a white action bar; hiding it restores the app
						// background color.
						getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.white)));
						setGoogleAnalyticsForViews(friendsView);
					}
					else
					{
						friendsView.setVisibility(View.GONE);
						getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
					}
				}
				break;
			case R.id.activity_main_settings_btn:
				if (settingsView != null)
				{
					if (visible)
					{
						settingsView.setVisibility(View.VISIBLE);
						setGoogleAnalyticsForViews(settingsView);
					}
					else
					{
						settingsView.setVisibility(View.GONE);
						// Hiding settings also calls its onPause, so leaving the tab pauses it.
						settingsView.onPause();
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * darkens the action bar and the container and hides the action bar.
	 */
	private void darkEverything()
	{
		actionBarLayout.setBackgroundColor(Color.BLACK);
		getSupportActionBar().hide();
		// Children are only made invisible; the next tab click sets the ones it uses visible
		// again.
		for (int i = 0; i < actionBarLayout.getChildCount(); i++)
		{
			actionBarLayout.getChildAt(i).setVisibility(View.INVISIBLE);
		}
		container.setBackgroundColor(Color.BLACK);
	}

	@Override
	protected void onResume()
	{
		// Without a logged-in user the activity starts SplashActivity and finishes, but the rest
		// of this method still runs.
		if (CyvarenUser.getCurrentUser() == null)
		{
			Intent splash = new Intent(this, SplashActivity.class);
			startActivity(splash);
			finish();
		}
		else if (lastOnePressed != null)
		{
			if (refreshOnResumed)
			{
				// Replaying the click re-shows and reloads the tab. If the sent list was open, the
				// replayed messages click is undone: the list stays on top, messageView and the
				// bottom menu are hidden again and the list reloads.
				lastOnePressed.callOnClick();
				if (sentMessagesView != null && sentMessagesView.getVisibility() == View.VISIBLE)
				{

					actionBarRightImg.setVisibility(View.INVISIBLE);
					actionBarTitle.setVisibility(View.VISIBLE);
					bottomMenu.setVisibility(View.GONE);
					messageView.setVisibility(View.GONE);
					sentMessagesView.getData();
					mCurrentView = sentMessagesView;
				}
			}
			else
			{
				refreshOnResumed = true;
			}
		}
		// A true return from the view's onResume means it handled the event; super.onResume is
		// also called at the end either way.
		if (mCurrentView == null || !mCurrentView.onResume())
		{
			L.e("on resume called from main activity");
			super.onResume();
		}

		getSupportActionBar().show();
		// Only the friends tab keeps the white bar set in changeVisibilityToView; every other tab
		// gets the app background color.
		if (mCurrentView != friendsView)
		{
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
		}
		Utils.hideSoftKeyboard(this);
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		// Same routing as onResume; super.onPause is called again below either way.
		if (mCurrentView == null || !mCurrentView.onPause())
		{
			L.e("on pause called from main activity");
			super.onPause();
		}
		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		// The current view gets first chance to consume back; the activity's default back runs
		// only if it returns false or none is set.
		if (mCurrentView == null || !mCurrentView.onBackPressed())
		{
			L.e("on back called from main activity");
			super.onBackPressed();
		}
		// Shows the bottom menu and app icon, which opening the sent list hides.
		if (mCurrentView instanceof MessageView)
		{
			bottomMenu.setVisibility(View.VISIBLE);
			actionBarAppIcon.setVisibility(View.VISIBLE);
			L.e("on back called from MessageView");
		}
	}

	/**
	 * shows the count of new friendship requests of the current user
	 */
	public static void setNewFriendsCount()
	{
		// Example: a count of 3 shows the circle with text "3"; 0 or less hides it; on an error
		// the display is left as it was.
		UserService.getFriendshipCountByUser(ParseUser.getCurrentUser(), new Interfaces.IcountReceived()
		{
			@Override
			public void onCountReceived(int count, ParseException e)
			{
				L.d("count = " + count);
				if (e == null)
				{
					if (count > 0)
					{
						friendsNewCircle.setVisibility(View.VISIBLE);
						friendsNewCounter.setText("" + count);
					}
					else
					{
						friendsNewCircle.setVisibility(View.INVISIBLE);
					}
				}
				else
				{
					e.printStackTrace();
				}

			}
		});
	}

	public void setNewMessagesIndication()
	{
		messageView.startRefreshingData();
		L.d("setNewMessagesIndication called");
		// The exception isn't read: the indicator follows the count alone, shown above 0 and
		// hidden otherwise.
		UserService.checkInboxCount(new Interfaces.IcountReceived()
		{

			@Override
			public void onCountReceived(int count, ParseException e)
			{
				if (count > 0)
				{
					inboxIndicatorImg.setVisibility(View.VISIBLE);
				}
				else
				{
					inboxIndicatorImg.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// These three request codes all pass the returned image uri to the cropper, and
		// orientation is only logged. The cropper's result returns with REQUEST_CODE_CROP. With
		// RESULT_OK, data must be non-null.
		if (((requestCode == CameraActivity.REQUEST_CODE_PROFILE_PIC) || (requestCode == CameraActivity.IMAGE_PICKER_SELECT) || (requestCode == CameraActivity.REQUEST_CODE_CHOOSER)) && resultCode == RESULT_OK)
		{
			Uri profilePicUri = data.getData();
			int photoOrientation = data.getIntExtra("orientation", 0);
			L.i("got profile image uri: " + profilePicUri.toString() + ". photo orientation =" + photoOrientation);
			Intent cropImage = new Intent(this, ImageCroppingActivity.class);
			cropImage.setData(profilePicUri);
			startActivityForResult(cropImage, CameraActivity.REQUEST_CODE_CROP);
		}
		else if (requestCode == CameraActivity.REQUEST_CODE_CROP && resultCode == RESULT_OK)
		{
			// The crop result is told apart by its action: with any action set the settings view's
			// launchCamera runs, with none the returned uri goes to the settings view.
			if (data.getAction() != null)
			{
				settingsView.launchCamera();
			}
			else
			{
				Uri mProfilePicUri = data.getData();
				settingsView.onActivityResult(mProfilePicUri);
			}
		}
	}

	public void setActionBarVisible(boolean isVisible)
	{
		// GONE rather than INVISIBLE, so the bar takes no layout space while hidden.
		findActionBar(this).setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	public static ViewGroup findActionBar(Activity activity)
	{
		// Resolves the platform's "action_bar" id by name at runtime; getIdentifier gives 0 when
		// there is none. If that fails or finds no view, the whole window tree is searched for a
		// Toolbar, and null is returned if none is found.
		final int actionBarId = activity.getResources().getIdentifier("action_bar", "id", "android");
		ViewGroup actionBar = null;
		if (actionBarId != 0)
		{
			actionBar = (ViewGroup) activity.findViewById(actionBarId);
		}
		if (actionBar == null)
		{
			actionBar = findToolbar((ViewGroup) activity.findViewById(android.R.id.content).getRootView());
		}
		return actionBar;
	}

	/**
	 * Depth-first search that matches exact class names, so Toolbar subclasses aren't found; the
	 * first match ends the loop at every level of recursion.
	 */
	private static ViewGroup findToolbar(ViewGroup viewGroup)
	{
		ViewGroup toolbar = null;
		int len = viewGroup.getChildCount();
		for (int i = 0; i < len; i++)
		{
			View view = viewGroup.getChildAt(i);
			if (view.getClass().getName().equals("android.support.v7.widget.Toolbar")
					|| view.getClass().getName().equals("android.widget.Toolbar"))
			{
				toolbar = (ViewGroup) view;
			}
			else if (view instanceof ViewGroup)
			{
				toolbar = findToolbar((ViewGroup) view);
			}
			if (toolbar != null)
			{
				break;
			}
		}
		return toolbar;
	}

	/**
	 * This function is responsible for handling all the google analytics for viewing the app
	 */
	private void setGoogleAnalyticsForViews(View view)
	{
		// The screen name is the view's simple class name, e.g. "FriendsView" for the friends tab;
		// each call sends one AppView hit.
		CyvarenApp application = (CyvarenApp) getApplication();
		Tracker mTracker = application.getTracker(CyvarenApp.TrackerName.APP_TRACKER);
		mTracker.setScreenName(view.getClass().getSimpleName());
		L.d("this.getClass().getSimpleName() = " + view.getClass().getSimpleName());
		mTracker.send(new HitBuilders.AppViewBuilder().build());
	}
}
