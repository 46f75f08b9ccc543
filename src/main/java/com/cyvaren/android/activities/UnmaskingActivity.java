/*
 * Shows a photo message whose picture is covered by up to two mask images, each tied to a trigger
 * that unlocks after a countdown or after a number of likes. onCreate fetches the server time, and
 * initPicsAndMasks loads the message and downloads the images. For a received message it records
 * or reads the first-open time and hands elapsed seconds to initMessageDetails; for a sent message
 * it shows trigger progress only and lifts the masks at once. Shared fields hold the trigger
 * statuses, the isMaskNRevealed flags and the mask views' bottom margins, which the touch
 * listener, the slide runnables on one Handler, the countdown timers and the periodic likes
 * refresh all read and write. onPause saves statuses and creates or removes a waiting-for-reveal
 * record for each mask.
 */
package com.cyvaren.android.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.devadvance.circularseekbar.CircularSeekBar;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.cyvaren.android.Interfaces.IcountReceived;
import com.cyvaren.android.Interfaces.IobjectReceived;
import com.cyvaren.android.Interfaces.IobjectsReceived;
import com.cyvaren.android.Interfaces.IonDateReceived;
import com.cyvaren.android.Interfaces.IresultReceived;
import com.cyvaren.android.Interfaces.ItaskDone;
import com.cyvaren.android.Interfaces.ItimeRemainToRevealChanged;
import com.cyvaren.android.Interfaces.ItriggerStatusChanged;
import com.cyvaren.android.CyvarenApp;
import com.cyvaren.android.R;
import com.cyvaren.android.data.UserService;
import com.cyvaren.android.data.parseService;
import com.cyvaren.android.entities.CyvarenMessage;
import com.cyvaren.android.entities.CyvarenMessageUser;
import com.cyvaren.android.entities.CyvarenTrigger;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.extendtions.CyvarenActivity;
import com.cyvaren.android.navigationdrawer.NavigationDrawerFragment;
import com.cyvaren.android.navigationdrawer.NavigationDrawerFragment.NavigationDrawerCallbacks;
import com.cyvaren.android.subclassesenums.MaskTriggerType;
import com.cyvaren.android.subclassesenums.MaskTriggerType.MaskTriggerTypeEnum;
import com.cyvaren.android.subclassesenums.TriggerStatus;
import com.cyvaren.android.subclassesenums.TriggerStatus.MessageTriggerEnum;
import com.cyvaren.android.utils.L;
import com.cyvaren.android.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Mask views are moved by changing their FrameLayout bottomMargin: 0 or less means the mask covers
 * the photo, and a margin at or above the layout bottom means it has been pushed off the top. The
 * drawer callback interface is implemented with an empty handler.
 */
public class UnmaskingActivity extends CyvarenActivity implements NavigationDrawerCallbacks {

	private RelativeLayout unmaskingProgressBarLayout;
	ProgressBar unmaskingProgressBar;
	private ImageView bg, mask1Img, mask2Img;
	ImageButton likeBtn;
	ImageButton backArrowBtn;
	TextView commentsCounterTV, likesCountTV;
	public CyvarenMessage cyvarenMessage;
	FrameLayout mainLayout, layout, maskView1, maskView2, maskViewParent;
	LinearLayout timersLayout, bottomLayout;
	RelativeLayout firstTimerLayout, secondTimerLayout;
	TextView timer1Tv, timer2Tv;
	ImageView arrowAnim;
	LinearLayout arrowAnimLayout;
	Handler handler;
	/**
	 * SLIDE_UP_DOWN_TIME is the postDelayed delay in milliseconds between automatic slide steps,
	 * each of which moves a mask 100 px. SLIDE_UP_DOWN_WITH_FINGER is the pixels added or removed
	 * per ACTION_MOVE event while dragging. For example, a layout bottom of 1200 px takes twelve
	 * 100 px steps to clear.
	 */
	private static final int SLIDE_UP_DOWN_TIME = 5, SLIDE_UP_DOWN_WITH_FINGER = 10;
	/**
	 * The show flags decide whether timer badges may reappear when the bottom bar is toggled or a
	 * mask slides down. isMaskNRevealed is true while that mask's trigger is met and it may be
	 * swiped away; a finished peek resets it to false.
	 */
	boolean showTimersLayout = true, showFirstTimerLayout = true,
			showSecondTimerLayout = true, isMask1Revealed, isMask2Revealed;
	CyvarenTrigger cyvarenTrigger1, cyvarenTrigger2;
	/**
	 * messageOpenedLong is the epoch milliseconds of the first open, taken from server time.
	 * differenceOpenedMessage starts in milliseconds and is divided down to seconds in
	 * initMessageDetails before the timer logic reads it.
	 */
	long messageOpenedLong, differenceOpenedMessage;
	/**
	 * Milliseconds left until each timed mask unlocks, reported back by loadTimerMaskDetails
	 * through its listener. For likes masks they stay 0. onPause turns them into an absolute
	 * reveal time.
	 */
	long timeRemainToReveal1, timeRemainToReveal2;
	public CyvarenUser userSent;
	public boolean isFromPush = false, isFromSent = false;
	DrawerLayout mDrawerLayout;
	FragmentManager fragmentManager;
	ViewGroup mProgressBarView;
	String objId;
	/**
	 * Static, so the record survives beyond this instance. refreshScreenRunnable and onPause both
	 * depend on it holding the record for the message currently shown.
	 */
	public static CyvarenMessageUser cyvarenMessageUser;
	/**
	 * Set by loadLikesMaskDetails only while that mask still waits for likes. The refresh runnable
	 * uses them to decide which badge to compare against the fresh like count.
	 */
	boolean isMask1Likes = false, isMask2Likes = false;
	/**
	 * Polls the message user record, replaces the cached message and triggers with the fresh
	 * copies, and refreshes each locked likes mask when the server count has grown. It reschedules
	 * itself after every reply, success or failure, every CyvarenApp.likesRefreshRate, until
	 * onPause removes it from the handler.
	 */
	Runnable refreshScreenRunnable = new Runnable() {
		@Override
		public void run() {
			L.d("refreshScreenRunnable called");
			UserService.getMessageById(cyvarenMessageUser.getObjectId(), true, new IobjectReceived() {
				@Override
				public void onObjectReceived(ParseObject object, ParseException e) {
					if(e == null){
						cyvarenMessageUser = (CyvarenMessageUser)object;
						L.d("object objectid = " + object.getObjectId());
						cyvarenMessage = (CyvarenMessage) cyvarenMessageUser.getParseObject("message");
						cyvarenTrigger1 = (CyvarenTrigger) cyvarenMessage.getParseObject("Mask1Trigger");
						cyvarenTrigger2 = (CyvarenTrigger) cyvarenMessage.getParseObject("Mask2Trigger");
						
						int likesCount = cyvarenMessage.getInt("likesCount");
						
						if(isMask1Likes){
							if(timer1Tv != null){
								// The badge text has the form "current/expected", so "7/10" yields
								// 7. A refresh happens only when the server count is above that
								// number.
								int currentLikes = Integer.parseInt(timer1Tv.getText().toString().split("/")[0]);
								if(likesCount > currentLikes){
									// Passing false for isFirstTimeCalled stops a second refresh
									// loop from starting. If the stored status was null or
									// notRevealed, loadLikesMaskDetails forces the flag back to
									// true, so the reveal flag and arrow are still set when the
									// count crosses the threshold.
									loadLikesMaskDetails(1, cyvarenTrigger1, mask1TriggerStatus, firstTimerLayout, 
											secondTimerLayout, maskView2, firstPeekviewLayout, false, new ItriggerStatusChanged() {
												@Override
												public void onTriggerStatusChanged(TriggerStatus triggerStatus) {
													mask1TriggerStatus = triggerStatus;
												}
											});
								}
							}
						}
						
						if(isMask2Likes){
							if(timer2Tv != null){
								int currentLikes = Integer.parseInt(timer2Tv.getText().toString().split("/")[0]);
								if(likesCount > currentLikes){
									loadLikesMaskDetails(2, cyvarenTrigger2, mask2TriggerStatus, secondTimerLayout, 
											firstTimerLayout, maskView1, secondPeekviewLayout, false, new ItriggerStatusChanged() {
												@Override
												public void onTriggerStatusChanged(TriggerStatus triggerStatus) {
													mask2TriggerStatus = triggerStatus;
												}
											});
								}
							}
						}
						// The label is rewritten only for a positive count, so a zero leaves
						// whatever insertBottomMenuDetails or the like button last wrote.
						try {
							if(cyvarenMessage.getInt("likesCount") > 0)
								likesCountTV.setText(cyvarenMessage.getInt("likesCount") + " likes");
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						
					}else{
						// On failure the cached fields keep their previous values. Only the
						// connectivity helper is told, and polling continues with the reschedule
						// below.
						e.printStackTrace();
						CyvarenApp.isConnectedToInternet(getApplicationContext(), e, false, false, null);
					}
					
					// Scheduling from inside the callback means at most one fetch is in flight per
					// loop, rather than a fixed-rate timer stacking requests.
					handler.postDelayed(refreshScreenRunnable, CyvarenApp.likesRefreshRate);
				}
			});
		}
	};
	/**
	 * Shows the loading spinner and locks the drawer closed; showLayout later unlocks it once the
	 * photo has loaded. Reads the extras objectId, fromSentMessages and fromPush, and for a push
	 * also senderId.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unmasking);
		getSupportActionBar().hide();
		
		unmaskingProgressBarLayout =  (RelativeLayout) findViewById(R.id.unmasking_progressBar_layout);
		unmaskingProgressBar = (ProgressBar) findViewById(R.id.unmasking_progressBar);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		
		unmaskingProgressBarLayout.setVisibility(View.VISIBLE);
		fragmentManager = getSupportFragmentManager();
		
		initViews();

		handler = new Handler();
		// Static early progress value shown while the server time and message are fetched.
		unmaskingProgressBar.setProgress(10);
		
		Intent intent = getIntent();
		objId = intent.getStringExtra("objectId");
		L.d("object id = " + objId);
		isFromSent = intent.getBooleanExtra("fromSentMessages", false);
		isFromPush = intent.getBooleanExtra("fromPush", false);
		
		// A push-launched screen looks up objId with isMessageUserObjectId false, while the normal
		// path passes true. Both branches are otherwise identical, so the flag is the only
		// difference in how the record is found.
		if(isFromPush){
			String senderId = intent.getStringExtra("senderId");
			// Only the id is set on this sender object; insertBottomMenuDetails later replaces it
			// with the message's senderUserRef.
			userSent = new CyvarenUser();
			userSent.setObjectId(senderId);
			// Server time rather than the device clock is used, so elapsed time since first open
			// and the stored open date come from the same clock.
			parseService.getServerTime(getApplicationContext(), new IonDateReceived() {
				@Override
				public void onDateReceived(final Calendar date, ParseException e) {
					L.d("date serverTime 1 = " + date.getTimeInMillis());
					if(e == null){
						initPicsAndMasks(date.getTimeInMillis(), objId, false);
					}else{
						e.printStackTrace();
						// If the connectivity helper later reports success, loading continues with
						// the time value already passed to this callback.
						CyvarenApp.isConnectedToInternet(getApplicationContext(), e, false, false, new ItaskDone() {
							@Override
							public void onTaskIsDone(boolean succeed) {
								if(succeed)
									initPicsAndMasks(date.getTimeInMillis(), objId, false);
							}
						});
					}
				}
			});
		}else{
			parseService.getServerTime(getApplicationContext(), new IonDateReceived() {
				@Override
				public void onDateReceived(final Calendar date, ParseException e) {
					L.d("date serverTime 1 = " + date.getTimeInMillis());
					if(e == null){
						initPicsAndMasks(date.getTimeInMillis(), objId, true);
					}else{
						e.printStackTrace();
						CyvarenApp.isConnectedToInternet(getApplicationContext(), e, false, false, new ItaskDone() {
							@Override
							public void onTaskIsDone(boolean succeed) {
								if(succeed)
									initPicsAndMasks(date.getTimeInMillis(), objId, true);
							}
						});
					}
				}
			});
		}
		
	}
	
	/**
	 * Binds the navigation drawer to the DrawerLayout, starts its comment and like refresh
	 * runnables, and fetches the comment count. If comments exist, the counter shows the number
	 * and the drawer is set to its comments screen; otherwise the counter is blanked and the
	 * drawer loads likes instead. Both load paths call it after insertBottomMenuDetails, which
	 * assigns commentsCounterTV.
	 */
	private void initRightDrawerFragment(){
		final NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment)
				getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		if(navigationDrawerFragment != null) {
			navigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
			navigationDrawerFragment.refreshCommentsListRunnable.run();
			navigationDrawerFragment.refreshLikesListRunnable.run();
			navigationDrawerFragment.getCommentsData(false, new IcountReceived() {
				@Override
				public void onCountReceived(int count, ParseException e) {
					if(count > 0){
						commentsCounterTV.setText(count+"");
						navigationDrawerFragment.setLikesOrCommentsScreen(false);
					}else{
						commentsCounterTV.setText("");
						navigationDrawerFragment.getUsersLikesData(true);
					}	
				}
			});
		}
	}
	
