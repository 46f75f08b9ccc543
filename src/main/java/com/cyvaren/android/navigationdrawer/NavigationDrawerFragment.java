/*
 * Shows one message's likes or comments inside a drawer and lets the current user post a new
 * comment. The host UnmaskingActivity supplies the message and its sender, UserService fetches
 * likes into likesArr and comments into commentsArr, and setLikesOrCommentsScreen picks the list
 * adapter and header text for the chosen side. Two runnables on one Handler poll both lists again
 * and again, and only touch the list view when their side is already shown. The order matters:
 * onCreateView sets activity, the views and the handler, then the host calls setUp, which starts
 * polling and wires the drawer toggle. onPause stops polling, and onResume restarts it only after
 * setUp has run.
 */
package com.cyvaren.android.navigationdrawer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.cyvaren.android.Interfaces;
import com.cyvaren.android.CyvarenApp;
import com.cyvaren.android.R;
import com.cyvaren.android.activities.UnmaskingActivity;
import com.cyvaren.android.adapters.CommentsAdapter;
import com.cyvaren.android.adapters.LikesAdapter;
import com.cyvaren.android.data.UserService;
import com.cyvaren.android.entities.ContactWithCyvarenUser;
import com.cyvaren.android.entities.CyvarenComment;
import com.cyvaren.android.entities.CyvarenMessage;
import com.cyvaren.android.entities.CyvarenMessageUser;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.extendtions.CyvarenActivity;
import com.cyvaren.android.utils.L;
import com.cyvaren.android.utils.Utils;

import java.util.ArrayList;

