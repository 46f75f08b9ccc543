/*
 * Shows the user's inbox as a filterable list that can re-fetch itself every five seconds. Every
 * fetch goes through initInboxList: it asks UserService for inbox rows, keeps those that have a
 * sender, attaches a contact to each, then either builds the InboxAdapter or pushes the new list
 * into the adapter already attached. refreshListRunnable reposts itself on the shared Handler
 * while shouldRefresh is true. startRefreshingData and stopRefreshingData set that flag, and
 * pause, detach and opening a MessagesGridView remove pending posts. Resume, pause and back events
 * are forwarded to a showing grid, and each returns true when this view handled it.
 */
package com.cyvaren.android.mainviews;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.cyvaren.android.Interfaces;
import com.cyvaren.android.CyvarenApp;
import com.cyvaren.android.R;
import com.cyvaren.android.activities.MainActivity;
import com.cyvaren.android.adapters.InboxAdapter;
import com.cyvaren.android.data.UserService;
import com.cyvaren.android.entities.ContactWithCyvarenUser;
import com.cyvaren.android.entities.Enums;
import com.cyvaren.android.entities.CyvarenInboxInfo;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.extendtions.CyvarenRelativeLayout;
import com.cyvaren.android.utils.CleanableEditText;
import com.cyvaren.android.utils.L;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MessageView extends CyvarenRelativeLayout implements Interfaces.IListedInboxItemClicked, AbsListView.OnScrollListener {

    /**
     * Delay in milliseconds between the start of one poll and the next.
     */
    protected static final long REFRESH_RATE = 5000;
    ViewGroup mRoot;
    Interfaces.IonSendMessage mOnSendMessageListener;
    ImageView backArrow;
    private Handler handler;
    ListView mListview;
    public InboxAdapter mAdapter;
    boolean isRefreshing = false;
    SwipeRefreshLayout mSwipeLayout;
    public View mNestedView;
    /**
     * One shared list, cleared and refilled in place on each fetch. The adapter is constructed
     * with this same instance.
     */
    List<CyvarenInboxInfo> mInboxList = new ArrayList<CyvarenInboxInfo>();
    Map<String, Integer> readyCount;
    CleanableEditText mSearch;
    ImageView mSearchIcon;
    /**
     * False while the search box holds text, so polling does not overwrite the filtered adapter
     * contents.
     */
    boolean shouldRefreshList = true;
    /**
     * Starts false, so polling stays off until startRefreshingData sets it.
     */
    boolean shouldRefresh;

    public MessageView(Activity context, ImageView backArrowt) {

        super(context);
        mContext = context;
        this.backArrow = backArrowt;

        mRoot = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.main_messages, this);
        mListview = (ListView) mRoot.findViewById(R.id.main_messages_listview);

        handler=new Handler();
        initSwipe();

        // The constructor's own fetch callback only logs, so this spinner is cleared later by a
        // runnable-driven fetch or by a pull-to-refresh.
        mSwipeLayout.setRefreshing(true);
        initInboxList(new Interfaces.ItaskDone() {
            @Override
            public void onTaskIsDone(boolean succeed) {
                L.d("onTaskIsDone called from onCreate");
            }
        });
        // shouldRefresh is still false here, so this run only takes the stop branch and clears
        // pending posts.
        refreshListRunnable.run();
        // context is the Activity, so this lookup reaches the activity's bottom menu rather than
        // this view.
        context.findViewById(R.id.main_bottom_menu).setVisibility(VISIBLE);

        initFilterSearch();
        checkIfNeedsTutorial();


    }

    public void stopRefreshingData(){
        // Clearing the flag makes any run that still executes take the stop branch instead of
        // reposting.
        shouldRefresh=false;
        handler.removeCallbacks(refreshListRunnable);
        handler.removeCallbacks(refreshListRunnable);
    }
    public void startRefreshingData(){
        shouldRefresh=true;
        // Fetches immediately on the caller's thread and posts the next run five seconds later.
        refreshListRunnable.run();
    }
    private void initInboxList(final Interfaces.ItaskDone listener) {
        isRefreshing = true;
        L.d("initInboxList entered");
        UserService.getInbox((CyvarenUser) ParseUser.getCurrentUser(), new Interfaces.IobjectsReceived() {
            @Override
            public void onObjectsReceived(List<ParseObject> inboxInfo, ParseException e) {
                if (e != null) {
                    L.e("error : " + e.getMessage().toString());
                    listener.onTaskIsDone(false);
                    // listener is told of the failure first, so callers can reset their spinner.
                    // The connectivity prompt appears only while this view is visible, so failures
                    // of background polls stay silent.
                    if (getVisibility() == VISIBLE)
                    CyvarenApp.isConnectedToInternet(mContext,e,true,true,new Interfaces.ItaskDone() {
                        @Override
                        public void onTaskIsDone(boolean succeed) {

                        }
                    });
                } else {
                    // Cleared in place so an adapter holding this list sees the new contents.
                    mInboxList.clear();


                    for (int i = 0; i < inboxInfo.size(); i++) {
                        CyvarenInboxInfo inboxObject = (CyvarenInboxInfo) inboxInfo.get(i);
                        CyvarenUser senderUser = (CyvarenUser) inboxObject.getParseUser("senderUser");
                        // Rows without a sender are dropped. For example, five rows with one
                        // missing senderUser give four list entries.
                        if (senderUser != null) {
                            ContactWithCyvarenUser contactWithCyvarenUser = new ContactWithCyvarenUser(CyvarenApp.getContactByUserFromFriendsArray (senderUser),senderUser);
                            inboxObject.setContactWithUser(contactWithCyvarenUser);
                            mInboxList.add(inboxObject);
                        }
                    }

                    // The adapter is attached only once a fetch returns rows. An empty first
                    // result shows the empty panel and leaves the list without an adapter, so
                    // mAdapter is rebuilt on each fetch until a non-empty one attaches it.
                    if (mListview.getAdapter() == null) {
                        L.d("initInboxList adapter is null");
                        mAdapter = new InboxAdapter(mContext, mInboxList, MessageView.this, readyCount);
                        LinearLayout emptyListLayout = (LinearLayout) findViewById(R.id.empty_messages_layout);
                        L.d("mInboxList.size() = " + mInboxList.size());
                        if (mInboxList.size() < 1) {
                            emptyListLayout.setVisibility(VISIBLE);
                            // Raises the empty panel above its siblings so it draws over the list.
                            mRoot.bringChildToFront(emptyListLayout);

                        } else {
                            emptyListLayout.setVisibility(GONE);
                            mListview.setAdapter(mAdapter);
                            mListview.setOnScrollListener(MessageView.this);
                        }
                    } else {
                        // Skipped while a search is active, so polling keeps the filtered view
                        // intact.
                        if (shouldRefreshList) {
                            ((InboxAdapter) mListview.getAdapter()).setmInboxLists(mInboxList);
                        }
                        L.d("initInboxList adapter is not null size = " + mInboxList.size());
                    }
                    listener.onTaskIsDone(true);
                }
            }
        });


    }


    Runnable refreshListRunnable = new Runnable() {
        @Override
        public void run() {
            L.d("refreshListRunnable called " + shouldRefresh);
            // A null current user, as after logging out, stops polling instead of fetching.
            if(shouldRefresh &&ParseUser.getCurrentUser()!=null) {
                initInboxList(new Interfaces.ItaskDone() {
                    @Override
                    public void onTaskIsDone(boolean succeed) {
                        L.d("onTaskIsDone called from runnable");
                        //Used to inactivate the pullRefresh class after finishing loading the initial inbox list
                        mSwipeLayout.setRefreshing(false);
                        isRefreshing = false;
                    }
                });
                // The next run is posted as soon as this fetch starts, not when it completes.
                handler.postDelayed(refreshListRunnable, REFRESH_RATE);
            }else{
                stopRefreshingData();
            }
        }
    };

     SwipeRefreshLayout.OnRefreshListener swipe;
    private void initSwipe() {
        mSwipeLayout = (SwipeRefreshLayout) mRoot.findViewById(R.id.swipe_container);
        swipe = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                L.d("onTaskIsDone called from onCreate " + isRefreshing);
                //Used for the pullRefresh
                if (!isRefreshing) {
                    mSwipeLayout.setRefreshing(true);
                    isRefreshing = true;
                    initInboxList(new Interfaces.ItaskDone() {
                        @Override
                        public void onTaskIsDone(boolean succeed) {
                            Log.e("task", "done");
                            L.d("onTaskIsDone called from onTaskIsDone " + isRefreshing);
                            ((MainActivity) mContext).setNewMessagesIndication();
                            mSwipeLayout.setRefreshing(false);
                            isRefreshing = false;
                        }
                    });

                } else {
                    mSwipeLayout.setRefreshing(false);
                    isRefreshing = false;
                }

            }

        };


        if (mSwipeLayout != null) {
            mSwipeLayout.setOnRefreshListener(swipe);
            mSwipeLayout.setColorSchemeResources(R.color.pale_blue, R.color.gray_fill, R.color.pale_blue, R.color.gray_fill);

        }
    }


    @Override
    public void onFilterChosen(CyvarenInboxInfo cyvarenInboxInfo, Enums.FilterMessages filterEnum, int newMessagesCount, int readyMessagesCount, int inboxPosition) {
        // The grid receives this view as its callback target and the row's inbox position, and is
        // added on top of the list.
        MessagesGridView messagesGridView = new MessagesGridView(mContext, cyvarenInboxInfo, filterEnum, newMessagesCount, readyMessagesCount, backArrow, this, inboxPosition);
        mRoot.addView(messagesGridView);
        mNestedView = messagesGridView;
        // Polling pauses while the grid is open. The back path restarts it through
        // refreshListRunnable.
        handler.removeCallbacks(refreshListRunnable);
        L.d("cyvarenInboxInfo count new messages = " + cyvarenInboxInfo.getNumber("countNewMessages"));

    }

    /**
     * A single fetch that schedules no further polls. onResume uses it to refresh counts while a
     * grid is open.
     */
    public void downloadNewCounts() {
        initInboxList(new Interfaces.ItaskDone() {
            @Override
            public void onTaskIsDone(boolean succeed) {
                L.d("inbox downloaded");
            }
        });
    }

    private void initFilterSearch() {
        mSearch = (CleanableEditText) mRoot.findViewById(R.id.main_friends_search_et);
        mSearchIcon = (ImageView) mRoot.findViewById(R.id.main_friends_search_icon);


        mSearch.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The icon is hidden while the field is focused or holds text, and shown only when
                // it is unfocused and empty.
                if (hasFocus || mSearch.getText().toString().length() > 0) {
                    mSearchIcon.setVisibility(View.GONE);
                }else if (mSearch.getText().toString().length()<1){
                    mSearchIcon.setVisibility(View.VISIBLE);
                }
            }

        });


        mSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                // Lowercased in the default locale before being passed to the adapter filter.
                String txt = mSearch.getText().toString().toLowerCase(Locale.getDefault());

                // Filters on every edit, lowercased in the default locale. mAdapter exists only
                // after the first successful fetch; until then there is nothing to filter.
                if (mAdapter != null)
                    mAdapter.filter(txt, true);
                // Any non-empty query pauses list replacement; clearing the text resumes it.
                if (txt.length() > 0) {
                    mSearchIcon.setVisibility(View.GONE);
                    shouldRefreshList=false;
                } else {
                    mSearchIcon.setVisibility(View.VISIBLE);
                    shouldRefreshList=true;

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });


    }


    @Override
    public boolean onResume() {
        boolean toReturnValueForMainActivityHandling = false;
        L.e("on resume called from message view");
        // With no nested view nothing happens and false is returned. A nested view that is not a
        // grid restarts the poll instead.
        if (mNestedView != null) {
            if (mNestedView instanceof MessagesGridView) {
                ((MessagesGridView) mNestedView).onResume();
                downloadNewCounts();
                toReturnValueForMainActivityHandling = true;
            }else {

                refreshListRunnable.run();
            }
        }
        return toReturnValueForMainActivityHandling;
    }

    @Override
    public boolean onPause() {
        boolean toReturnValueForMainActivityHandling = false;
        L.e("on pause called from message view");
        // Polling stops on every pause, whether or not a grid is open.
        handler.removeCallbacks(refreshListRunnable);
        if(mNestedView!=null)
        if (mNestedView instanceof MessagesGridView) {
            // Forwarded only when the grid is on screen, and only then does this view report the
            // pause as handled.
            if (mNestedView.isShown()) {
                ((MessagesGridView) mNestedView).onPause();
                toReturnValueForMainActivityHandling = true;
            }
        }
        return toReturnValueForMainActivityHandling;
    }

    @Override
    public boolean onBackPressed() {

        boolean toReturnValueForMainActivityHandling = false;
        L.e("on back called from message view");
        if (mNestedView != null)
            if (mNestedView instanceof MessagesGridView) {

                if (mNestedView.isShown()) {
                    ((MessagesGridView) mNestedView).onBack();
                    // After the grid closes, polling is re-run at once. It continues only if
                    // shouldRefresh is true.
                    refreshListRunnable.run();
                    toReturnValueForMainActivityHandling = true;
                }
            }
        return toReturnValueForMainActivityHandling;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes pending posts so the Handler stops rerunning the fetch after this view leaves
        // the window.
        handler.removeCallbacks(refreshListRunnable);

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // When scrolling comes to rest, the search field loses focus and the soft keyboard is
        // hidden.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        {
            if (mSearch.isFocused())
            {
                mSearch.clearFocus();
                //hide keyboard
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearch.getWindowToken(), 0);


            }
        }
    }

    /**
     * position is the row's adapter position. A counter drops by one and goes
     * blank at zero, so "3" becomes "2" and "1" becomes blank. Blank counters stay as they are,
     * and a null msgType does nothing.
     */
    public void updateRow(int position, String msgType) {


        // Converts the adapter position to a child index among the visible rows. For example,
        // position 12 with first visible position 10 gives child 2.
        View view = mListview.getChildAt(position - mListview.getFirstVisiblePosition());
        if(msgType!=null) {
            if (msgType.equals("new")) {
                TextView messagesNewCounterTV = (TextView) view.findViewById(R.id.item_inbox_message_notification_count_tv);
                if (!messagesNewCounterTV.getText().toString().equals("")) {
                    // The counter text is parsed as an integer, so it must hold digits or be
                    // blank.
                    int newMessagesCount = Integer.parseInt(messagesNewCounterTV.getText().toString());
                    newMessagesCount--;
                    if (newMessagesCount > 0) {
                        messagesNewCounterTV.setText("" + newMessagesCount);
                    } else {
                        messagesNewCounterTV.setText("");

                    }
                }
            } else if (msgType.equals("ready")) {
                TextView messagesReadyCounterTV = (TextView) view.findViewById(R.id.item_inbox_ready_notification_count_tv);
                if (!messagesReadyCounterTV.getText().toString().equals("")) {
                    int readyMessagesCount = Integer.parseInt(messagesReadyCounterTV.getText().toString());
                    readyMessagesCount--;
                    if (readyMessagesCount > 0) {
                        messagesReadyCounterTV.setText("" + readyMessagesCount);
                    } else {
                        messagesReadyCounterTV.setText("");

                    }

                }
            }

            // Forces the visible rows to redraw with the edited counter text.
            mListview.invalidateViews();
            mAdapter.notifyDataSetInvalidated();
        }
    }

    private void checkIfNeedsTutorial() {

        final SharedPreferences preferences= mContext.getSharedPreferences("sharedPrefsTutorials", Context.MODE_PRIVATE);
        // The tutorial shows only when this flag is true; a missing flag reads as false.
        if(preferences.getBoolean("tutorialInbox",false)){
            Handler handler=new Handler();

            // The overlay appears 2000 ms after construction.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    final RelativeLayout tutorialInbox = (RelativeLayout) findViewById(R.id.main_messages_tutorial);
                    tutorialInbox.setVisibility(VISIBLE);
                    tutorialInbox.setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Returning true consumes every touch on the overlay, so rows
                            // underneath receive none while it is shown.
                            return true;
                        }
                    });

                    Button closeTutorialBtn = (Button) tutorialInbox.findViewById(R.id.close_tutorial_btn);

                    final SharedPreferences.Editor editor = preferences.edit();
                    // The flag is cleared as soon as the overlay appears, before the user closes
                    // it, so it shows at most once per setting.
                    editor.putBoolean("tutorialInbox",false);
                    editor.commit();

                    closeTutorialBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tutorialInbox.setVisibility(GONE);
                        }
                    });
                }
            }, 2000);

        }

    }
}
