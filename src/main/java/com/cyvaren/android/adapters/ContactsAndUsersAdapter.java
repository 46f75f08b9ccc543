/*
 * Backs a list of address-book contacts and Cyvaren users and renders each row by friendship
 * state: invite by SMS, send a request, accept or reject one, or unfriend or block by long press.
 * The caller's list is the source, and a filtered copy is what the list shows. Every count, item
 * and row lookup reads the filtered copy, and a header row may sit in front of it, shifting each
 * item down by one. Row handlers call UserService for server changes and change the local user
 * object in place before notifying the list. The selection made on the message screen lives in
 * static lists on FriendsView that this adapter both reads and fills.
 */
package com.cyvaren.android.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.cyvaren.android.Interfaces;
import com.cyvaren.android.CyvarenApp;
import com.cyvaren.android.R;
import com.cyvaren.android.activities.FindFriendsActivity;
import com.cyvaren.android.activities.MainActivity;
import com.cyvaren.android.data.UserService;
import com.cyvaren.android.entities.ContactBase;
import com.cyvaren.android.entities.ContactWithCyvarenUser;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.extendtions.RoundedImageView;
import com.cyvaren.android.mainviews.FriendsView;
import com.cyvaren.android.subclassesenums.FriendshipStatus;
import com.cyvaren.android.subclassesenums.FriendshipStatus.FriendshipStatusType;
import com.cyvaren.android.utils.L;
import com.squareup.picasso.Picasso;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Rows are never recycled: getView inflates a new layout and holder on every call, so every row
 * state is set from scratch each time.
 */
public class ContactsAndUsersAdapter extends BaseAdapter {
    
    /**
     * The caller's own list object is kept, not a copy, so the unfriend and block removals below
     * also take the row out of the caller's list.
     */
    List<ContactWithCyvarenUser> mContactsAndUsers = new ArrayList<ContactWithCyvarenUser>();
    /**
     * The list the view displays; getItem, getCount and the click handlers index into it, never
     * into the source list.
     */
    List<ContactWithCyvarenUser> contactsAndUsersFiltered = new ArrayList<ContactWithCyvarenUser>();
    LayoutInflater inflater;
    Activity activity;
    /**
     * When true, unfriending or blocking removes the row; otherwise the row stays and shows its
     * new status.
     */
    boolean showFriendsOnly = false;
    /**
     * Selection mode: each row shows a radio button, and tapping the row reports it to the item
     * click listener.
     */
    boolean mMessageScreen = false;
    /**
     * Find-friends mode: the header reads as the Cyvaren users title, and action icons get 10dp
     * padding.
     */
    boolean findFriendsScreen = false;
    boolean isWithRecentFriends;
    Interfaces.IonItemClick listener;
    Interfaces.IonListItemClicked requestListener;
    FriendsView friendsView;
    /**
     * Adapter index (after the header shift) of the row that is drawn 75dp tall with the friends
     * title visible; worked out only once, in the first constructor.
     */
    int seperatorPosition;
   

   /**
    * Constructor for the friends and message screens; it fills the filtered list from the source
    * before computing the separator, because getSeperatorPosition calls getCount, which reads the
    * filtered list.
    */
   public ContactsAndUsersAdapter(Context context, FriendsView friendsView, List<ContactWithCyvarenUser> contactsAndUsers, boolean showFriendsOnly, boolean isMessageScreen, boolean isWithRecentFriends, Interfaces.IonItemClick listener, Interfaces.IonListItemClicked requestListener) {
       this.showFriendsOnly =showFriendsOnly;
       this.mMessageScreen = isMessageScreen;
       this.mContactsAndUsers = contactsAndUsers;
       this.contactsAndUsersFiltered.clear();
       contactsAndUsersFiltered.addAll(mContactsAndUsers);
       activity =(Activity)context;
       inflater =  LayoutInflater.from(activity);
       this.listener = listener;
       this.requestListener = requestListener;
       this.friendsView = friendsView;
       this.isWithRecentFriends = isWithRecentFriends;
       // Not recomputed by filter or setContactsAndUsersList, so it keeps the value from the list
       // given here.
       seperatorPosition = getSeperatorPosition();
   }
   
