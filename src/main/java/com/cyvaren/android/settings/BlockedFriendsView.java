/*
 * Settings panel listing the user's blocked friendships in a ListView. Building it hides the
 * activity's bottom menu and wires the back arrow. The slide-in animation runs on attach, and the
 * list is fetched through UserService.getBlockedFriends only when that animation ends. On success
 * the progress bar goes away and a BlockedFriendsAdapter fills the list; onBack slides the panel
 * out, then removes it and shows the menu again.
 */
package com.cyvaren.android.settings;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.parse.ParseException;
import com.cyvaren.android.Interfaces;
import com.cyvaren.android.CyvarenApp;
import com.cyvaren.android.R;
import com.cyvaren.android.adapters.BlockedFriendsAdapter;
import com.cyvaren.android.data.UserService;
import com.cyvaren.android.entities.CyvarenFriendship;
import com.cyvaren.android.extendtions.CyvarenRelativeLayout;

import java.util.List;

public class BlockedFriendsView extends CyvarenRelativeLayout {
	ViewGroup mRoot;
	Activity activity;

	private ListView blockedFriendsLV;
	private ImageView backArrow;
	private ProgressBar progressBar;

	public BlockedFriendsView(Context context) {
		super(context);

		activity = (Activity) context;

		activity.findViewById(R.id.main_bottom_menu).setVisibility(View.GONE);

		mRoot = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.view_blocked_friends, this);
		initializeViews();

	}

	/**
	 * Each call makes a new adapter, replacing any list shown before.
	 */
	protected void setAdapterToList(List<CyvarenFriendship> friendships) {
		BlockedFriendsAdapter adapter = new BlockedFriendsAdapter(friendships, activity);
		blockedFriendsLV.setAdapter(adapter);
	}

	private void initializeViews() {
		blockedFriendsLV = (ListView) mRoot.findViewById(R.id.view_blocked_friends_lv);
		backArrow = (ImageView) mRoot.findViewById(R.id.view_blocked_back_arrow);
		progressBar = (ProgressBar) mRoot.findViewById(R.id.view_blocked_friends_progressBar);

		backArrow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBack();
			}
		});

	}

	public void onBack() {
		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_to_right);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Removing the panel and restoring the menu wait for the end of the slide-out.
				removeCurrentViewFromParent(mRoot);
				activity.findViewById(R.id.main_bottom_menu).setVisibility(View.VISIBLE);
			}
		});
		startAnimation(animation);
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_from_right);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Starting the fetch here rather than in the constructor means the list is filled
				// only after the panel has finished sliding in.
				getBlockedFriendsList();
			}
		});
		startAnimation(animation);
	}

	private void getBlockedFriendsList() {
		UserService.getBlockedFriends(new Interfaces.IfriendshipsReceived() {

			@Override
			public void onFriendshipsReceived(List<CyvarenFriendship> friendships, ParseException e) {

				// The progress bar stays visible until a fetch succeeds.
				if (e == null) {
					progressBar.setVisibility(View.GONE);
					setAdapterToList(friendships);


				} else {
					// On failure the connection check is handed the ParseException. Its callback
					// fetches again whatever succeed reports, so each failure leads to one more
					// attempt once the check finishes.
					CyvarenApp.isConnectedToInternet(mContext, e, false, false, new Interfaces.ItaskDone() {

						@Override
						public void onTaskIsDone(boolean succeed) {
							getBlockedFriendsList();

						}
					});
					
				}
			}
		});
	}
}
