/*
 * Shows the current user's sent messages, newest first. The constructor gives the list a server
 * query, and getItemView draws each returned row with the receiver names, a time label that
 * depends on the message's age, and a thumbnail; tapping a row opens UnmaskingActivity. filter()
 * is a separate local path that narrows one list into another and asks for a redraw.
 */
package com.cyvaren.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;
import com.cyvaren.android.R;
import com.cyvaren.android.activities.UnmaskingActivity;
import com.cyvaren.android.constants.ParseConstants;
import com.cyvaren.android.entities.CyvarenMessage;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SentMessagesAdapter extends
		ParseQueryAdapter<ParseObject> {

	LayoutInflater inflater;
	Activity mContext;
	List<CyvarenMessage> messages;
	List<CyvarenMessage> messagesFiltered;

	/**
	 * The query factory captures textFilter, so every load matches receiversNamesLower against it
	 * exactly as passed, as a substring. The whereNotEqualTo true test also keeps rows where the
	 * deleted flag was never set.
	 */
	public SentMessagesAdapter(Context context, final String textFilter) {
		super(context, new ParseQueryAdapter.QueryFactory<ParseObject>() {
			public ParseQuery<ParseObject> create() {
				ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(
						ParseConstants.CLASS_MESSAGE);
				query.whereEqualTo(ParseConstants.FIELD_USER_SENDER_REF, ParseUser.getCurrentUser());
				query.whereContains(ParseConstants.FIELD_RECEIVERS_NAMES_LOWER, textFilter);
				// Here we make sure that we do not show deleted messages
				query.whereNotEqualTo(ParseConstants.FIELD_IS_DELETED_BY_SENDER,
						true);
				query.orderByDescending(ParseConstants.FIELD_CREATED_AT);
				return query;
			}
		});
		// The cast requires context to be an Activity; any other Context throws ClassCastException
		// here.
		mContext = (Activity) context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getItemView(final ParseObject object, View v, ViewGroup parent) {

		MyViewHolder holder;
		// A recycled row keeps its holder in the view tag, so the findViewById lookups run only
		// when a row is first inflated.
		if (v == null) {
			v = inflater.inflate(R.layout.item_sent_messages, parent, false);
			holder = new MyViewHolder();

			holder.namesListTV = (TextView) v
					.findViewById(R.id.item_sent_messages_names_list_tv);
			holder.timeSentTV = (TextView) v
					.findViewById(R.id.item_sent_messages_date_sent_tv);
			holder.picImg = (ImageView) v
					.findViewById(R.id.item_sent_messages_pic_img);

			v.setTag(holder);
		} else {
			holder = (MyViewHolder) v.getTag();
		}
		// The view this call returns is ignored; the row built here is what gets returned.
		super.getItemView(object, v, parent);
		// Assumes the Message class is backed by CyvarenMessage objects; a plain ParseObject
		// would throw ClassCastException.
		CyvarenMessage m = (CyvarenMessage) object;

		// Set receivers
		String receiversStringNames = m.getReceiversNames();
		String inboxImageUrl = m.getThumbnailUrl();
		// Setting an empty string matters on recycled rows, which would otherwise keep showing
		// another message's names.
		if (m.getReceiversNames() != null)
			holder.namesListTV.setText(receiversStringNames);
		else
			holder.namesListTV.setText("");

		// Set time sent
		Date sentMessageDate = m.getCreatedAt();
		// days is floored, so the cut-offs are 24-hour spans rather than calendar days. A message
		// from 5 hours ago gives 0 and prints HH:mm, one from 30 hours ago gives 1 and prints the
		// weekday, and one from 10 days ago prints dd/MM/yy.
		long diff = new Date().getTime() - sentMessageDate.getTime();
		long days = TimeUnit.MILLISECONDS.toDays(diff);

		SimpleDateFormat printFormat = null;
		if (days < 1) {
			printFormat = new SimpleDateFormat("HH:mm");
		} else if (days < 8) {
			printFormat = new SimpleDateFormat("EEE");
		} else {
			printFormat = new SimpleDateFormat("dd/MM/yy");
		}
		holder.timeSentTV.setText(printFormat.format(sentMessageDate));

		// Set image thumbnail
		int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				70, mContext.getResources().getDisplayMetrics());
		Picasso.with(mContext).load(inboxImageUrl)
				.resize(pixels, pixels).centerCrop()
				.into(holder.picImg);

		// The listener is replaced on every bind, so a recycled row opens the message it now
		// shows. It passes that message's objectId and a fromSentMessages flag set to true.
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						UnmaskingActivity.class);
				String id = object.getObjectId();
				intent.putExtra("objectId", id);
				intent.putExtra("fromSentMessages", true);
				mContext.startActivity(intent);
			}
		});

		return v;
	}

	public class MyViewHolder {
		TextView namesListTV;
		TextView timeSentTV;
		ImageView picImg;
	}

	/**
	 * Lowercases the query and each message's receiversNames with the default locale, so matching
	 * ignores case: the query AB keeps a message whose names are Abc, Xyz. An empty query copies
	 * every message, and messages with no names are skipped.
	 */
	public void filter(String charText, boolean isSwipeFilter) {
		charText = charText.toLowerCase(Locale.getDefault());
		messagesFiltered.clear();
		if (charText.length() == 0) {
			messagesFiltered.addAll(messages);

		} else {
			for (int i = 0; i < messages.size(); i++) {
				String txtToBeIncluded = messages.get(i).getString(
						ParseConstants.FIELD_RECEIVERS_NAMES);
				if (txtToBeIncluded != null) {

					txtToBeIncluded = txtToBeIncluded.toLowerCase(Locale.getDefault());
					if (txtToBeIncluded.contains(charText)) {
						messagesFiltered.add(messages.get(i));
					}
				} // End of text null
			} // End of first for loop
		} // End of length == 0
		notifyDataSetChanged();
	}
}
