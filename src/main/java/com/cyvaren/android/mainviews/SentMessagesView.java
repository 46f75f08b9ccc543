/*
 * A sliding panel that lists the user's sent messages in a paged list, with a text filter and
 * pull-to-refresh. The constructor takes over the shared top-bar back button, inflates the layout
 * and wires the swipe and filter controls. The first load waits for the slide-in animation to end,
 * and a new filtered adapter is built on each filter edit. Each adapter's load listener either
 * shows an empty-state panel or retries after a connection error. Scrolling to the last row at
 * rest pages in more items, and going back slides the panel out before notifying the listener and
 * removing it.
 */
package com.cyvaren.android.mainviews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQueryAdapter;
import com.cyvaren.android.Interfaces;
import com.cyvaren.android.CyvarenApp;
import com.cyvaren.android.R;
import com.cyvaren.android.activities.MainActivity;
import com.cyvaren.android.adapters.SentMessagesAdapter;
import com.cyvaren.android.extendtions.CyvarenRelativeLayout;
import com.cyvaren.android.utils.CleanableEditText;
import com.cyvaren.android.utils.Utils;

import java.util.List;
import java.util.Locale;

public class SentMessagesView extends CyvarenRelativeLayout implements AbsListView.OnScrollListener {

	ListView mListView;
	ImageView backArrow;
	MainActivity mActivity;
	Interfaces.ItaskDone backPressedListener;
	ViewGroup mRoot;

	SwipeRefreshLayout mSwipeLayout;
	SwipeRefreshLayout.OnRefreshListener swipe;

	SentMessagesAdapter mAdapter;

	//Filtering search
	CleanableEditText mSearch;
	ImageView mSearchIcon;

