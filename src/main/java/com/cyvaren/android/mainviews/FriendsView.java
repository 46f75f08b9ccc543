/*
 * Shows the current user's friends and pending friend requests and, when built from the
 * message-sending screen, lets the user pick recipients for a masked picture.
 * initializeRelatedUser fetches friendships through UserService and rebuilds the app-wide
 * related-contacts list in CyvarenApp. setRequestsButton and setFriendsList then split that list
 * by friendship status into mRequestsList and mFriendsList, and merge them into mAllList for the
 * adapter. The top bar, the search box and the swipe refresh all lead back to that rebuild, so
 * initTopBar must run before mTopBarFriends is clicked. In sending mode, picked users collect in
 * mMessageList, and the send button checks likes-kind mask triggers against the recipient count
 * before passing the recipients to the send listener.
 */
package com.cyvaren.android.mainviews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.cyvaren.android.Interfaces;
import com.cyvaren.android.CyvarenApp;
import com.cyvaren.android.R;
import com.cyvaren.android.activities.FindFriendsActivity;
import com.cyvaren.android.activities.ImageMaskingActivity;
import com.cyvaren.android.activities.MainActivity;
import com.cyvaren.android.adapters.ContactsAndUsersAdapter;
import com.cyvaren.android.data.UserService;
import com.cyvaren.android.entities.ContactBase;
import com.cyvaren.android.entities.ContactWithCyvarenUser;
import com.cyvaren.android.entities.CyvarenFriendship;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.extendtions.CyvarenRelativeLayout;
import com.cyvaren.android.subclassesenums.FriendshipStatus;
import com.cyvaren.android.utils.CleanableEditText;
import com.cyvaren.android.utils.L;
import com.cyvaren.android.utils.Utils;
import com.cyvaren.android.views.MaskDrawView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A layout-backed screen that is also its list's scroll listener, so it can drop focus from the
 * search and comment boxes and hide the keyboard when scrolling stops.
 */
public class FriendsView extends CyvarenRelativeLayout implements AbsListView.OnScrollListener {

	/**
	 * Name of the SharedPreferences file and the key of its string set of recently used friends'
	 * object ids, read by setFriendsList in sending mode to float those friends to the top.
	 */
	public static final String RECENT_FRIENDS = "recentFriends";
	public static final String RECENT_FRIENDS_FILE = "recentFriendsFile";
	ViewGroup mRoot;
	ListView mListview;
	ContactsAndUsersAdapter mAdapter;
	TextView mLikesTriggerValue;
	CleanableEditText mSearch;
	View.OnClickListener topBarClickListener;

	ImageView mTopBarFriends;
	ImageView mTopBarRequests;
	ImageView backArrow;

	/**
	 * Pending incoming requests, rebuilt from the global related list by setRequestsButton each
	 * time a tab is tapped or a request is accepted.
	 */
	List<ContactWithCyvarenUser> mRequestsList = new ArrayList<ContactWithCyvarenUser>();
	/**
	 * Static, so it is shared across instances; the sending-mode constructor reads it to decide
	 * whether a fresh fetch is needed.
	 */
	public static List<ContactWithCyvarenUser> mFriendsList;
	/**
	 * Rows handed to the adapter: requests then friends in normal mode, or recent friends then the
	 * remaining friends in sending mode.
	 */
	List<ContactWithCyvarenUser> mAllList = new ArrayList<ContactWithCyvarenUser>();

	/**
	 * Grows by addAll on every successful fetch rather than being replaced, so repeated refreshes
	 * append to it.
	 */
	private List<CyvarenFriendship> friendships;

	SwipeRefreshLayout mSwipeLayout;

	/**
	 * The tab image last tapped; a swipe refresh clicks it again to rebuild the lists after new
	 * data arrives.
	 */
	ImageView lastOnePicked;

	RelativeLayout mSearchLayout;
	RelativeLayout listLayout;
	RelativeLayout messageContainer;

	ImageView sendButton;

	ImageView mSearchIcon;
	ImageView addFriendsBtn;

	private boolean mSendingMessageScreen = false;
	/**
	 * Chosen recipients, kept in step with friendsAddedArrList, which holds their usernames in the
	 * same order so an index found in one removes the matching entry in the other.
	 */
	public List<CyvarenUser> mMessageList = new ArrayList<CyvarenUser>();
	public static List<String> friendsAddedArrList;
	EditText firstCommentED;
	LinearLayout firstCommentLayout;
	/**
	 * Masks from the masking screen; the preview and the likes checks read at most the first two.
	 */
	List<MaskDrawView> mMaskViews = new ArrayList<MaskDrawView>();
	Interfaces.IonSendMessage mOnSendMessageListener;
	RelativeLayout friendsBodyLayout;

