/*
 * Lists friendships for a blocked-users screen, one row per friendship, showing whichever party is
 * not the signed-in user. getItem picks that other user, and getView binds their name, username
 * and picture through a recycled view holder. The unblock button sets the friendship to Accepted
 * through UserService, removes the row from the list and refreshes the view.
 */
package com.cyvaren.android.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.cyvaren.android.R;
import com.cyvaren.android.data.UserService;
import com.cyvaren.android.entities.CyvarenFriendship;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.extendtions.RoundedImageView;
import com.cyvaren.android.subclassesenums.FriendshipStatus;
import com.squareup.picasso.Picasso;

import java.util.List;

public class BlockedFriendsAdapter extends BaseAdapter {


    /**
     * The caller's list is stored, not copied, so removals on unblock also change the caller's
     * list.
     */
    List<CyvarenFriendship> blockedFriendships;
    LayoutInflater inflater;
    Activity activity;

    public BlockedFriendsAdapter(List<CyvarenFriendship> friendships, Activity activity) {
        this.blockedFriendships =  friendships;
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return blockedFriendships.size();
    }

    @Override
    public CyvarenUser getItem(int position) {
        // If the current user is the related side, the relating user is returned, otherwise the
        // related user, so each row shows the other party.
        if(ParseUser.getCurrentUser().getObjectId().equals(blockedFriendships.get(position).getParseUser("userRelatedRef").getObjectId()))
            return (CyvarenUser)blockedFriendships.get(position).getParseUser("userRelatingRef");
        else
           return (CyvarenUser)blockedFriendships.get(position).getParseUser("userRelatedRef");
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 for every position; no id is taken from the data.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // A new row creates its holder and stores it as the tag, and a recycled row reads the
        // holder back from that tag.
        if (convertView == null){
            convertView = inflater.inflate(R.layout.item_blocked_friends, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.profilePic = (RoundedImageView)convertView.findViewById(R.id.item_blocked_friend_profile_img);
            viewHolder.nameTV = (TextView)convertView.findViewById(R.id.item_blocked_friend_name_tv);
            viewHolder.usernameTV = (TextView)convertView.findViewById(R.id.item_blocked_friend_username_tv);
            viewHolder.unblockBtn = (Button) convertView.findViewById(R.id.item_blocked_friend_unblock_btn);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        viewHolder.nameTV.setText(getItem(position).getFirstName() + " "+ getItem(position).getLastName());
        viewHolder.usernameTV.setText(getItem(position).getUsername());
        setProfileImg(viewHolder.profilePic, getItem(position).getProfilePicUrl());
        // The listener is set again on every bind, so it captures the position currently shown in
        // this row.
        viewHolder.unblockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FriendshipStatus.FriendshipStatusType friendshipStatusType = FriendshipStatus.FriendshipStatusType.Accepted;
                UserService.updateFriendshipStatus((CyvarenUser)ParseUser.getCurrentUser(), getItem(position),friendshipStatusType );
                // The row is removed right away, without waiting for the status update; later rows
                // shift up, and notifyDataSetChanged rebinds them with their new positions.
                blockedFriendships.remove(position);
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    private void setProfileImg(ImageView iv, String url) {

        // A null URL or one of at most one character, for example "", shows the default
        // silhouette.
        if (url == null || url.length() <= 1)//no profile pic
            iv.setImageResource(R.drawable.silhouette_profile_pic_copy);//default
        else
            Picasso.with(activity)
                    .load(url)
                    .into(iv);
    }


    private class ViewHolder {
        RoundedImageView profilePic;
        TextView nameTV;
        TextView usernameTV;
        Button unblockBtn;

    }
}
