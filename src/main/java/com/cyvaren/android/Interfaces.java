package com.cyvaren.android;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.cyvaren.android.entities.Enums;
import com.cyvaren.android.entities.CyvarenComment;
import com.cyvaren.android.entities.CyvarenFriendship;
import com.cyvaren.android.entities.CyvarenInboxInfo;
import com.cyvaren.android.entities.CyvarenMessageUser;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.subclassesenums.TriggerStatus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Contains custom Interfaces that used as a custom listeners or handlers among many Activities
 *
 */
public class Interfaces {

	public interface IonEmojiClicked {
		public void onEmojiClicked(int drawableId, boolean isEmoji,
				MotionEvent event);
	}

	public interface IonSettingsClicked {
		public void onSettingsClicked(String title, boolean isChecked);
	}

	public interface IonListItemClicked {
		public void onListItemClicked(int position);
	}

	public interface IonCommenmtsReceived {
		public void onCommentsReceived(ArrayList<CyvarenComment> comments);
	}

	public interface IonMessagesReceived {
		public void onMessagesReceived(ArrayList<CyvarenMessageUser> messages);
	}

	public interface ItimeRemainToRevealChanged {
		public void onTimeRemainToRevealChanged(long timeRemainToReveal);
	}

	public interface ItriggerStatusChanged {
		public void onTriggerStatusChanged(TriggerStatus triggerStatus);
	}

	public interface IgridCountChanged {
		public void onGridCountChanged(String msgType);
	}

	public interface IcountReceived {
		public void onCountReceived(int count, ParseException e);
	}

	public interface IfriendshipsReceived {
		public void onFriendshipsReceived(List<CyvarenFriendship> friendships,
				ParseException e);
	}

	public interface IonInboxCountReceived {
		public void onInboxCountReceived(List<Integer> counts, ParseException e);
	}

	public interface IonDateReceived {
		public void onDateReceived(Calendar date, ParseException e);
	}

	public interface IobjectReceived {
		public void onObjectReceived(ParseObject object, ParseException e);
	}

	public interface IobjectsReceived {
		public void onObjectsReceived(List<ParseObject> objects, ParseException e);
	}

	public interface IthumbnailImagesReceived {
		public void onThumbnailImagesReceived(ArrayList<Bitmap> images,
				String path);
	}

	public interface IimageReceived {
		public void onImageReceived(Bitmap image, String error);
	}

	public interface IusersReceived {
		public void onUsersReceived(List<CyvarenUser> users, ParseException e);
	}

	public interface IuserReceived {
		public void onUserReceived(CyvarenUser user, ParseException e);
	}

	public interface IresultReceived {
		public void onResultReceived(boolean succeed, String errorMsg);
	}

	public interface IstringReceived {
		public void onStringReceived(String s, String errorMsg);
	}

	public interface IonItemClick {
		public void onItemClicked(int position, View view, CyvarenUser user);
	}

	public interface IonSendMessage {
		public void onSendMessage(List<CyvarenUser> users, String comment,
				String nameList, boolean isSentToSelf);
	}

	public interface ItaskProgress {
		public void onTaskProgress(int progress, ParseException e);
	}

	public interface ItaskDoneWithException {
		/**
		 * Called when a task is done, used mainly when there is a possible
		 * exception will be thrown. If there is no expected exception, just
		 * pass null.
		 * 
		 * @param isDone
		 *            Used to indicate if the task is done successfully or not
		 * @param e
		 *            The expected exception that may be thrown
		 */
		public void onTaskIsDoneWithException(boolean isDone, ParseException e);
	}

	/**
	 * An interface contains only one callback method
	 */
	public interface ItaskDone {
		/**
		 * Called when a task is done
		 * 
		 * @param isDone
		 *            Used to indicate if the task is done successfully or not
		 */
		public void onTaskIsDone(boolean isDone);
	}

	public interface IListedInboxItemClicked {
		public void onFilterChosen(CyvarenInboxInfo inboxInfo,
				Enums.FilterMessages filter, int newMessagesCount, int readyMessagesCount, int position);
	}
}
