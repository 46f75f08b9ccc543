/*
 * Builds the system notification for each incoming push by overriding the Parse receiver's
 * getNotification. The payload is read as JSON from the intent's "com.parse.Data" extra. Its
 * "alert" becomes the text, "sound" picks a bundled raw sound, and "pushType" decides which screen
 * a tap opens. openMessageWindow and openFriendsViewWindow each wrap an activity intent in a
 * PendingIntent, and both share the static requestCode counter.
 */
package com.cyvaren.android.push;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.parse.ParsePushBroadcastReceiver;
import com.cyvaren.android.R;
import com.cyvaren.android.activities.MainActivity;
import com.cyvaren.android.activities.UnmaskingActivity;
import com.cyvaren.android.entities.Enums;
import com.cyvaren.android.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class ParsePushHelper extends ParsePushBroadcastReceiver {
	
	/**
	 * Raised before each PendingIntent is made, so the first one uses 1, the next 2, and so on for
	 * the life of the process. PendingIntents for the same activity differ only in extras, which
	 * do not count when the system matches them. A fresh code therefore keeps FLAG_CANCEL_CURRENT
	 * from cancelling the intent of an earlier notification still on screen.
	 */
	private static int requestCode = 0;
	/**
	 * Key of the message object id in the push JSON; its value is passed on to the activity as the
	 * "objectId" extra.
	 */
	private static final String MESSAGE_ID = "relevantObjId";

	@Override
	protected Notification getNotification(Context context, Intent intent) {

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_stat_name).setContentTitle("Cyvaren");
		
		JSONObject pushData;

		// Fields are read in order, and a JSONException skips the rest. With no "alert" the
		// notification keeps only its icon, title and auto-cancel. With no "pushType" or
		// "senderId" it keeps its text and sound but gets no tap action. Either way a notification
		// is still built and returned.
		try {

			pushData = new JSONObject(intent.getStringExtra("com.parse.Data"));

			mBuilder.setAutoCancel(true);

			String pushMessage = pushData.getString("alert");
			
			mBuilder.setContentText(pushMessage);

			// A missing sound, or a name other than the three below, leaves no sound set on the
			// builder.
			String notifSound = pushData.optString("sound");
			
			// Sounds are addressed by their raw resource ids
			if (notifSound.equals("bubble_sound.wav")) {
				mBuilder.setSound(Uri.parse("android.resource://" +  context.getPackageName() +  "/" + R.raw.bubble_sound));
				L.d("notifSound = " + notifSound);
			} else if (notifSound.equals("push_sound_one_ping.wav")) {
				mBuilder.setSound(Uri.parse("android.resource://" +  context.getPackageName() +  "/" + R.raw.push_sound_one_ping));
				L.d("notifSound = " + notifSound);
			} else if (notifSound.equals("push_sound_two_pings.wav")) {
				mBuilder.setSound(Uri.parse("android.resource://" +  context.getPackageName() +  "/" + R.raw.push_sound_two_pings));
				L.d("notifSound = " + notifSound);
			}

			int pushType = pushData.getInt("pushType");
			String senderId = pushData.getString("senderId");
			L.d("senderId = " + senderId);

			L.d("onPushOpen " + pushType);

			// Push types not named in any branch below leave the notification with no content
			// intent.
			boolean isFromSent = false;
			if (pushType == Enums.PushType.NEW.getPushType() 
					|| pushType == Enums.PushType.COMMENT.getPushType() 
					|| pushType == Enums.PushType.LIKE.getPushType()
					|| pushType == Enums.PushType.READY.getPushType()) {

				L.d("onPushOpen, Received new message");

				String messageUserId = pushData.getString(this.MESSAGE_ID);
				mBuilder.setContentIntent(openMessageWindow(context, messageUserId, senderId, isFromSent));



			} else if (pushType == Enums.PushType.FRIEND_REQUEST.getPushType()
					|| pushType == Enums.PushType.FRIENDSHIP_APPROVED.getPushType()) {

				mBuilder.setContentIntent(openFriendsViewWindow(context));

			} else if (pushType == Enums.PushType.COMMENTED_ON_MY_MESSAGE.getPushType()
					|| pushType == Enums.PushType.LIKED_MY_MESSAGE.getPushType()) {

				mBuilder.setContentIntent(openMessageWindow(context, pushData.getString(this.MESSAGE_ID), senderId, true));
			}



		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return mBuilder.build();
	}

	private PendingIntent openMessageWindow(Context context, String messageUserId, String senderId, boolean isFromSent) {
	
		Intent intent = new Intent(context, UnmaskingActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intent.putExtra("objectId", messageUserId);
		intent.putExtra("fromPush", true);
		intent.putExtra("senderId", senderId);
		if(isFromSent) {
			intent.putExtra("fromSentMessages", true);
		}

		requestCode++;
		
		return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	private PendingIntent openFriendsViewWindow(Context context) {
		
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intent.putExtra("fromPush", true);

		requestCode++;

		return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}



}