   /**
    * Constructor for the find-friends screen; listener, requestListener and friendsView stay null
    * here, so the message-screen click path and the select-all methods have nothing to call.
    */
   public ContactsAndUsersAdapter(Context context, List<ContactWithCyvarenUser> contactsAndUsers, boolean findFriendsScreen) {
	   this.findFriendsScreen = findFriendsScreen;
       this.mContactsAndUsers = contactsAndUsers;
       this.contactsAndUsersFiltered.clear();
       contactsAndUsersFiltered.addAll(mContactsAndUsers);
       // Hides users who are already pending or already friends, so that only people who can still
       // be invited or requested remain.
       if(findFriendsScreen){
    	   removeWaitintForApproval();
    	   removeAccepted();
       }
       // The flag ends up true whichever value was passed, so rows built through this constructor
       // always use the find-friends header and padding.
       this.findFriendsScreen = true;
       this.mMessageScreen = false;
       activity =(Activity)context;
       inflater =  LayoutInflater.from(activity);
   }
   
   /**
    * Adds one extra row for a header only when the first filtered row has a user and that user's
    * request is pending, or when this is the find-friends or recent-friends screen. For example, 5
    * rows with a first user in find-friends mode give 6, while a first row that is only a contact
    * gives 5 and no header.
    */
   @Override
   public int getCount() {
       return (contactsAndUsersFiltered.size() > 0 && getItem(0)!=null && getItem(0).getUser() != null 
               && ((getItem(0).getUser().getFriendshipStatus() !=null && getItem(0).getUser().getFriendshipStatus().equals(FriendshipStatus.FriendshipStatusType.WaitingForApproval))
            		    ||findFriendsScreen  || isWithRecentFriends))? contactsAndUsersFiltered.size() + 1: contactsAndUsersFiltered.size();
   }

   @Override
   public ContactWithCyvarenUser getItem(int position) {
       return contactsAndUsersFiltered.get(position);
   }

   @Override
   public long getItemId(int position) {
       // Every row reports id 0, so the list cannot tell rows apart by id.
       return 0;
   }
   
   private int getSeperatorPosition(){
	   // Example with recent friends: 10 filtered rows plus a header make a count of 11; with 6
	   // entries in FriendsView.mFriendsList this gives 11 - 6 - 2 = 3. Without recent friends the
	   // result is 0, and getView only checks it when isWithRecentFriends is set.
	   return isWithRecentFriends?getCount()-FriendsView.mFriendsList.size()-2:0;
   }
   