/**
 * Drawer fragment showing the likes and comments of a message.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * Argument key for the side to start on; newInstance writes it and onCreate reads it into
	 * isLikesScreen.
	 */
	public static final String IS_LIKES = "isLikes";

	/**
	 * Saved state key for the list position.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	/**
	 * Shared preference flag set once the user has opened the drawer.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Stays null until setUp runs, so onResume and onCreateOptionsMenu use it to tell whether
	 * setUp has happened.
	 */
	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;

	/**
	 * Header views; each side shows the count of the other list in friendsReceivedTV1, so the
	 * header names the list a tap on it switches to.
	 */
	TextView friendsReceivedTV1, friendsReceivedTV2, userSentTV;
	ListView likesCommentsLV;
	EditText commentED;
	Button sendCommentBtn;
	private SwipeRefreshLayout refreshLayout;

	/**
	 * Set to the first visible row while the list scrolls, saved with the instance state and read
	 * back in onCreate.
	 */
	private int mCurrentSelectedPosition = 0;
	private boolean mUserLearnedDrawer;
	/**
	 * Set in onCreateView by casting the host, so the host must be an UnmaskingActivity.
	 */
	UnmaskingActivity activity;
	private CyvarenMessage cyvarenMessage;
	boolean isLikesScreen;
	/**
	 * Both lists stay null until their first fetch answers or, for comments, until the user posts
	 * one, which is why each use checks for null.
	 */
	ArrayList<CyvarenComment> commentsArr;
	ArrayList<CyvarenMessageUser> likesArr;
	/**
	 * Created in onCreateView, so neither runnable nor removeCallbacksFromHandler can run before
	 * the view exists.
	 */
	private Handler handler;

	public NavigationDrawerFragment() {
	}

	/**
	 * Polls comments every CyvarenApp.commentsRefreshRate by reposting itself. It runs until
	 * removeCallbacksFromHandler removes it. Each run only updates the list if comments are the
	 * screen being shown, but it always pushes the count to the activity.
	 */
	public Runnable refreshCommentsListRunnable = new Runnable() {

		@Override
		public void run() {
			L.d("refreshCommentsListRunnable called");
			// Passes false so polling never switches sides, but the count callback still updates
			// the activity on every run.
			getCommentsData(false, new Interfaces.IcountReceived() {

				@Override
				public void onCountReceived(int count, ParseException e) {
					activity.setCommentsCount(count);
				}
			});
			// Reposting is what keeps the loop going; removing this runnable from the handler is
			// the only way shown to end it.
			handler.postDelayed(this, CyvarenApp.commentsRefreshRate);
		}
	};

	/**
	 * Polls likes every CyvarenApp.likesRefreshRate. The fetched list replaces the list view only
	 * when a LikesAdapter is already shown, so polling never switches screens.
	 */
	public Runnable refreshLikesListRunnable = new Runnable() {

		@Override
		public void run() {
			L.d("refreshLikesListRunnable called");
			// Only reassigns the list while the likes adapter is on screen, so comments stay shown
			// when they are the current side.
			boolean asignToLV = likesCommentsLV.getAdapter() instanceof LikesAdapter;
			getUsersLikesData(asignToLV);
			handler.postDelayed(this, CyvarenApp.likesRefreshRate);
		}
	};

	/**
	 * Putting the flag in the arguments bundle lets the fragment read it back in onCreate.
	 */
	public static NavigationDrawerFragment newInstance(boolean isLikesScreen) {
		L.d("NavigationDrawerFragment");
		NavigationDrawerFragment fragment = new NavigationDrawerFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean(IS_LIKES, isLikesScreen);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read in the flag indicating whether or not the user has demonstrated awareness of the
		// drawer. See PREF_USER_LEARNED_DRAWER for details.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Defaults to false when the flag has never been stored.
		mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

		if (savedInstanceState != null) {
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
		}
		if(getArguments() != null)
			isLikesScreen = getArguments().getBoolean(IS_LIKES);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Indicate that this fragment would like to influence the set of actions in the action bar.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The layout root must be a RelativeLayout, or this cast throws.
		RelativeLayout view = (RelativeLayout) inflater.inflate(
				R.layout.fragment_likes_comments_drawer, container, false);
		activity = (UnmaskingActivity) getActivity();
		// The message is read again on each fetch, so it follows whatever message the activity
		// holds at that time.
		cyvarenMessage = activity.cyvarenMessage;

		friendsReceivedTV1 = (TextView) view.findViewById(R.id.likes_comments_friends_received_tv1);
		friendsReceivedTV2 = (TextView) view.findViewById(R.id.likes_comments_friends_received_tv2);
		userSentTV = (TextView) view.findViewById(R.id.likes_comments_user_sent_tv);
		likesCommentsLV = (ListView) view.findViewById(R.id.likes_comments_likes_list_view);
		commentED = (EditText)view.findViewById(R.id.likes_comments_comment_ed);

		LinearLayout topSubtitleLayout = (LinearLayout) view.findViewById(R.id.likes_comments_top_subtitle_layout);
		// A tap on the header flips to the other side.
		topSubtitleLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(isLikesScreen) {
					setLikesOrCommentsScreen(false);
				}
				else {
					setLikesOrCommentsScreen(true);
				}
			}
		});
		// Focusing the comment box moves to the comments side; losing focus hides the keyboard.
		commentED.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					setLikesOrCommentsScreen(false);
				} else {						
					Utils.hideSoftKeyboard(activity);
				}
				
			}
		});

		sendCommentBtn = (Button) view.findViewById(R.id.comments_send_btn);
		sendCommentBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!Utils.isEditTextEmpty(commentED)){
					String commentNew = commentED.getText().toString();
					// The current Parse user is cast to CyvarenUser, so the logged-in user must be
					// of that subclass.
					CyvarenComment pc = new CyvarenComment(cyvarenMessage, (CyvarenUser) ParseUser.getCurrentUser() , commentNew);
					pc.saveInBackground();
					UserService.createNewComment(pc);
					// comments may not have been downloaded yet
					if (commentsArr == null) {
						commentsArr = new ArrayList<CyvarenComment>();
					}
					// The local list shows the new comment at once; the next poll replaces
					// commentsArr with the fetched list.
					commentsArr.add(pc);
					// The count comes from the local list; for example, 3 fetched comments plus
					// this one gives 4.
					activity.setCommentsCount(commentsArr.size());
					CommentsAdapter adapter = new CommentsAdapter(commentsArr, activity);
					likesCommentsLV.setAdapter(adapter);
					likesCommentsLV.invalidateViews();
					// Jumps to the new last row: with 4 comments the selection index is 3.
					likesCommentsLV.setSelection(adapter.getCount()-1);
					commentED.setText("");
					Utils.hideSoftKeyboard(activity);
				}
			}
		});

		LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.likes_comments_top_layout);
		// consume touches so they don't fall through the drawer
		mainLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		initSwipe(view);
		// A Handler made with no arguments binds to the current thread's looper, so both runnables
		// run on the thread that built the view.
		handler = new Handler();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		commentED.clearFocus();
		// Once setUp has run, the polling that onPause stopped starts again.
		if (mDrawerLayout != null) {
			// Removing first keeps a second copy of each runnable from being queued; running them
			// directly fetches at once and reschedules.
			removeCallbacksFromHandler();
			refreshCommentsListRunnable.run();
			refreshLikesListRunnable.run();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops both polling loops while the fragment is not in the foreground.
		removeCallbacksFromHandler();
		
	}
	
	private void removeCallbacksFromHandler() {
		handler.removeCallbacks(refreshCommentsListRunnable);
		handler.removeCallbacks(refreshLikesListRunnable);
	}

	protected void initSwipe(View view) {
		refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.likes_comments_refresh_swipe);
		// Pull-to-refresh stays disabled; refreshing happens only through polling.
		refreshLayout.setEnabled(false);
	}

	public void getUsersLikesData(final boolean asignToLV) {
		cyvarenMessage = activity.cyvarenMessage;
		UserService.getUsersMsgSent(getActivity(), cyvarenMessage, new Interfaces.IonMessagesReceived() {

			@Override
			public void onMessagesReceived(ArrayList<CyvarenMessageUser> cyvarenMessageUser) {
				likesArr = cyvarenMessageUser;
				// With asignToLV true, the likes side is shown as soon as the data arrives.
				if(asignToLV)
					setLikesOrCommentsScreen(true);
			}
		});
	}

	public void getCommentsData(final boolean asignToLV, final Interfaces.IcountReceived listener) {
		cyvarenMessage = activity.cyvarenMessage;
		UserService.getComments(cyvarenMessage, new Interfaces.IonCommenmtsReceived() {

			@Override
			public void onCommentsReceived(ArrayList<CyvarenComment> comments) {
				commentsArr = comments;
				// Refreshes the list when asked to, or when comments are already showing, so a
				// poll on the likes side leaves it alone.
				if(asignToLV || likesCommentsLV.getAdapter() instanceof CommentsAdapter) {
					setLikesOrCommentsScreen(false);
				}
				// Reports the size of the fetched list with a null error to the caller's listener.
				listener.onCountReceived(commentsArr.size(), null);
				L.d("comments downloaded "+comments.size());
			}
		});
	}

	/**
	 * Records the chosen side; if data for it is loaded, shows it, otherwise starts a fetch whose
	 * callback calls back here. When the fragment is no longer added, it stops polling instead of
	 * touching views.
	 */
	public void setLikesOrCommentsScreen(boolean isLikesScreen) {	
		this.isLikesScreen = isLikesScreen;
		if (isAdded()) {
			if (isLikesScreen) {
				if (likesArr != null) {
					LikesAdapter adapter = new LikesAdapter(likesArr, activity);
					likesCommentsLV.setAdapter(adapter);

					// On the likes side the header counts comments, for example "5 " followed by
					// the comments string, or "0" before comments load.
					if (commentsArr != null)
						friendsReceivedTV1.setText(commentsArr.size() + " " + getResources().getString(R.string.comments));
					else
						friendsReceivedTV1.setText("0" + " " + getResources().getString(R.string.comments));
					friendsReceivedTV2.setText(getResources().getString(R.string.written_about_this_message));
					CyvarenUser userSent = activity.userSent;
					if (userSent != null) {
						// A contact built with a null first argument and the sender gives the
						// sender's full name for the header.
						ContactWithCyvarenUser contact = new ContactWithCyvarenUser(null, userSent);
						userSentTV.setText(contact.getFullName(false));
					}
				} 
				else
					getUsersLikesData(true);
			} else {
				if (commentsArr != null) {
					// Reusing the shown comments adapter keeps the scroll position; a new adapter
					// jumps to the last comment.
					if(likesCommentsLV.getAdapter() != null && likesCommentsLV.getAdapter() instanceof CommentsAdapter) {
						((CommentsAdapter)likesCommentsLV.getAdapter()).setComments(commentsArr);
						likesCommentsLV.invalidateViews();
					} else {
						try {
							CommentsAdapter adapter = new CommentsAdapter(commentsArr, activity);
							likesCommentsLV.setAdapter(adapter);
							likesCommentsLV.setSelection(adapter.getCount() - 1);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if(likesArr != null)
						friendsReceivedTV1.setText(likesArr.size() + " " + getResources().getString(R.string.friends));
					else
						friendsReceivedTV1.setText("1" + " " + getResources().getString(R.string.friends));
					friendsReceivedTV2.setText(getResources().getString(R.string.received_this_message));
					CyvarenUser userSent = activity.userSent;
					if (userSent != null) {
						ContactWithCyvarenUser contact = new ContactWithCyvarenUser(null, userSent);
						userSentTV.setText(contact.getFullName(false));
					}
				}
				else {
					// The count is not needed here; the fetch runs only so its callback can show
					// the comments side.
					getCommentsData(true, new Interfaces.IcountReceived() {

						@Override
						public void onCountReceived(int count, ParseException e) {
						}
					});
				}
			}
		} else {
			removeCallbacksFromHandler();
		}
		// Runs on both branches, including when the fragment is no longer added.
		likesCommentsLV.invalidateViews();
	}

	/**
	 * Returns true if the drawer is currently open.
	 */
	public boolean isDrawerOpen() {
		// Returns false before setUp has supplied the drawer layout.
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 *
	 * @param fragmentId   The android:id of this fragment in its activity's layout.
	 * @param drawerLayout The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// Uses activity, which onCreateView sets, so setUp must run after the view is created.
		mFragmentContainerView = activity.findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		// Starts both polling loops; each run schedules the next.
		refreshCommentsListRunnable.run();
		refreshLikesListRunnable.run();

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		likesCommentsLV.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Locks the drawer open while the list scrolls so the scroll gesture cannot close
				// it, and unlocks it once scrolling stops.
				if(scrollState == SCROLL_STATE_IDLE) {
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				}
				else {
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				mCurrentSelectedPosition = firstVisibleItem;
			}
		});

		mDrawerToggle = new ActionBarDrawerToggle(
				activity,                  /* host Activity */
				mDrawerLayout,                    /* DrawerLayout object */
				android.R.color.transparent,
				R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
				R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
				) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);

				L.d("onDrawerClosed");
				// The keyboard is hidden before the isAdded check, so this step runs even when the
				// fragment has been removed.
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(commentED.getWindowToken(), 0);
				if (!isAdded()) {
					return;
				}

				getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}
				L.d("onDrawerOpened");
				// Stored with commit, which writes to disk before returning, so the flag is set
				// only once across launches.
				if (!mUserLearnedDrawer) {
					// The user manually opened the drawer; remember it.
					mUserLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(getActivity());
					sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
				}

				getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()

				// Reopens the side shown last; on the first open no adapter is set yet, so the
				// likes side is shown.
				if(likesCommentsLV.getAdapter() instanceof CommentsAdapter) {
					setLikesOrCommentsScreen(false);
				}
				else
					setLikesOrCommentsScreen(true);
			}
		};


		// Posting defers syncState until the drawer layout has processed its pending work, so the
		// toggle matches the drawer's real open state.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});

		// Without this listener the toggle's open and close overrides above would never be called.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * Needs setUp to have set both the drawer layout and the container view.
	 */
	public void openDrawer() {
		mDrawerLayout.openDrawer(mFragmentContainerView);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the last first visible row so onCreate can restore it.
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forward the new configuration the drawer toggle component.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// If the drawer is open, show the global app actions in the action bar. See also
		// showGlobalContextActionBar, which controls the top-left area of the action bar.
		if (mDrawerLayout != null && isDrawerOpen()) {
			// The main menu is inflated only while the drawer is open.
			inflater.inflate(R.menu.main, menu);
			showGlobalContextActionBar();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle handles the home button tap, opening or closing the drawer.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Updates the action bar to show the global app 'context',
	 * rather than just what's in the current screen.
	 */
	private void showGlobalContextActionBar() {
		// Switches the action bar to standard navigation with the app name as its title.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setTitle(R.string.app_name);
	}

	private ActionBar getActionBar() {
		// The host must be a CyvarenActivity, or this cast throws.
		return ((CyvarenActivity) getActivity()).getSupportActionBar();
	}

	/**
	 * Callbacks for navigation drawer item selection.
	 */
	public static interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationDrawerItemSelected(int position);
	}
}