	/**
	 * Constructor for the plain friends tab: inflates the layout, hides the first-comment area,
	 * starts the refresh spinner and begins the fetch that wires up the tabs once it completes.
	 */
	public FriendsView(final Context context) {
		super(context);
		mContext = context;

		mRoot = (ViewGroup) ((LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.main_friends, this);
		mListview = (ListView) mRoot.findViewById(R.id.main_friends_listview);

		LinearLayout firstCommentLayout = (LinearLayout) mRoot
				.findViewById(R.id.main_friends_first_comment_layout);
		firstCommentLayout.setVisibility(View.GONE);

		// initSwipe turns the spinner on before the fetch starts; only the fetch's completion
		// callback turns it off.
		initSwipe();
		getRelatedFriendsAndSetViews();

		// Created only after the fetch has been started; the fetch callback checks this field for
		// null before adding to it.
		friendships = new ArrayList<CyvarenFriendship>();
		friendsAddedArrList = new ArrayList<String>();
	}

	/**
	 * from sending a message screen
	 * 
	 * @param context
	 */
	public FriendsView(final Context context, List<MaskDrawView> maskViews,
			boolean sendingMessageScreen,
			Interfaces.IonSendMessage ionSendMessage) {
		super(context);
		mContext = context;
		mMaskViews = maskViews;
		mRoot = (ViewGroup) ((LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.main_friends, this);
		mSendingMessageScreen = sendingMessageScreen;
		mOnSendMessageListener = ionSendMessage;

		friendsBodyLayout = (RelativeLayout) findViewById(R.id.main_friends_body_layout);

		firstCommentLayout = (LinearLayout) mRoot
				.findViewById(R.id.main_friends_first_comment_layout);

		// In sending mode a fake action bar with a back arrow appears, along with a preview built
		// from the masking activity's background bitmap and mask bitmaps, so the context must be
		// an ImageMaskingActivity.
		if (mSendingMessageScreen) {
			RelativeLayout actionBarLayout = (RelativeLayout) mRoot
					.findViewById(R.id.top_fake_actionbar_layout);
			actionBarLayout.setVisibility(View.VISIBLE);
			backArrow = (ImageView) actionBarLayout
					.findViewById(R.id.main_friends_back_arrow);
			backArrow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Activity activity = (Activity) mContext;
					Utils.hideSoftKeyboard(activity);
					activity.onBackPressed();
				}
			});
			LinearLayout picPreviewImg = (LinearLayout) firstCommentLayout
					.findViewById(R.id.send_message_pic_preview_img);
			firstCommentED = (EditText) firstCommentLayout
					.findViewById(R.id.send_message_first_comment_ed);
			RelativeLayout frontView = (RelativeLayout) picPreviewImg
					.findViewById(R.id.front_reveal_alpha_1);
			ImageView image = (ImageView) picPreviewImg
					.findViewById(R.id.inbox_img1);
			ImageView mask1Img = (ImageView) picPreviewImg
					.findViewById(R.id.mask1_img1);
			ImageView mask2Img = (ImageView) picPreviewImg
					.findViewById(R.id.mask2_img1);
			addFriendsBtn = (ImageView) findViewById(R.id.main_friends_actionbar_add_friends_btn);
			frontView.setVisibility(View.INVISIBLE);
			Bitmap bgBitmap = ((ImageMaskingActivity) context).bgBitmap;
			image.setImageBitmap(bgBitmap);
			// One mask fills only mask1Img and a second fills mask2Img; any masks beyond two get
			// no preview.
			if (maskViews.size() > 0) {
				mask1Img.setImageBitmap(maskViews.get(0).getBitmap());
				if (maskViews.size() > 1) {
					mask2Img.setImageBitmap(maskViews.get(1).getBitmap());
				}
			}

		} else {
			firstCommentLayout.setVisibility(View.GONE);
		}

