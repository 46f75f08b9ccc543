/*
 * Feeds a pinned-header list with one section whose rows are the SettingsItem array, in order.
 * Title items become disabled heading rows. Every other item shows either an arrow or a switch,
 * and a switch's checked state is read from PushPrefs by matching the item's title against string
 * resources. A click passes the title to the listener, plus the flipped preference value for
 * switches, then redraws, so the switches show whatever the listener stored in PushPrefs.
 */
package com.cyvaren.android.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.cyvaren.android.Interfaces;
import com.cyvaren.android.R;
import com.cyvaren.android.entities.SettingsItem;
import com.cyvaren.android.mainviews.SettingsView;
import com.cyvaren.android.subclassesenums.PushPrefs;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

public class SettingsAdapter extends SectionedBaseAdapter {
	private Interfaces.IonSettingsClicked listener;
	private SettingsItem[] settingsArr;
	Activity activity;
	private LayoutInflater inflater;
	PushPrefs pushPrefs;

	public SettingsAdapter(Activity activity, SettingsItem[] settingsItems,
			SettingsView caller, PushPrefs pushPrefs,
			Interfaces.IonSettingsClicked listener) {
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		this.settingsArr = settingsItems;
		this.pushPrefs = pushPrefs;
		this.listener = listener;

	}

	/**
	 * section is ignored; with a single section, position indexes the array directly.
	 */
	public SettingsItem getItem(int section, int position) {
		return settingsArr[position];
	}

	public long getItemId(int section, int position) {
		return 0;
	}

	public int getSectionCount() {
		return 1;
	}

	public int getCountForSection(int section) {
		return settingsArr.length;
	}

	/**
	 * A new row is inflated and a new holder built on every call, and convertView is not reused,
	 * so nothing carries over between rows.
	 */
	public View getItemView(int section, final int position, View convertView,
			ViewGroup parent) {
		View view = null;
		final SettingsItem settingsItem = settingsArr[position];
		final String title = settingsArr[position].getTitle();
		ViewHolder mHolder = new ViewHolder();
		final Resources res = activity.getResources();

		if (settingsItem.isTitle()) {
			view = inflater.inflate(R.layout.settings_view_title, parent,
					false);
			mHolder.text = (TextView) view
					.findViewById(R.id.settings_view_title_tv);
			view.setEnabled(false);
		} else {
			view = inflater.inflate(R.layout.settings_view_subtitle, parent,
					false);
			mHolder.text = (TextView) view
					.findViewById(R.id.settings_view_subtitle_tv);
			mHolder.settingsSwitch = (Switch) view
					.findViewById(R.id.settings_view_switch);
			mHolder.arrowImg = (ImageView) view
					.findViewById(R.id.settings_view_arrow_img);
			if (settingsItem.isSwitch()) {
				// Switches
				mHolder.arrowImg.setVisibility(View.GONE);
				mHolder.settingsSwitch.setVisibility(View.VISIBLE);

				// Set the state of the toggle
				if (title.equals(res.getString(R.string.comments_notification))) {
					if (pushPrefs.isGetComments())
						mHolder.settingsSwitch.setChecked(true);
				} else if (title.equals(res
						.getString(R.string.friends_req_notification))) {
					if (pushPrefs.isGetFriends())
						mHolder.settingsSwitch.setChecked(true);
				} else if (title.equals(res
						.getString(R.string.message_notification))) {
					if (pushPrefs.isGetMessages())
						mHolder.settingsSwitch.setChecked(true);
				} else if (title.equals(res
						.getString(R.string.auto_accept_friend_request))) {
					if (pushPrefs.isAutoAcceptFriendRequest())
						mHolder.settingsSwitch.setChecked(true);
				}

			} else {
				mHolder.arrowImg.setVisibility(View.VISIBLE);
				mHolder.settingsSwitch.setVisibility(View.GONE);
			}
		}

		// A null title leaves the layout's own text in place.
		if (settingsArr[position].getTitle() != null) {
			mHolder.text.setText(settingsArr[position].getTitle());
		}

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// For a switch, the value sent is the opposite of the stored preference; for
				// example, isGetComments true sends false. Non-switch rows and unmatched titles
				// always send false.
				boolean newValue = false;
				
				if (settingsItem.isSwitch()){
					//Find the correct value
					if (title.equals(res.getString(R.string.comments_notification))) {
						if (pushPrefs.isGetComments())
							newValue = false;
						else
							newValue = true;
					} else if (title.equals(res
							.getString(R.string.friends_req_notification))) {
						if (pushPrefs.isGetFriends())
							newValue = false;
						else
							newValue = true;
					} else if (title.equals(res
							.getString(R.string.message_notification))) {
						if (pushPrefs.isGetMessages())
							newValue = false;
						else
							newValue = true;
					} else if (title.equals(res
							.getString(R.string.auto_accept_friend_request))) {
						if (pushPrefs.isAutoAcceptFriendRequest())
							newValue = false;
						else
							newValue = true;
					}
				}
				
				listener.onSettingsClicked(title, newValue);
				// The redraw rereads pushPrefs, so the switch shows the new state only if the
				// listener has updated that object.
				notifyDataSetChanged();
			}
		});

		return view;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView,
			ViewGroup parent) {
		// Always inflates a fresh header; convertView is overwritten rather than reused.
		convertView = inflater.inflate(R.layout.settings_view_header, parent,
				false);

		// Need to add a holder
		return convertView;
	}

	class HeaderViewHolder {
		TextView text;
	}

	/**
	 * settingsSwitch and arrowImg stay null for title rows, which look up only the text view.
	 */
	class ViewHolder {
		TextView text;
		Switch settingsSwitch;
		ImageView arrowImg;
	}
}
