/*
 * Shows a paged, pull-to-refresh list of activity items inside a custom relative layout. The
 * constructor inflates the layout, wires the swipe listener and calls getData, which builds the
 * ActivityAdapter on first use and reattaches it on later calls. The adapter's load callback
 * clears the isRefreshing guard, then shows or hides an empty-state panel; on a failed load it
 * passes the error to a connectivity check whose completion calls getData again. A scroll state
 * change that finds the last row visible asks the adapter for its next page. A pull-to-refresh
 * also writes the server's current time to the user's newsFeedSeenDate.
 */
package com.cyvaren.android.mainviews;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;
import com.cyvaren.android.Interfaces;
import com.cyvaren.android.CyvarenApp;
import com.cyvaren.android.R;
import com.cyvaren.android.adapters.ActivityAdapter;
import com.cyvaren.android.data.parseService;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.extendtions.CyvarenRelativeLayout;

import java.util.Calendar;
import java.util.List;

public class ActivityView extends CyvarenRelativeLayout implements AbsListView.OnScrollListener
{

        /**
         * Holds the result of inflating into this view. With a non-null parent, inflate returns
         * that parent, so lookups through mRoot search this layout's own children.
         */
        ViewGroup mRoot;

        ListView mListView;

        ActivityAdapter mAdapter;

        /**
         * Set by getData and cleared only in the adapter's onLoaded callback, so a second getData
         * call during a load neither rebuilds nor reattaches the adapter.
         */
        boolean isRefreshing = false;

        SwipeRefreshLayout mSwipeLayout;

        RelativeLayout searchContainer;

        public ActivityView(Context context)
        {
                super(context);
                // Passing this as the parent attaches the inflated layout as children of this
                // view.
                mRoot = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.main_sent_messages,this);
               mListView = (ListView)  mRoot.findViewById(R.id.main_sent_messages_listview);

                // initSwipe must run before getData, because getData ends by calling setRefreshing
                // on mSwipeLayout, which initSwipe assigns.
                initSwipe();
                // The initial load passes false, so opening the view does not update the seen
                // date; only a pull-to-refresh does.
                getData(false);

                searchContainer=(RelativeLayout) mRoot.findViewById(R.id.main_sent_messages_search_container);
                // This screen shares the layout with a search bar it does not use, so that
                // container is hidden.
                searchContainer.setVisibility(GONE);
        }

        private void initSwipe()
        {
                mSwipeLayout = (SwipeRefreshLayout) mRoot.findViewById(R.id.main_sent_messages_swipe_container);
                SwipeRefreshLayout.OnRefreshListener swipe = new SwipeRefreshLayout.OnRefreshListener()
                {
                        @Override
                        public void onRefresh()
                        {
                               // Passing true makes getData also stamp the user's newsFeedSeenDate
                               // with server time.
                               getData(true);
                        }
                };
                if(mSwipeLayout != null)
                {
                        mSwipeLayout.setOnRefreshListener(swipe);
                        mSwipeLayout.setColorSchemeResources(R.color.pale_blue, R.color.gray_fill, R.color.pale_blue, R.color.gray_fill);

                }
                // The spinner starts here, but getData turns it off at its end, before the query
                // returns.
                mSwipeLayout.setRefreshing(true);
        }

        public void getData(final boolean shouldUpdateNewsFeedLastSeen)
        {
                if(isRefreshing == false) {
                        isRefreshing = true;
                        // The adapter and its listeners are created once; later calls take the
                        // else branch and only reattach the existing adapter.
                        if(mAdapter==null) {
                                mAdapter = new ActivityAdapter(mContext);
                                // Each loadNextPage call fetches up to 20 more rows.
                                mAdapter.setObjectsPerPage(20);
                                mListView.setAdapter(mAdapter);
                                // The scroll listener is registered only together with the
                                // adapter, so paging never runs while mAdapter is null.
                                mListView.setOnScrollListener(this);
                                mAdapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<ParseObject>()
                                {
                                        @Override
                                        public void onLoading()
                                        {

                                        }

                                        @Override
                                        public void onLoaded(List<ParseObject> parseObjects, Exception e)
                                        {
                                           // Cleared before the result is checked, so both success
                                           // and failure let the next getData call through.
                                           isRefreshing = false;
                                                if(e==null)
                                                {
                                                        LinearLayout emptyLayout = (LinearLayout) findViewById(R.id.empty_activity_layout);
                                                        // With zero rows the empty panel is filled with the
                                                        // activity image and strings and shown. Otherwise it
                                                        // is hidden, but only if it is not already gone.
                                                        if(mAdapter.getCount() == 0)
                                                        {
                                                                String title= getResources().getString(R.string.activity) ;
                                                                String subtitle = getResources().getString(R.string.empty_activy);

                                                                ImageView emptyActivityImg = (ImageView) findViewById(R.id.empty_activity_img);
                                                                TextView emptyActivityTitle =(TextView)   findViewById(R.id.empty_activity_title);
                                                                TextView emptyActivitySubtitle =(TextView )  findViewById(R.id.empty_activity_subtitle);

                                                                emptyActivityImg.setImageResource(R.drawable.activity_big);
                                                                emptyActivityTitle.setText(title);
                                                                emptyActivitySubtitle.setText(subtitle);
                                                                emptyLayout.setVisibility(View.VISIBLE);

                                                        }else if (emptyLayout.getVisibility()!= View.GONE){
                                                                emptyLayout.setVisibility(View.GONE);
                                                        }
                                                }else
                                                {
                                                        e.printStackTrace();
                                                        // The callback retries getData with the same flag
                                                        // whatever succeed reports. The cast assumes every
                                                        // load error is a ParseException.
                                                        CyvarenApp.isConnectedToInternet(mContext,(ParseException) e,true,true,new Interfaces.ItaskDone()
                                                        {
                                                                @Override
                                                                public void onTaskIsDone(boolean succeed)
                                                                {
                                                                        // isRefreshing is already false at this point, so
                                                                        // the retry passes the guard.
                                                                        getData(shouldUpdateNewsFeedLastSeen);
                                                                }
                                                        });
                                                }
                                        }
                                });
                        }else{
                                // Reached only when no load is pending and the adapter already
                                // exists, as on a pull-to-refresh.
                                mListView.setAdapter(mAdapter);
                        }
                }
                // Runs whether or not the guard let a load start, so the spinner stops at once
                // rather than when data arrives.
                mSwipeLayout.setRefreshing(false);

                // This check sits outside the isRefreshing guard, so the seen date is written even
                // when a load was already in progress.
                if(shouldUpdateNewsFeedLastSeen) {
                        parseService.getServerTime(mContext, new Interfaces.IonDateReceived() {
                                public void onDateReceived(Calendar cal, ParseException e) {
                                        // A null calendar means the server time was not obtained;
                                        // nothing is saved.
                                        if (cal == null)
                                                return;
                                        CyvarenUser user =
                                                (CyvarenUser) ParseUser.getCurrentUser();
                                        // Stores the server's time rather than the device clock,
                                        // as a Date on the current user.
                                        user.put("newsFeedSeenDate",cal.getTime());
                                        user.saveInBackground();
                                }
                        });
                }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
             // For example, with 20 rows loaded and index 19 as the last visible row, 19 equals 20
             // - 1 and the next page is requested. This check runs on every scroll state change,
             // including the change back to idle.
             if(mListView.getLastVisiblePosition()==mAdapter.getCount()-1) {
                     mAdapter.loadNextPage();
             }
        }
}