	/**
	 * Public so other code can update the counter; zero or a negative count clears the text
	 * instead of showing it.
	 */
	public void setCommentsCount(int count){
		if(count > 0){
			commentsCounterTV.setText(count+"");
		}else{
			commentsCounterTV.setText("");
		}	
	}
	
	/**
	 * Resolves all fixed views once. It must run before any network callback touches them. Both
	 * timer text views share the id timer_tv and are told apart only by their parent layout.
	 */
	private void initViews() {
		bg = (ImageView) findViewById(R.id.unmasking_bg_img);
		mask1Img = (ImageView) findViewById(R.id.unmasking_mask1_img);
		mask2Img = (ImageView) findViewById(R.id.unmasking_mask2_img);
		mainLayout = (FrameLayout) findViewById(R.id.unmasking_main_photo_layout);
		layout = (FrameLayout) findViewById(R.id.main_photo_layout);
		maskView1 = (FrameLayout) findViewById(R.id.mask_view_1);
		maskView2 = (FrameLayout) findViewById(R.id.mask_view_2);
		maskViewParent = (FrameLayout) findViewById(R.id.mask_views_parent);
		timersLayout = (LinearLayout) findViewById(R.id.timers_top_layout);
		firstTimerLayout = (RelativeLayout) findViewById(R.id.first_timer_layout);
		secondTimerLayout = (RelativeLayout) findViewById(R.id.second_timer_layout);
		timer1Tv = (TextView) firstTimerLayout.findViewById(R.id.timer_tv);
		timer2Tv = (TextView) secondTimerLayout.findViewById(R.id.timer_tv);
		arrowAnim = (ImageView) findViewById(R.id.arrow_anim_img);
		arrowAnimLayout = (LinearLayout) findViewById(R.id.arrow_anim_layout);
		backArrowBtn =  (ImageButton) findViewById(R.id.unmasking_back_arrow);
		backArrowBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
	}
	
