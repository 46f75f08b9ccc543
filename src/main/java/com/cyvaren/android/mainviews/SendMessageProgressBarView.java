/*
 * Sends a composed message to its recipients from the constructor while a progress bar tracks the
 * upload. The mask views and background photo go into a CyvarenMessage whose progress callback
 * advances the bar. A batch of ParseObjects is built next: one CyvarenMessageUser per recipient
 * plus an optional comment, or a single link from the test user to the current user for a
 * self-send. The batch is saved in one background call. Failure shows a dialog and detaches this
 * view, and success records an AppsFlyer event and finishes the host activity with RESULT_OK.
 */
package com.cyvaren.android.mainviews;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.appsflyer.AppsFlyerLib;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.cyvaren.android.Interfaces;
import com.cyvaren.android.CyvarenApp;
import com.cyvaren.android.R;
import com.cyvaren.android.data.UserService;
import com.cyvaren.android.entities.CyvarenComment;
import com.cyvaren.android.entities.CyvarenMessage;
import com.cyvaren.android.entities.CyvarenMessageUser;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.extendtions.CyvarenRelativeLayout;
import com.cyvaren.android.utils.L;
import com.cyvaren.android.utils.Utils;
import com.cyvaren.android.views.MaskDrawView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SendMessageProgressBarView extends CyvarenRelativeLayout {
	ProgressBar mProgressBar;
	private ViewGroup mRoot;
	Activity activity;

	public SendMessageProgressBarView(final Activity context, List<CyvarenUser> mMessageList, List<MaskDrawView> mMaskViews,
			Uri backgroundPhotoUri, final String comment, String nameList, int orientation, 
			final boolean isTextMessage, boolean isSentToSelf, boolean isFromGallery) {
		super(context);
		
		this.activity = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With this as the root and attach on, inflate returns this layout itself, so mRoot is
		// this view and removing it later detaches the whole progress view.
		mRoot = (ViewGroup) inflater.inflate(R.layout.progress_bar_view, this);
		mProgressBar = (ProgressBar) mRoot.findViewById(R.id.send_message_progressBar);
		
		final CyvarenMessage message = new CyvarenMessage(mContext, mMaskViews, backgroundPhotoUri, 
				nameList, orientation, isSentToSelf, isFromGallery, new Interfaces.ItaskProgress() {
			
			@Override
			public void onTaskProgress(int progress, ParseException e) {
				L.d("Send Message Progress Bar = " + progress);
				// The callback's value is added to the current progress, so it acts as an
				// increment rather than an absolute position.
				mProgressBar.setProgress(mProgressBar.getProgress() + progress);
			}
		});
		
		L.d("photo orientation 4 = " + orientation);

		List<ParseObject> messageUserList = new ArrayList<ParseObject>();
		
		if (!isSentToSelf) {
			
			SharedPreferences preferences = mContext.getSharedPreferences("recentFriendsFile", 0);
			SharedPreferences.Editor editor = preferences.edit();
			
			Set<String> recentFriendsSet = preferences.getStringSet("recentFriends", null);
			
			// A copy: the set getStringSet returns must not be changed, and putting it back changed
			// would not be written.
			recentFriendsSet = recentFriendsSet == null ? new HashSet<String>() : new HashSet<String>(recentFriendsSet);
			
			CyvarenUser senderUser = (CyvarenUser) CyvarenUser.getCurrentUser();
			
			for (int i = 0; i < mMessageList.size(); i++) {
				CyvarenUser receiverUser = mMessageList.get(i);
				CyvarenMessageUser messageUser = new CyvarenMessageUser(message, senderUser, receiverUser, null, null);
				messageUserList.add(messageUser);
				// Each recipient's object id joins the recent-friends set, where repeated ids
				// collapse into one entry.
				recentFriendsSet.add(receiverUser.getObjectId());
			}
			
			/*
			 * Delete excess recent friends 
			 * TODO replace this code with something better !!!
			 */
			if (recentFriendsSet.size() > 5) {
				// The i-- cancels the loop's i++, so i stays at 5 and each pass removes the
				// element at position 5 until the size is 5; with 7 ids, two passes remove one
				// each. The surviving ids follow HashSet iteration order, not the order they were
				// added.
				for (int i = 5; i < recentFriendsSet.size(); i++) {
					recentFriendsSet.remove(recentFriendsSet.toArray()[i]);
					i--; // because we remove it from array itself....
				}
			}

			editor.putStringSet("recentFriends", recentFriendsSet);
			editor.commit();

			// Only a comment with non-whitespace text adds a CyvarenComment, and it is saved in
			// the same batch as the message links.
			if (comment.trim().length() > 0) {
				CyvarenComment newComment = 
						UserService.createNewComment(new CyvarenComment(message, (CyvarenUser) ParseUser.getCurrentUser(), comment));
				messageUserList.add(newComment);
			}
		} else {
			// A self-send skips the recent-friends update and the comment, linking a user that
			// carries only the test object id, as sender, to the current user as receiver.
			CyvarenUser cyvarenTestUser = new CyvarenUser();
			cyvarenTestUser.setObjectId(CyvarenApp.CYVAREN_TEST_USER_OBJ_ID);
			CyvarenMessageUser messageUser = new CyvarenMessageUser(message, cyvarenTestUser, (CyvarenUser)CyvarenUser.getCurrentUser(), null, null);
			messageUserList.add(messageUser);
		}

		CyvarenMessageUser.saveAllInBackground(messageUserList, new SaveCallback() {

			@Override
			public void done(ParseException e) {
				if (e != null) {
					// On failure the activity stays open and only this progress view is removed
					// from its parent.
					Utils.showOkDialog(mContext, e.getMessage().toString());
					L.e(e.getMessage().toString());
					((ViewGroup) mRoot.getParent()).removeView(mRoot);
				} else {
					L.e("good !!!");
					
					/*
					 * Send appsflyer statistics events
					 */
					Map<String, Object> eventValues = new HashMap<String, Object>();
					eventValues.put("messageId", message.getObjectId());
					if (isTextMessage) { // text message
						AppsFlyerLib.trackEvent(mContext, "send text message", eventValues);
					} else { // picture message
						AppsFlyerLib.trackEvent(mContext, "send picture message", eventValues);
					}

					// The bar is forced to 110 before the activity returns RESULT_OK to its caller
					// and closes.
					mProgressBar.setProgress(110);
					activity.setResult(Activity.RESULT_OK);
					activity.finish();
				}
			}
		});

		
	}
}