	public SentMessagesView(Activity context, ImageView topBarBackBtn, Interfaces.ItaskDone backPressedListener) {
		super(context);
		this.backPressedListener = backPressedListener;
		mActivity = (MainActivity) context;
		backArrow = topBarBackBtn;
		backArrow.setImageResource(R.drawable.left_arrows_no_frame);
		backArrow.setVisibility(View.VISIBLE);

		// Back is handled by the panel's own animated exit, not by the activity.
		backArrow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBack();
			}
		}); 

		LayoutInflater inflater = ( LayoutInflater ) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRoot = (ViewGroup) inflater.inflate(R.layout.main_sent_messages, this);
		mListView = (ListView) mRoot.findViewById(R.id.main_sent_messages_listview);
		initSwipe();
		initFilterSearch();
	}

	private void initFilterSearch() {
		mSearch = (CleanableEditText) mRoot.findViewById(R.id.main_sent_messages_search_et);

		mSearchIcon = (ImageView) mRoot.findViewById(R.id.main_sent_messages_search_icon);
		mSearch.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
		mSearch.setOnFocusChangeListener(new OnFocusChangeListener() {          
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The search hint icon shows only while the field is unfocused and empty; focusing
				// it or holding any text hides the icon.
				if(!hasFocus && mSearch.getText().toString().length() <= 0) {
					mSearchIcon.setVisibility(View.VISIBLE);
				} else {
					mSearchIcon.setVisibility(View.GONE);
				} 
			}
		});

		mSearch.addTextChangedListener(new TextWatcher()    
		{         
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}
			@Override

			public void afterTextChanged(Editable s) 
			{
				// The filter is lowercased with the default locale before it reaches the adapter.
				String text = mSearch.getText().toString().toLowerCase(Locale.getDefault());
				// Before the first load has built an adapter, typing changes only the icon and
				// swipe state.
				if(mAdapter != null)
					setAdapterToListView(text, false);
				if(text.length() > 0){
					mSearchIcon.setVisibility(View.GONE);
					// Pull-to-refresh is off while filter text is present and comes back once the
					// field is cleared.
					mSwipeLayout.setEnabled(false);
				}		
				else {
					mSearchIcon.setVisibility(View.VISIBLE);
					mSwipeLayout.setEnabled(true);
				}
			}
		});

	}

	/**
	 * With refresh set and an adapter already present, the current adapter is only reattached and
	 * no listener is added. Otherwise a new adapter is built for the given filter, paging 20 rows
	 * at a time, and this view becomes the scroll listener.
	 */
	private void setAdapterToListView(String text, boolean refresh) {
		// A reused adapter keeps the load listener added when it was made.
		if(mAdapter != null && refresh){
			mListView.setAdapter(mAdapter);
			return;
		}
		else{
			mAdapter = new SentMessagesAdapter(mActivity, text);
			mAdapter.setObjectsPerPage(20);
			mListView.setAdapter(mAdapter);
			mListView.setOnScrollListener(SentMessagesView.this);
		}

		mAdapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<ParseObject>() {
			@Override
			public void onLoaded(List<ParseObject> objects, final Exception e) {
				// Errors are handled only while the device reports a network connection; the retry
				// reattaches the existing adapter. With no connection, the empty-state check below
				// runs instead.
				if (e != null && CyvarenApp.isNetworkConnected(mActivity)) {
					e.printStackTrace();
					CyvarenApp.isConnectedToInternet(mActivity,(ParseException)e,true,false, new Interfaces.ItaskDone() {

						@Override
						public void onTaskIsDone(boolean success) {
							setAdapterToListView("", true);
						}
					});

				}
				else{
					LinearLayout emptyLayout = (LinearLayout) findViewById(R.id.empty_activity_layout);
					// Zero rows fills the shared empty-state views with the sent-messages icon and
					// texts; any rows hide that panel again.
					if(mAdapter.getCount() == 0){
						ImageView emptyActivityImg;
						TextView emptyActivityTitle, emptyActivitySubtitle;

						String sentMessagesTitle = getResources().getString(R.string.sent_messages_title);
						String sentMessagesSubtitle = getResources().getString(R.string.sent_messages_subtitle);
						emptyActivityImg = (ImageView) findViewById(R.id.empty_activity_img);
						emptyActivityTitle = (TextView) findViewById(R.id.empty_activity_title);
						emptyActivitySubtitle = (TextView) findViewById(R.id.empty_activity_subtitle);
						emptyActivityImg.setImageResource(R.drawable.empty_message_icon);
						emptyActivityTitle.setText(sentMessagesTitle);
						emptyActivitySubtitle.setText(sentMessagesSubtitle);
						emptyLayout.setVisibility(View.VISIBLE);
					}
					else if(emptyLayout.getVisibility() != View.GONE)
						emptyLayout.setVisibility(View.GONE);					
				}
			}

			@Override
			public void onLoading() {
			}
		});
	}

	private void initSwipe() {
		mSwipeLayout = (SwipeRefreshLayout) mRoot.findViewById(R.id.main_sent_messages_swipe_container);
		// The spinner starts on and is cleared by getData after the slide-in finishes.
		mSwipeLayout.setRefreshing(true);
		swipe = new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getData();
			}
		};
		if(mSwipeLayout != null)
		{
			mSwipeLayout.setOnRefreshListener(swipe);
			mSwipeLayout.setColorSchemeResources(R.color.pale_blue, R.color.gray_fill, R.color.pale_blue, R.color.gray_fill);
		}
	}

	public void getData() {
		setAdapterToListView("", true);	
		// The spinner is stopped right after the adapter is set, without waiting for the query to
		// finish.
		mSwipeLayout.setRefreshing(false);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Animation mAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.slide_from_right);
		mAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Data is first requested only once the slide-in has ended.
				getData();
			}
		});
		startAnimation(mAnimation);	
	}

	public boolean onBack(){
		// Hides the back arrow, resets its image and shows the bottom menu again, undoing what the
		// constructor changed.
		backArrow.setVisibility(View.INVISIBLE);
		backArrow.setImageResource(R.drawable.left_arrows_blue);
		mActivity.bottomMenu.setVisibility(View.VISIBLE) ;
		Animation mAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.slide_to_right);
		mAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Only after the slide-out ends is the listener told, the keyboard hidden and the
				// panel detached.
				backPressedListener.onTaskIsDone(true);
				Utils.hideSoftKeyboard(mActivity);
				removeCurrentViewFromParent(mRoot);		
				MainActivity.setNewFriendsCount();
			}
		});
		startAnimation(mAnimation);		
		return true;
	}

	@Override
	public boolean onBackPressed() {
		onBack();
		// Always consumes the back press.
		return true;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// Pages in more rows when the last row is visible at rest. For example, with 20 rows
			// loaded and position 19 visible, loadNextPage runs.
			if(mListView.getLastVisiblePosition() == mAdapter.getCount() - 1) {
				mAdapter.loadNextPage();				
			}
		} 
		// Any idle scroll also drops focus from the search field and hides the soft keyboard.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mSearch.isFocused()) {
			mSearch.clearFocus();			
			InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearch.getWindowToken(), 0);
		}
	}
}