	/**
	 * Two paths. Received messages load the message user record, download the images, then compute
	 * open timing and call initMessageDetails. Sent messages load the sender's record, show static
	 * trigger progress and lift the masks. On failure both paths retry themselves with the same
	 * arguments once connectivity returns.
	 */
	private void initPicsAndMasks(final long timeInMillis, final String objId, 
			final boolean isMessageUserObjectId){
		if(!isFromSent){
			UserService.getMessageById(objId, isMessageUserObjectId, new IobjectReceived() {
				@Override
				public void onObjectReceived(ParseObject object, ParseException e) {
					if(e == null){
						// Replaces the static record and derives the message and both triggers
						// from it; a null trigger means that mask slot is unused.
						cyvarenMessageUser = (CyvarenMessageUser)object;
						
						cyvarenMessage = (CyvarenMessage) cyvarenMessageUser.getParseObject("message");
						cyvarenTrigger1 = (CyvarenTrigger) cyvarenMessage.getParseObject("Mask1Trigger");
						cyvarenTrigger2 = (CyvarenTrigger) cyvarenMessage.getParseObject("Mask2Trigger");
						
						// Timing and mask setup run only inside the download callback, and the
						// download retries until it succeeds, so countdowns start only after the
						// background photo is shown.
						downloadImagesWithPicasso(new ItaskDone() {
							@Override
							public void onTaskIsDone(boolean succeed) {
								// Returning viewer: elapsed = server now minus the stored first
								// open. For example, opened at 1,000,000 ms and now 1,090,000 ms
								// gives 90,000 ms, which later becomes 90 seconds.
								if(cyvarenMessageUser.getDate("messageOpenedDate") != null){
									messageOpenedLong = cyvarenMessageUser.getDate("messageOpenedDate").getTime();
									differenceOpenedMessage = timeInMillis - messageOpenedLong;
									initMessageDetails(cyvarenMessageUser);
								}else{
									// First open: server time becomes messageOpenedDate and is
									// saved asynchronously, so elapsed time is 0 and every timer
									// starts from its full timeout. Setting the time zone after
									// the instant does not change what getTime returns.
									messageOpenedLong= timeInMillis;
									Calendar calendar = Calendar.getInstance();
									calendar.setTimeInMillis(timeInMillis);
									calendar.setTimeZone(TimeZone.getDefault());
									cyvarenMessageUser.put("messageOpenedDate", calendar.getTime());
									cyvarenMessageUser.saveInBackground();
									L.d("messageOpenedLong = " + messageOpenedLong);
									differenceOpenedMessage = timeInMillis - messageOpenedLong;
									initMessageDetails(cyvarenMessageUser);
								}
							}
						});
					}else{
						e.printStackTrace();
						CyvarenApp.isConnectedToInternet(getApplicationContext(), e, false, false, new ItaskDone() {
							@Override
							public void onTaskIsDone(boolean succeed) {
								if(succeed)
									initPicsAndMasks(timeInMillis, objId, isMessageUserObjectId);
							}
						});
					}
				}
			});
			
		}else{
						
			UserService.getSentMessage(objId, new IobjectsReceived() {
				@Override
				public void onObjectsReceived(List<ParseObject> objects, ParseException e) {
					if(e == null){
						// Only the first returned record is used, and only its message pointer is
						// kept; cyvarenMessageUser is not assigned on this path.
						cyvarenMessage = (CyvarenMessage) objects.get(0).getParseObject("message");
						cyvarenTrigger1 = (CyvarenTrigger) cyvarenMessage.getParseObject("Mask1Trigger");
						cyvarenTrigger2 = (CyvarenTrigger) cyvarenMessage.getParseObject("Mask2Trigger");
						downloadImagesWithPicasso(new ItaskDone() {
							@Override
							public void onTaskIsDone(boolean succeed) {
							setupPicMenu();
							showLayout();
							}
						});
						// Layout sizes are applied before the download finishes, using the current
						// size of the photo container.
						bg.setLayoutParams(new FrameLayout.LayoutParams(layout.getWidth(), layout.getHeight()));
						mask1Img.setLayoutParams(new FrameLayout.LayoutParams(layout.getWidth(), layout.getHeight()));
						mask2Img.setLayoutParams(new FrameLayout.LayoutParams(layout.getWidth(), layout.getHeight()));
						// Trigger type is chosen by comparing the type object's id with the enum
						// ids; a type matching neither leaves that badge untouched.
						if(cyvarenTrigger1 != null){
							MaskTriggerType triggerType = (MaskTriggerType) cyvarenTrigger1.getParseObject("triggerType");
							if(triggerType.getObjectId().equals(MaskTriggerTypeEnum.timeOutInSec.getId())){
								loadTimerMaskDetailsForSentMessage(1, cyvarenTrigger1, firstTimerLayout);
							}else if(triggerType.getObjectId().equals(MaskTriggerTypeEnum.numberOfLikes.getId())){
								loadLikesMaskDetailsForSentMessage(1, cyvarenTrigger1, firstTimerLayout);
							}
							if(cyvarenTrigger2 != null){
								MaskTriggerType triggerType2 = (MaskTriggerType) cyvarenTrigger2.getParseObject("triggerType");
								if(triggerType2.getObjectId().equals(MaskTriggerTypeEnum.timeOutInSec.getId())){
									loadTimerMaskDetailsForSentMessage(2, cyvarenTrigger2, secondTimerLayout);
								}else if(triggerType2.getObjectId().equals(MaskTriggerTypeEnum.numberOfLikes.getId())){									
									loadLikesMaskDetailsForSentMessage(2, cyvarenTrigger2, secondTimerLayout);
								}
								
							}else{
								// With one trigger, the weight sum drops to 1 and the second badge
								// and separator are removed, so the first badge fills the row.
								timersLayout.setWeightSum(1);
								timersLayout.removeView(secondTimerLayout);
								timersLayout.findViewById(R.id.viewSeperator).setVisibility(View.GONE);
							}
							
						}else{
							// No triggers at all: nulling the slide-up runnable makes the check
							// below skip it, the badge row is removed, and a tap on the photo
							// toggles the bottom bar instead.
							runnable_slide_up_parent = null;
							mainLayout.removeView(timersLayout);
							bg.setOnClickListener(layoutClickListener);
							layout.setOnTouchListener(null);
						}
						
						maskViewParent.setVisibility(View.GONE);
						
						// The sender always sees the uncovered photo. Both flags are set so a
						// later swipe takes the parent-slide branch; with statuses null, the
						// runnable skips all status and peek handling.
						if(runnable_slide_up_parent != null){							
							runnable_slide_up_parent.run();
							isMask1Revealed = true;
							isMask2Revealed = true;
						}
						
						insertBottomMenuDetails();
						initRightDrawerFragment();
					}else{
						e.printStackTrace();
						CyvarenApp.isConnectedToInternet(getApplicationContext(), e, false, false, new ItaskDone() {
							@Override
							public void onTaskIsDone(boolean succeed) {
								if(succeed)
									initPicsAndMasks(timeInMillis, objId, isMessageUserObjectId);
							}
						});
					}
				}
			});
		}
		
	}
	
	
	/**
	 * Runs once per load, after the images are in place. It sizes the image views, installs the
	 * menu, reveals the screen, then configures each mask from its trigger and stored status,
	 * adjusts visibility for every status combination, and finally fills the bottom bar and
	 * drawer.
	 */
	private void initMessageDetails(ParseObject object){
		bg.setLayoutParams(new FrameLayout.LayoutParams(layout.getWidth(), layout.getHeight()));
		mask1Img.setLayoutParams(new FrameLayout.LayoutParams(layout.getWidth(), layout.getHeight()));
		mask2Img.setLayoutParams(new FrameLayout.LayoutParams(layout.getWidth(), layout.getHeight()));
		
		setupPicMenu();
		
		showLayout();
		
		//Opened message difference in seconds
		differenceOpenedMessage = differenceOpenedMessage / 1000;
		
		// The peek layouts are kept in fields because the slide-up runnables and
		// startPeekviewTimer use them later.
		LinearLayout peekViewTopLayout = (LinearLayout) findViewById(R.id.peekview_top_layout);
		firstPeekviewLayout = (RelativeLayout) peekViewTopLayout.findViewById(R.id.first_peekview_layout);
		secondPeekviewLayout = (RelativeLayout) peekViewTopLayout.findViewById(R.id.second_peekview_layout);
		
		
		//Mask 1
		if(cyvarenTrigger1 != null){
			// Null on a first open. The load methods can only reassign their own parameter, so any
			// status they create or change comes back through the listener into this field.
			mask1TriggerStatus = (TriggerStatus) cyvarenMessageUser.getParseObject("mask1TriggerStatus");
			
			MaskTriggerType triggerType = (MaskTriggerType) cyvarenTrigger1.getParseObject("triggerType");
			if(triggerType.getObjectId().equals(MaskTriggerTypeEnum.timeOutInSec.getId())){
				loadTimerMaskDetails(1, cyvarenTrigger1, mask1TriggerStatus, firstTimerLayout, secondTimerLayout, 
						maskView2, firstPeekviewLayout, new ItriggerStatusChanged() {
					@Override
					public void onTriggerStatusChanged(TriggerStatus triggerStatus) {
						mask1TriggerStatus = triggerStatus;
					}
				}, new ItimeRemainToRevealChanged() {
					@Override
					public void onTimeRemainToRevealChanged(long timeRemainToReveal) {
						timeRemainToReveal1 = timeRemainToReveal;
					}
				});
			}else if(triggerType.getObjectId().equals(MaskTriggerTypeEnum.numberOfLikes.getId())){
				loadLikesMaskDetails(1, cyvarenTrigger1, mask1TriggerStatus, firstTimerLayout, secondTimerLayout, maskView2, 
						firstPeekviewLayout, true, new ItriggerStatusChanged() {
					@Override
					public void onTriggerStatusChanged(TriggerStatus triggerStatus) {
						mask1TriggerStatus = triggerStatus;
					}
				});
			}
		}
		
		//Mask 2
		if(cyvarenTrigger2 != null){
			mask2TriggerStatus = (TriggerStatus) cyvarenMessageUser.getParseObject("mask2TriggerStatus");
			MaskTriggerType triggerType = (MaskTriggerType) cyvarenTrigger2.getParseObject("triggerType");
			
			if(triggerType.getObjectId().equals(MaskTriggerTypeEnum.timeOutInSec.getId())){
				loadTimerMaskDetails(2, cyvarenTrigger2, mask2TriggerStatus, secondTimerLayout, firstTimerLayout, 
						maskView1, secondPeekviewLayout, new ItriggerStatusChanged() {
					@Override
					public void onTriggerStatusChanged(TriggerStatus triggerStatus) {
						mask2TriggerStatus = triggerStatus;
					}
				}, new ItimeRemainToRevealChanged() {
					@Override
					public void onTimeRemainToRevealChanged(long timeRemainToReveal) {
						timeRemainToReveal2 = timeRemainToReveal;
					}
				});
			}else if(triggerType.getObjectId().equals(MaskTriggerTypeEnum.numberOfLikes.getId())){
				loadLikesMaskDetails(2, cyvarenTrigger2, mask2TriggerStatus, secondTimerLayout, firstTimerLayout, maskView1, 
						secondPeekviewLayout, true, new ItriggerStatusChanged() {
					@Override
					public void onTriggerStatusChanged(TriggerStatus triggerStatus) {
						mask2TriggerStatus = triggerStatus;
					}
				});
			}
		}else{
			// No second mask: its badge and peek view are removed and both rows get weight sum 1
			// so the first mask's widgets take the full width.
			timersLayout.setWeightSum(1);
			timersLayout.removeView(secondTimerLayout);
			
			peekViewTopLayout.setWeightSum(1);
			peekViewTopLayout.removeView(secondPeekviewLayout);
			
			// With one mask, isMask2Revealed true lets the touch handler treat a revealed mask 1
			// as "both revealed" and slide the whole parent. It stays false when mask 1 was
			// already used up by a peek.
			if(mask1TriggerStatus != null 
					&& mask1TriggerStatus.getObjectId().equals(MessageTriggerEnum.revealedWithPeekview.getId())){				
				isMask2Revealed = false;
			}else{
				isMask2Revealed = true;
			}
			timersLayout.findViewById(R.id.viewSeperator).setVisibility(View.GONE);
			
			
			// The badge row is shown only while the bottom bar is up and mask 1 is not already
			// open.
			if(bottomLayout.getVisibility() == View.VISIBLE 
					&& mask1TriggerStatus != null && !mask1TriggerStatus.getObjectId().equals(MessageTriggerEnum.revealedAndOpen.getId())){
				timersLayout.setVisibility(View.VISIBLE);
			}
		}
		
	
		// Both statuses known: the four branches cover every open/not-open pair. Fully open
		// messages hide all hints and lift the parent; a single open mask is hidden while the
		// other keeps its badge.
		if(mask1TriggerStatus != null && mask2TriggerStatus != null){
			if(mask1TriggerStatus.getObjectId().equals(MessageTriggerEnum.revealedAndOpen.getId())
					&& mask2TriggerStatus.getObjectId().equals(MessageTriggerEnum.revealedAndOpen.getId())){
				//Mask 1 = open
				//Mask 2 = open
				

				arrowAnimLayout.setVisibility(View.INVISIBLE);
				timersLayout.setVisibility(View.INVISIBLE);
				
				maskViewParent.setVisibility(View.INVISIBLE);
				L.d("runnable_slide_up_parent.run");
				// Runs one slide step synchronously; the rest continue through the handler until
				// the parent margin passes the layout bottom.
				runnable_slide_up_parent.run();
			}else if(mask1TriggerStatus.getObjectId().equals(MessageTriggerEnum.revealedAndOpen.getId())
					&& !mask2TriggerStatus.getObjectId().equals(MessageTriggerEnum.revealedAndOpen.getId())){
				//Mask 1 = open
				//Mask 2 != open
				
				maskView1.setVisibility(View.INVISIBLE);
				firstTimerLayout.setVisibility(View.INVISIBLE);
				
				
				
			}else if(!mask1TriggerStatus.getObjectId().equals(MessageTriggerEnum.revealedAndOpen.getId())
					&& mask2TriggerStatus.getObjectId().equals(MessageTriggerEnum.revealedAndOpen.getId())){
				//Mask 1 != open
				//Mask 2 = open
				
				
				maskView2.setVisibility(View.GONE);
				secondTimerLayout.setVisibility(View.INVISIBLE);
				
			}else if(!mask1TriggerStatus.getObjectId().equals(MessageTriggerEnum.revealedAndOpen.getId())
					&& !mask2TriggerStatus.getObjectId().equals(MessageTriggerEnum.revealedAndOpen.getId())){
				//Mask 1 != open
				//Mask 2 != open
				
				timersLayout.setVisibility(View.VISIBLE);
				firstTimerLayout.setVisibility(View.VISIBLE);
				secondTimerLayout.setVisibility(View.VISIBLE);
			}
			
			// A peeked mask shows the peeked icon and its reveal flag is cleared, so swipes no
			// longer lift it.
			if(mask1TriggerStatus.getObjectId().equals(TriggerStatus.MessageTriggerEnum.revealedWithPeekview.getId())){				
				ImageView timeOutImg = (ImageView) firstTimerLayout.findViewById(R.id.timeOutImg);
				timeOutImg.setImageResource(R.drawable.mask_peeked_icon);
				isMask1Revealed = false;
			}
			
			if(mask2TriggerStatus.getObjectId().equals(TriggerStatus.MessageTriggerEnum.revealedWithPeekview.getId())){
				ImageView timeOutImg = (ImageView) secondTimerLayout.findViewById(R.id.timeOutImg);
				timeOutImg.setImageResource(R.drawable.mask_peeked_icon);
				isMask2Revealed = false;
			}
			
			
			// revealedAndClose means the trigger is met but the mask still covers the photo, so
			// the arrow hint invites a swipe.
			if(mask1TriggerStatus.getObjectId().equals(MessageTriggerEnum.revealedAndClose.getId())
					|| mask2TriggerStatus.getObjectId().equals(MessageTriggerEnum.revealedAndClose.getId())){
				L.d("mask1TriggerStatus.getObjectId() = " + mask1TriggerStatus.getObjectId());
				L.d("mask2TriggerStatus.getObjectId() = " + mask2TriggerStatus.getObjectId());
				runArrow();
			}
			
		}else if(mask1TriggerStatus != null && mask2TriggerStatus == null){
			if(mask1TriggerStatus.getObjectId().equals(MessageTriggerEnum.revealedAndOpen.getId())){
				maskViewParent.setVisibility(View.GONE);
				runnable_slide_up_parent.run();
				
			}else if(mask1TriggerStatus.getObjectId().equals(MessageTriggerEnum.revealedAndClose.getId())){
				runArrow();
				
			}else if(mask1TriggerStatus.getObjectId().equals(MessageTriggerEnum.revealedWithPeekview.getId())){
				
				ImageView timeOutImg = (ImageView) firstTimerLayout.findViewById(R.id.timeOutImg);
				timeOutImg.setImageResource(R.drawable.mask_peeked_icon);
				isMask1Revealed = false;
			}
		}else if(mask1TriggerStatus == null && mask2TriggerStatus == null){
			showTimersLayout  = false;
			timersLayout.setVisibility(View.INVISIBLE);
			maskViewParent.setVisibility(View.INVISIBLE);
			layout.setOnTouchListener(null);
		}
		
		
		// Whenever either of the two masks is still not open, the badge row is forced visible,
		// overriding the hides above.
		if(mask1TriggerStatus != null && mask2TriggerStatus != null
				&& (!mask1TriggerStatus.getObjectId().equals(MessageTriggerEnum.revealedAndOpen.getId()) 
				|| !mask2TriggerStatus.getObjectId().equals(MessageTriggerEnum.revealedAndOpen.getId())))
		{
			timersLayout.setVisibility(View.VISIBLE);
		}
		insertBottomMenuDetails();
		initRightDrawerFragment();
	}
	
