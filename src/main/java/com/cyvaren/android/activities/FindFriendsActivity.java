/*
 * Shows the user's phone contacts merged with matching app users, ordered by friendship, and lets
 * the user filter them or look up a single user by username. onCreate first requires a phone
 * verification code, and without one it hands off to PhoneVerificationOne and closes. Friendships
 * load into the friendships map, first from MainActivity's cached copy and then from a server
 * download. attachCyvarenUsersToContactListArray then fills the shared CyvarenApp contact lists,
 * and orginizeFriendsList builds, orders and binds the list. The swipe spinner is switched on in
 * initSwipe and switched off only when a list is bound or a download fails.
 */
package com.cyvaren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.cyvaren.android.Interfaces;
import com.cyvaren.android.CyvarenApp;
import com.cyvaren.android.R;
import com.cyvaren.android.adapters.ContactsAndUsersAdapter;
import com.cyvaren.android.data.UserService;
import com.cyvaren.android.entities.ContactWithCyvarenUser;
import com.cyvaren.android.entities.CyvarenFriendship;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.extendtions.CyvarenActivity;
import com.cyvaren.android.signup.PhoneVerificationOne;
import com.cyvaren.android.subclassesenums.FriendshipStatus;
import com.cyvaren.android.utils.CleanableEditText;
import com.cyvaren.android.utils.L;
import com.cyvaren.android.utils.SwipeRefreshLayout;
import com.cyvaren.android.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements OnScrollListener so that scrolling the list hides the keyboard and clears search
 * focus.
 */
public class FindFriendsActivity extends CyvarenActivity implements AbsListView.OnScrollListener{

	Context mContext;
    ContactsAndUsersAdapter mAdapter;
    SwipeRefreshLayout mSwipeLayout;
    
    TextView noResultsTV, clickToSearchTV, noUserFoundTV;
    CleanableEditText mSearch;
    ListView mListview;
    
    /**
     * Holds every entry shown by mAdapter and is rebuilt on each orginizeFriendsList call;
     * filtering is done through the adapter, not by changing this list.
     */
    List<ContactWithCyvarenUser> completeList;
    /**
     * Maps the other party's user objectId to the friendship status object; addFriendships fills
     * it and never adds blocked friendships.
     */
    public Map<String, FriendshipStatus> friendships;
    
    
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        
        // The screen is built only when the current user has a non-empty verification code or the
        // intent reports that verification just finished. For example, a user whose code is null
        // is sent to verification instead.
        boolean isReturnedFromPhoneVerification = getIntent().getBooleanExtra("isReturnedFromPhoneVerification", false);
        CyvarenUser currentUser = (CyvarenUser)CyvarenUser.getCurrentUser();
        String veri = currentUser.getPhoneVerificationCode();
        
