/*
 * Binds inbox conversations to rows, each showing the other person's name, username, profile
 * picture, new and ready message counts, and the date of the last message. mInboxInfo holds every
 * conversation, while mInboxInfoFiltered is the list actually displayed; getCount, getItem and
 * getView read only the filtered list. filter rebuilds the filtered list from the full one by
 * search text and friendship status, and setmInboxLists replaces the full list and shows all of it
 * again. Tapping a row passes the conversation, its displayed counts and its position to the
 * listener, then hides the soft keyboard.
 */
package com.cyvaren.android.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvaren.android.Interfaces;
import com.cyvaren.android.R;
import com.cyvaren.android.entities.ContactBase;
import com.cyvaren.android.entities.ContactWithCyvarenUser;
import com.cyvaren.android.entities.Enums;
import com.cyvaren.android.entities.CyvarenInboxInfo;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.extendtions.RoundedImageView;
import com.cyvaren.android.subclassesenums.FriendshipStatus;
import com.cyvaren.android.utils.L;
import com.cyvaren.android.utils.Utils;
import com.squareup.picasso.Picasso;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@SuppressLint("SimpleDateFormat")
public class InboxAdapter extends BaseAdapter {

	Context mContext;
	/**
	 * The displayed subset, rebuilt by filter and setmInboxLists from mInboxInfo below.
	 */
	List<CyvarenInboxInfo> mInboxInfoFiltered = new ArrayList<CyvarenInboxInfo>();
	List<CyvarenInboxInfo> mInboxInfo =  new ArrayList<CyvarenInboxInfo>();
	LayoutInflater inflater; 
	Interfaces.IListedInboxItemClicked listener;
	/**
	 * Shared by every row: each bind and each click overwrites these, so they hold the values of
	 * the row bound or tapped last.
	 */
	int newMessages;
	int readyMessages;

	public InboxAdapter(Context context, List<CyvarenInboxInfo> mMessageList, Interfaces.IListedInboxItemClicked listener, Map<String, Integer> userReadyMessagesCount) {
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		mInboxInfo = mMessageList;
		// The filtered list starts as a copy of every item, so the inbox is unfiltered until
		// filter is called.
		mInboxInfoFiltered.addAll(mInboxInfo);
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return mInboxInfoFiltered.size();
	}

	@Override
	public Object getItem(int position) {
		return mInboxInfoFiltered.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final MyViewHolder mViewHolder;

		// A new row inflates the layout and caches its child views in a holder stored in the tag;
		// a recycled row just reads that holder back.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.item_inbox, parent, false);
			mViewHolder = new MyViewHolder();
			mViewHolder.container = (LinearLayout) convertView.findViewById(R.id.item_inbox_container);
			mViewHolder.tvTitle = (TextView)convertView.findViewById(R.id.item_inbox_name);
			mViewHolder.subTitle = (TextView)convertView.findViewById(R.id.item_inbox_username);
			mViewHolder.profileImage = (RoundedImageView) convertView.findViewById(R.id.item_inbox_profile_img);
			mViewHolder.messageImage = (ImageView) convertView.findViewById(R.id.item_inbox_message_img);
			mViewHolder.readyImage = (ImageView) convertView.findViewById(R.id.item_inbox_ready_img);
			mViewHolder.messageCount = (TextView) convertView.findViewById(R.id.item_inbox_message_notification_count_tv);     
			mViewHolder.readyCount = (TextView) convertView.findViewById(R.id.item_inbox_ready_notification_count_tv);
			mViewHolder.date = (TextView) convertView.findViewById(R.id.item_inbox_date);
			mViewHolder.messageContainer = (RelativeLayout) convertView.findViewById(R.id.item_inbox_message_container);
			mViewHolder.readyContainer = (RelativeLayout) convertView.findViewById(R.id.item_inbox_ready_container);
			convertView.setTag(mViewHolder);
		}
		else
			mViewHolder = (MyViewHolder) convertView.getTag();

		final CyvarenInboxInfo cyvarenInboxInfo = mInboxInfoFiltered.get(position);
		ContactWithCyvarenUser contactWithCyvarenUser = cyvarenInboxInfo.getContactWithUser();
		final CyvarenUser cyvarenSenderUser = contactWithCyvarenUser.getUser(); 
		final ContactBase senderContact = contactWithCyvarenUser.getContact();

