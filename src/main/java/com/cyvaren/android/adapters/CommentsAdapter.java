/*
 * Binds a list of comments to rows that show the sender name, a sent time and the comment text.
 * Each row is inset by 30dp from the right when the current Parse user sent the comment, and from
 * the left otherwise. getView reuses recycled rows through a view holder kept in the row's tag.
 * setComments replaces the backing list reference and triggers a redraw.
 */
package com.cyvaren.android.adapters;

import android.app.Activity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.ParseUser;
import com.cyvaren.android.R;
import com.cyvaren.android.entities.CyvarenComment;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.utils.L;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CommentsAdapter extends BaseAdapter {
	ArrayList<CyvarenComment> comments;
	LayoutInflater inflater;
	Activity activity;

	public CommentsAdapter(ArrayList<CyvarenComment> comments, Activity activity) {
		this.comments = comments;
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public CyvarenComment getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		L.d("comment position = " + position);
		// The holder caches the row's child views, so findViewById runs only when a row is first
		// inflated and not on every scroll.
		MyViewHolder holder = null;
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.item_comment, parent, false);
			holder = new MyViewHolder();
			holder.nameTV = (TextView) convertView.findViewById(R.id.comments_name_tv);
			holder.timeSentTV = (TextView) convertView.findViewById(R.id.comments_time_sent_tv);
			holder.textTV = (TextView) convertView.findViewById(R.id.comments_text_tv);
			holder.commentLayout = (RelativeLayout) convertView.findViewById(R.id.comments_layout);
			convertView.setTag(holder);
		}

		else {
			holder = (MyViewHolder) convertView.getTag();
		}

		// New params are built on every bind, so a recycled row does not keep the margin set for
		// its earlier comment.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(convertView.getLayoutParams());
		CyvarenUser sender = getItem(position).getSender();
		// 30dp converted to pixels for this screen, e.g. 60px at density 2.0; it is truncated to
		// an int below.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, activity.getResources().getDisplayMetrics());

		// A logged-in user is required here because getCurrentUser's result is dereferenced
		// directly.
		if(sender.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
			layoutParams.rightMargin = (int) px;
		}

		else {
			layoutParams.leftMargin = (int) px;
		}

		holder.commentLayout.setLayoutParams(layoutParams);

		CyvarenComment comment = getItem(position);
		holder.nameTV.setText(comment.getSenderName());
		
		Date sentDate = comment.getCreatedAt();
		// A comment that has not been saved yet has no createdAt; treating it as now makes it show
		// as a time of day.
		if(sentDate == null){
			sentDate = new Date();
		}		

		long timeGone = System.currentTimeMillis() - sentDate.getTime(); 
		// toDays truncates, so 47 hours gives 1 and shows a weekday name; under 24 hours gives
		// HH:mm, 1 to 7 days a weekday, and 8 days or more dd/MM/yy.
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

		holder.timeSentTV.setText(dateFormat.format(sentDate));
		holder.textTV.setText(comment.getCommentText());

		return convertView;
	}

	/**
	 * The list is held by reference, so later changes the caller makes to it show up on the next
	 * redraw.
	 */
	public void setComments(ArrayList<CyvarenComment> comments) {
		this.comments = comments;
		notifyDataSetChanged();
	}

	public class MyViewHolder {
		TextView nameTV;
		TextView timeSentTV;
		TextView textTV;
		RelativeLayout commentLayout;
	}
}
