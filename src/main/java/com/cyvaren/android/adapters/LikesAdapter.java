/*
 * Lists the recipients of one message, showing each receiver's name, username, profile picture and
 * whether they liked it. When the host activity reports the sent side, each row also gets an icon
 * for the receiver's read and reveal state. That icon is worked out from messageOpenedDate and the
 * two mask trigger statuses, and falls back to the message's own triggers when both statuses are
 * absent. The constructor casts its activity, so the adapter must be created from an
 * UnmaskingActivity.
 */
package com.cyvaren.android.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvaren.android.R;
import com.cyvaren.android.activities.UnmaskingActivity;
import com.cyvaren.android.entities.ContactWithCyvarenUser;
import com.cyvaren.android.entities.CyvarenMessage;
import com.cyvaren.android.entities.CyvarenMessageUser;
import com.cyvaren.android.entities.CyvarenTrigger;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.extendtions.RoundedImageView;
import com.cyvaren.android.subclassesenums.TriggerStatus;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class LikesAdapter extends BaseAdapter {
	ArrayList<CyvarenMessageUser> messages;
	LayoutInflater inflater;
	Activity activity;
	boolean isFromSentMessages;

	public LikesAdapter(ArrayList<CyvarenMessageUser> messages, Activity activity) {
		this.messages = messages;
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		// Read once at construction, so later changes to isFromSent are not seen by this adapter.
		isFromSentMessages = ((UnmaskingActivity) activity).isFromSent;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public CyvarenMessageUser getItem(int position) {
		return messages.get(position);
	}

	private CyvarenUser getUser(int position) {
		// Each item's receiverUser pointer is cast to CyvarenUser.
		return (CyvarenUser) messages.get(position).getParseUser("receiverUser");
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyViewHolder holder = null;
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.item_likes, parent, false); 
			holder = new MyViewHolder();
			holder.nameTV = (TextView) convertView.findViewById(R.id.likes_comments_name_tv);
			holder.usernameTV = (TextView) convertView.findViewById(R.id.likes_comments_username_tv);
			holder.profilePic = (RoundedImageView) convertView.findViewById(R.id.likes_comments_profile_pic);
			holder.readIcon = (ImageView) convertView.findViewById(R.id.likes_comments_is_read_icon);
			holder.likedIcon = (ImageView) convertView.findViewById(R.id.likes_comments_is_liked_icon);
			convertView.setTag(holder);
		}

		else {
			holder = (MyViewHolder) convertView.getTag();
		}

		CyvarenUser receiverUser = getUser(position);
		// Wrapping the user with a null contact reuses the name formatting that
		// ContactWithCyvarenUser provides.
		ContactWithCyvarenUser user = new ContactWithCyvarenUser(null, receiverUser);
		holder.nameTV.setText(user.getFullName(false));
		holder.usernameTV.setText(receiverUser.getUsername());
		// Picasso loads the stored profile file's URL; with no file, the silhouette placeholder is
		// shown.
		if(receiverUser.getParseFile("profilePic") != null) {
			Picasso.with(activity).load(receiverUser.getParseFile("profilePic").getUrl()).into(holder.profilePic);
		}

		else {
			holder.profilePic.setImageResource(R.drawable.silhouette_profile_pic_copy);
		}

		if(!isFromSentMessages) {
			holder.readIcon.setVisibility(View.INVISIBLE);
		}

		else {
			// Not opened yet, so the row shows the sent icon.
			if(getItem(position).getDate("messageOpenedDate") == null) {
				holder.readIcon.setImageResource(R.drawable.msg_send);
			}

			else {
				TriggerStatus mask1TriggerStatus = ((TriggerStatus) getItem(position).getParseObject("mask1TriggerStatus"));
				TriggerStatus mask2TriggerStatus = ((TriggerStatus) getItem(position).getParseObject("mask2TriggerStatus"));
				// Statuses are compared by objectId against the notRevealed id: both notRevealed
				// gives read, exactly one gives half reveal, and neither gives fully revealed.
				if(mask1TriggerStatus != null && mask2TriggerStatus != null) {
					String s1 = mask1TriggerStatus.getObjectId();
					String s2 = mask2TriggerStatus.getObjectId();
					if(s1.equals(TriggerStatus.MessageTriggerEnum.notRevealed.getId()) && s2.equals(TriggerStatus.MessageTriggerEnum.notRevealed.getId())) {
						holder.readIcon.setImageResource(R.drawable.msg_read);
					}

					else if(s1.equals(TriggerStatus.MessageTriggerEnum.notRevealed.getId()) || s2.equals(TriggerStatus.MessageTriggerEnum.notRevealed.getId())) {
						holder.readIcon.setImageResource(R.drawable.msg_half_reveal);
					}

					else {
						holder.readIcon.setImageResource(R.drawable.msg_reveal);
					}

				}

				else if(mask1TriggerStatus != null) {
					String s1 = mask1TriggerStatus.getObjectId();
					if(s1.equals(TriggerStatus.MessageTriggerEnum.notRevealed.getId())) {
						holder.readIcon.setImageResource(R.drawable.msg_read);
					}

					else if(!s1.equals(TriggerStatus.MessageTriggerEnum.notRevealed.getId())) {
						holder.readIcon.setImageResource(R.drawable.msg_reveal);
					}
				}

				else if(mask1TriggerStatus == null && mask2TriggerStatus == null) {
					CyvarenMessage message = (CyvarenMessage) getItem(position).getParseObject("message");
					CyvarenTrigger mask1 = null;
					CyvarenTrigger mask2 = null;
					try {
						mask1 = (CyvarenTrigger) message.getParseObject("Mask1Trigger");
						mask2 = (CyvarenTrigger) message.getParseObject("Mask2Trigger");
					} catch (Exception e) {
						e.printStackTrace();
					}

					if(mask1 == null && mask2 == null) {
						holder.readIcon.setImageResource(R.drawable.msg_reveal);
					}
				}
			}
		}

		// receiverLikeMessage controls whether the liked icon is visible; Parse's getBoolean reads
		// a missing value as false, which hides it.
		if(getItem(position).getBoolean("receiverLikeMessage")) {
			holder.likedIcon.setVisibility(View.VISIBLE);
		}

		else {
			holder.likedIcon.setVisibility(View.INVISIBLE);
		}


		return convertView;
	}

	/**
	 * Caches the row's child views so findViewById runs only when the row is inflated.
	 */
	public class MyViewHolder {
		TextView nameTV;
		TextView usernameTV;
		RoundedImageView profilePic;
		ImageView readIcon;
		ImageView likedIcon;
	}
}