		mViewHolder.tvTitle.setText(contactWithCyvarenUser.getFullName(false));
		mViewHolder.subTitle.setText(cyvarenSenderUser.getUsername());

		// Image precedence is the user's profile URL, then the phone contact's image, then a
		// placeholder, as set out in setProfileImg.
		Uri imageUri = null;
		if (senderContact!=null) imageUri=senderContact.getImageUri();
		setProfileImg(mViewHolder.profileImage, cyvarenSenderUser.getProfilePicUrl(),imageUri);

		// A count of zero or less clears both the number and the icon, because recycled rows would
		// otherwise keep the previous conversation's badge.
		newMessages = cyvarenInboxInfo.getInt("countNewMessages");
		if (newMessages > 0) {
			mViewHolder.messageImage.setImageResource(R.drawable.new_message_icon_on); 
			mViewHolder.messageCount.setText(""+newMessages);
		} else {
			mViewHolder.messageCount.setText("");
			mViewHolder.messageImage.setImageResource(0);
		}

		readyMessages = cyvarenInboxInfo.getInt("countReadyMessages");
		if (readyMessages > 0) {
			mViewHolder.readyCount.setText(""+readyMessages);
			mViewHolder.readyImage.setImageResource(R.drawable.ready_message_icon);
		} else {
			mViewHolder.readyCount.setText("");
			mViewHolder.readyImage.setImageResource(0);
		}

		// Uses the same age buckets as the comments list: for example, 3 days ago gives 3, which
		// shows the weekday name.
		Date lastMessageSentDate = cyvarenInboxInfo.getDate("lastMessageSentDate");
		long timeGone = System.currentTimeMillis() - lastMessageSentDate.getTime(); 
		long diffDays = TimeUnit.MILLISECONDS.toDays(timeGone);
		SimpleDateFormat dateFormat = null;
		if(diffDays < 1) {
			dateFormat = new SimpleDateFormat("HH:mm");
		}
		else if(diffDays >= 1 && diffDays < 8) {
			dateFormat = new SimpleDateFormat("EEE");
		}

		else {
			dateFormat = new SimpleDateFormat("dd/MM/yy");
		}
		mViewHolder.date.setText(dateFormat.format(lastMessageSentDate));

		/*
       	 * 	Item onClick
       	 */

		final MyViewHolder holder = mViewHolder;
		// The holder is captured in the listener so the counts are read from this row's views when
		// it is tapped, not from the values held at bind time.
		mViewHolder.container.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Empty badge text means zero; "3" parses to 3.
				if (!holder.messageCount.getText().toString().equals("")) {
					newMessages = Integer.parseInt(holder.messageCount.getText().toString());
				} else {
					newMessages = 0;
				}

				if (!holder.readyCount.getText().toString().equals("")) {
					readyMessages = Integer.parseInt(holder.readyCount.getText().toString());
				} else {
					readyMessages = 0;
				}