        if ((veri != null && veri.length() > 0) || isReturnedFromPhoneVerification)
        {
	        getSupportActionBar().show();
	        
	        setContentView(R.layout.activity_find_friends);
	
	        editCustomActionBar();
	        
	        mListview = (ListView)findViewById(R.id.find_friends_listview);
	        
	        initSwipe();
	        
	        initDataAndList();
        }
        else
        {
        	Intent phone = new Intent(mContext, PhoneVerificationOne.class);
	    	// closeAfter and the forwarded isFromSendMessageScreen flag tell the verification
	    	// screen how to return; this activity finishes at once because this branch set no
	    	// layout.
	    	phone.putExtra("closeAfter", true);
	    	boolean isFromSendMessageScreen = getIntent().getBooleanExtra("isFromSendMessageScreen", false);
	    	phone.putExtra("isFromSendMessageScreen", isFromSendMessageScreen);
	    	startActivity(phone);
	    	
	    	finish();
        }
    }

       
    private void initSwipe() {
    	mSwipeLayout = (SwipeRefreshLayout)findViewById(R.id.find_friends_swipe_container);
    	// The spinner stays on until the first list is bound.
    	mSwipeLayout.setRefreshing(true);

        SwipeRefreshLayout.OnRefreshListener swipe = new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
            	mSwipeLayout.setRefreshing(true);
                // When offline, isConnectedToInternet gets a listener that calls
                // downloadFriendships whatever value succeed reports.
                if (CyvarenApp.isNetworkConnected(mContext))
                {
                	// Clearing the shared cache sends attachCyvarenUsersToContactListArray down
                	// the branch that waits for fresh data, so the stale list is not shown first.
                	CyvarenApp.mBaseContactsWithUsersNew = null;
                	downloadFriendships();
                }
                else
                {
                	CyvarenApp.isConnectedToInternet(mContext, null, true, true, new Interfaces.ItaskDone() {							
						@Override
						public void onTaskIsDone(boolean succeed) {
							downloadFriendships();
						}
					});
                }
            }
        };
        
        if (mSwipeLayout != null)
        {
        	mSwipeLayout.setOnRefreshListener(swipe);
        	mSwipeLayout.setColorScheme(R.color.pale_blue, R.color.gray_fill, R.color.pale_blue, R.color.gray_fill);
        }
	}

      
	/**
	 * When MainActivity's friends view already holds friendships, they fill the map and a list is
	 * shown before the network answers. The download runs in every case and replaces them.
	 */
	private void initDataAndList() {
    	friendships = new HashMap<String, FriendshipStatus>();
		
    	if (MainActivity.friendsView.getFriendships() != null)
    	{
        	addFriendships(MainActivity.friendsView.getFriendships());

        	attachCyvarenUsersToContactListArray();
    	}	
    	
    	downloadFriendships();
	}

    private void downloadFriendships()
    {
    	UserService.getFriendshipsByUser(ParseUser.getCurrentUser() , new Interfaces.IfriendshipsReceived() {
    		@Override
    		public void onFriendshipsReceived(
    				List<CyvarenFriendship> friendships,
    				ParseException e) {

    			if (e == null) {
					// Clearing before adding makes the map match the server reply, so a friendship
					// that no longer exists loses its status at the next ordering.
					FindFriendsActivity.this.friendships.clear();
    				addFriendships(friendships);
					attachCyvarenUsersToContactListArray();
    			} else {
    				e.printStackTrace();
    				// On failure the spinner stops here, and isConnectedToInternet receives the
    				// exception together with a callback that does nothing.
    				mSwipeLayout.setRefreshing(false);

		    		CyvarenApp.isConnectedToInternet(mContext, e, true, false, new Interfaces.ItaskDone() {
						@Override
						public void onTaskIsDone(boolean succeed) {
						}
					});
    			}
    		}
    	});
    }
    
    
    protected void attachCyvarenUsersToContactListArray() {

    	// With no cached list nothing is shown until the build finishes, and orginizeFriendsList
    	// runs only when succeed is true.
    	if (CyvarenApp.mBaseContactsWithUsersNew == null)
    	{
	    	CyvarenApp.attachCyvarenUsersToContactListArray(mContext, new Interfaces.ItaskDone() {
	    	    @Override
	    	    public void onTaskIsDone(boolean succeed) {
	    	    	if (succeed)
	    	    	{
	    	    		orginizeFriendsList();
	    	    	}
	    	    }
	    	});
    	}
    	else
    	{
    		// show the cached list at once, then refresh it when the new data arrives
    		orginizeFriendsList();
    		
    		CyvarenApp.attachCyvarenUsersToContactListArray(mContext, new Interfaces.ItaskDone() {
	    	    @Override
	    	    public void onTaskIsDone(boolean succeed) {
	    	    	if (succeed)
	    	    	{
	    	    		L.d("attachCyvarenUsersToContactListArray listener succeed");
	    	    		orginizeFriendsList();
	    	    	}
	    	    }
	    	});
    	}
    	
    }

	protected void orginizeFriendsList() {
		// A fresh list each time: contacts with app users first, then contacts without. For
		// example, 5 matched and 20 unmatched contacts give 25 entries before ordering.
		completeList = new ArrayList<ContactWithCyvarenUser>();
		completeList.addAll(CyvarenApp.mBaseContactsWithUsersNew);
    	completeList.addAll(CyvarenApp.mBaseContactsWithUsersWithNoRelatedUsers);
    	
    	L.d("CyvarenApp.mBaseContactsWithRelatedUsers = " + CyvarenApp.mBaseContactsWithRelatedUsers.size());
		
		// Set up even for an empty list, so the search field can still look up a username.
		// mSearch, which onScrollStateChanged uses, is assigned in initFilterSearch.
		orginaizeList(completeList);
		// A new adapter replaces the old one on each call; the search watchers read the mAdapter
		// field, so they act on the current adapter.
		mAdapter = new ContactsAndUsersAdapter(mContext, completeList, true);
		mListview.setAdapter(mAdapter);
		mListview.setOnScrollListener(this);
		initFilterSearch();
    	
    	 // Stops the spinner started in initSwipe or onRefresh.
    	 mSwipeLayout.setRefreshing(false);
	}

	/**
	 * Keys each friendship by whichever side is not the current user. If the current user is
	 * userRelatingRef, the key is userRelatedRef's id; otherwise it is userRelatingRef's id.
	 * Entries with no userRelatedRef, or whose status equals Blocked, are skipped.
	 */
	protected void addFriendships(List<CyvarenFriendship> friendshipList) {
		
		for (int i = 0; i < friendshipList.size(); i++) {
			FriendshipStatus friendshipStatus = (FriendshipStatus) friendshipList.get(i).getParseObject("statusRef");
			// A pointer to the Blocked status row, built from its id, that each friendship's
			// status is compared against.
			ParseObject blocked = ParseObject.createWithoutData("FriendshipStatus", FriendshipStatus.FriendshipStatusType.Blocked.getId());
			
			if (friendshipList.get(i).getParseObject("userRelatedRef") != null && !friendshipStatus.equals(blocked)) {
				if (friendshipList.get(i).getParseObject("userRelatingRef").getObjectId()
						.equals(ParseUser.getCurrentUser().getObjectId())) {
					friendships.put(friendshipList.get(i)
							.getParseObject("userRelatedRef").getObjectId(), friendshipStatus);
					L.d("friendships username 1 = " +  ((CyvarenUser)friendshipList.get(i)
							.getParseObject("userRelatedRef")).getUsername());
				} else {
					friendships.put(friendshipList.get(i)
							.getParseObject("userRelatingRef").getObjectId(),
							(FriendshipStatus) friendshipList.get(i)
									.getParseObject("statusRef"));
					L.d("friendships username 2 = " +  ((CyvarenUser)friendshipList.get(i)
							.getParseObject("userRelatedRef")).getUsername());
					
				}
			}
		}
	}


	/**
	 * The action bar fields come from CyvarenActivity and are created here if they don't exist
	 * yet. The right-hand text reads Done and closes the screen.
	 */
	private void editCustomActionBar() {
    	if (actionBarLayout == null)
        {
    		setCustomActionBar();
        }
        
        actionBarLayout.setBackgroundColor(getResources().getColor(R.color.background));
        actionBarTitle.setText(getResources().getString(R.string.find_friends));
        actionBarAppIcon.setVisibility(View.INVISIBLE);
        
        actionBarRightImg.setVisibility(View.INVISIBLE);
        
        actionBarRightTxt.setText(getResources().getString(R.string.done));
        
        actionBarRightTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				finish();
			}
		});
	}

	/**
	 * Looks up the search views and attaches focus, text and key listeners. Typing filters the
	 * local list, while Enter asks the server for one exact username.
	 */
	private void initFilterSearch()
	{		
		mSearch = (CleanableEditText) findViewById(R.id.find_friends_search_et);
        
        noResultsTV = (TextView) findViewById(R.id.find_friends_no_results_tv);
    	clickToSearchTV = (TextView) findViewById(R.id.find_friends_search_by_username_tv);
    	noUserFoundTV = (TextView) findViewById(R.id.find_friends_no_user_found_tv);
    	final ImageView mSearchIcon = (ImageView) findViewById(R.id.activity_find_friends_search_icon);
    	
    	
    	
    	mSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				// When the field loses focus while empty, the search icon returns and the adapter
				// drops its waiting-for-approval marks; any other focus change hides the icon.
				if (!hasFocus && mSearch.getText().toString().length() <= 0)
				{
					if (mSearch.getText().toString().length() < 1)
					{
						mSearchIcon.setVisibility(View.VISIBLE);
						
						((ContactsAndUsersAdapter)mListview.getAdapter()).removeWaitintForApproval();
						
						mListview.invalidateViews();
					}
					
					
				}
				else
				{
					mSearchIcon.setVisibility(View.GONE);
				}
				
			}
		});
    	
    	
    	mSearch.addTextChangedListener(new TextWatcher() {
    		
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			

			@Override
			public void afterTextChanged(Editable s) {
				// The text is lowercased with the default locale, the same as in the Enter search.
				String text = mSearch.getText().toString().toLowerCase(Locale.getDefault());

				mAdapter.filter(text, false);
				
				mListview.invalidateViews();
				
				// An empty result shows both the no-results text and the hint to search by
				// username; only the Enter search hides the hint again.
				if (mAdapter.getCount() <= 0)
				{
					noResultsTV.setVisibility(View.VISIBLE);
					clickToSearchTV.setVisibility(View.VISIBLE);
				}
				else
				{				
					noResultsTV.setVisibility(View.GONE);
				}
				
				// Clearing the text rebinds mAdapter, because an Enter search may have left the
				// list with a null adapter or a single-user adapter.
				if (text.length() == 0)
				{
					mListview.setAdapter(mAdapter);
					noUserFoundTV.setVisibility(View.GONE);
				}
				
			}
		});
    	
    	mSearch.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only an Enter key-down is handled, and returning true consumes it; other keys
                // return false and reach the field.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                	
                	Utils.hideSoftKeyboard(FindFriendsActivity.this);
                	mSearch.clearFocus();
                	
                	String text = mSearch.getText().toString();
                	
                	if (text.length() > 0)
                	{
                		// The local list is unbound while the server lookup runs, and
                		// getUserByUsername binds the result.
                		mListview.setAdapter(null);
                		noResultsTV.setVisibility(View.GONE);
    					clickToSearchTV.setVisibility(View.GONE);
                		getUserByUsername(text.toLowerCase(Locale.getDefault()));
                	}
                	
                    return true;
                }
                return false;
            }
        });
    	
	}


	


    /**
     * Reorders completeList in place. Entries with an app user are taken out while walking from
     * the end, so removing by index does not shift items not yet visited. Users with a non-blocked
     * friendship come first, then users with no status, each group sorted by name, then contacts
     * without an app user in their original order. The current user and blocked users are dropped.
     */
    private void orginaizeList(List<ContactWithCyvarenUser> completeList) {
    	List<ContactWithCyvarenUser> tempRelated = new ArrayList<ContactWithCyvarenUser>();
    	List<ContactWithCyvarenUser> tempUsers = new ArrayList<ContactWithCyvarenUser>();
    	
    	for (int i = completeList.size() -1 ; i >= 0 ; i--)
		{
			CyvarenUser user = completeList.get(i).getUser();
			
			if (user != null)
			{
				if (!user.getUsername().equals(ParseUser.getCurrentUser().getUsername()))
				{
					if (friendships.containsKey(user.getObjectId()))
					{
						// A status from the friendships map overrides the one the user object
						// carried; it is converted through the status object's id.
						user.setFriendshipStatus(FriendshipStatus.FriendshipStatusType.findById(friendships.get(user.getObjectId()).getObjectId()));
						L.d("user with friendship = " +  user.getUsername());
					}
		
					FriendshipStatus.FriendshipStatusType status = user.getFriendshipStatus();
					
					if (status != null && status != FriendshipStatus.FriendshipStatusType.Blocked)
						{
							tempRelated.add(completeList.get(i));
							L.d("tempRelated username = " + user.getUsername() + " friendship = " +  status);
						}
					else if (status == null)
						{
							tempUsers.add(completeList.get(i));
							L.d("tempUsers username = " + user.getUsername() + " friendship = " +  status);
						}
				}
				
				completeList.remove(i);	
			}
		}
    	
    	// If no user was kept, completeList holds only the contacts without a user, because the
    	// loop has already removed every user entry. For example, [self, contact without user]
    	// becomes [contact without user].
    	if (tempRelated.size() > 0 || tempUsers.size() > 0)
    	{
    		
    		sortList(tempUsers);
    		sortList(tempRelated);
    		
    		tempRelated.addAll(tempUsers);
    		
    		// Duplicates are removed after joining the groups, so a user present in both keeps the
    		// earlier, related entry.
    		removeDuplicates(tempRelated);
    		
    		tempRelated.addAll(completeList);
    		
    		completeList.clear();
    		completeList.addAll(tempRelated);
    	}
	}


	/**
	 * Sorts case-insensitively by getFullName(true); for example, "anna" sorts before "Ben".
	 */
	private void sortList(List<ContactWithCyvarenUser> list)
	{
		Collections.sort(list,new Comparator<ContactWithCyvarenUser>() {

			@Override
			public int compare(ContactWithCyvarenUser c1,
					ContactWithCyvarenUser c2) {
					return c1.getFullName(true).compareToIgnoreCase(c2.getFullName(true)); 
			}
        } );
	}


	/**
	 * Keeps the first entry for each username and removes later ones, stepping i back so the next
	 * item isn't skipped; for example, [A, B, A] becomes [A, B]. Every entry must have a user,
	 * which orginaizeList ensures.
	 */
	private void removeDuplicates(List<ContactWithCyvarenUser> tempRelated)
	{
		ArrayList<String> usernames = new ArrayList<String>(); 
		
		for (int i = 0 ; i < tempRelated.size() ; i++)
		{
			ContactWithCyvarenUser user = tempRelated.get(i);
			if (usernames.contains(user.getUser().getUsername()))
			{
				tempRelated.remove(i);
				i--;
				L.d("user.getUser().getUsername() = " + user.getUser().getUsername());
			}
			
			usernames.add(user.getUser().getUsername());
		}

		L.d("tempRelated = " + tempRelated.size());
		L.d("usernames = " + usernames.size());
		usernames.clear();
	}
	
	
	/**
	 * Looks up one user by exact username. A result that already has a friendship, or that is the
	 * current user, is marked WaitingForApproval and shown alone in a second adapter created with
	 * false. A failed lookup shows the no-user-found text.
	 */
	private void getUserByUsername(String userName)
    	{
			UserService.getUserByUserName(userName, new Interfaces.IuserReceived() {
				
				@Override
				public void onUserReceived(CyvarenUser user, ParseException e) {
					if (e == null)
					{
						L.d("friendships size = " + friendships.size());
						if (friendships.containsKey(user.getObjectId()) || user.getObjectId().equals(ParseUser.getCurrentUser().getObjectId()))
						{
							user.setFriendshipStatus(FriendshipStatus.FriendshipStatusType.WaitingForApproval);
							L.d("getUserByUsername user with friendship = " +  user.getUsername());
						}
						
						List<ContactWithCyvarenUser> completeList = new ArrayList<ContactWithCyvarenUser>();
						completeList.add(new ContactWithCyvarenUser(null, user));
						
						L.d("completeList size = " + completeList.size());
						mListview.setAdapter(new ContactsAndUsersAdapter(mContext, completeList, false));
						noUserFoundTV.setVisibility(View.GONE);
					}
					else
					{
						e.printStackTrace();
						L.e("No user found. " + e.getMessage());
						noUserFoundTV.setVisibility(View.VISIBLE);
					}
				}
			});
    	}
	

	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	/**
	 * Any change of scroll state hides the keyboard and clears search focus, which triggers the
	 * focus listener.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mSearch.isFocused())
		{
			Utils.hideSoftKeyboard(this);
    		mSearch.clearFocus();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaving uses slide_down as the exit animation and no enter animation.
		overridePendingTransition(0, R.anim.slide_down);
	}

	
}
