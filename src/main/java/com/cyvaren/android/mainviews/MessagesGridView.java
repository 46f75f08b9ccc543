/*
 * Shows the messages one sender sent to the current user in a paged, pull-to-refresh grid, with
 * filters for all, new and ready messages and two badge counters. The constructor inflates the
 * layout, hides the host activity's bottom menu and action-bar icons, wires the views, loads both
 * profile pictures and starts refreshGrid. refreshGrid polls the server for the badge counts every
 * REFRESH_RATE ms until onPause or onBack removes it. Once the slide-in animation ends, the grid
 * loads through setGridByFilters. That method resets the adapter and paging and sets msgsType
 * before it calls initDataMsgsAllAndNew or initDataMsgsReady. Scrolling to the last item raises
 * page and appends the next page to the same adapter.
 */
package com.cyvaren.android.mainviews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.cyvaren.android.Interfaces.IgridCountChanged;
import com.cyvaren.android.Interfaces.IobjectsReceived;
import com.cyvaren.android.Interfaces.IonDateReceived;
import com.cyvaren.android.Interfaces.IonInboxCountReceived;
import com.cyvaren.android.Interfaces.IonListItemClicked;
import com.cyvaren.android.Interfaces.IonSendMessage;
import com.cyvaren.android.Interfaces.ItaskDone;
import com.cyvaren.android.R;
import com.cyvaren.android.activities.MainActivity;
import com.cyvaren.android.activities.UnmaskingActivity;
import com.cyvaren.android.adapters.MessagesGridAdapter;
import com.cyvaren.android.data.UserService;
import com.cyvaren.android.data.parseService;
import com.cyvaren.android.entities.ContactBase;
import com.cyvaren.android.entities.Enums.FilterMessages;
import com.cyvaren.android.entities.CyvarenInboxInfo;
import com.cyvaren.android.entities.CyvarenMessageUser;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.extendtions.CyvarenRelativeLayout;
import com.cyvaren.android.subclassesenums.MaskTriggerType;
import com.cyvaren.android.utils.L;
import com.squareup.picasso.Picasso;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MessagesGridView extends CyvarenRelativeLayout implements View.OnClickListener,
		AbsListView.OnScrollListener {

    /**
     * Filter keys kept in msgsType and passed to the adapter and the message query; every branch
     * compares msgsType against these with equals.
     */
    public static final String MSG_ALL = "all";
    public static final String MSG_NEW = "new";
    public static final String MSG_READY = "ready";

    ViewGroup mRoot;
	GridView mGridView;
	int firstItemScrollY = 0;
	int firstVisibleItem = 0;
	ImageButton messagesAllBtn;
	RelativeLayout messagesNew;
	TextView messagesNewCounterTV;
	ImageView  messagesNewImg;
	RelativeLayout  messagesReady;
	ImageView messagesReadyImg;
    TextView  messagesReadyCounterTV;
    ImageView backArrow;
    MessageView messageView;

	/**
	 * Page index requested by the next load; setGridByFilters and a swipe refresh set it back to
	 * 0, and onScrollStateChanged raises it by one when the last cell becomes visible.
	 */
	int page = 0;
	boolean downloadNextPage = true;

	List<CyvarenInboxInfo> mInboxList = new ArrayList<>();

	String msgsType;
	int newMessagesCount;
    int readyMessagesCount;
    /**
     * Grid position of the last tapped cell, written by the adapter's click callback;
     * updateViewClicked uses it to replace that cell after returning from UnmaskingActivity.
     */
    int positionClicked;
	CyvarenUser mSender;
	CyvarenInboxInfo cyvarenInboxInfo;

	SwipeRefreshLayout mSwipeLayout;

    ImageView senderProfileImage;
    ImageView profileImage;

    /**
     * Index of this sender's row in messageView, passed to updateRow so the inbox list matches the
     * decremented badge.
     */
    int inboxPosition;
    MessagesGridAdapter mAdapter;

	/**
	 * Delay in milliseconds between two count polls by refreshGrid.
	 */
	private static final int REFRESH_RATE = 5000;
	Handler handler;

    IonSendMessage mOnSendMessageListener;

	public MessagesGridView(final Context context, CyvarenInboxInfo cyvarenInboxInfo,
                            FilterMessages filterEnum, int newMessagesCount, int readyMessagesCount, ImageView backArrow, MessageView messageView, int inboxPosition) {
		super(context);
		mContext = context;
        this.backArrow = backArrow;
        this.newMessagesCount = newMessagesCount;
        this.readyMessagesCount = readyMessagesCount;
        this.messageView = messageView;
        this.inboxPosition = inboxPosition;

		// Same user that every loader reads again from cyvarenInboxInfo; kept here for the
		// periodic count poll.
		mSender = cyvarenInboxInfo.getContactWithUser().getUser();
		// Must exist before refreshGrid.run() below, because the runnable reposts itself on this
		// handler.
		handler = new Handler();

		this.cyvarenInboxInfo = cyvarenInboxInfo;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// With a non-null root, the layout is attached to this view and the root is returned, so
		// mRoot is this view itself.
		mRoot = (ViewGroup) inflater.inflate(R.layout.messages_grid, this);
        ((Activity)context).findViewById(R.id.main_bottom_menu).setVisibility(GONE);
        ((Activity)context).findViewById(R.id.action_bar_app_icon).setVisibility(INVISIBLE);
        ((Activity)context).findViewById(R.id.action_bar_right_img).setVisibility(INVISIBLE);
		findViews();
		setProfiles();
		// Runs one count poll immediately; the runnable then schedules its own repeats.
		refreshGrid.run();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		final Animation animation = AnimationUtils.loadAnimation(mContext,
				R.anim.slide_from_right);

		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The swipe layout has to be looked up first, because the loaders call
				// setRefreshing on it and would fail on a null field.
				initSwipe();
				mSwipeLayout.setRefreshing(true);
				initDataMsgsAllAndNew(0, new ItaskDone() {
					
					@Override
					public void onTaskIsDone(boolean succeed) {
						mSwipeLayout.setRefreshing(false);
					}
				});
				// Sets msgsType to MSG_ALL, clears any adapter and starts the load that actually
				// fills the grid for the default filter.
				setGridByFilters(FilterMessages.ALL);
			}
		});

		this.startAnimation(animation);
	}

	@Override
	public boolean onResume() {
		L.e("on resume called MessagesGridView");
        // Applies what happened in UnmaskingActivity to the tapped cell before polling resumes.
        updateViewClicked();
		// Polling restarts after one full interval, not at once.
		handler.postDelayed(refreshGrid, REFRESH_RATE);
		return true;
	}

    private void updateViewClicked() {
        try {
            // Static message left by UnmaskingActivity; if none was set, or the grid has no
            // adapter yet, the exception lands in the catch below and resume carries on.
            CyvarenMessageUser cyvarenMessageUser = UnmaskingActivity.cyvarenMessageUser;
            boolean isDeleted = cyvarenMessageUser.getBoolean("isDeleted");
            ((MessagesGridAdapter)mGridView.getAdapter()).updateCyvarenMessageUserInArray(cyvarenMessageUser, positionClicked);
            L.d("onObjectReceived gridview = " + positionClicked);
            // Under the new or ready filter, a message that was opened no longer belongs there,
            // and a deleted one never does, so the cell is dropped; under "all" it only gets
            // refreshed.
            if(msgsType.equals(MessagesGridView.MSG_NEW) || msgsType.equals(MessagesGridView.MSG_READY)
                    || isDeleted )
                ((MessagesGridAdapter)mGridView.getAdapter()).removeItemFromList(cyvarenMessageUser);
            mGridView.invalidateViews();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	public boolean onPause() {
		// Stops the count poll while the screen is paused; onResume schedules it again.
		handler.removeCallbacks(refreshGrid);
		L.e("on pause called MessagesGridView");
		return true;
	}

	private void initSwipe() {
		mSwipeLayout = (SwipeRefreshLayout) mRoot
				.findViewById(R.id.message_grid_swipe_container);

		SwipeRefreshLayout.OnRefreshListener swipe = new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
                // Dropping the adapter and resetting page makes the next result build a fresh
                // adapter instead of appending to the old list.
                mAdapter = null;
                page = 0;
                // Ready messages use their own query and filtering, so the refresh picks the
                // loader that matches the current filter.
                if(msgsType.equals(MessagesGridView.MSG_READY)) {
                    initDataMsgsReady(0, new ItaskDone() {

                        @Override
                        public void onTaskIsDone(boolean succeed) {
                            mSwipeLayout.setRefreshing(false);
                        }
                    });
                } else {
                    initDataMsgsAllAndNew(0, new ItaskDone() {

                        @Override
                        public void onTaskIsDone(boolean succeed) {
                            mSwipeLayout.setRefreshing(false);
                        }
                    });
                }
			}
		};

		// Listener and colours are only applied when the layout actually contains the swipe
		// container.
		if (mSwipeLayout != null) {
			mSwipeLayout.setOnRefreshListener(swipe);
			mSwipeLayout.setColorSchemeResources(R.color.pale_blue,
					R.color.gray_fill, R.color.pale_blue, R.color.gray_fill);
		}
	}

	/**
	 * Polls the counters and reposts itself, so it repeats every REFRESH_RATE ms until
	 * removeCallbacks is called with it.
	 */
	Runnable refreshGrid = new Runnable() {

		@Override
		public void run() {
			L.d("refreshGrid called");
			downloadCounts(mSender);
            handler.postDelayed(refreshGrid, REFRESH_RATE);
		}
	};

	/**
	 * Does nothing while no Parse user is logged in. Slot 0 of the count list holds new messages
	 * and slot 1 holds ready messages.
	 */
	private void downloadCounts(CyvarenUser sender) {
        if(ParseUser.getCurrentUser() != null) {
			parseService.getInboxCount(getContext(), sender,
					new IonInboxCountReceived() {

						@Override
						public void onInboxCountReceived(List<Integer> count,
								ParseException e) {
							L.d("getInboxCount called");
							// A positive count shows the number and enables the filter. Zero
							// blanks the badge and disables it. If the grid is showing that very
							// filter, the grid falls back to "all". Example: counts [3, 0] while
							// on READY show "3" for new, blank the ready badge and switch the grid
							// to "all".
							if (count.get(0) > 0) {
								messagesNewCounterTV.setText(""
										+ String.valueOf(count.get(0)));
								messagesNew
										.setClickable(true);
							} else {
								messagesNewCounterTV.setText("");
								messagesNew
										.setClickable(false);
                                // msgsType is still null for polls that arrive before any filter
                                // has been applied, so it is checked first.
                                if (msgsType != null && msgsType.equals(MSG_NEW))
                                    setGridByFilters(FilterMessages.ALL);
							}
							if (count.get(1) > 0) {
								messagesReadyCounterTV.setText(""
										+ String.valueOf(count.get(1)));
								messagesReady
										.setClickable(true);
							} else {
								messagesReadyCounterTV.setText("");
								messagesReady
										.setClickable(false);
                                if (msgsType != null && msgsType.equals(MSG_READY))
                                    setGridByFilters(FilterMessages.ALL);
							}
						}
					});
		}
	}
	
	/**
	 * Draws the badges from the local counters instead of the server. A count of zero or less
	 * blanks the badge and disables its filter.
	 */
	private void insertMsgsCount() {
		if (newMessagesCount > 0) {
            messagesNewCounterTV.setText("" + newMessagesCount);
            messagesNew
					.setClickable(true);
		} else {
			messagesNewCounterTV.setText("");
			messagesNew
					.setClickable(false);
		}

		if (readyMessagesCount > 0) {
            messagesReadyCounterTV.setText("" + readyMessagesCount);
            messagesReady
					.setClickable(true);
		} else {
			messagesReadyCounterTV.setText("");
			messagesReady
					.setClickable(false);
		}
	}

	/**
	 * Fetches the server time first, then the page of all or new messages for msgsType. The query
	 * uses the field page, while skip only decides whether a non-first result is appended.
	 */
	private void initDataMsgsAllAndNew(final int skip, final ItaskDone listener) {
        final CyvarenUser sender = cyvarenInboxInfo.getContactWithUser().getUser();
        if(page == 0)
		    mSwipeLayout.setRefreshing(true);
        L.d("page num = " + skip);
		parseService.getServerTime(mContext, new IonDateReceived() {
			@Override
			public void onDateReceived(final Calendar date, ParseException e) {
                // The server time is handed to the adapter as its reference date.
                UserService.getMessagesBySender(MessagesGridView.this.page, sender, MessagesGridView.this.msgsType, new IobjectsReceived() {
                    @Override
                    public void onObjectsReceived(List<ParseObject> objects, ParseException e) {
                        if (objects != null) {
                            List<CyvarenMessageUser> messageList = new ArrayList<CyvarenMessageUser>();
                            for (int i = 0; i < objects.size(); i++)
                                messageList.add((CyvarenMessageUser) objects.get(i));
                            // A first page, or no adapter at all, builds a new adapter unless the
                            // filter is READY. Later pages with a non-zero skip are appended.
                            // Example: after two scroll loads, page and skip are both 2 and the
                            // adapter exists, so the rows are added to the end.
                            if ((mAdapter == null || MessagesGridView.this.page == 0) && !MessagesGridView.this.msgsType.equals(MSG_READY)) {
                                mAdapter = new MessagesGridAdapter(messageList, mContext, date, cyvarenInboxInfo, msgsType,
                                        new IonListItemClicked() {
                                            @Override
                                            public void onListItemClicked(int position) {
                                                // Only stores the position; the cell is updated
                                                // later, in updateViewClicked on resume.
                                                positionClicked = position;
                                            }
                                        }, new IgridCountChanged() {
                                    @Override
                                    public void onGridCountChanged(String msgType) {
                                        L.d("msgType = " + msgType);
                                        // The periodic poll is stopped here so it cannot overwrite
                                        // the locally decremented badge.
                                        handler.removeCallbacks(refreshGrid);
                                        if (msgType != null) {
                                            if (msgType.equals(MSG_NEW)) {
                                                // The new count is the badge text minus one, for
                                                // example "4" becomes 3. A blank badge means zero,
                                                // so nothing is decremented.
                                                if (!messagesNewCounterTV.getText().toString().equals("")) {
                                                    newMessagesCount = Integer.parseInt(messagesNewCounterTV.getText().toString()) - 1;
                                                    insertMsgsCount();
                                                    messageView.updateRow(inboxPosition, msgType);
                                                }
                                            } else if (msgType.equals(MSG_READY)) {
                                                if (!messagesReadyCounterTV.getText().toString().equals("")) {
                                                    readyMessagesCount = Integer.parseInt(messagesReadyCounterTV.getText().toString()) - 1;
                                                    insertMsgsCount();
                                                    messageView.updateRow(inboxPosition, msgType);
                                                }
                                            }
                                        }
                                        // Whatever badge changed, messageView fetches fresh counts
                                        // afterwards.
                                        messageView.downloadNewCounts();
                                        L.d("onGridCountChanged called from Messages all/new");
                                    }
                                });
                                mGridView.setAdapter(mAdapter);
                            } else {
                                if (mAdapter != null && skip != 0) {
                                    ((MessagesGridAdapter) mGridView.getAdapter()).addTomMessageList(messageList);
                                }
                            }
                            // Restores the scroll position saved when scrolling last stopped, so
                            // appending or rebuilding does not jump the grid back to the top.
                            if (firstVisibleItem != 0) {
                                mGridView.setSelection(firstVisibleItem);
                            }
                            // The completion callback only fires when the query returned a list;
                            // the spinner below stops in either case.
                            listener.onTaskIsDone(true);
                        }
                        if (e != null)
                            L.e("error : " + e.getMessage().toString());
                        mSwipeLayout.setRefreshing(false);
                    }}
                );
            }
        });
	}

	/**
	 * Loads ready-to-reveal entries from skip onward, using the server time as the reference. Each
	 * returned row points to its message through "messageUser", and the kept messages fill or
	 * extend the grid.
	 */
	private void initDataMsgsReady(final int skip, final ItaskDone listener) {
        if(skip == 0)
		    mSwipeLayout.setRefreshing(true);
		final CyvarenUser sender = cyvarenInboxInfo.getContactWithUser().getUser();
		parseService.getServerTime(mContext, new IonDateReceived() {

					@Override
					public void onDateReceived(final Calendar date, ParseException e) {
                        L.d("date = " + date.getTime().getTime());
                        // Here skip is sent to the query itself, unlike initDataMsgsAllAndNew,
                        // which pages by the field page.
                        UserService.getMessagesReadyBySender(sender, date.getTimeInMillis(), skip, new IobjectsReceived() {
                            @Override
                            public void onObjectsReceived(List<ParseObject> objects, ParseException e) {
                                // An empty or missing result leaves the grid untouched and does
                                // not call the listener.
                                if(objects != null && objects.size() > 0) {
                                    List<CyvarenMessageUser> messageList = new ArrayList<CyvarenMessageUser>();
                                    for (int i = 0; i < objects.size(); i++) {
                                        // Later rows are only considered when their message
                                        // differs from the last one added, so repeated rows for
                                        // one message add it once. A row is kept when its like
                                        // target has been reached or when it carries a reveal
                                        // timestamp.
                                        if(i > 0 && messageList.size() > 0) {
                                            CyvarenMessageUser currentMsgWaitingForReveal = (CyvarenMessageUser) objects.get(i).getParseObject("messageUser");
                                            CyvarenMessageUser lastMsgWaitingForRevealAdded = messageList.get(messageList.size() - 1);
                                            if(!currentMsgWaitingForReveal.getObjectId().equals(lastMsgWaitingForRevealAdded.getObjectId())) {
                                                ParseObject msgWaitingForReveal = objects.get(i);
                                                if(msgWaitingForReveal.has("targetNumOfLikes")) {
                                                    int targetNumOfLikes = msgWaitingForReveal.getInt("targetNumOfLikes");
                                                    int likesCount = msgWaitingForReveal.getParseObject("messageUser").getParseObject("message").getInt("likesCount");
                                                    L.d("targetNumOfLikes = " + targetNumOfLikes + ", likesCount = " + likesCount);
                                                    // Example: a target of 5 with 7 likes passes, while
                                                    // a target of 8 with 7 likes is left out.
                                                    if(targetNumOfLikes <= likesCount)
                                                        messageList.add((CyvarenMessageUser) objects.get(i).getParseObject("messageUser"));
                                                } else if(msgWaitingForReveal.has("maskRevealingTimestamp")){
                                                    messageList.add((CyvarenMessageUser) objects.get(i).getParseObject("messageUser"));
                                                }

                                            }
                                        } else {
                                            // The first row, and any row met while the list is
                                            // still empty, is judged by its trigger type: a
                                            // time-out trigger is always kept, and a like trigger
                                            // only when the like count has reached the target.
                                            MaskTriggerType cyvarenTrigger = (MaskTriggerType) objects.get(i).getParseObject("maskTrigger").getParseObject("triggerType");
                                            if(cyvarenTrigger.getObjectId().equals(MaskTriggerType.MaskTriggerTypeEnum.timeOutInSec.getId())) {
                                                L.d("first item timeout");
                                                messageList.add((CyvarenMessageUser) objects.get(i).getParseObject("messageUser"));
                                            } else if(cyvarenTrigger.getObjectId().equals(MaskTriggerType.MaskTriggerTypeEnum.numberOfLikes.getId())) {
                                                ParseObject msgWaitingForReveal = objects.get(i);
                                                L.d("first item likes");
                                                int targetNumOfLikes = msgWaitingForReveal.getInt("targetNumOfLikes");
                                                int likesCount = msgWaitingForReveal.getParseObject("messageUser").getParseObject("message").getInt("likesCount");
                                                if(targetNumOfLikes <= likesCount) {
                                                    L.d("first item likes added");
                                                    messageList.add((CyvarenMessageUser) objects.get(i).getParseObject("messageUser"));
                                                }
                                            }
                                        }
                                    }
                                    L.d("ready messages count = "+messageList.size());
                                    // Unlike the all/new loader, an existing adapter is never
                                    // rebuilt here, so a fresh list needs mAdapter to be cleared
                                    // beforehand, as setGridByFilters and the swipe refresh do.
                                    if(mAdapter == null){
                                        mAdapter = new MessagesGridAdapter(
                                                messageList, mContext, date, cyvarenInboxInfo, msgsType, new IonListItemClicked() {
                                            @Override
                                            public void onListItemClicked(int position) {
                                                positionClicked = position;
                                            }
                                        }, new IgridCountChanged() {
                                            @Override
                                            public void onGridCountChanged(String msgType) {
                                            L.d("msgType = "+msgType);
                                            if (msgType != null) {
                                                if (msgType.equals(MSG_READY)) {
                                                     if (!messagesReadyCounterTV.getText().toString().equals("")) {
                                                        // Polling is only stopped when the ready badge
                                                        // actually gets decremented.
                                                        handler.removeCallbacks(refreshGrid);
                                                        readyMessagesCount = Integer.parseInt(messagesReadyCounterTV.getText().toString()) - 1;
                                                        insertMsgsCount();
                                                        messageView.updateRow(inboxPosition, msgType);
                                                     }
                                                }
                                            }
                                            messageView.downloadNewCounts();
                                            L.d("onGridCountChanged called from MessagesReady");
                                            }
                                        });
                                        mGridView.setAdapter(mAdapter);
                                    } else if(skip != 0) {
                                        ((MessagesGridAdapter) mGridView.getAdapter()).addTomMessageList(messageList);
                                     }
                                    L.d("ready messages madapter count = "+mAdapter.getCount());
                                    // If filtering leaves no ready message at all, the view
                                    // switches back to "all", which also resets the adapter and
                                    // paging.
                                    if (mAdapter.getCount() <= 0)
                                        setGridByFilters(FilterMessages.ALL);
                                    if (firstVisibleItem > 0) {
                                        mGridView.setSelection(firstVisibleItem);
                                    }
                                    listener.onTaskIsDone(true);
                           }
                           if (e != null)
                           L.e("error : " + e.getMessage().toString());
                           mSwipeLayout.setRefreshing(false);
                           }}
                           );
			}
		});
	}

	/**
	 * Must be used for every filter change. It clears the adapter, the saved scroll position and
	 * page before loading, because both loaders build a new adapter only when none is kept. It
	 * also sets msgsType, which the loaders and the scroll handler read.
	 */
	private void setGridByFilters(FilterMessages filterEnum) {
        mGridView.setAdapter(null);
        mAdapter = null;
        firstVisibleItem = 0;
        page = 0;
		// Each branch sets the three filter icons and the ready counter colour so that only the
		// chosen filter looks active.
		if(filterEnum.equals(FilterMessages.ALL)) {
            messagesAllBtn.setImageResource(R.drawable.grid_icon );
            messagesNewImg.setImageResource(R.drawable.gray_circle );
            messagesReadyImg.setImageResource(R.drawable.ready_message_off );
            messagesReadyCounterTV.setTextColor(mContext.getResources().getColor(R.color.grid_gray));
            msgsType = MSG_ALL;
			initDataMsgsAllAndNew(0, new ItaskDone() {

				@Override
				public void onTaskIsDone(boolean succeed) {
					mSwipeLayout.setRefreshing(false);
					downloadCounts(mSender);
				}
			});
		} else if(filterEnum.equals(FilterMessages.NEW)) {
            messagesAllBtn.setImageResource(R.drawable.grid_icon_off );
            messagesNewImg.setImageResource(R.drawable.blue_circle );
            messagesReadyImg.setImageResource(R.drawable.ready_message_off );
            messagesReadyCounterTV.setTextColor(mContext.getResources().getColor(R.color.grid_gray));
            msgsType = MSG_NEW;
			initDataMsgsAllAndNew(0, new ItaskDone() {
				
				@Override
				public void onTaskIsDone(boolean succeed) {
					mSwipeLayout.setRefreshing(false);
					downloadCounts(mSender);
				}
			});
		} else if(filterEnum.equals(FilterMessages.READY)) {
            messagesAllBtn.setImageResource(R.drawable.grid_icon_off );
            messagesNewImg.setImageResource(R.drawable.gray_circle );
			messagesReadyImg.setImageResource(R.drawable.ready_message);
            messagesReadyCounterTV.setTextColor(mContext.getResources().getColor(R.color.inbox_icons_blue));
            msgsType = MSG_READY;
			// page was reset to 0 above, so the ready query starts from the first entry.
			initDataMsgsReady(page, new ItaskDone() {
				
				@Override
				public void onTaskIsDone(boolean succeed) {
					// Re-enables the ready filter that onClick disabled while this load was
					// running.
					messagesReady.setClickable(true);
					mSwipeLayout.setRefreshing(false);
					downloadCounts(mSender);
				}
			});
		}
	}
	
	/**
	 * Picks the picture source in order: a remote URL longer than one character through Picasso,
	 * then a local content URI, then the default silhouette. A URI that cannot be read shows the
	 * signup placeholder.
	 */
	private void setProfileImg(ImageView iv, String imageUrl, Uri imageUri) {
		if(imageUrl != null && imageUrl.length() > 1) {
			Picasso.with(mContext)
			.load(imageUrl)
			.into(iv);
		} else if(imageUri != null) {
			try {
				Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(
						mContext.getContentResolver(), imageUri);
				iv.setImageBitmap(imageBitmap);
			} catch (FileNotFoundException e) {
				iv.setImageResource(R.drawable.ic_signup_profile_pic);
				e.printStackTrace();
			} catch (IOException e) {
				iv.setImageResource(R.drawable.ic_signup_profile_pic);
				e.printStackTrace();
			}
		} else {
			iv.setImageResource(R.drawable.silhouette_profile_pic);
		}
		
	}

	public boolean onBack() {
		// Stops polling before the view goes away, so no callback touches the detached views.
		handler.removeCallbacks(refreshGrid);
        // The back arrow belongs to the host activity; it is hidden and given back its blue icon,
        // undoing the change made in findViews.
        backArrow.setVisibility(INVISIBLE);
        backArrow.setImageResource(R.drawable.left_arrows_blue);
        ((MainActivity)mContext).bottomMenu.setVisibility(VISIBLE);
        ((MainActivity)mContext).findViewById(R.id.action_bar_app_icon).setVisibility(VISIBLE);
        ((MainActivity)mContext).findViewById(R.id.action_bar_right_img).setVisibility(VISIBLE);

        final Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_to_right);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view is only removed once the slide-out animation has finished, so the
                // animation stays visible.
                removeCurrentViewFromParent(mRoot);
                MainActivity.setNewFriendsCount();
            }
        });

        this.startAnimation(animation);
		L.e("on back called from grid view");
		return true;
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		switch (id) {
        case R.id.item_inbox_messages_all:
			setGridByFilters(FilterMessages.ALL);
			break;
		case R.id.item_inbox_messages_new:
			setGridByFilters(FilterMessages.NEW);
			break;
		case R.id.item_inbox_messages_ready:
			// The ready filter stays unclickable until its load's completion callback makes it
			// clickable again.
			messagesReady.setClickable(false);
			setGridByFilters(FilterMessages.READY);
			break;
		case R.id.back_arrow:
			onBack();
			break;
		default:
			break;
		}

	}
	
	/**
	 * True only when the whole string parses as an int. Example: "12" gives true, while "1.5", ""
	 * and "9999999999" (beyond int range) give false.
	 */
	public static boolean isNumeric(String str) {
		try {
			Integer.parseInt(str);
		} catch(NumberFormatException nfe) {
			return false;
		}
		return true;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The first visible position is saved whenever scrolling stops; the loaders pass it back
        // to setSelection after their results arrive.
        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            firstVisibleItem = mGridView.getFirstVisiblePosition();
        }
		// load the next page once the last item is visible
		if (scrollState == SCROLL_STATE_IDLE && mAdapter != null
				&& mGridView.getLastVisiblePosition() == mAdapter.getCount() - 1) {
				// page is raised before the load, and each loader reads it, so every time the last
				// cell is reached the following page is requested.
				page++;
                L.d("page num 1 = " + page);
			if (msgsType.equals(MSG_ALL)) {
				initDataMsgsAllAndNew(page, new ItaskDone() {
					
					@Override
					public void onTaskIsDone(boolean succeed) {
						mSwipeLayout.setRefreshing(false);
						downloadNextPage = true;
					}
				});
			} else if (msgsType.equals(MSG_NEW)) {
				initDataMsgsAllAndNew(page, new ItaskDone() {
					
					@Override
					public void onTaskIsDone(boolean succeed) {
						mSwipeLayout.setRefreshing(false);
						downloadNextPage = true;
					}
				});
			} else if (msgsType.equals(MSG_READY)) {
				initDataMsgsReady(page, new ItaskDone() {
					
					@Override
					public void onTaskIsDone(boolean succeed) {
                        L.d("page num 2 = " + page);
						downloadNextPage = true;
					}
				});
			}
		}
	}
	
	/**
	 * Looks up the filter controls and routes their clicks, and those of the activity's back
	 * arrow, to onClick. The grid's scroll events go to this view so it can page.
	 */
	private void findViews() {
		mGridView = (GridView) mRoot.findViewById(R.id.messages_grid_listview);
		mGridView.setOnScrollListener(this);

		messagesAllBtn = (ImageButton) mRoot
				.findViewById(R.id.item_inbox_messages_all);

		messagesNew = (RelativeLayout) mRoot
				.findViewById(R.id.item_inbox_messages_new);

		messagesReady = (RelativeLayout) mRoot
				.findViewById(R.id.item_inbox_messages_ready);
		
		messagesNewImg = (ImageView) mRoot.findViewById(R.id.item_inbox_message_new_bg);
		messagesNewCounterTV = (TextView) findViewById
                (R.id.item_grid_message_notification_count);

		messagesReadyImg = (ImageView) mRoot
				.findViewById(R.id.item_inbox_message_ready_bg);
		messagesReadyCounterTV = (TextView) mRoot.findViewById(R.id.item_inbox_message_ready_counter);

        // Changes the shared back arrow's icon and makes it visible for this screen; onBack
        // restores it.
        backArrow.setImageResource(R.drawable.left_arrows_no_frame);
        backArrow.setVisibility(View.VISIBLE);
        backArrow.setOnClickListener(this);

		messagesAllBtn.setOnClickListener(this);
		messagesNew.setOnClickListener(this);
		messagesReady.setOnClickListener(this);
	}

    /**
     * Fills the header with the sender's name, username and picture, and the current user's
     * picture. For the sender, the profile URL comes first and the address-book contact's image
     * URI second; the current user only has the URL.
     */
    private void setProfiles() {
        senderProfileImage = (ImageView) findViewById(R.id.messages_grid_sender_iv);
        profileImage = (ImageView) findViewById(R.id.messages_grid_receiver_iv);
        ContactBase contact = cyvarenInboxInfo.getContactWithUser().getContact();
        CyvarenUser sender = cyvarenInboxInfo.getContactWithUser().getUser();
        Uri imageUri = null;
        if (contact != null)
            imageUri = contact.getImageUri();

        TextView mainName = (TextView) mRoot.findViewById(R.id.messages_grid_name);
        TextView secondName = (TextView) mRoot.findViewById(R.id.messages_grid_username);

        mainName.setText(cyvarenInboxInfo.getContactWithUser().getFullName(false));
        secondName.setText(sender.getUsername());
        setProfileImg(senderProfileImage, sender.getProfilePicUrl(), imageUri);

        CyvarenUser currentUser = (CyvarenUser) CyvarenUser.getCurrentUser();
        setProfileImg(profileImage, currentUser.getProfilePicUrl(), null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        ((MainActivity)mContext).setNewMessagesIndication();
    }
}