   /**
    * Builds either the header row or an item row whose title, subtitle, image, action icons and
    * listeners depend on whether the row is a plain contact or a user, and on that user's
    * friendship status.
    */
   @Override
   public View getView(int position, View convertView, ViewGroup parent) {

       View view = null;
       final MyViewHolder mViewHolder;
       // the first row is a header text
        if(position == 0 && contactsAndUsersFiltered.size() > 0 && getItem(0).getUser() != null && 
        		((getItem(0).getUser().getFriendshipStatus() !=null && getItem(0).getUser().getFriendshipStatus().equals(FriendshipStatus.FriendshipStatusType.WaitingForApproval))
        				|| (position ==0 &&(findFriendsScreen  || isWithRecentFriends)))){
            // Header title priority: the find-friends title wins over recent friends, and both win
            // over the friend-requests title.
            view = (RelativeLayout) inflater.inflate( R.layout.friend_request_tv,parent, false);
            TextView friendRequestTV = (TextView) view.findViewById(R.id.friend_request_tv);
            if(findFriendsScreen){
            	friendRequestTV.setText(activity.getResources().getString(R.string.cyvaren_users));
            }else if(isWithRecentFriends){
            	friendRequestTV.setText(activity.getResources().getString(R.string.recent_friends));
            }else{
            	friendRequestTV.setText(activity.getResources().getString(R.string.friends_requests));
            }
        	
        }else{        
	        // Mirrors the header test in getCount, so when a header is shown, adapter position 1
	        // maps to filtered index 0, and every later use of position, including the captured
	        // pos in click handlers, is a filtered-list index.
	        if(position > 0 && (getItem(0).getUser() != null && getItem(0).getUser().getFriendshipStatus()!=null && getItem(0).getUser().getFriendshipStatus().equals(FriendshipStatus.FriendshipStatusType.WaitingForApproval)
	        		|| ((isWithRecentFriends||findFriendsScreen) && getItem(0).getUser() != null))) {
	            position --;
	        }
           view = inflater.inflate(R.layout.item_find_friend,parent, false); 
           mViewHolder = new MyViewHolder();
           mViewHolder.tvTitle = (TextView) view.findViewById(R.id.item_find_friend_name);
           mViewHolder.subTitle = (TextView) view.findViewById(R.id.item_find_friend_username);
           mViewHolder.actionTxt = (TextView) view.findViewById(R.id.item_find_friend_action_txt);
           mViewHolder.profileImage = (RoundedImageView) view.findViewById(R.id.item_find_friend_profile_img);
           mViewHolder.actionImage = (ImageView)view.findViewById(R.id.item_find_friend_action_img);
           mViewHolder.actionRejectImage = (ImageView)view.findViewById(R.id.item_find_friend_action_reject_img);
           mViewHolder.actionChooseFriend = (RadioButton)view.findViewById(R.id.item_choose_friend_action_radio_btn);
           mViewHolder.separatorView = view.findViewById(R.id.item_friends_view_separator_view);
           mViewHolder.friendsTitleTV = (TextView)view.findViewById(R.id.item_friends_view_tv);
           mViewHolder.container =(LinearLayout)view.findViewById(R.id.item_find_friend_container);
           // The separator comparison uses the already shifted position, so seperatorPosition is
           // an index into the filtered list.
           if(isWithRecentFriends && position ==seperatorPosition){
        	    enlargeViewTo70dp(view, mViewHolder.separatorView, mViewHolder.friendsTitleTV);
            }
           // Padding set here for find-friends mode is overwritten by the 18dp padding further
           // down when the row is a contact that gets the SMS icon.
           if(findFriendsScreen){
        	   int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
        			    activity.getResources().getDisplayMetrics());
        	   mViewHolder.actionImage.setPadding(padding, padding, padding, padding);
           }
           final ContactWithCyvarenUser contactWithCyvarenUser = getItem(position );
           final CyvarenUser cyvarenUser = contactWithCyvarenUser.getUser();
           final ContactBase contact = contactWithCyvarenUser.getContact();
           // Null both for contact-only rows and for users with no status; both send the row into
           // the invite/add branch below.
           FriendshipStatus.FriendshipStatusType  friendshipStatus = cyvarenUser!=null?cyvarenUser.getFriendshipStatus():null;
           
          
            // Marks the row's radio button as chosen when its username is in the shared selection
            // list. A row without a user is never chosen.
            if(FriendsView.friendsAddedArrList != null && cyvarenUser != null){
				for(int i = 0; i < FriendsView.friendsAddedArrList.size(); i++){
					if(FriendsView.friendsAddedArrList.get(i).equals(cyvarenUser.getUsername())){
						mViewHolder.actionChooseFriend.setChecked(true);
		        	}
				}
			}
            
          // The captured pos is the shifted filtered index; cyvarenUser passed to the listener is
          // null for a contact-only row.
          if(mMessageScreen){
        	 mViewHolder.actionChooseFriend.setVisibility(View.VISIBLE);
             final int pos = position;
  	         view.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                 listener.onItemClicked(pos,v,cyvarenUser);
                }
            });
          }else if(mViewHolder != null){
        	  mViewHolder.actionChooseFriend.setVisibility(View.GONE);
          }
          // Reset before the status branches, because only some branches turn these views back on
          // or attach a long-click handler.
          mViewHolder.actionTxt.setVisibility(View.GONE);
          mViewHolder.actionRejectImage.setVisibility(View.GONE);
          mViewHolder.container.setOnLongClickListener(null);
           // No status, Rejected and unfriended all count as "not connected": contacts get an SMS
           // invite, and users get an add-friend button.
           if(friendshipStatus==null ||friendshipStatus == FriendshipStatus.FriendshipStatusType.Rejected  || friendshipStatus == FriendshipStatus.FriendshipStatusType.unfriended) {
               // A contact that is not a Cyvaren user is only shown with its contact name, picture
               // and an SMS invite button.
               if(!contactWithCyvarenUser.isCyvarenUser()){
                mViewHolder.tvTitle.setText(contact.getName());
                mViewHolder.subTitle.setVisibility(View.GONE);
                mViewHolder.actionImage.setVisibility(View.VISIBLE);
                mViewHolder.actionImage.setImageResource(R.drawable.send_sms);
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18,
    				    activity.getResources().getDisplayMetrics());
				mViewHolder.actionImage.setPadding(padding, padding, padding, padding);
                setProfileImg(mViewHolder.profileImage,null,contact.getImageUri());
                
                mViewHolder.actionImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    	sendSms(contact.getName(), contact.getPhoneNumber());
                    }
                });
            }else{
                // For users the subtitle is the username, followed by the contact's name in
                // parentheses when the user is also an address-book contact, for example "dan
                // (Daniel)".
                mViewHolder.tvTitle.setText(contactWithCyvarenUser.getFullName(false));
                mViewHolder.subTitle.setVisibility(View.VISIBLE);
                String subtitleStr = cyvarenUser.getUsername();
                if(contact !=null){
                	subtitleStr+= " ("+ contact.getName()+")";
                }
                mViewHolder.subTitle.setText(subtitleStr);
                mViewHolder.actionImage.setVisibility(View.VISIBLE);
                mViewHolder.actionTxt.setVisibility(View.INVISIBLE);
                if(contactWithCyvarenUser.getUser().getFriendshipStatus()!=null && (contactWithCyvarenUser.getUser().getFriendshipStatus().equals(FriendshipStatus.FriendshipStatusType.WaitingForApproval) || contactWithCyvarenUser.getUser().getFriendshipStatus().equals(FriendshipStatus.FriendshipStatusType.Accepted))){
                	mViewHolder.actionImage.setVisibility(View.VISIBLE);
                	mViewHolder.actionImage.setImageResource(R.drawable.friend_added);
                }else{
                	mViewHolder.actionImage.setImageResource(R.drawable.add_friend);
                	
                }
                setProfileImg(mViewHolder.profileImage, cyvarenUser.getProfilePicUrl(), contact!=null?contact.getImageUri():null);
               
               final int pos = position;
               // Tapping add-friend updates the row locally before the server call returns, so the
               // icon changes at once and cannot be tapped again.
               mViewHolder.actionImage.setOnClickListener(new View.OnClickListener() {
                   
                   @Override
                   public void onClick(View v) {

                       Map<String, Object> eventValues = new HashMap<String, Object>();
                       AppsFlyerLib.trackEvent(activity, "invite friend", eventValues);
                       
                       // Marking the request as outgoing (not approached to me) makes later
                       // renders show the friend_added icon instead of accept and reject.
                       cyvarenUser.setFriendshipStatus(FriendshipStatusType.WaitingForApproval);
                       cyvarenUser.setUserHasApproachedToMe(false);
                       // Puts the changed user back at the captured filtered index, which is why
                       // pos has to be the header-shifted position.
                       contactsAndUsersFiltered.get(pos).setUser(cyvarenUser);
                       // Writes a news-feed entry with code 8 for the receiver; the accept path
                       // below passes 9.
                       UserService.saveFriendshipNewsFeedWithReceiver(cyvarenUser, CyvarenUser.getCurrentUser(), 8);
                       mViewHolder.actionImage.setImageResource(R.drawable.friend_added);
                       mViewHolder.actionImage.setOnClickListener(null);
                       // Runs after the local change so that a username listed twice collapses to
                       // a single row.
                       removeDuplicates();
                       MainActivity.setNewFriendsCount();
                       // On success in FindFriendsActivity, the request is also recorded in its
                       // friendships map under the user's object id; a failure is only logged, and
                       // the local status stays WaitingForApproval.
                       UserService.addFriend(cyvarenUser, new Interfaces.IresultReceived() {
                    
						@Override
                        public void onResultReceived(boolean isSuccess, String errorMsg) {
                            if (isSuccess) {
                                L.i("friendship requested");
                                if (activity instanceof FindFriendsActivity)
                                    ((FindFriendsActivity) activity).friendships.put(cyvarenUser.getObjectId(),new FriendshipStatus(FriendshipStatus.FriendshipStatusType.WaitingForApproval));
                            } else {
                                L.e("friendship requested error : " + errorMsg);
                            }
                        }
                      });
                   }
               });
            }
          }else{
        	// Reached for WaitingForApproval, Accepted, Blocked and any other non-null status; the
        	// action image starts hidden and only some cases show it.
        	mViewHolder.tvTitle.setText(contactWithCyvarenUser.getFullName(false));
             
            String subtitleStr = cyvarenUser.getUsername();
            if(contact !=null){
            	subtitleStr+= " ("+ contact.getName()+")";
            }
            mViewHolder.subTitle.setText(subtitleStr);
            mViewHolder.actionImage.setVisibility(View.INVISIBLE);
            mViewHolder.actionTxt.setVisibility(View.INVISIBLE);
            mViewHolder.actionRejectImage.setVisibility(View.GONE);
            if (cyvarenUser.getFriendshipStatus() != null) {
            switch (cyvarenUser.getFriendshipStatus()) {
            case WaitingForApproval:
                // A pending user who is not in the address book gets getFullName(true) as the
                // subtitle instead of the username.
                if(contact==null){
                	mViewHolder.subTitle.setText(contactWithCyvarenUser.getFullName(true));
                }
                // if not, just indicate waiting for approval
                if (!cyvarenUser.isUserHasApproachedToMe()) {
                    mViewHolder.actionImage.setVisibility(View.VISIBLE);
                    mViewHolder.actionImage.setImageResource(R.drawable.friend_added);
                } else {                  
                    // Incoming request: shows accept and reject buttons whose handlers change both
                    // the server status and the local user object.
                    mViewHolder.actionImage.setVisibility(View.VISIBLE);
                    mViewHolder.actionImage.setImageResource(R.drawable.friend_accept);
                    mViewHolder.actionRejectImage.setVisibility(View.VISIBLE);
                    final int pos = position;
                    mViewHolder.actionImage.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            // Accepting sends the status to the server, marks the local user
                            // Accepted, writes news-feed code 9 and redraws; the next render takes
                            // the Accepted case.
                            UserService.updateFriendshipStatus((CyvarenUser) CyvarenUser.getCurrentUser(),
                    				cyvarenUser, FriendshipStatus.FriendshipStatusType.Accepted);                            
                            cyvarenUser.setFriendshipStatus(FriendshipStatus.FriendshipStatusType.Accepted);
                            cyvarenUser.setUserHasApproachedToMe(true);
                            UserService.saveFriendshipNewsFeedWithReceiver(cyvarenUser, CyvarenUser.getCurrentUser(), 9);
                            notifyDataSetChanged();
                            // Optional because only the first constructor sets requestListener.
                            if (requestListener != null)
                                requestListener.onListItemClicked(pos);
                        }
                    });
                    mViewHolder.actionRejectImage.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            // Rejecting hides the accept icon, then removes the row from the
                            // filtered list by its captured index; the source list keeps the
                            // entry.
                            mViewHolder.actionImage.setVisibility(View.GONE);
                            UserService.updateFriendshipStatus((CyvarenUser) CyvarenUser.getCurrentUser(),
                    				cyvarenUser, FriendshipStatus.FriendshipStatusType.Rejected);                            
                            cyvarenUser.setFriendshipStatus(FriendshipStatus.FriendshipStatusType.Rejected);
                            contactsAndUsersFiltered.remove(pos);
                            notifyDataSetChanged();
                        }
                    });
                }
                break;
            case Accepted: {
                  // Only find-friends mode shows an icon for existing friends; elsewhere the
                  // action image stays hidden.
                  if(findFriendsScreen){
                	mViewHolder.actionImage.setVisibility(View.VISIBLE);
                	mViewHolder.actionImage.setImageResource(R.drawable.friend_added);
                  }
                  // On the message screen, friends get no unfriend/block menu, so long presses
                  // don't clash with selection.
                  if(!mMessageScreen)
                  mViewHolder.container.setOnLongClickListener(new View.OnLongClickListener() {
                      @Override
                      public boolean onLongClick(View v) {
                          // The dialog lists two options, so which is 0 for unfriend and 1 for
                          // block.
                          CharSequence options[] = new CharSequence[] { activity.getString(R.string.friend_menu_unfriend), activity.getString(R.string.friend_menu_block) };
                          AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                          builder.setTitle(cyvarenUser.getUsername());
                          builder.setItems(options,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        // unfriend user
                                        case 0:
                                            UserService.updateFriendshipStatus((CyvarenUser) CyvarenUser.getCurrentUser(),cyvarenUser, FriendshipStatusType.unfriended);
                                            // Friends-only lists drop the row from both the source
                                            // and the filtered list; other lists keep it and set
                                            // the new status locally, so an unfriended user goes
                                            // back to showing add-friend.
                                            if (showFriendsOnly) {
                                                mContactsAndUsers.remove(contactWithCyvarenUser);
                                                contactsAndUsersFiltered.remove(contactWithCyvarenUser);
                                            }else{
                                                cyvarenUser.setFriendshipStatus(FriendshipStatusType.unfriended);
                                            }
                                            notifyDataSetChanged();
                                            break;
                                        // block user
                                        case 1:
                                            UserService.updateFriendshipStatus((CyvarenUser) CyvarenUser.getCurrentUser(), cyvarenUser,FriendshipStatus.FriendshipStatusType.Blocked);
                                            if (showFriendsOnly){
                                                mContactsAndUsers.remove(contactWithCyvarenUser);
                                                contactsAndUsersFiltered.remove(contactWithCyvarenUser);
                                            }else {
                                                cyvarenUser.setFriendshipStatus(FriendshipStatus.FriendshipStatusType.Blocked);
                                            }
                                            notifyDataSetChanged();
                                            break;
                                        case 2:
                                            Toast.makeText(activity, "not avalible yet", Toast.LENGTH_SHORT).show();
                                            break;
                                    }
                                }
                            });
                            builder.show();
                         // Returning false reports the long click as not consumed.
                         return false;
                      }
                   });
                break;
            }
            case Rejected:{
                if(cyvarenUser.isUserHasApproachedToMe()) {
                }
            } break;
            case Blocked:{
                if(cyvarenUser.isUserHasApproachedToMe()) {
                }
            }break;
            default:
                mViewHolder.actionTxt.setText(cyvarenUser.getFriendshipStatus().toString());
                break;
            }
            }
            // The server picture URL is preferred; the contact's local image is only a fallback
            // inside setProfileImg.
            Uri imageUri=null;
            if(contact!=null){
            	imageUri = contact.getImageUri();
            }
            setProfileImg(mViewHolder.profileImage, cyvarenUser.getProfilePicUrl(), imageUri);
          }
        }
       
       return view;
   }

   private class MyViewHolder {
      public TextView tvTitle,subTitle,actionTxt, friendsTitleTV;
      public ImageView actionImage,actionRejectImage;
      public RoundedImageView profileImage;
      public LinearLayout container;
      public RadioButton actionChooseFriend;
      public View separatorView;
    }

   /**
    * Picks the picture source in order: a server URL longer than one character is loaded through
    * Picasso; otherwise the contact's content URI is decoded on the calling thread; with neither,
    * the silhouette placeholder is used. A URI that cannot be read falls back to the sign-up
    * placeholder.
    */
   private void setProfileImg(ImageView iv, String url,final Uri uri) {


        if (url != null && url.length() > 1) {
            Picasso.with(activity).load(url).into(iv);
        } else {
            if(uri !=null){
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
                    iv.setImageBitmap(bitmap);
                } catch (FileNotFoundException e) {
                    iv.setImageResource(R.drawable.ic_signup_profile_pic);
                    e.printStackTrace();
                } catch (IOException e) {
                    iv.setImageResource(R.drawable.ic_signup_profile_pic);
                    e.printStackTrace();
                }
            }else{
                    iv.setImageResource(R.drawable.silhouette_profile_pic_copy);
            }
        }
    }
   
   /**
    * Rebuilds the filtered list from the source and returns its new size. An empty query restores
    * every row except pending and accepted users and notifies the list. A non-empty query keeps
    * rows whose combined text contains it, case-insensitively, and moves prefix matches to the
    * front; that path does not call notifyDataSetChanged itself.
    */
   public int filter(String charText,boolean showAll) {
       charText = charText.toLowerCase(Locale.getDefault());
        contactsAndUsersFiltered.clear();
       if (charText.length() == 0) {
           contactsAndUsersFiltered.addAll(mContactsAndUsers);
           removeWaitintForApproval();
       } else {
           int startWithIndex = 0;
           for (int i = 0; i < mContactsAndUsers.size(); i++) {
               String txtToBeIncluded = "";
               CyvarenUser cyvarenUser = mContactsAndUsers.get(i).getUser();
               ContactBase contact = mContactsAndUsers.get(i).getContact();
               
               if (cyvarenUser != null) {
                   // The searchable text joins first name, last name and username, then adds the
                   // contact name, for example "Anna Lee alee Anna".
                   txtToBeIncluded = cyvarenUser.getFirstName() + " " + cyvarenUser.getLastName() + " " + cyvarenUser.getUsername();
               }
               if(contact !=null){
                   txtToBeIncluded +=" "+contact.getName();
               }
               if (txtToBeIncluded.toLowerCase(Locale.getDefault()).contains(charText)) {
                   // Prefix matches go to the front in their source order, because startWithIndex
                   // grows with each one. startsWith compares the lowered query with names as
                   // stored: for query "an", username "anna" moves to the front, while contact
                   // "Anna" only matches by containment and is appended.
                   if((contact != null && contact.getName().startsWith(charText)) || (cyvarenUser != null && cyvarenUser.getUsername().startsWith(charText))){
                       contactsAndUsersFiltered.add(startWithIndex, mContactsAndUsers.get(i));
                       startWithIndex++;
                   }else{
                       contactsAndUsersFiltered.add(mContactsAndUsers.get(i));
                   }
               }
           }
       }
       // Runs on both paths, so one username never shows up twice after filtering.
       removeDuplicates();
       return contactsAndUsersFiltered.size();
   }
   
	/**
	 * Removes pending and accepted users from the filtered list; rows without a user stay. The
	 * index steps back after each removal, so the element that slides into that slot is still
	 * checked.
	 */
	public void removeWaitintForApproval() {
		for (int i = 0; i < contactsAndUsersFiltered.size(); i++) {
			CyvarenUser user = contactsAndUsersFiltered.get(i).getUser();
			if (user == null) {
				continue;
			}
			FriendshipStatusType friendshipType = user.getFriendshipStatus();
			if(friendshipType!=null && (friendshipType == FriendshipStatusType.WaitingForApproval || friendshipType == FriendshipStatusType.Accepted)){
				contactsAndUsersFiltered.remove(i);
				i--;
			}
		}
		notifyDataSetChanged();
	}
   
   /**
    * Keeps the first row for each username and removes later ones; for example [alice, bob, alice]
    * becomes [alice, bob]. The walk stops at the first row that has no user, so rows after it are
    * never checked.
    */
   private void removeDuplicates() {
        ContactWithCyvarenUser user;
        ArrayList<String> usernames =new ArrayList<String>();
        for (int i = 0; i < contactsAndUsersFiltered.size(); i++) {
            user = contactsAndUsersFiltered.get(i);
            if(user.getUser()==null){
                break;
            }
            if (usernames.contains(user.getUser().getUsername())) {
                contactsAndUsersFiltered.remove(i);
                i--;
            }
            usernames.add(user.getUser().getUsername());
        }
        usernames.clear();
   }
   
   /**
    * Same walk as removeWaitintForApproval, but drops only Accepted users and does not notify; it
    * is used from the constructor, before any view is drawn.
    */
   private void removeAccepted() {
	        for (int i = 0; i < contactsAndUsersFiltered.size(); i++) {
	        	CyvarenUser user = contactsAndUsersFiltered.get(i).getUser();
	        	if (user == null) {
	        		continue;
	        	}
	        	FriendshipStatusType friendshipType = user.getFriendshipStatus();
	        	if(friendshipType!=null && friendshipType == FriendshipStatusType.Accepted){
	        		contactsAndUsersFiltered.remove(i);
	        		i--;
	        	}
	       }
   }
   
   /**
    * The message is "Hi " plus the name, the sms_text string and the download link. An ACTION_VIEW
    * intent of the SMS type is tried first; if starting it throws, an ACTION_SENDTO intent with an
    * smsto: URI of the encoded number is started instead.
    */
   private void sendSms(String name, String number){
	   String smsText = "Hi "+ name + activity.getString(R.string.sms_text) + " " + CyvarenApp.CYVAREN_DOWNLOAD_LINK;
	   try {
	        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
	        smsIntent.setType("vnd.android-dir/mms-sms");
	        number =number.trim();
	        smsIntent.putExtra("address", number);
	        smsIntent.putExtra("sms_body",smsText);
	        activity.startActivity(smsIntent);
	    } catch (Exception e) {
	         e.printStackTrace();
	         Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
	         smsIntent.setData(Uri.parse("smsto:" + Uri.encode(number)));
	         number =number.trim();
	         smsIntent.putExtra("address", number);
	         smsIntent.putExtra("sms_body",smsText);
	         activity.startActivity(smsIntent);
	    }
   }

   public void addAllFriends() {
	   removeAllFriends(false);   
	   for(int i = 0; i < mContactsAndUsers.size(); i++){
		   CyvarenUser cyvarenUser = mContactsAndUsers.get(i).getUser();
		   // Every source row is selected, including rows the current filter hides, and both the
		   // username list and the user list are filled in the same order.
		   FriendsView.friendsAddedArrList.add(cyvarenUser.getUsername());
		   friendsView.mMessageList.add(cyvarenUser);
       }  
	   notifyDataSetChanged();
   }
   
   /**
    * Clears the shared selection in FriendsView; addAllFriends passes false because it notifies
    * once itself after refilling.
    */
   public void removeAllFriends(boolean toNotify) {
	   
	       FriendsView.friendsAddedArrList.removeAll(FriendsView.friendsAddedArrList);
		   friendsView.mMessageList.removeAll(friendsView.mMessageList);
		   if(toNotify){
			   notifyDataSetChanged();
		   }
   }
   /**
    * Sets the row height to 75dp and shows the friends title above the row's content.
    */
   private void enlargeViewTo70dp(final View view,final View separatorView, final TextView friendsTitleTV){     
       final int sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75,
			    activity.getResources().getDisplayMetrics());
       // The cast works because the row was inflated with the list as parent and not attached, so
       // it carries the list's own layout params.
       android.widget.AbsListView.LayoutParams params = (android.widget.AbsListView.LayoutParams) view.getLayoutParams();
       params.height =sizePx;
       view.setLayoutParams(params);
       friendsTitleTV.setVisibility(View.VISIBLE);
   }
   /**
    * Swaps in a new source list and shows all of it unfiltered, with no status-based removal, and
    * without recomputing seperatorPosition.
    */
   public void setContactsAndUsersList(List<ContactWithCyvarenUser> mContactsAndUsers) {
       this.mContactsAndUsers = mContactsAndUsers;
       this.contactsAndUsersFiltered.clear();
       contactsAndUsersFiltered.addAll(mContactsAndUsers);
       notifyDataSetChanged();
   }
}