		initSwipe();
		mListview = (ListView) mRoot.findViewById(R.id.main_friends_listview);
		// A fresh fetch runs only when the static friends list exists but is empty; when it is
		// null or already filled, the lists are rebuilt straight from
		// CyvarenApp.mBaseContactsWithRelatedUsers without touching the network.
		if (mFriendsList != null && mFriendsList.size() == 0) {
			L.d("initializeRelatedUser starts");
			initializeRelatedUser(new Interfaces.ItaskDone() {

				@Override
				public void onTaskIsDone(boolean isDone) {
					if (isDone) {
						initTopBar();
						setRequestsButton();
						mTopBarFriends.callOnClick();
						initFilterSearch();
						L.d("initializeRelatedUser finished");
					}
					mSwipeLayout.setRefreshing(false);
				}
			});
		} else {
			mSwipeLayout.setRefreshing(false);
			setFriendsList();
			initFilterSearch();
		}
		// Resets the shared recipient usernames so picks from an earlier screen do not carry over.
		friendsAddedArrList = new ArrayList<String>();
	}

	/**
	 * Fetches friendships, then initializes the tabs and builds the requests list. Clicking the
	 * friends tab then fills the list through setFriendsList, before the search box is wired; the
	 * spinner stops in every case where the callback is reached.
	 */
	private void getRelatedFriendsAndSetViews() {
		initializeRelatedUser(new Interfaces.ItaskDone() {

			@Override
			public void onTaskIsDone(boolean isDone) {
				if (isDone) {
					initTopBar();
					setRequestsButton();
					mTopBarFriends.callOnClick();
					initFilterSearch();
				}
				mSwipeLayout.setRefreshing(false);
			}
		});
	}

	public void setRequestsButton() {
		mTopBarRequests = (ImageView) mRoot
				.findViewById(R.id.main_friends_topbar_requests);
		mRequestsList = new ArrayList<ContactWithCyvarenUser>();
		for (int i = 0; i < CyvarenApp.mBaseContactsWithRelatedUsers.size(); i++) {
			FriendshipStatus.FriendshipStatusType status = CyvarenApp.mBaseContactsWithRelatedUsers
					.get(i).getUser().getFriendshipStatus();
			if (status != null
					&& status == FriendshipStatus.FriendshipStatusType.WaitingForApproval
					&& CyvarenApp.mBaseContactsWithRelatedUsers.get(i)
							.getUser().isUserHasApproachedToMe()) {
				mRequestsList.add(CyvarenApp.mBaseContactsWithRelatedUsers
						.get(i));
			}
		}

		mTopBarRequests.setOnClickListener(topBarClickListener);
	}

	private void initTopBar() {
		// Both tabs share this listener, and whichever is tapped, the friends tab is drawn as on
		// and the requests tab as off; it records the tapped view for refreshes, then rebuilds
		// requests and friends.
		topBarClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				lastOnePicked = (ImageView) v;
				Utils.hideSoftKeyboard((Activity) mContext);
				mTopBarFriends.setImageResource(R.drawable.friends_tab_on);
				mTopBarRequests.setImageResource(R.drawable.following_tab_off);
				mTopBarFriends.setBackgroundColor(mContext.getResources()
						.getColor(R.color.turquoise));
				mTopBarRequests.setBackgroundColor(mContext.getResources()
						.getColor(R.color.bar_camera_blue_fill));
				setRequestsButton();
				setFriendsList();
			}
		};

		mTopBarFriends = (ImageView) mRoot
				.findViewById(R.id.main_friends_topbar_friends);
		mTopBarFriends.setOnClickListener(topBarClickListener);
	}

	/**
	 * Loads the current user's friendships and rebuilds the related contacts
	 * lists
	 * 
	 * @param listener
	 */
	private void initializeRelatedUser(final Interfaces.ItaskDone listener) {
		/*
		 * Get all friendships of current user
		 */
		UserService.getFriendshipsByUser(CyvarenUser.getCurrentUser(),
				new Interfaces.IfriendshipsReceived() {

					@Override
					public void onFriendshipsReceived(
							final List<CyvarenFriendship> friendships,
							ParseException e) {
						// On failure it runs the app's connectivity check and then retries the
						// whole fetch with the same listener, whatever the check reports, so
						// repeated failures keep retrying.
						if (e != null) {
							e.printStackTrace();
							CyvarenApp.isConnectedToInternet(mContext, e,
									true, true, new Interfaces.ItaskDone() {

										@Override
										public void onTaskIsDone(
												boolean isDoneSuccesfuly) {
											// Try again
											initializeRelatedUser(listener);
										}
									});
						} else {
							String currentUserObjectId = null;
							// Check if current user object id not null
							if (CyvarenUser.getCurrentUser() != null
									&& CyvarenUser.getCurrentUser()
											.getObjectId() != null) {
								currentUserObjectId = CyvarenUser
										.getCurrentUser().getObjectId();
							}
							// When either the friendships or the current user's id is missing, it
							// only logs, and the listener is never called, so the refresh spinner
							// keeps spinning.
							if (friendships != null
									&& currentUserObjectId != null) {
								if (FriendsView.this.friendships != null) {
									FriendsView.this.friendships
											.addAll(friendships);
								}
								// Both global lists are recreated on each fetch: the unrelated
								// list starts as a full copy of the contacts that have app users,
								// and each matched contact is removed below, leaving only contacts
								// with no friendship.
								CyvarenApp.mBaseContactsWithRelatedUsers = new ArrayList<ContactWithCyvarenUser>();
								CyvarenApp.mBaseContactsWithUsersWithNoRelatedUsers = new ArrayList<ContactWithCyvarenUser>();
								CyvarenApp.mBaseContactsWithUsersWithNoRelatedUsers
										.addAll(CyvarenApp.mBaseContactsWithUsers);
								/*
								 * Set related user for each friendship
								 */
								for (int i = 0; i < friendships.size(); i++) {
									// A friendship links two users, and userRelatedRef is the one
									// who was approached. When that user is the current user, the
									// other party is userRelatingRef, who approached me. For
									// relating = A and related = me, userRelatedMe becomes A with
									// the flag true.
									boolean userHasApproachedToMe = false;
									CyvarenFriendship cyvarenFriendship = friendships
											.get(i);
									L.i("cyvarenFriendship objectId = "
											+ cyvarenFriendship.getObjectId());
									CyvarenUser userRelatedMe = (CyvarenUser) cyvarenFriendship
											.getParseUser("userRelatedRef");
									if (userRelatedMe != null) {
										if (userRelatedMe.getObjectId().equals(
												currentUserObjectId)) {
											L.i("userRelatedMe objectId = "
													+ userRelatedMe
															.getObjectId());
											userRelatedMe = (CyvarenUser) cyvarenFriendship
													.getParseUser("userRelatingRef");
											userHasApproachedToMe = true;
										}

										// The status pointer's object id is mapped to an enum
										// value; unknown ids, Rejected and unfriended are skipped,
										// so those users appear neither as friends nor as
										// requests.
										ParseObject statusRef = (ParseObject) cyvarenFriendship
												.get("statusRef");
										String id = statusRef.getObjectId();
										FriendshipStatus.FriendshipStatusType status = FriendshipStatus.FriendshipStatusType
												.findById(id);
										if (status != null
												&& status != FriendshipStatus.FriendshipStatusType.Rejected
												&& status != FriendshipStatus.FriendshipStatusType.unfriended) {
											// Add Friendship status to cyvaren
											// User
											userRelatedMe
													.setFriendshipStatus(status);
											userRelatedMe
													.setUserHasApproachedToMe(userHasApproachedToMe);
											/*
											 * Setting related user on real
											 * contact from contacts list
											 */
											int pos = CyvarenApp
													.getPositionOfContactFilterdByCyvarenUser(
															mContext,
															userRelatedMe);
											// With no matching phone contact (negative position),
											// the entry carries only the app user and a null
											// contact.
											ContactBase contact = null;
											if (pos >= 0) {
												contact = CyvarenApp.mBaseContactsWithUsers
														.get(pos).getContact();
												// Removed as an object, because the copy shrinks as
												// matches are removed and pos indexes the full list.
												CyvarenApp.mBaseContactsWithUsersWithNoRelatedUsers
														.remove(CyvarenApp.mBaseContactsWithUsers.get(pos));
											}
											// Add objects to related contacts
											// list
											CyvarenApp.mBaseContactsWithRelatedUsers
													.add(new ContactWithCyvarenUser(
															contact,
															userRelatedMe));
										}
									}
								}

								L.d("CyvarenApp.mBaseContactsWithRelatedUsers = "
										+ CyvarenApp.mBaseContactsWithRelatedUsers
												.size());

								// Orders related users by username ignoring case, so "bob" sorts
								// before "Carl"; both the requests and friends lists inherit this
								// order.
								Collections
										.sort(CyvarenApp.mBaseContactsWithRelatedUsers,
												new Comparator<ContactWithCyvarenUser>() {

													@Override
													public int compare(
															ContactWithCyvarenUser lhs,
															ContactWithCyvarenUser rhs) {
														return lhs.getUser()
																.getUsername()
																.compareToIgnoreCase(
																		rhs.getUser()
																				.getUsername());
													}
												});
								// The only path that reports completion, so callers rebuild their
								// views only after a full successful pass.
								listener.onTaskIsDone(true);
							} else {
								L.e("friendships not found ");
							}
						}

					}
				});

	}

	/**
	 * Builds the friends list from related users whose status is Accepted, keeping the global
	 * sorted order, then chooses which rows and which empty state to show.
	 */
	public void setFriendsList() {
		L.e("setFriendsList called");
		mFriendsList = new ArrayList<ContactWithCyvarenUser>();
		for (int i = 0; i < CyvarenApp.mBaseContactsWithRelatedUsers.size(); i++) {
			FriendshipStatus.FriendshipStatusType status = CyvarenApp.mBaseContactsWithRelatedUsers
					.get(i).getUser().getFriendshipStatus();
			if (status != null
					&& status == FriendshipStatus.FriendshipStatusType.Accepted) {
				ContactWithCyvarenUser contactWithCyvarenUser = CyvarenApp.mBaseContactsWithRelatedUsers
						.get(i);
				mFriendsList.add(contactWithCyvarenUser);

			}
		}
		boolean isWithRecentFriends = false;
		// In sending mode, requests are left out. Friends whose object ids are in the saved recent
		// set move to the front: friends [A, B, C] with B saved give rows [B, A, C]. Without a
		// saved set, isWithRecentFriends stays false.
		if (mSendingMessageScreen) {
			mRequestsList.clear();
			mAllList.clear();
			SharedPreferences preferences = mContext.getSharedPreferences(
					RECENT_FRIENDS_FILE, Context.MODE_PRIVATE);
			Set<String> objIdSet = preferences.getStringSet(RECENT_FRIENDS,
					null);
			if (objIdSet != null) {
				L.d("objIdSet size = " + objIdSet.size());
				for (int i = 0; i < mFriendsList.size(); i++) {
					String objId = mFriendsList.get(i).getUser().getObjectId();
					if (objIdSet.contains(objId)) {
						mAllList.add(mFriendsList.get(i));
						mFriendsList.remove(i);
						i--;//to handle the next element that will be at position i
					}
				}
				isWithRecentFriends = true;
			}
		} else {
			// In normal mode, incoming requests come first, ahead of the friends appended below.
			mAllList.clear();
			mAllList.addAll(mRequestsList);
		}
		mAllList.addAll(mFriendsList);
		// The first callback handles ticking recipients on the sending screen; the second handles
		// accepting a request in normal mode.
		mAdapter = new ContactsAndUsersAdapter(mContext, this, mAllList, true,
				mSendingMessageScreen, isWithRecentFriends,
				new Interfaces.IonItemClick() {

					@Override
					public void onItemClicked(int position, View v,
							CyvarenUser cyvarenUser) {
						RadioButton chooseFriendRadioBtn = (RadioButton) v
								.findViewById(R.id.item_choose_friend_action_radio_btn);
						// Unticking removes the user from both recipient lists at the same index.
						// Ticking adds the user only when the username is not already present, so
						// a user is never listed twice and the two lists stay parallel.
						if (chooseFriendRadioBtn.isChecked()) {
							chooseFriendRadioBtn.setChecked(false);
							int userPosition = friendsAddedArrList
									.indexOf(cyvarenUser.getUsername());
							mMessageList.remove(userPosition);
							friendsAddedArrList.remove((cyvarenUser
									.getUsername()));
						} else {
							chooseFriendRadioBtn.setChecked(true);
							if (!friendsAddedArrList.contains(cyvarenUser
									.getUsername())) {
								mMessageList.add(cyvarenUser);
								friendsAddedArrList.add(cyvarenUser
										.getUsername());
							}
						}

						updateBottomMessageSlider(position);
					}
				},
				new Interfaces.IonListItemClicked() {

					@Override
					public void onListItemClicked(int position) {
						// The position indexes the adapter's rows, which a reject or a search
						// changes, so the requests are rebuilt from the statuses that accept and
						// reject set. The accepted user joins the friends list, which is then
						// resorted.
						ContactWithCyvarenUser user = mAdapter.getItem(position);
						mFriendsList.add(user);
						setRequestsButton();
						mAllList.clear();
						mAllList.addAll(mRequestsList);
						sortList(mFriendsList);
						mAllList.addAll(mFriendsList);
						mAdapter.setContactsAndUsersList(mAllList);
					}
				});
		L.d("friendsview getCount = " + mAdapter.getCount());

		LinearLayout emptyLayout = (LinearLayout) findViewById(R.id.empty_friends_list_layout);
		RelativeLayout emptyMessageLayout = (RelativeLayout) findViewById(R.id.empty_friends_list_message_layout);
		// The first tab click can reach this before initFilterSearch has run, and mSearchLayout is
		// used just below, so the search views are looked up here when missing.
		if (mSearchLayout == null) {
			initFilterSearch();
		}
		// An empty list in sending mode shows the empty-message panel with its add-friends and
		// test-message buttons. The action bar button becomes a close button that finishes the
		// activity with RESULT_OK. An empty list in normal mode shows the plain empty layout
		// instead.
		if (mSendingMessageScreen && mAllList.size() < 1) {
			emptyMessageLayout.setVisibility(View.VISIBLE);
			firstCommentLayout.setVisibility(View.GONE);
			mSearchLayout.setVisibility(View.GONE);
			setOnAddFriendsBtnAndTestMessageBtnClicked();

			addFriendsBtn.setImageResource(R.drawable._close_button);
			addFriendsBtn
					.setOnClickListener(new android.view.View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Activity activity = (Activity) mContext;
							activity.setResult(Activity.RESULT_OK);
							activity.finish();

						}
					});
			mListview.setAdapter(null);

		} else if (mAllList.size() < 1) {
			emptyLayout.setVisibility(View.VISIBLE);
			mSearchLayout.setVisibility(View.GONE);
			mListview.setAdapter(null);
		} else {
			// A non-empty list in sending mode shows the first-comment box and turns the action
			// bar button into an add-friend button that opens the find-friends screen.
			if (mSendingMessageScreen) {
				emptyMessageLayout.setVisibility(View.GONE);
				firstCommentLayout.setVisibility(View.VISIBLE);
				addFriendsBtn.setImageResource(R.drawable.add_friend_icon);
				addFriendsBtn
						.setOnClickListener(new android.view.View.OnClickListener() {

							@Override
							public void onClick(View v) {
								openFindFriendsScreen();

							}
						});

			} else {
				emptyLayout.setVisibility(View.GONE);
			}
			mListview.setAdapter(mAdapter);
			mListview.setOnScrollListener(this);
		}

	}

	/**
	 * Wires the sending-mode empty state. One button opens friend search. The test-message button
	 * removes this view from its parent and sends the current recipient list with no comment, the
	 * current user's own full name and a final flag of true.
	 */
	private void setOnAddFriendsBtnAndTestMessageBtnClicked() {
		Button addFriendsBtn = (Button) mRoot
				.findViewById(R.id.main_friends_add_friends_btn);
		addFriendsBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openFindFriendsScreen();
			}
		});

		Button sendTestMessageBtn = (Button) mRoot
				.findViewById(R.id.main_friends_send_test_message_btn);
		sendTestMessageBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = new ContactWithCyvarenUser(null,
						(CyvarenUser) CyvarenUser.getCurrentUser()).getFullName(false);
				((ViewGroup) mRoot.getParent()).removeView(mRoot);
				mOnSendMessageListener.onSendMessage(mMessageList, null, name,
						true);
			}
		});
	}

	/**
	 * The extra tells FindFriendsActivity that it was opened from the sending screen; the new
	 * screen slides up over this one.
	 */
	protected void openFindFriendsScreen() {
		Intent intent = new Intent(mContext, FindFriendsActivity.class);
		intent.putExtra("isFromSendMessageScreen", true);
		mContext.startActivity(intent);
		((Activity) mContext).overridePendingTransition(R.anim.slide_up, 0);

	}

	/**
	 * Shows the bottom bar listing picked recipients while at least one is picked, and hides it
	 * with a slide-out when none remain.
	 */
	private void updateBottomMessageSlider(final int position) {
		messageContainer = (RelativeLayout) mRoot
				.findViewById(R.id.main_friends_send_buttom_line_container);
		final HorizontalScrollView bottomListHSV = (HorizontalScrollView) mRoot
				.findViewById(R.id.main_friends_send_bottom_horizontal_scroll);
		final TextView nameList = (TextView) mRoot
				.findViewById(R.id.main_friends_send_buttom_line_names);
		sendButton = (ImageView) mRoot
				.findViewById(R.id.main_friends_send_buttom_line_send_message);

		if (mMessageList != null && mMessageList.size() > 0) {
			Log.d("mMessageList.size", "" + mMessageList.size());
			Log.d("friendsAddedArrList.size", "" + friendsAddedArrList.size());

			// The slide-in plays only when the bar is hidden and exactly one recipient is picked,
			// that is, on the first pick. When the tapped row is the last one in the list, the
			// list then scrolls to it.
			if (messageContainer.getVisibility() == View.GONE) {
				if (mMessageList.size() == 1) {
					Animation slide = AnimationUtils.loadAnimation(mContext,
							R.anim.horizontal_once_show);
					slide.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							if (position == mListview.getCount() - 1) {
								mListview.smoothScrollToPosition(position);
							}
						}
					});
					messageContainer.startAnimation(slide);
				}
				messageContainer.setVisibility(View.VISIBLE);
			}
			// Names are joined with ", ", so picking Ann then Ben shows "Ann, Ben".
			String names = "";
			for (int i = 0; i < mMessageList.size(); i++) {
				ContactWithCyvarenUser user = new ContactWithCyvarenUser(
						null, mMessageList.get(i));
				if (i == 0) {
					names = user.getFullName(false);
				} else {
					names = names + ", " + user.getFullName(false);
				}
			}
			nameList.setText(names);
			// Posting waits until the new text has been laid out, so getRight is current and the
			// scroll reaches the newest name at the end.
			bottomListHSV.post(new Runnable() {

				@Override
				public void run() {
					bottomListHSV.smoothScrollTo(nameList.getRight(), 0);
				}
			});

			// The send listener is replaced on every update; it reads mMessageList at click time,
			// so later picks are included.
			sendButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					InputMethodManager inputManager = (InputMethodManager) mContext
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(
							firstCommentED.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);

					final RelativeLayout warningLikesLayout = (RelativeLayout) findViewById(R.id.warning_likes_send_message);
					// mLikesTriggerValue exists only after the likes warning screen has been
					// shown. A value parsed from it lowers any likes-kind trigger above it and
					// never raises one: a trigger of 5 with 3 chosen becomes 3. A parse failure
					// leaves 0, which skips this step.
					if (mLikesTriggerValue != null) {
						int likesChosen = 0;
						try {
							likesChosen = Integer.parseInt(mLikesTriggerValue
									.getText().toString());
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						// a MASK_LIKES mask is revealed by likes
						if (likesChosen != 0) {
							if (mMaskViews.get(0).getMaskKind() == MaskDrawView.MASK_LIKES
									&& mMaskViews.get(0).mTriggerValue > likesChosen) {
								mMaskViews.get(0).mTriggerValue = likesChosen;
							}
							if (mMaskViews.size() > 1 && mMaskViews.get(1).getMaskKind() == MaskDrawView.MASK_LIKES
									&& mMaskViews.get(1).mTriggerValue > likesChosen) {
								mMaskViews.get(1).mTriggerValue = likesChosen;
							}
						}
					}
					// The warning screen appears when any likes-kind mask (MASK_LIKES) needs more
					// likes than there are recipients. For example, 3 recipients against a trigger
					// of 5 opens it.
					if (mMaskViews.size() > 1
							&& ((mMaskViews.get(0).getMaskKind() == MaskDrawView.MASK_LIKES && mMessageList
									.size() < mMaskViews.get(0).mTriggerValue) || (mMaskViews
									.get(1).getMaskKind() == MaskDrawView.MASK_LIKES && mMessageList
									.size() < mMaskViews.get(1).mTriggerValue))) {
						// Opens the likes warning screen in place of the friend list: the back
						// arrow is rebound to return from it, and the slider is set up against the
						// number of recipients picked.
						setOnClickToBackArrow(sendButton);
						friendsBodyLayout.setVisibility(View.INVISIBLE);
						warningLikesLayout.setVisibility(View.VISIBLE);
						initLikesScreen(warningLikesLayout, mMessageList.size(),
								sendButton);

					} else if (mMaskViews.size() > 0
							&& mMaskViews.get(0).getMaskKind() == MaskDrawView.MASK_LIKES
							&& mMessageList.size() < mMaskViews.get(0).mTriggerValue) {
						setOnClickToBackArrow(sendButton);
						friendsBodyLayout.setVisibility(View.INVISIBLE);
						warningLikesLayout.setVisibility(View.VISIBLE);
						initLikesScreen(warningLikesLayout, mMessageList.size(),
								sendButton);
					} else {
						// With enough recipients, the trimmed comment is read, and the button is
						// made unclickable so a second tap cannot send twice. The activity's
						// triggers are updated, and the view leaves its parent before the listener
						// receives the recipients, comment and name line.
						String comment = "";
						if (firstCommentED.getText().toString().length() > 0) {
							comment = firstCommentED.getText().toString()
									.trim();
						}
						friendsBodyLayout.setVisibility(View.VISIBLE);
						warningLikesLayout.setVisibility(View.INVISIBLE);
						v.setClickable(false);
						((ImageMaskingActivity) mContext)
								.updateTriggers(false);
						((ViewGroup) mRoot.getParent()).removeView(mRoot);
						mOnSendMessageListener.onSendMessage(mMessageList,
								comment, nameList.getText().toString(), false);

					}
				}
			});
		} else {
			// With no recipients left, the bar slides out and is hidden.
			messageContainer.startAnimation(AnimationUtils.loadAnimation(
					mContext, R.anim.horizontal_once_dismiss));
			messageContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebinds the back arrow: while the friend list is visible it performs the activity's back.
	 * Otherwise it leaves the warning screen, restores the send button and writes the mask trigger
	 * back into the value label. When both masks are likes-kind, the second mask's value is the
	 * one kept.
	 */
	protected void setOnClickToBackArrow(final ImageView sendButton) {
		L.d("setOnClickToBackArrow entered");
		final RelativeLayout warningLikesLayout = (RelativeLayout) findViewById(R.id.warning_likes_send_message);
		final RelativeLayout friendsBodyLayout = (RelativeLayout) findViewById(R.id.main_friends_body_layout);
		backArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				L.d("setOnClickToBackArrow entered setonclick");
				if (friendsBodyLayout.getVisibility() == View.VISIBLE) {
					((Activity) mContext).onBackPressed();
				} else {
					sendButton.setVisibility(View.VISIBLE);
					friendsBodyLayout.setVisibility(View.VISIBLE);
					warningLikesLayout.setVisibility(View.GONE);
					if (mMaskViews.get(0).getMaskKind() == MaskDrawView.MASK_LIKES) {
						mLikesTriggerValue.setText(""
								+ mMaskViews.get(0).mTriggerValue);
					}
					if (mMaskViews.size() > 1
							&& mMaskViews.get(1).getMaskKind() == MaskDrawView.MASK_LIKES) {
						mLikesTriggerValue.setText(""
								+ mMaskViews.get(1).mTriggerValue);
					}
				}
			}
		});

	}

	/**
	 * Picks the trigger to show. With two masks it takes the larger likes-kind trigger, so 4 and 7
	 * give 7, or the only likes-kind one. With one mask it takes that mask's trigger whatever its
	 * kind, and otherwise it shows 0. The send button is hidden until the slider allows sending.
	 */
	protected void initLikesScreen(final RelativeLayout warningLikesLayout,
			final int friendsChosenSize, final ImageView sendButton) {
		int mTriggerValue = 0;

		if (mMaskViews.size() == 2) {
			if (mMaskViews.get(0).getMaskKind() == MaskDrawView.MASK_LIKES
					&& mMaskViews.get(1).getMaskKind() == MaskDrawView.MASK_LIKES) {
				if (mMaskViews.get(0).mTriggerValue >= mMaskViews.get(1).mTriggerValue) {
					mTriggerValue = mMaskViews.get(0).mTriggerValue;
				} else {
					mTriggerValue = mMaskViews.get(1).mTriggerValue;
				}
			} else if (mMaskViews.get(0).getMaskKind() == MaskDrawView.MASK_LIKES) {
				mTriggerValue = mMaskViews.get(0).mTriggerValue;
			} else if (mMaskViews.get(1).getMaskKind() == MaskDrawView.MASK_LIKES) {
				mTriggerValue = mMaskViews.get(1).mTriggerValue;
			}
		} else if (mMaskViews.size() == 1) {
			mTriggerValue = mMaskViews.get(0).mTriggerValue;
		}

		sendButton.setVisibility(View.INVISIBLE);
		TextView maxNumberOfLikesSubtitleTV = (TextView) warningLikesLayout
				.findViewById(R.id.maximum_number_of_likes_subtitle);
		final TextView valueTypeTV = (TextView) warningLikesLayout
				.findViewById(R.id.menu_likes_value_type);
		String maxNumberOfLikesSubtitle = getResources().getString(
				R.string.maximum_number_of_likes_subtitle1)
				+ " "
				+ friendsChosenSize
				+ " "
				+ getResources().getString(
						R.string.maximum_number_of_likes_subtitle2);
		maxNumberOfLikesSubtitleTV.setText(maxNumberOfLikesSubtitle);
		SeekBar mSeekBarLikes = (SeekBar) findViewById(R.id.menu_likes_seekbar);
		mLikesTriggerValue = (TextView) findViewById(R.id.menu_likes_value);
		mLikesTriggerValue.setText(mTriggerValue + "");
		TextView minValueTv = (TextView) findViewById(R.id.menu_likes_minvalue);
		TextView maxValueTv = (TextView) findViewById(R.id.menu_likes_maxvalue);
		minValueTv.setText("1");
		int friendsCount = ((ImageMaskingActivity) mContext).friendsCount;
		maxValueTv.setText(friendsCount + "");
		// The slider works in hundredths of a like, so whole likes are progress / 100; with
		// friendsCount 12 the maximum is 1200, and a trigger of 5 starts at progress 500.
		mSeekBarLikes.setMax(friendsCount * 100);
		if (mTriggerValue == friendsCount) {
			mSeekBarLikes.setProgress(friendsCount * 100);
		} else {
			mSeekBarLikes.setProgress(mTriggerValue * 100);
		}
		mSeekBarLikes.refreshDrawableState();

		mSeekBarLikes.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress below 100 still shows 1, so the chosen minimum is one like, and
				// progress 250 shows 2. The value turns pink and the send button appears only
				// while it does not exceed the picked recipients, so 3 recipients with 4 likes
				// hides the button.
				int minValue = 1;
				int stepsValue = 1;
				int i = progress / 100;
				if (i == 0) {
					mLikesTriggerValue.setText(((minValue) + ""));
				} else if (i < minValue) {
					mLikesTriggerValue.setText(((minValue) + ""));
				} else if (i % stepsValue == 0) {
					mLikesTriggerValue.setText(i + "");
				}

				if (i <= friendsChosenSize) {
					mLikesTriggerValue.setTextColor(getResources().getColor(
							R.color.pink_likes));
					valueTypeTV.setTextColor(getResources().getColor(
							R.color.pink_likes));
					sendButton.setVisibility(View.VISIBLE);
				} else {
					mLikesTriggerValue.setTextColor(getResources().getColor(
							R.color.gray_text));
					valueTypeTV.setTextColor(getResources().getColor(
							R.color.gray_text));
					sendButton.setVisibility(View.INVISIBLE);
				}
			}
		});

	}

	/**
	 * Wires the search box: its icon hides while the box is focused or holds text, and reappears
	 * only when the box is unfocused and empty.
	 */
	private void initFilterSearch() {
		mSearch = (CleanableEditText) mRoot
				.findViewById(R.id.main_friends_search_et);
		mSearchIcon = (ImageView) mRoot
				.findViewById(R.id.main_friends_search_icon);
		mSearchLayout = (RelativeLayout) mRoot
				.findViewById(R.id.main_friends_view_search_container);
		mSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus && mSearch.getText().toString().length() <= 0) {
					if (mSearch.getText().toString().length() < 1) {
						mSearchIcon.setVisibility(View.VISIBLE);
					}
				} else {
					mSearchIcon.setVisibility(View.GONE);
				}
			}
		});
		mSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit lowercases the query in the default locale, filters the adapter and
				// redraws the rows, showing the no-results label when nothing matches. Clearing
				// the text hides the label and filters with a single space.
				String text = mSearch.getText().toString()
						.toLowerCase(Locale.getDefault());
				mAdapter.filter(text, false);
				mListview.invalidateViews();
				TextView noResultsTV = (TextView) findViewById(R.id.main_friends_no_results_tv);
				if (mAdapter.getCount() == 0) {
					noResultsTV.setVisibility(View.VISIBLE);
				} else {
					noResultsTV.setVisibility(View.GONE);
				}

				if (text.length() == 0) {
					noResultsTV.setVisibility(View.GONE);
					mAdapter.filter(" ", false);
				}
			}
		});

		// Enter on key-down closes the keyboard and clears focus, and is consumed; all other keys
		// pass through unhandled.
		mSearch.setOnKeyListener(new android.view.View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {

					Utils.hideSoftKeyboard((Activity) mContext);
					mSearch.clearFocus();
					handled = true;
				}
				return handled;
			}
		});
	}

	/**
	 * Starts the spinner at once. A pull triggers getData directly when the network is up;
	 * otherwise getData runs after the connectivity check's callback, whatever that check reports.
	 */
	private void initSwipe() {
		mSwipeLayout = (SwipeRefreshLayout) mRoot
				.findViewById(R.id.swipe_container);
		mSwipeLayout.setRefreshing(true);
		SwipeRefreshLayout.OnRefreshListener swipe = new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (CyvarenApp.isNetworkConnected(mContext)) {
					getData();
				} else {
					CyvarenApp.isConnectedToInternet(mContext, null, true,
							true, new Interfaces.ItaskDone() {

								@Override
								public void onTaskIsDone(boolean isDone) {
									getData();
								}
							});
				}
			}
		};

		if (mSwipeLayout != null) {
			mSwipeLayout.setOnRefreshListener(swipe);
			mSwipeLayout.setColorSchemeResources(R.color.pale_blue,
					R.color.gray_fill, R.color.pale_blue, R.color.gray_fill);
		}
	}

	/**
	 * refresh data after swiping
	 */
	public void getData() {
		// Updates the new-friends count on the main activity before refetching.
		MainActivity.setNewFriendsCount();
		new GetDataTask().execute();
	}

	/**
	 * The background step only starts the fetch. Its completion re-clicks the last tapped tab to
	 * rebuild the lists, clears the search text and stops the spinner; if no tab was tapped yet,
	 * only the spinner stops.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... args) {

			initializeRelatedUser(new Interfaces.ItaskDone() {

				@Override
				public void onTaskIsDone(boolean isDone) {
					if (lastOnePicked != null) {
						lastOnePicked.callOnClick();
						mSearch.setText("");
					}
					mSwipeLayout.setRefreshing(false);
				}
			});

			return null;
		}
	}

	/**
	 * Returns true only when the likes warning screen is showing, after restoring the friend list
	 * and send button; otherwise false lets the caller handle back.
	 */
	@Override
	public boolean onBackPressed() {
		boolean isHandled = false;
		final RelativeLayout warningLikesLayout = (RelativeLayout) findViewById(R.id.warning_likes_send_message);
		final RelativeLayout friendsBodyLayout = (RelativeLayout) findViewById(R.id.main_friends_body_layout);
		if (warningLikesLayout.getVisibility() == View.VISIBLE) {
			friendsBodyLayout.setVisibility(View.VISIBLE);
			warningLikesLayout.setVisibility(View.INVISIBLE);
			sendButton.setVisibility(View.VISIBLE);
			isHandled = true;
		}
		return isHandled;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// When scrolling stops, a focused search box loses focus and the filter is reset with a
		// single space; otherwise a focused comment box loses focus. The keyboard is hidden either
		// way.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if (mSearch.isFocused()) {
				mSearch.clearFocus();
				mAdapter.filter(" ", false);
			} else if (firstCommentED != null && firstCommentED.isFocused()) {
				firstCommentED.clearFocus();
			}
			InputMethodManager imm = (InputMethodManager) mContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearch.getWindowToken(), 0);
		}

	}

	/**
	 * Uses the same case-insensitive username order as the fetch, so an accepted request lands in
	 * its sorted place among friends.
	 */
	private void sortList(List<ContactWithCyvarenUser> myList) {
		Collections.sort(myList, new Comparator<ContactWithCyvarenUser>() {

			@Override
			public int compare(ContactWithCyvarenUser c1,
					ContactWithCyvarenUser c2) {

				return c1.getUser()
						.getUsername()
						.compareToIgnoreCase(c2.getUser().getUsername());

			}

		});
	}

	/**
	 * Returns the accumulated friendships list itself, which grows with each successful fetch.
	 */
	public List<CyvarenFriendship> getFriendships() {
		return friendships;
	}
}