				L.d("newMessages = " + newMessages);
				L.d("readyMessages = " + readyMessages);
				// The listener always receives FilterMessages.ALL, together with the counts and
				// the row position in the filtered list.
				listener.onFilterChosen(cyvarenInboxInfo, Enums.FilterMessages.ALL, newMessages, readyMessages, position);
				// The cast requires that the adapter was created with an Activity as its context.
				Utils.hideSoftKeyboard((Activity) mContext);
			}
		});

		return convertView;
	}

	/**
	 * A URL longer than one character is loaded with Picasso; otherwise a local content Uri is
	 * decoded, falling back to the sign-up icon if it cannot be read, and with neither source the
	 * silhouette is shown. CENTER_INSIDE is applied in every case.
	 */
	private void setProfileImg(ImageView iv, String url, Uri uri)
	{
		if (url!=null && url.length()>1)
			Picasso.with(mContext).load(url).into(iv);
		else
			if (uri!=null)
			{
				try {
					Bitmap bitmap = MediaStore.Images.Media.getBitmap( mContext.getContentResolver(), uri );
					iv.setImageBitmap(bitmap);
				} catch (FileNotFoundException e) {
					iv.setImageResource(R.drawable.ic_signup_profile_pic);
					e.printStackTrace();
				} catch (IOException e) {
					iv.setImageResource(R.drawable.ic_signup_profile_pic);
					e.printStackTrace();
				}
			}
			else
				iv.setImageResource(R.drawable.silhouette_profile_pic_copy);
		iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	}

	private class MyViewHolder{
		TextView tvTitle;
		TextView subTitle;
		RoundedImageView profileImage;
		ImageView messageImage, readyImage;
		TextView messageCount;
		TextView readyCount;
		LinearLayout container;
		TextView date;
		RelativeLayout messageContainer;
		RelativeLayout readyContainer;
	}

	/*
	 * 	Search by name or by username
	 */

	public void filter(String charText, boolean showAll) {
		// Both the query and the searched text are lower-cased with the default locale. Empty text
		// restores every item and then applies the friendship rule set by showAll. Otherwise each
		// item matches against its user's first name, last name and username joined with no
		// separators, plus the contact name. Because there are no separators, "ab" matches the
		// first name "Mia" followed by the last name "Bell". Items whose contact name or username
		// starts with the query go to the front, in source order, and the rest are appended. For
		// example, source [Dan, Anna] with query "an" gives [Anna, Dan].
		charText = charText.toLowerCase(Locale.getDefault());
		mInboxInfoFiltered.clear();
		if (charText.length() == 0) {
			mInboxInfoFiltered.addAll(mInboxInfo);
			removeRelatedFromList(showAll);
		} 

		else {
			int x = 0;
			for (int i = 0; i<mInboxInfo.size();i++) {
				final ContactWithCyvarenUser user = mInboxInfo.get(i).getContactWithUser();
				final CyvarenUser cyvarenUser = user.getUser();
				final ContactBase contact = user.getContact();
				String txtToBeIncluded = "";
				if (cyvarenUser!=null)
				{
					txtToBeIncluded = cyvarenUser.getFirstName() + cyvarenUser.getLastName() + cyvarenUser.getUsername();
				}
				
				if (contact!=null)
				{
					txtToBeIncluded += " "+contact.getName();
				}

				if (txtToBeIncluded.toLowerCase(Locale.getDefault()).contains(charText)) {
					
					if( (contact!=null && ((contact.getName()).toLowerCase(Locale.getDefault()).startsWith(charText))) || (cyvarenUser!=null && ((cyvarenUser.getUsername()).toLowerCase(Locale.getDefault()).startsWith(charText)))) {
						mInboxInfoFiltered.add(x, mInboxInfo.get(i));
						x++;
					}

					else {
						mInboxInfoFiltered.add(mInboxInfo.get(i));
					}
				}
			}
			// Passing true skips the friendship rule, so every search match stays.
			removeRelatedFromList(true);
		} 
		notifyDataSetChanged();
	}
	
	/**
	 * When showAll is false, a row is removed if its user has a friendship status other than
	 * Rejected or unfriended; rows with no user or no status stay. The loop runs backward so a
	 * removal does not shift indices it has not visited yet.
	 */
	private void removeRelatedFromList(boolean showAll){
		if (!showAll) {
			for (int i = mInboxInfoFiltered.size() -1 ;i>=0;i--) {
				final CyvarenUser user = mInboxInfoFiltered.get(i).getContactWithUser().getUser();
				if (user!=null){
					FriendshipStatus.FriendshipStatusType status = user.getFriendshipStatus();
					if ((status!=null) && (status!=FriendshipStatus.FriendshipStatusType.Rejected) && (status!=FriendshipStatus.FriendshipStatusType.unfriended))
					{
						mInboxInfoFiltered.remove(i);
					}
				}
			}
		}
	}

	/**
	 * Replacing the source also clears any active search, because the filtered list is reset to
	 * every item.
	 */
	public void setmInboxLists(List<CyvarenInboxInfo> mInboxInfo) {
		this.mInboxInfo = mInboxInfo;
		mInboxInfoFiltered.clear();
		mInboxInfoFiltered.addAll(mInboxInfo);
		notifyDataSetChanged();
	}
}