	/**
	 * Builds the overflow popup. Delete asks for confirmation, then flags the message
	 * isDeletedBySender for a sender or isDeleted on the receiver's own record, saves in the
	 * background and closes. onPause reads isDeleted and skips scheduling for a deleted message.
	 */
	private void setupPicMenu(){
		ImageButton picMenu = (ImageButton) findViewById(R.id.item_unmasking_menu_btn);
		
		final PopupMenu popupMenu = new PopupMenu(getApplicationContext(), picMenu);
		popupMenu.inflate(R.menu.pic_menu);
		
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.delete_message:
					String message = getString(R.string.delete_message_warning);
					String delete = getString(R.string.delete);
					String cancel = getString(R.string.cancel);
					popupMenu.dismiss();
					Utils.showDialog(UnmaskingActivity.this, message, delete, cancel, new IresultReceived() {
						@Override
						public void onResultReceived(boolean result, String error) {
							if(result){
								if(isFromSent){
									cyvarenMessage.put("isDeletedBySender", true);
									cyvarenMessage.saveInBackground();
									
								}else{
									cyvarenMessageUser.put("isDeleted", true);
									cyvarenMessageUser.saveInBackground();
								}
								UnmaskingActivity.this.finish();
							}
						}
					});
					
					// Every branch returns true, so every item click counts as handled and none
					// fall through to other handlers.
					return true;
				case R.id.report_inappropriate:
					sendEmail();
					return true;
				case R.id.cancelProfilePicMenu:
					popupMenu.dismiss();
					return true;
				default:
					return true;
				}
			}
		});
		
		picMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popupMenu.show();
			}
		});
	}
	
	/**
	 * Opens a chooser for an ACTION_SEND plain-text intent with a fixed recipient, subject and
	 * opening line for the user to finish.
	 */
	private void sendEmail() {
		Intent mailer = new Intent(Intent.ACTION_SEND);
		mailer.setType("text/plain");
		mailer.putExtra(Intent.EXTRA_EMAIL, new String[]{"report@app.example"});
		mailer.putExtra(Intent.EXTRA_SUBJECT, "Report inappropriate");
		mailer.putExtra(Intent.EXTRA_TEXT, "Hi, I would like to report that:\n");
		startActivity(Intent.createChooser(mailer, "Send email..."));
		
	}
	
	/**
	 * Assigns the bottom bar widgets, including commentsCounterTV, likesCountTV and likeBtn, which
	 * later code and the refresh loop write to. Fills sender name, relative date and like count,
	 * and wires the like and comment buttons.
	 */
	protected void insertBottomMenuDetails(){
		
		TextView userSentFirstNameTV = (TextView) bottomLayout.findViewById(R.id.item_unmasking_username_tv);
		TextView dateMessageSentTV = (TextView) bottomLayout.findViewById(R.id.item_unmasking_date_tv);
		commentsCounterTV = (TextView) bottomLayout.findViewById(R.id.item_unmasking_comments_count_tv);
		likesCountTV = (TextView) bottomLayout.findViewById(R.id.likesCountTV);
		likeBtn = (ImageButton) findViewById(R.id.item_unmasking_like_btn);
		ImageView commentBtn = (ImageView) bottomLayout.findViewById(R.id.item_unmasking_comment_btn);
		
		bottomLayout.setOnClickListener(null);
		
		
		likesCountTV.setText(cyvarenMessage.getInt("likesCount")+" likes");
		likesCountTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The drawer is looked up at click time and opened on likes (true) or comments
				// (false).
				NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment) fragmentManager.findFragmentById(R.id.navigation_drawer);
				navigationDrawerFragment.setLikesOrCommentsScreen(true);
				
				navigationDrawerFragment.openDrawer();
				
			}
		});
		
		commentBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment) fragmentManager.findFragmentById(R.id.navigation_drawer);
				navigationDrawerFragment.setLikesOrCommentsScreen(false);
				navigationDrawerFragment.openDrawer();
			}
		});
		
		
		// The null check covers the sent-message path, which does not assign the record in this
		// activity.
		if(cyvarenMessageUser != null 
				&& cyvarenMessageUser.getBoolean("receiverLikeMessage")){
			likeBtn.setImageResource(R.drawable.i_like_bottom_icon);
		}
		
		
		// The sender comes from the message's senderUserRef; first name is shown, falling back to
		// last name when it is null.
		userSent = (CyvarenUser) cyvarenMessage.getParseObject("senderUserRef");
		String userName;
		if(userSent.getFirstName() != null)
			userName = userSent.getFirstName();
		else
			userName = userSent.getLastName();
		userSentFirstNameTV.setText(userName);
		
		
		Date messageCreatedDate = cyvarenMessage.getCreatedAt();
		
		// Format depends on message age by the device clock. Under one day it shows HH:mm; from
		// one to seven days the weekday abbreviation; otherwise dd/MM/yy. For example, 30 hours
		// old gives days = 1 and a weekday like "Tue".
		long diff = System.currentTimeMillis() - messageCreatedDate.getTime();
		long days = TimeUnit.MILLISECONDS.toDays(diff);
		SimpleDateFormat printFormat;
		if(days < 1){
			printFormat = new SimpleDateFormat("HH:mm");
		}else if(days < 8){
			printFormat = new SimpleDateFormat("EEE");
		}else{
			printFormat = new SimpleDateFormat("dd/MM/yy");
		}
		dateMessageSentTV.setText(printFormat.format(messageCreatedDate));
		
		// Senders cannot like their own message, so the button is hidden instead of wired.
		if(isFromSent){
			likeBtn.setVisibility(View.INVISIBLE);
		}else{
			likeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the first like takes effect. The displayed count is the cached
					// likesCount plus one rather than a fresh server value, and persistence is
					// left to createAndSaveUserLike.
					if(!cyvarenMessageUser.getBoolean("receiverLikeMessage")){
						likeBtn.setImageResource(R.drawable.i_like_bottom_icon);
						
						cyvarenMessageUser.put("receiverLikeMessage", true);
						UserService.createAndSaveUserLike(ParseUser.getCurrentUser(), cyvarenMessageUser);
						
						int likesCount = cyvarenMessage.getInt("likesCount");
						likesCount++;
						likesCountTV.setText(likesCount +" likes");
						
						TextView timerTv;
						ImageView likesIcon, timeOutImg;
						
						
						if(cyvarenTrigger1 != null){
							MaskTriggerType triggerType1 = (MaskTriggerType) cyvarenTrigger1.getParseObject("triggerType");
							if(triggerType1.getObjectId().equals(MaskTriggerTypeEnum.numberOfLikes.getId())){
								int numberOfLikesExpected =  cyvarenTrigger1.getInt("numberOfLikes");
								timerTv = (TextView) firstTimerLayout.findViewById(R.id.timer_tv);
								likesIcon = (ImageView) firstTimerLayout.findViewById(R.id.likesIconImg);
								timeOutImg = (ImageView) firstTimerLayout.findViewById(R.id.timeOutImg);
								// Still locked while the target exceeds the new count. For
								// example, 4 likes with a target of 5 becomes 5 after liking, 5 >
								// 5 is false, so the badge switches to the done icon and the mask
								// becomes revealable.
								if(numberOfLikesExpected > likesCount){									
									timerTv.setText(likesCount+"/"+numberOfLikesExpected);
								}else{
									timerTv.setVisibility(View.GONE);
									likesIcon.setVisibility(View.GONE);
									timeOutImg.setVisibility(View.VISIBLE);
									L.d("isMask1Revealed = true");
									isMask1Revealed = true;
									// The arrow animation restarts only when it is not already
									// showing, so unlocking both masks at once does not restart
									// it.
									if(arrowAnimLayout.getVisibility() != View.VISIBLE){										
										runArrow();
									}
								}
							}
						}
						if(cyvarenTrigger2 != null){
							MaskTriggerType triggerType2 = (MaskTriggerType) cyvarenTrigger2.getParseObject("triggerType");
							if(triggerType2.getObjectId().equals(MaskTriggerTypeEnum.numberOfLikes.getId())){

								int numberOfLikesExpected = cyvarenTrigger2.getInt("numberOfLikes");
								timerTv = (TextView) secondTimerLayout.findViewById(R.id.timer_tv);
								likesIcon = (ImageView) secondTimerLayout.findViewById(R.id.likesIconImg);
								timeOutImg = (ImageView) secondTimerLayout.findViewById(R.id.timeOutImg);
								if(numberOfLikesExpected > likesCount){
									timerTv.setText(likesCount+"/"+numberOfLikesExpected);
								}else{
									timerTv.setVisibility(View.GONE);
									likesIcon.setVisibility(View.GONE);
									timeOutImg.setVisibility(View.VISIBLE);
									L.d("isMask2Revealed = true");
									isMask2Revealed = true;
									if(arrowAnimLayout.getVisibility() != View.VISIBLE){									
										runArrow();
									}
								}
							}
						}
					}
				}
			});
			
		}
	}
	
	/**
	 * Shows the hint layout and plays the arrow_move_up animation; a touch down or a parent
	 * slide-up hides it again.
	 */
	private void runArrow(){
		arrowAnimLayout.setVisibility(View.VISIBLE);
		Animation arrowUpAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.arrow_move_up);
		arrowAnim.startAnimation(arrowUpAnim);
	}
	
	/**
	 * The animation starts before the visibility change, so the view fades in from its new visible
	 * state. The fade-out helper mirrors this and ends INVISIBLE.
	 */
	private void layoutFadeInAnimation(ViewGroup layoutForAnim){
		Animation lightsAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
		layoutForAnim.startAnimation(lightsAnim);
		layoutForAnim.setVisibility(View.VISIBLE);
	}
	
	private void layoutFadeOutAnimation(ViewGroup layoutForAnim){
		Animation lightsAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
		layoutForAnim.startAnimation(lightsAnim);
		layoutForAnim.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Toggles the bottom bar and back button on a tap. Badges follow only when the parent mask
	 * container is down (margin ≤ 0). Each badge reappears only if its own mask is down and its
	 * show flag allows it, so badges stay hidden for masks that are lifted or peeking.
	 */
	OnClickListener layoutClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			LayoutParams params = (LayoutParams) maskViewParent.getLayoutParams();
			LayoutParams params1 = (LayoutParams) maskView1.getLayoutParams();
			LayoutParams params2 = (LayoutParams) maskView2.getLayoutParams();
			
			L.d("bottom margin = " + params.bottomMargin);
			if(bottomLayout.getVisibility() == View.VISIBLE){
				bottomLayout.setVisibility(View.INVISIBLE);
				backArrowBtn.setVisibility(View.INVISIBLE);
				if(params.bottomMargin <= 0){
					timersLayout.setVisibility(View.INVISIBLE);
				}
				
			}else{
				bottomLayout.setVisibility(View.VISIBLE);
				backArrowBtn.setVisibility(View.VISIBLE);
				L.d("showTimersLayout = " + showTimersLayout 
						+ "params.bottomMargin = " + (params.bottomMargin <= 0) + " " + params.bottomMargin);
				if(showTimersLayout && params.bottomMargin <= 0){
					timersLayout.setVisibility(View.VISIBLE);
					
					if(params1.bottomMargin <= 0 && showFirstTimerLayout){
						L.d("bottom margin 1 = " + params1.bottomMargin);
						firstTimerLayout.setVisibility(View.VISIBLE);
					}else{
						firstTimerLayout.setVisibility(View.INVISIBLE);
					}
					if(params2.bottomMargin <= 0 && showSecondTimerLayout){	
						L.d("bottom margin 2 = " + params2.bottomMargin);
						secondTimerLayout.setVisibility(View.VISIBLE);
					}else{
						secondTimerLayout.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	};
	
	/**
	 * Processes each event in two passes. The first uses view-relative Y to turn a short tap into
	 * a click and returns before any sliding. The second uses raw screen Y to decide the slide
	 * direction. For example, down at y=400 and up at 410 differ by 10 ≤ 15, so it counts as a
	 * click; up at 250 counts as a swipe up.
	 */
	OnTouchListener layoutTouchListener = new OnTouchListener() {
		float mStartTouchY, mLastTouchY;
		float mStartTouchY2, mLastTouchY2;
		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			LayoutParams params1 = (LayoutParams) maskView1.getLayoutParams();
			LayoutParams params2 = (LayoutParams) maskView2.getLayoutParams();
			LayoutParams parentParams = (LayoutParams) maskViewParent.getLayoutParams();
			
			L.d("isMask1Revealed = " + isMask1Revealed + ", isMask2Revealed = " + isMask2Revealed);
			
			// A touch that barely moves vertically is handled as a click
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mStartTouchY2 = ev.getY();
				L.d("y action move 1 = " + ev.getY());
				break;
			case MotionEvent.ACTION_UP:
				L.d("y action move 2 = " + ev.getY());
				mLastTouchY2 = ev.getY();
				float y = Math.abs(mStartTouchY2 - mLastTouchY2);
				L.d("y action move 3 = " + y);
				if(y <= 15){
					layout.performClick();
					return true;
				}
				
				break;

			default:
				break;
			}
			
			// Raw Y is compared here. A smaller value on release means the finger moved up the
			// screen.
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mStartTouchY = ev.getRawY();
				L.d("mStartTouchY = "+mStartTouchY);
				
				// Pending automatic slide steps are cancelled so a new drag does not fight an
				// animation still posting itself.
				removeCallbacksFromHandler();
				if(arrowAnimLayout.getVisibility() == View.VISIBLE)
					arrowAnimLayout.setVisibility(View.GONE);
				
				break;
				
			case MotionEvent.ACTION_UP:
				mLastTouchY = ev.getRawY();
				L.d("mLastTouchY = "+mLastTouchY);
				// Swipe up on release picks a slide by reveal flags: only mask 1 revealed lifts
				// mask 1; only mask 2 lifts mask 2 unless it was already peeked; both revealed
				// lifts the parent carrying both.
				if(mLastTouchY < mStartTouchY){
					if(isMask1Revealed && !isMask2Revealed){
						runnable_slide_up1.run();

					}else if(isMask2Revealed && !isMask1Revealed){
						
						if(mask2TriggerStatus != null 
								&& !mask2TriggerStatus.getObjectId().equals(TriggerStatus.MessageTriggerEnum.revealedWithPeekview.getId())){								
							L.d("isMask2Revealed && !isMask1Revealed");
							runnable_slide_up2.run();
						}

					}else if(isMask1Revealed && isMask2Revealed){
						L.d("isMask1Revealed && isMask2Revealed");
						runnable_slide_up_parent.run();
					}
					arrowAnimLayout.setVisibility(View.INVISIBLE);
				}else if(mLastTouchY > mStartTouchY){
					if(isMask1Revealed && isMask2Revealed){
						runnable_slide_down_parent.run();
					}else if(isMask1Revealed && !isMask2Revealed){
						runnable_slide_down1.run();
					}else if(isMask2Revealed && !isMask1Revealed){
						runnable_slide_down2.run();
					}
					
				}
				
				break;
			// While dragging, margins move 10 px per move event so the mask follows the finger. If
			// the mask's status is already revealedWithPeekview, the full automatic slide is
			// started instead of tracking.
			case MotionEvent.ACTION_MOVE:
				
				if(mStartTouchY > ev.getRawY()){

					//slide up
					if(isMask1Revealed && !isMask2Revealed){
						if(mask1TriggerStatus != null 
								&& mask1TriggerStatus.getObjectId().equals(TriggerStatus.MessageTriggerEnum.revealedWithPeekview.getId())){
							runnable_slide_up1.run();
							break;
						}else{						
							params1.bottomMargin += SLIDE_UP_DOWN_WITH_FINGER;
						}
					}else if(isMask2Revealed && !isMask1Revealed){
						if(mask2TriggerStatus != null 
								&& mask2TriggerStatus.getObjectId().equals(TriggerStatus.MessageTriggerEnum.revealedWithPeekview.getId())){
							runnable_slide_up2.run();
							break;
						}else{
							params2.bottomMargin += SLIDE_UP_DOWN_WITH_FINGER;
						}
					}else if(isMask1Revealed && isMask2Revealed){
						// Moving the parent carries both mask views together. If either status is
						// revealedWithPeekview, the automatic parent slide takes over.
						parentParams.bottomMargin += SLIDE_UP_DOWN_WITH_FINGER;
						maskViewParent.setLayoutParams(parentParams);
						if(mask1TriggerStatus != null && mask2TriggerStatus != null){
							if(mask1TriggerStatus.getObjectId().equals(TriggerStatus.MessageTriggerEnum.revealedWithPeekview.getId())
									|| mask2TriggerStatus.getObjectId().equals(TriggerStatus.MessageTriggerEnum.revealedWithPeekview.getId())){
								runnable_slide_up_parent.run();
							}
							break;
						}else if(mask1TriggerStatus != null){
							if(mask1TriggerStatus.getObjectId().equals(TriggerStatus.MessageTriggerEnum.revealedWithPeekview.getId()))
								runnable_slide_up_parent.run();
							break;
						}else{
							L.d("isMask1Revealed && isMask2Revealed");
						}
					}
					
					
				}else if(mStartTouchY < ev.getRawY()){
					if(isMask1Revealed && !isMask2Revealed){
						if(maskView1.getVisibility() != View.VISIBLE){
							if(params1.bottomMargin <= 0){
								params1.bottomMargin = layout.getHeight();
								maskView1.setLayoutParams(params1);
							}
							if(bottomLayout.getVisibility() == View.VISIBLE 
									&& firstTimerLayout.getVisibility() != View.VISIBLE){
								layoutFadeInAnimation(firstTimerLayout);
							}
							maskView1.setVisibility(View.VISIBLE);
						}
						params1.bottomMargin -= SLIDE_UP_DOWN_WITH_FINGER;
					}
					if(isMask2Revealed && !isMask1Revealed){
						if(maskView2.getVisibility() != View.VISIBLE){
							if(params2.bottomMargin <= 0){
								params2.bottomMargin = layout.getHeight();
								maskView2.setLayoutParams(params2);
							}
							
							if(bottomLayout.getVisibility() == View.VISIBLE 
									&& secondTimerLayout.getVisibility() != View.VISIBLE){
								layoutFadeInAnimation(secondTimerLayout);
							}
							maskView2.setVisibility(View.VISIBLE);
						}
						params2.bottomMargin -= SLIDE_UP_DOWN_WITH_FINGER;
					}
					if(isMask1Revealed && isMask2Revealed){
						if(maskView1.getVisibility() != View.VISIBLE){
							
							if(params1.bottomMargin <= 0){
								params1.bottomMargin = layout.getHeight();
								maskView1.setLayoutParams(params1);
							}
							if(bottomLayout.getVisibility() == View.VISIBLE 
									&& firstTimerLayout.getVisibility() != View.VISIBLE){
								layoutFadeInAnimation(firstTimerLayout);
							}
							
							maskView1.setVisibility(View.VISIBLE);
						}
						if(maskView2.getVisibility() != View.VISIBLE){
							
							if(params2.bottomMargin <= 0){
								params2.bottomMargin = layout.getHeight();
								maskView2.setLayoutParams(params2);
							}
							if(bottomLayout.getVisibility() == View.VISIBLE 
									&& secondTimerLayout.getVisibility() != View.VISIBLE){
								layoutFadeInAnimation(secondTimerLayout);
							}
							maskView2.setVisibility(View.VISIBLE);
						}
						if(maskViewParent.getVisibility() != View.VISIBLE){
							maskViewParent.setVisibility(View.VISIBLE);
						}
						parentParams.bottomMargin -= SLIDE_UP_DOWN_WITH_FINGER;
						maskViewParent.setLayoutParams(parentParams);

					}
				}

				// Applied on every move for both masks. The mask images are re-sized to the photo
				// container so they keep full size while their frames shift.
				maskView1.setLayoutParams(params1);
				maskView2.setLayoutParams(params2);
				mask1Img.setLayoutParams(new FrameLayout.LayoutParams(layout.getWidth(), 
						layout.getHeight()));
				mask2Img.setLayoutParams(new FrameLayout.LayoutParams(layout.getWidth(), 
						layout.getHeight()));
				
				break;
			}
			// Returning true for every action, including ACTION_DOWN, is what keeps Android
			// delivering the following MOVE and UP events to this listener.
			return true;
		}
	};
	
	/**
	 * Lowers mask 1 by 100 px per step, posting itself every SLIDE_UP_DOWN_TIME ms until the
	 * margin is ≤ 0. For example, 350 → 250 → 150 → 50 → −50 ends after four steps. Touch is off
	 * during the slide and restored at the end. A non-peeked status becomes revealedAndClose. For
	 * a peek trigger the mask may not be lifted again once it is down.
	 */
	Runnable runnable_slide_down1 = new Runnable() {
		@Override
		public void run() {
			L.d("runnable_slide_down1");
			layout.setOnTouchListener(null);
			
			if(bottomLayout.getVisibility() == View.VISIBLE 
					&& maskView1.getVisibility() == View.VISIBLE 
					&& showFirstTimerLayout){
				layoutFadeInAnimation(firstTimerLayout);
				
			}
			
			
			if(!mask1TriggerStatus.getObjectId().equals(TriggerStatus.MessageTriggerEnum.revealedWithPeekview.getId())){								
				mask1TriggerStatus = new TriggerStatus(TriggerStatus.MessageTriggerEnum.revealedAndClose);
			}
			
			
			LayoutParams params = (LayoutParams) maskView1.getLayoutParams();
			if(params.bottomMargin > 0){
				params.bottomMargin -= 100;
				maskView1.setLayoutParams(params);
				handler.postDelayed(runnable_slide_down1, SLIDE_UP_DOWN_TIME);
			}else{
				layout.setOnTouchListener(layoutTouchListener);
				handler.removeCallbacks(runnable_slide_down1);
				if(mask1TriggerStatus != null && cyvarenTrigger1.getBoolean("isPeekview")){
					
					isMask1Revealed = false;
				}
			}
		}
	};
	/**
	 * Raises mask 1 by 100 px per step until the margin reaches the layout bottom, then restores
	 * touch. A non-peek trigger marks the mask revealedAndOpen. For a peek trigger the peek
	 * countdown starts; the peek view visibility check stops it from restarting on every repeated
	 * step.
	 */
	Runnable runnable_slide_up1 = new Runnable() {
		@Override
		public void run() {
			L.d("runnable_slide_up1");
			layout.setOnTouchListener(null);
			if(bottomLayout.getVisibility() != View.INVISIBLE 
					&& firstTimerLayout.getVisibility() != View.INVISIBLE){
				layoutFadeOutAnimation(firstTimerLayout);
			}
			
			if(mask1TriggerStatus != null &&
					!cyvarenTrigger1.getBoolean("isPeekview")){
				mask1TriggerStatus = new TriggerStatus(TriggerStatus.MessageTriggerEnum.revealedAndOpen);
			}else if(mask1TriggerStatus != null 
					&& firstPeekviewLayout.getVisibility() != View.VISIBLE){
                ImageView timeOutImg = (ImageView) firstTimerLayout.findViewById(R.id.timeOutImg);
				startPeekviewTimer(1, mask1TriggerStatus, cyvarenTrigger1, firstPeekviewLayout, firstTimerLayout,
                        timeOutImg);
				L.d("mask1TriggerStatus != null");
			}
			
			
			
			LayoutParams params = (LayoutParams) maskView1.getLayoutParams();
			if(params.bottomMargin < layout.getBottom()){
				params.bottomMargin += 100;
				maskView1.setLayoutParams(params);
				handler.postDelayed(runnable_slide_up1, SLIDE_UP_DOWN_TIME);
			}else{
				layout.setOnTouchListener(layoutTouchListener);
				handler.removeCallbacks(runnable_slide_up1);
				
			}
		}
	};
	
	
	
	/**
	 * Same stepping as the mask 1 slide-down, for mask 2. Its status change is guarded against a
	 * null status, and there is no peek lock at the end.
	 */
	Runnable runnable_slide_down2 = new Runnable() {
		@Override
		public void run() {
			L.d("runnable_slide_down2");
			layout.setOnTouchListener(null);
			

			if(bottomLayout.getVisibility() == View.VISIBLE 
					&& maskView2.getVisibility() == View.VISIBLE 
					&& showSecondTimerLayout){
				L.d("showSecondTimerLayout");	
				layoutFadeInAnimation(secondTimerLayout);
			}
			

			if(mask2TriggerStatus != null 
					&& !mask2TriggerStatus.getObjectId().equals(TriggerStatus.MessageTriggerEnum.revealedWithPeekview.getId())){								
				mask2TriggerStatus = new TriggerStatus(TriggerStatus.MessageTriggerEnum.revealedAndClose);
			}
			

			LayoutParams params = (LayoutParams) maskView2.getLayoutParams();
			if(params.bottomMargin > 0){
				params.bottomMargin -= 100;
				maskView2.setLayoutParams(params);
				handler.postDelayed(runnable_slide_down2, SLIDE_UP_DOWN_TIME);
			}else{
				layout.setOnTouchListener(layoutTouchListener);
				handler.removeCallbacks(runnable_slide_down2);
			}
		}
	};
	/**
	 * Mirrors the mask 1 slide-up for mask 2: badge fade-out, status or peek countdown, then 100
	 * px steps up to the layout bottom.
	 */
	Runnable runnable_slide_up2 = new Runnable() {
		@Override
		public void run() {
			L.d("runnable_slide_up2");
			layout.setOnTouchListener(null);
			if(bottomLayout.getVisibility() != View.INVISIBLE 
					&& secondTimerLayout.getVisibility() != View.INVISIBLE){
				layoutFadeOutAnimation(secondTimerLayout);
			}
			
			if(mask2TriggerStatus != null 
					&& !cyvarenTrigger2.getBoolean("isPeekview")){
				mask2TriggerStatus = new TriggerStatus(TriggerStatus.MessageTriggerEnum.revealedAndOpen);
			}else if(mask2TriggerStatus != null
					&& secondPeekviewLayout.getVisibility() != View.VISIBLE){	
                ImageView timeOutImg = (ImageView) secondTimerLayout.findViewById(R.id.timeOutImg);
				startPeekviewTimer(2, mask2TriggerStatus, cyvarenTrigger2, secondPeekviewLayout, secondTimerLayout, timeOutImg);
				L.d("mask2TriggerStatus != null");
			}
			
			LayoutParams params = (LayoutParams) maskView2.getLayoutParams();
			
			if(params.bottomMargin < layout.getBottom()){
				params.bottomMargin += 100;
				maskView2.setLayoutParams(params);
				handler.postDelayed(runnable_slide_up2, SLIDE_UP_DOWN_TIME);
			}else{
				layout.setOnTouchListener(layoutTouchListener);
				handler.removeCallbacks(runnable_slide_up2);
				
			}
		}
	};
	
	/**
	 * Brings the whole mask container down. It fades the badge row back in when allowed, sets
	 * non-peeked statuses to revealedAndClose, and also slides down any individual mask whose own
	 * margin is still raised, so no mask stays lifted inside the container. It then lowers the
	 * parent 100 px per step.
	 */
	Runnable runnable_slide_down_parent = new Runnable() {
		@Override
		public void run() {
			L.d("runnable_slide_down_parent");
			layout.setOnTouchListener(null);

			if(bottomLayout.getVisibility() == View.VISIBLE 
					&& showTimersLayout 
					&& timersLayout.getVisibility() != View.VISIBLE){
				layoutFadeInAnimation(timersLayout);
				if(showFirstTimerLayout){					
					L.d("showFirstTimerLayout");	
					firstTimerLayout.setVisibility(View.VISIBLE);
				}if(showSecondTimerLayout){
					L.d("showSecondTimerLayout");
					secondTimerLayout.setVisibility(View.VISIBLE);
				}
				
				
			}
			
			if(mask1TriggerStatus != null 
					&& !mask1TriggerStatus.getObjectId().equals(TriggerStatus.MessageTriggerEnum.revealedWithPeekview.getId())){
				mask1TriggerStatus = new TriggerStatus(TriggerStatus.MessageTriggerEnum.revealedAndClose);
			}
			
			if(mask2TriggerStatus != null 
					&& !mask2TriggerStatus.getObjectId().equals(TriggerStatus.MessageTriggerEnum.revealedWithPeekview.getId())){								
				mask2TriggerStatus = new TriggerStatus(TriggerStatus.MessageTriggerEnum.revealedAndClose);
			}
			

			
			LayoutParams params1 = (LayoutParams) maskView1.getLayoutParams();
			LayoutParams params2 = (LayoutParams) maskView2.getLayoutParams();
			if(params1.bottomMargin > 0){
				if(mask1TriggerStatus != null 
						&& !mask1TriggerStatus.getObjectId().equals(TriggerStatus.MessageTriggerEnum.revealedWithPeekview.getId())){
					runnable_slide_down1.run();
				}
			}
			if(params2.bottomMargin > 0){
				if(mask2TriggerStatus != null 
						&& !mask2TriggerStatus.getObjectId().equals(TriggerStatus.MessageTriggerEnum.revealedWithPeekview.getId())){
					runnable_slide_down2.run();
				}
			}
			
			
			LayoutParams params = (LayoutParams) maskViewParent.getLayoutParams();
			if(params.bottomMargin > 0){
				params.bottomMargin -= 100;
				maskViewParent.setLayoutParams(params);
				handler.postDelayed(runnable_slide_down_parent, SLIDE_UP_DOWN_TIME);
			}else{
				layout.setOnTouchListener(layoutTouchListener);
				handler.removeCallbacks(runnable_slide_down_parent);
			}
		}
	};
	/**
	 * Lifts the whole container: badge row faded out, arrow hidden. Each non-peek trigger becomes
	 * revealedAndOpen and each peek trigger starts its peek countdown. The parent rises 100 px per
	 * step until it reaches the layout bottom.
	 */
	Runnable runnable_slide_up_parent = new Runnable() {
		@Override
		public void run() {
			L.d("runnable_slide_up_parent");
			layout.setOnTouchListener(null);
			if(bottomLayout.getVisibility() != View.INVISIBLE 
					&& timersLayout.getVisibility() != View.INVISIBLE){
				layoutFadeOutAnimation(timersLayout);
			}
			if(arrowAnimLayout.getVisibility() == View.VISIBLE)
				arrowAnimLayout.setVisibility(View.GONE);
			
			if(mask1TriggerStatus != null 
					&& !cyvarenTrigger1.getBoolean("isPeekview")){
				mask1TriggerStatus = new TriggerStatus(TriggerStatus.MessageTriggerEnum.revealedAndOpen);
			}else if(mask1TriggerStatus != null){								
                ImageView timeOutImg = (ImageView) firstTimerLayout.findViewById(R.id.timeOutImg);
				startPeekviewTimer(1, mask1TriggerStatus, cyvarenTrigger1, firstPeekviewLayout, firstTimerLayout,
                        timeOutImg);
				L.d("mask1TriggerStatus != null");
			}
			
			if(mask2TriggerStatus != null 
					&& !cyvarenTrigger2.getBoolean("isPeekview")){
				mask2TriggerStatus = new TriggerStatus(TriggerStatus.MessageTriggerEnum.revealedAndOpen);
			}else if(mask2TriggerStatus != null){
                ImageView timeOutImg = (ImageView) secondTimerLayout.findViewById(R.id.timeOutImg);
				startPeekviewTimer(2, mask2TriggerStatus, cyvarenTrigger2, secondPeekviewLayout, secondTimerLayout,
                        timeOutImg);
				L.d("mask2TriggerStatus != null");
			}
			
			LayoutParams params = (LayoutParams) maskViewParent.getLayoutParams();
			if(params.bottomMargin < layout.getBottom()){
				params.bottomMargin += 100;
				maskViewParent.setLayoutParams(params);
				handler.postDelayed(runnable_slide_up_parent, SLIDE_UP_DOWN_TIME);
			}else{
				layout.setOnTouchListener(layoutTouchListener);
				handler.removeCallbacks(runnable_slide_up_parent);
				
			}
		}
	};

	
	/**
	 * Drops every pending step of all six slide runnables. It is used on touch down and in onPause
	 * so no slide keeps moving views after an interrupt.
	 */
	protected void removeCallbacksFromHandler(){
		handler.removeCallbacks(runnable_slide_down1);
		handler.removeCallbacks(runnable_slide_up1);
		handler.removeCallbacks(runnable_slide_down2);
		handler.removeCallbacks(runnable_slide_up2);
		handler.removeCallbacks(runnable_slide_down_parent);
		handler.removeCallbacks(runnable_slide_up_parent);
	}
	
	/**
	 * True while that mask's peek countdown is running. startPeekviewTimer reads the other mask's
	 * flag when a peek ends to decide whether to cover that mask too.
	 */
	boolean isMask1Peekview = false, isMask2Peekview = false;
	RelativeLayout firstPeekviewLayout, secondPeekviewLayout;
	
	/**
	 * Pads single digits for clock display: 7 → "07", 12 → "12"; values of 100 or more stay
	 * unpadded.
	 */
	private String setTimeToString(int time){
		String timeStr;
		if(time < 10)
			timeStr = "0" + time;
		else
			timeStr = "" + time;
		return timeStr;
	}
	
	/**
	 * Mask 2's status is written only when mask 1 also has a trigger and status.
	 * ParseObject.saveAll blocks until the save finishes, and it is called only from onPause's
	 * background task. Failures are printed and otherwise ignored.
	 */
	private void saveTriggerStatusDataInBackground(){
		if(cyvarenTrigger1 != null && mask1TriggerStatus != null){
				cyvarenMessageUser.put("mask1TriggerStatus", mask1TriggerStatus);
				L.d("FIELD_MASK1_TRIGGER_STATUS = " + mask1TriggerStatus.getObjectId());
			if(cyvarenTrigger2 != null && mask2TriggerStatus != null){
				cyvarenMessageUser.put("mask2TriggerStatus", mask2TriggerStatus);		
				L.d("FIELD_MASK2_TRIGGER_STATUS = " + mask2TriggerStatus.getObjectId());
			}
		}
		List<ParseObject> objectsToSave = new ArrayList<ParseObject>();
		objectsToSave.add(cyvarenMessageUser);
		try {
			ParseObject.saveAll(objectsToSave);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Work runs on an AsyncTask so the blocking save stays off the main thread. For a receiver's
	 * undeleted message, each mask is checked in turn: a locked, unpeeked mask gets a
	 * MsgWaitingForReveal record if none exists, and any other mask with a trigger has its
	 * existing record deleted. Statuses are then saved, and the slide and refresh callbacks
	 * removed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if(!isFromSent){
					boolean isDeleted = false;
					try {
						isDeleted = cyvarenMessageUser.getBoolean("isDeleted");
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if(!isDeleted && !isMask1Revealed
							&& mask1TriggerStatus != null 
							&& !mask1TriggerStatus.getObjectId().equals(TriggerStatus.MessageTriggerEnum.revealedWithPeekview.getId())){
						// Gives the expected reveal moment in epoch seconds. For example, opened
						// at 1,000,000 ms, 90 s elapsed and a 300 s timeout: remaining is (300 −
						// 90 + 1) × 1000 = 211,000 ms, so (1,000,000 + 90,000 + 211,000) / 1000 =
						// 1,301. For a likes mask the remaining part is 0.
						final long timeRemainToReveal = (messageOpenedLong + differenceOpenedMessage * 1000 + timeRemainToReveal1) / 1000;
						

						L.d("date messageOpenedLong = " + messageOpenedLong);
						L.d("date timeRemainToReveal1 = " + timeRemainToReveal1);
						L.d("date timeRemainToReveal = " + timeRemainToReveal);
						
						ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("MsgWaitingForReveal");
						query.whereEqualTo("maskTrigger", cyvarenTrigger1);
						query.whereEqualTo("messageUser", cyvarenMessageUser);
						query.findInBackground(new FindCallback<ParseObject>() {
							@Override
							public void done(List<ParseObject> objects, ParseException e) {
								if(e == null){
									// The query on trigger plus message user keeps one record per
									// mask. A push-launched screen closes itself after creating
									// one.
									if(objects.size() == 0){							
										UserService.createAndSaveMsgWaitingForReveal(timeRemainToReveal, cyvarenTrigger1, 
												cyvarenMessage.getObjectId(), cyvarenMessageUser, ParseUser.getCurrentUser(), userSent);
										if(isFromPush)
											finish();
									}
								}else{
									e.printStackTrace();
								}
							}
						});
					}else if(cyvarenTrigger1 != null){
						ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("MsgWaitingForReveal");
						query.whereEqualTo("maskTrigger", cyvarenTrigger1);
						query.whereEqualTo("messageUser", cyvarenMessageUser);
						query.findInBackground(new FindCallback<ParseObject>() {
							@Override
							public void done(List<ParseObject> objects, ParseException e) {
								if(e == null){
									if(objects.size() != 0)
										objects.get(0).deleteInBackground();
								}else{									
									e.printStackTrace();
								}
							}
						});
					}
					
					
					// Same scheduling and cleanup as for mask 1, using mask 2's trigger and
					// remaining time.
					if(!isDeleted && !isMask2Revealed
							&& mask2TriggerStatus != null
							&& !mask2TriggerStatus.getObjectId().equals(TriggerStatus.MessageTriggerEnum.revealedWithPeekview.getId())){
						final long timeRemainToReveal = (messageOpenedLong + differenceOpenedMessage * 1000 + timeRemainToReveal2) / 1000;
						ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("MsgWaitingForReveal");
						query.whereEqualTo("maskTrigger", cyvarenTrigger2);
						query.whereEqualTo("messageUser", cyvarenMessageUser);
						query.findInBackground(new FindCallback<ParseObject>() {
							@Override
							public void done(List<ParseObject> objects, ParseException e) {
								if(e == null){
									if(objects.size() == 0){									
										UserService.createAndSaveMsgWaitingForReveal(timeRemainToReveal, cyvarenTrigger2,
												cyvarenMessage.getObjectId(), cyvarenMessageUser, ParseUser.getCurrentUser(), userSent);
										if(isFromPush)
											finish();
									}
								}else{
									e.printStackTrace();
								}
							}
						});
					}else if(cyvarenTrigger2 != null){
						ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("MsgWaitingForReveal");
						query.whereEqualTo("maskTrigger", cyvarenTrigger2);
						query.whereEqualTo("messageUser", cyvarenMessageUser);
						query.findInBackground(new FindCallback<ParseObject>() {
							@Override
							public void done(List<ParseObject> objects, ParseException e) {
								if(e == null){
									if(objects.size() != 0)
										objects.get(0).deleteInBackground();
								}else{									
									e.printStackTrace();
								}
							}
						});
					}
					saveTriggerStatusDataInBackground();
				}
				
				// Runs even for sent messages, stopping any slide steps and the likes polling loop
				// while the screen is paused.
				removeCallbacksFromHandler();
				handler.removeCallbacks(refreshScreenRunnable);
				return null;
			}
		}.execute();
		
		
	}
	
    	
	/**
	 * A push-launched screen has no list behind it, so MainActivity is started with CLEAR_TOP
	 * before the normal back handling. The custom transition slides this screen out to the right.
	 */
	@Override
	public void onBackPressed() {
		if(isFromPush){			
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		MainActivity.refreshOnResumed = false;
		super.onBackPressed();
		overridePendingTransition(android.R.anim.slide_in_left, R.anim.slide_to_right);
	}
	
	/**
	 * Null until a trigger is loaded. The slide runnables replace the objects, while the countdown
	 * timers mutate the shared instance through setTriggerStatus.
	 */
	TriggerStatus mask1TriggerStatus, mask2TriggerStatus;
	
	/**
	 * Ensures a leading '#' for Color.parseColor: "FF0000" becomes "#FF0000", and "#FF0000" is
	 * kept as is.
	 */
	private String getTriggerColor(CyvarenTrigger cyvarenTrigger){
		String color;
		if(cyvarenTrigger.getString("formatedMaskColor").charAt(0) == '#'){
			color = cyvarenTrigger.getString("formatedMaskColor");									
		}else{
			color = "#"+cyvarenTrigger.getString("formatedMaskColor");	
		}
		return color;
	}
	
	
	/**
	 * Compares the message's likesCount with the trigger's numberOfLikes. Once reached, it shows
	 * the done icon and moves a null or notRevealed status to revealedAndClose. That transition
	 * forces isFirstTimeCalled true, so the reveal flag and arrow are set even when a refresh is
	 * the caller. Below the target it shows "current/expected", creates a notRevealed status if
	 * none exists, marks the mask as a likes mask, and on the first call starts the refresh loop.
	 */
	private void loadLikesMaskDetails(int whichMask, CyvarenTrigger cyvarenTrigger,
			TriggerStatus maskTriggerStatus, RelativeLayout timerLayout, RelativeLayout timerLayoutOther,
			FrameLayout maskViewOther, RelativeLayout peekviewLayout, boolean isFirstTimeCalled,
			ItriggerStatusChanged listener) {
		

		int numberOfLikesExpected =  cyvarenTrigger.getInt("numberOfLikes");
		int likesCount = cyvarenMessage.getInt("likesCount");
		
		String hexColor = getTriggerColor(cyvarenTrigger);
		
		timerLayout.setBackgroundColor(Color.parseColor(hexColor));
		
        ImageView timeOutImg = (ImageView) timerLayout.findViewById(R.id.timeOutImg);
		TextView timerTv = (TextView) timerLayout.findViewById(R.id.timer_tv);
		ImageView likesIcon = (ImageView) timerLayout.findViewById(R.id.likesIconImg);
		
		if(numberOfLikesExpected <= likesCount){
			timeOutImg.setVisibility(View.VISIBLE);
			timerTv.setVisibility(View.INVISIBLE);
			likesIcon.setVisibility(View.INVISIBLE);
			if(maskTriggerStatus == null 
					|| maskTriggerStatus.getObjectId().equals(TriggerStatus.MessageTriggerEnum.notRevealed.getId())){
				isFirstTimeCalled = true;
				maskTriggerStatus = new TriggerStatus(TriggerStatus.MessageTriggerEnum.revealedAndClose);
				listener.onTriggerStatusChanged(maskTriggerStatus);
			}
			if(whichMask == 1){
				if(isFirstTimeCalled){					
					isMask1Revealed = true;
				}
			}else if(whichMask == 2){
				if(isFirstTimeCalled){					
					isMask2Revealed = true;
				}
			}
			
			
			if(isFirstTimeCalled)
				runArrow();
			
		}else{
			timeOutImg.setVisibility(View.INVISIBLE);
			timerTv.setVisibility(View.VISIBLE);
			likesIcon.setVisibility(View.VISIBLE);
			
			// For example, 7 likes with a target of 10 shows "7/10"; the refresh runnable later
			// parses the 7 back out of this text.
			timerTv.setText(likesCount+"/"+numberOfLikesExpected);
			
			
			if(maskTriggerStatus == null){
				maskTriggerStatus = new TriggerStatus(TriggerStatus.MessageTriggerEnum.notRevealed);
				listener.onTriggerStatusChanged(maskTriggerStatus);
			}
			if(whichMask == 1){
				isMask1Revealed = false;
				isMask1Likes = true;
			}else if(whichMask == 2){				
				isMask2Revealed = false;
				isMask2Likes = true;
			}
			
			if(isFirstTimeCalled)
				refreshScreenRunnable.run();
			
		}
	}
	
	/**
	 * Shows the full timeout as HH:MM:SS without counting down. For example, 3725 s gives 1 hour,
	 * 2 minutes and 5 seconds, shown as "01:02:05".
	 */
	private void loadTimerMaskDetailsForSentMessage(int whichMask, CyvarenTrigger cyvarenTrigger,
			RelativeLayout timerLayout) {

		int timeOutInSecondsMask = cyvarenTrigger.getInt("timeOutInSeconds");
		
		String hexColor = getTriggerColor(cyvarenTrigger);
		
		timerLayout.setBackgroundColor(Color.parseColor(hexColor));
		
        ImageView timeOutImg = (ImageView) timerLayout.findViewById(R.id.timeOutImg);
		TextView timerTv = (TextView) timerLayout.findViewById(R.id.timer_tv);
		
		timeOutImg.setVisibility(View.GONE);
		
		int hoursRemain = timeOutInSecondsMask / 60 / 60;
		int minutesRemain = (timeOutInSecondsMask - hoursRemain*60*60) / 60;
		int secondsRemain = timeOutInSecondsMask - hoursRemain*60*60 - minutesRemain*60;
		String hoursStr = setTimeToString(hoursRemain);
		String minutesStr = setTimeToString(minutesRemain);
		String secondsStr = setTimeToString(secondsRemain);
		String timeRemain = hoursStr+":"+minutesStr+":"+secondsStr;
		timerTv.setText(timeRemain);
	}
	
	/**
	 * The numerator is capped at the target: 8 likes with a target of 5 shows "5/5".
	 */
	private void loadLikesMaskDetailsForSentMessage(int whichMask, CyvarenTrigger cyvarenTrigger,
			RelativeLayout timerLayout) {

		int numberOfLikesExpected =  cyvarenTrigger.getInt("numberOfLikes");
		int likesCount = cyvarenMessage.getInt("likesCount");
		
		String hexColor = getTriggerColor(cyvarenTrigger);
		
		timerLayout.setBackgroundColor(Color.parseColor(hexColor));
		
        ImageView timeOutImg = (ImageView) timerLayout.findViewById(R.id.timeOutImg);
		TextView timerTv = (TextView) timerLayout.findViewById(R.id.timer_tv);
		ImageView likesIcon = (ImageView) timerLayout.findViewById(R.id.likesIconImg);
		
		timerTv.setVisibility(View.VISIBLE);
		likesIcon.setVisibility(View.VISIBLE);
		timeOutImg.setVisibility(View.INVISIBLE);
		
		
		if(numberOfLikesExpected <= likesCount){
			timerTv.setText(numberOfLikesExpected+"/"+numberOfLikesExpected);
		}else{			
			timerTv.setText(likesCount+"/"+numberOfLikesExpected);
		}
	}
	
	
	/**
	 * Compares elapsed seconds since first open with timeOutInSeconds. Strictly greater means the
	 * mask is unlocked: done icon shown and a null or notRevealed status moved to
	 * revealedAndClose. Otherwise it reports the remaining milliseconds and runs a one-second
	 * CountDownTimer that updates the clock and unlocks the mask when it finishes.
	 */
	private void loadTimerMaskDetails(final int whichMask, final CyvarenTrigger cyvarenTrigger, 
			TriggerStatus maskTriggerStatus, RelativeLayout timerLayout, final RelativeLayout timerLayoutOther, 
			final FrameLayout maskViewOther, RelativeLayout peekviewLayout, final ItriggerStatusChanged listener,
			final ItimeRemainToRevealChanged timeListener) {
		
		int timeOutInSecondsMask = cyvarenTrigger.getInt("timeOutInSeconds");
		
		String hexColor = getTriggerColor(cyvarenTrigger);
		
		timerLayout.setBackgroundColor(Color.parseColor(hexColor));
		
        final ImageView timeOutImg = (ImageView) timerLayout.findViewById(R.id.timeOutImg);
		final TextView timerTv = (TextView) timerLayout.findViewById(R.id.timer_tv);
		
		L.d("timecheck differenceOpenedMessage = " + differenceOpenedMessage);
		L.d("timecheck timeOutInSecondsMask = " + timeOutInSecondsMask);
		long timeRemainToReveal;
		if(differenceOpenedMessage > timeOutInSecondsMask){
			timeOutImg.setVisibility(View.VISIBLE);
			timerTv.setVisibility(View.INVISIBLE);
			
			if(maskTriggerStatus == null 
					|| maskTriggerStatus.getObjectId().equals(TriggerStatus.MessageTriggerEnum.notRevealed.getId())){
				maskTriggerStatus = new TriggerStatus(TriggerStatus.MessageTriggerEnum.revealedAndClose);
				listener.onTriggerStatusChanged(maskTriggerStatus);
			}
			
			if(whichMask == 1){				
				isMask1Revealed = true;
			}else if(whichMask == 2){
				isMask2Revealed = true;
			}
		}else{
			timeOutImg.setVisibility(View.INVISIBLE);
			timerTv.setVisibility(View.VISIBLE);
			if(maskTriggerStatus == null){
				maskTriggerStatus = new TriggerStatus(TriggerStatus.MessageTriggerEnum.notRevealed);
				listener.onTriggerStatusChanged(maskTriggerStatus);
			}
			
			if(whichMask == 1){
				isMask1Revealed = false;
			}else if(whichMask == 2){				
				isMask2Revealed = false;
			}
			
			// One extra second is added. For example, a 60 s timeout with 20 s elapsed gives
			// 41,000 ms; with exactly 60 s elapsed the test above fails, so a 1,000 ms countdown
			// still runs.
			timeRemainToReveal = (timeOutInSecondsMask - differenceOpenedMessage + 1)* 1000;
			timeListener.onTimeRemainToRevealChanged(timeRemainToReveal);
			
			L.d("timecheck differenceOpenedMessage = " + differenceOpenedMessage);
			L.d("timecheck timeRemainToReveal = " + timeRemainToReveal);

			final TriggerStatus maskTriggerStatusFinal = maskTriggerStatus;
			final CountDownTimer countDownTimer = new CountDownTimer(timeRemainToReveal, 1000)
			{
				@Override
				public void onTick(long millisUntilFinished) {
					// Integer division truncates: 40,999 ms left shows "00:00:40".
					int timeInSeconds = (int) (millisUntilFinished / 1000);
					int hoursRemain = timeInSeconds / 60 / 60;
					int minutesRemain = (timeInSeconds - hoursRemain*60*60) / 60;
					int secondsRemain = timeInSeconds - hoursRemain*60*60 - minutesRemain*60;
					
					String hoursStr = setTimeToString(hoursRemain);
					String minutesStr = setTimeToString(minutesRemain);
					String secondsStr = setTimeToString(secondsRemain);
					
					String timeRemain = hoursStr+":"+minutesStr+":"+secondsStr;
					timerTv.setText(timeRemain);
				}

				@Override
				public void onFinish() {	
					timerTv.setText("00:00:00");
					timeOutImg.setVisibility(View.VISIBLE);
					timerTv.setVisibility(View.INVISIBLE);
					
					
					if(whichMask == 1){
						isMask1Revealed = true;
					}else if(whichMask == 2){
						isMask2Revealed = true;
					}
					
					// The same status object passed in is changed in place and reported, so the
					// field and any other holder of it see revealedAndClose.
					maskTriggerStatusFinal.setTriggerStatus(TriggerStatus.MessageTriggerEnum.revealedAndClose);
					listener.onTriggerStatusChanged(maskTriggerStatusFinal);
					runArrow();
					layout.setOnTouchListener(layoutTouchListener);
					// If the other mask is already revealed and lifted, it is hidden with its
					// badge and slid back down when this one unlocks.
					LayoutParams params = (LayoutParams) maskViewOther.getLayoutParams();
					if(whichMask == 1){
						if(isMask2Revealed && params.bottomMargin > 0){
							maskViewOther.setVisibility(View.INVISIBLE);
							timerLayoutOther.setVisibility(View.INVISIBLE);
							runnable_slide_down2.run();
						}
					}else if(whichMask == 2){
						if(isMask1Revealed && params.bottomMargin > 0){
							maskViewOther.setVisibility(View.INVISIBLE);
							timerLayoutOther.setVisibility(View.INVISIBLE);
							runnable_slide_down1.run();
						}
					}
					
				}
			};
			countDownTimer.start();
		}
	}
	
	/**
	 * Runs a peek of peekviewTimeOut seconds. It shows the circular countdown in place of the
	 * badge, clears the reveal flag so the mask cannot be lifted again, and turns touch off. When
	 * the peek ends it marks the status revealedWithPeekview and slides this mask back down. It
	 * also covers the other mask if that one is open or peeking, then brings the parent down.
	 */
	private void startPeekviewTimer(final int whichMask, final TriggerStatus maskTriggerStatusFinal, 
			final CyvarenTrigger cyvarenTrigger, final RelativeLayout peekviewLayout, 
			final RelativeLayout timerLayout,
            final ImageView timeOutImg) {
		
		int peekTime = cyvarenTrigger.getInt("peekviewTimeOut");
		
		final CircularSeekBar peekviewTimerProgress = (CircularSeekBar) peekviewLayout.findViewById(R.id.peekviewSeekBar);
		final TextView peekviewTimeRemainTV = (TextView) peekviewLayout.findViewById(R.id.peekviewTimeRemainTV);
		

		peekviewTimerProgress.setMax(peekTime);

		peekviewLayout.setVisibility(View.VISIBLE);
		timerLayout.setVisibility(View.INVISIBLE);
		
		// The seek bar max stays in seconds while the timer needs milliseconds: a 5 s peek becomes
		// 5,000 ms.
		peekTime = peekTime * 1000;
		
		if(whichMask == 1){
			showFirstTimerLayout = false;
			isMask1Revealed = false;
			isMask1Peekview = true;
		}else if(whichMask == 2){
			showSecondTimerLayout = false;
			isMask2Revealed = false;
			isMask2Peekview = true;
		}
		
		// When both triggers are peek triggers with equal timeouts, isMask2Peekview is cleared.
		if(cyvarenTrigger1.getBoolean("isPeekview") && cyvarenTrigger2 != null 
				&& cyvarenTrigger2.getBoolean("isPeekview")
				&& cyvarenTrigger1.getInt("peekviewTimeOut") 
				== cyvarenTrigger2.getInt("peekviewTimeOut")){
			isMask2Peekview = false;
		}
		
		layout.setOnTouchListener(null);
		new CountDownTimer(peekTime, 1000)
		{
			@Override
			public void onTick(long millisUntilFinished) {
				// At 5,000 ms left the label reads 5 and the bar 4, so the bar runs one step ahead
				// of the label and reaches 0 before onFinish.
				int seconds = (int) (millisUntilFinished / 1000);
				int secs = seconds - 1;
				peekviewTimerProgress.setProgress(secs);
				peekviewTimeRemainTV.setText(seconds + "");
			}

			@Override
			public void onFinish() {	
				peekviewTimeRemainTV.setText("");
				peekviewTimerProgress.setProgress(0);
				peekviewLayout.setVisibility(View.INVISIBLE);
				timerLayout.setVisibility(View.VISIBLE);
                timeOutImg.setImageResource(R.drawable.mask_peeked_icon);
				
				
				L.d("peekview finished");
				// The status object is changed in place, so whichever field still holds this
				// instance now reads revealedWithPeekview and onPause will not schedule a reveal
				// for it.
				maskTriggerStatusFinal.setTriggerStatus(MessageTriggerEnum.revealedWithPeekview);
				
				if(whichMask == 1){
					isMask1Peekview = false;
					maskView1.setVisibility(View.VISIBLE);
					
					runnable_slide_down1.run();
					layout.setOnTouchListener(null);
					isMask1Revealed = false;
					showFirstTimerLayout = true;
					
					// If the other mask is fully open or in its own peek, it is covered too, with
					// its badge hidden while it slides up out of the way of the returning parent.
					if(mask2TriggerStatus != null && mask2TriggerStatus.getObjectId().equals(TriggerStatus.MessageTriggerEnum.revealedAndOpen.getId())
							|| (isMask2Peekview)){
						showSecondTimerLayout = false;
						maskView2.setVisibility(View.INVISIBLE);
						secondTimerLayout.setVisibility(View.INVISIBLE);
						runnable_slide_up2.run();
					}
					
				}else if(whichMask == 2){
					isMask2Peekview = false;
					maskView2.setVisibility(View.VISIBLE);
					
					runnable_slide_down2.run();
					layout.setOnTouchListener(null);
					isMask2Revealed = false;
					showSecondTimerLayout = true;
					
					if(mask1TriggerStatus.getObjectId().equals(TriggerStatus.MessageTriggerEnum.revealedAndOpen.getId())
							|| (isMask1Peekview)){
						showFirstTimerLayout = false;
						maskView1.setVisibility(View.INVISIBLE);
						firstTimerLayout.setVisibility(View.INVISIBLE);
						runnable_slide_up1.run();
					}
				}
				
				// The container is brought down after the individual masks, and the other mask's
				// badge is allowed back afterwards.
				runnable_slide_down_parent.run();
				if(whichMask == 1){
					showSecondTimerLayout = true;
				}else if(whichMask == 2){
					showFirstTimerLayout = true;
				}
				
				maskViewParent.invalidate();
				arrowAnimLayout.setVisibility(View.GONE);
			}
		}.start();
	}

	
	/**
	 * Drawer item selection has no effect on this screen.
	 */
	@Override
	public void onNavigationDrawerItemSelected(int position) {
		
	}

	/**
	 * Sets both mask bitmaps synchronously from the message; on a ParseException the mask images
	 * stay as they were. The background photo is then loaded with Picasso into a software-layer
	 * view. A failed download calls this method again with the same listener, so the listener is
	 * called only with true and only after a successful load.
	 */
	private void downloadImagesWithPicasso(final ItaskDone listener){
		try {	    	
			mask1Img.setImageBitmap(cyvarenMessage.getMask1PhotoBitmap());
			mask2Img.setImageBitmap(cyvarenMessage.getMask2PhotoBitmap());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		String picUrl = cyvarenMessage.getParseFile("originalPhoto").getUrl();
		bg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		Picasso.with(getApplicationContext())
		.load(picUrl)
		.into(bg, new Callback() {
			
			@Override
			public void onSuccess() {
				L.e("photo downloaded");
				listener.onTaskIsDone(true);
			}
			
			@Override
			public void onError() {
				L.e("photo not downloaded");
				downloadImagesWithPicasso(listener);
			}
		});
	}
	
	/**
	 * Swaps the spinner for the content and attaches the touch and click handlers. It also unlocks
	 * the drawer that onCreate locked closed.
	 */
	private void showLayout(){
		unmaskingProgressBarLayout.setVisibility(View.INVISIBLE);
		mainLayout.setVisibility(View.VISIBLE);
		layout.setOnTouchListener(layoutTouchListener);
		layout.setOnClickListener(layoutClickListener);
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

}
