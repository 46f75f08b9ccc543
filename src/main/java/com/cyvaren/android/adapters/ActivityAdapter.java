/*
 * Shows the signed-in user's NewsFeed entries as list rows. The query factory ORs six queries, one
 * for each type 1, 2, 3, 4, 8 and 9, keeps only entries received by the current user, includes the
 * objects they point to and sorts newest first. getItemView builds each row: an unread tint, the
 * sender's name with text for the type, a profile picture and a date that depends on age. For
 * message types it also starts downloadImages, which loads the message's thumbnail layers with
 * Picasso into an LRU cache keyed by URL. When every URL of that message is cached, insertMsg puts
 * the bitmaps into the row. A click either opens UnmaskingActivity with the message id and flags,
 * or shows a deleted-message dialog.
 */
package com.cyvaren.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;
import com.cyvaren.android.Interfaces;
import com.cyvaren.android.R;
import com.cyvaren.android.activities.UnmaskingActivity;
import com.cyvaren.android.data.UserService;
import com.cyvaren.android.entities.CyvarenMessage;
import com.cyvaren.android.entities.CyvarenMessageUser;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.utils.L;
import com.cyvaren.android.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ActivityAdapter extends ParseQueryAdapter<ParseObject> {



    LayoutInflater inflater;
    Context context;

    /**
     * Indexes into a message's thumbnail URL list: 0 is the picture, 1 and 2 are the masks.
     */
    private static final int LAYER_IMAGE = 0;
    private static final int LAYER_MASK1 = 1;
    private static final int LAYER_MASK2 = 2;
    /**
     * Keyed by thumbnail URL, with sizes counted in kilobytes.
     */
    private LruCache<String, Bitmap> mBitmapCache; // Bitmap Cache

    /**
     * Maps a message objectId to its thumbnail URLs; each bind of that message overwrites the
     * entry, and areAllImagesLoaded and insertMsg read it.
     */
    HashMap<String,ArrayList<String>> mThumbnailsUrlsArray = new HashMap<>();
    /**
     * Picasso holds Targets only weakly, so this list keeps them reachable until onBitmapLoaded
     * removes them; without it a Target could be collected before its callback fires.
     */
    private List<Target> targets = new ArrayList<>();


    public ActivityAdapter(Context context) {

        // ParseQueryAdapter calls create() to get the query it loads rows from.
        super(context, new ParseQueryAdapter.QueryFactory<ParseObject>() {
            @Override
            public ParseQuery<ParseObject> create() {


                ParseQuery<ParseObject> query1 = new ParseQuery<>("NewsFeed");
                query1.whereEqualTo("type", 1); // someone liked your message

                ParseQuery<ParseObject> query2 = new ParseQuery<>("NewsFeed");
                query2.whereEqualTo("type", 2); // someone liked message you seen

                ParseQuery<ParseObject> query3 = new ParseQuery<>("NewsFeed");
                query3.whereEqualTo("type", 3); // someone commented on your message

                ParseQuery<ParseObject> query4 = new ParseQuery<>("NewsFeed");
                query4.whereEqualTo("type", 4); // someone commented on a message you reacted to

                ParseQuery<ParseObject> query8 = new ParseQuery<>("NewsFeed");
                query8.whereEqualTo("type", 8); // someone sent you a friend request

                ParseQuery<ParseObject> query9 = new ParseQuery<>("NewsFeed");
                query9.whereEqualTo("type", 9); // someone is now your friend

                // List of queries to find NewsFeed object below.
                List<ParseQuery<ParseObject>> queriesList = new ArrayList<>();
                queriesList.add(query1);
                queriesList.add(query2);
                queriesList.add(query3);
                queriesList.add(query4);
                queriesList.add(query8);
                queriesList.add(query9);

                // The OR combines the six type filters into one result set, and the receiver,
                // include and sort rules below apply to that combined query; entries of any other
                // type are left out.
                ParseQuery<ParseObject> query = ParseQuery.or(queriesList);


                // The current user is read when the query is created, so the rows belong to
                // whoever is signed in at load time.
                query.whereEqualTo("receiverRef", ParseUser.getCurrentUser());
                // Each include fetches the pointed-to object, nested paths such as
                // messageRef.senderUserRef too, in the same response, so getItemView can read
                // these fields without fetching them separately.
                query.include("messageUserRef");
                query.include("messageRef");
                query.include("messageRef.senderUserRef");
                query.include("messageRef.Mask1Trigger");
                query.include("messageRef.Mask2Trigger");
                query.include("senderRef");
                query.include("receiverRef");
                query.orderByDescending("createdAt");


                return query;
            }
        });

        this.context = context;
        inflater = LayoutInflater.from(this.context);


        // Max heap in KB, for example a 96 MB heap gives 98304 KB and a cache of 16384 KB.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/6th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 6;

        // sizeOf returns kilobytes so that entries match the unit of cacheSize; a 300x300
        // ARGB_8888 bitmap is 360000 bytes, counted as 351.
        mBitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };

    }




    @Override
    public View getItemView(ParseObject object, View convertView, ViewGroup viewGroup) {

        // A new row is inflated on every call and convertView is not reused, so the holder is
        // always built fresh.
        View view = inflater.inflate(R.layout.item_activity, viewGroup, false);


        final MyViewHolder viewHolder = new MyViewHolder();
        viewHolder.container = (RelativeLayout) view.findViewById(R.id.item_activity_layout);
        viewHolder.userProfileImg = (ImageView) view.findViewById(R.id.item_activity_user_profile_img);
        viewHolder.pictureImg = (ImageView) view.findViewById(R.id.item_activity_picture_img);
        viewHolder.mask1Img = (ImageView) view.findViewById(R.id.item_activity_mask1_img1);
        viewHolder.mask2Img = (ImageView) view.findViewById(R.id.item_activity_mask2_img1);
        viewHolder.dateTV = (TextView) view.findViewById(R.id.item_activity_date_tv);
        viewHolder.detailsTV = (TextView) view.findViewById(R.id.item_activity_details_tv);

        view.setTag(viewHolder);


        // The base class is given the newly inflated view so it can apply its own binding before
        // the custom binding below.
        super.getItemView(object, view, viewGroup);


        final ParseObject activityObject = object;
        // Which of these pointers are set depends on the entry type; messageUserRef is used by
        // types 2 and 4, and messageRef by the message types.
        final CyvarenMessageUser messageUser = (CyvarenMessageUser) activityObject.getParseObject("messageUserRef");
        final CyvarenMessage cyvarenMessage = (CyvarenMessage) activityObject.getParseObject("messageRef");
        final CyvarenUser senderUser = (CyvarenUser) activityObject.getParseUser("senderRef");
        final CyvarenUser receiverUser = (CyvarenUser) activityObject.getParseUser("receiverRef");

        Date newsFeedSeenDate = receiverUser.getDate("newsFeedSeenDate");
        Date newsFeedCreatedAt = activityObject.getCreatedAt();



        // The row is tinted unread when the receiver has never opened the feed, or last opened it
        // before this entry was created, and the entry is not marked clicked. For example, seen at
        // 10:00 and created at 10:05 gives gray; after a click sets "clicked", the row is white.
        if ((newsFeedSeenDate == null || newsFeedSeenDate.before(newsFeedCreatedAt)) && !object.getBoolean("clicked")) {
            view.setBackgroundColor(context.getResources().getColor(R.color.gray_light));

        } else {
            view.setBackgroundColor(Color.WHITE);
        }


        //FOR TEXT

        String senderName;
        // Falls back to the username when there is no first name.
        if (senderUser.getFirstName() != null) {
            senderName = senderUser.getFirstName();

        } else {

            senderName = senderUser.getUsername();
        }


        String detailsStr = senderName;
        final int activityType = activityObject.getInt("type");


        String commentText = activityObject.getString("commentText");
        boolean shouldDownloadImages = false;
        Resources res = context.getResources();
        // The intent is built once per row and the click listener captures it, so extras set here
        // and extras set on click both go into the same intent.
        final Intent intent = new Intent(context, UnmaskingActivity.class);

        // The id of messageUserRef comes first, then the message's id; if both are absent, the
        // exception is printed and the intent has no objectId.
        try {
            if (messageUser != null) {
                String objectId = messageUser.getObjectId();
                intent.putExtra("objectId", objectId);

            } else {
                String objectId = cyvarenMessage.getObjectId();
                intent.putExtra("objectId", objectId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The type sets the row text and whether message images are loaded; only types 1 and 3,
        // the user's own messages, set fromSentMessages.
        switch (activityType) {

            case 1: //someone liked your message
                String someoneLikesYourMessage = res.getString(R.string.someone_likes_your_message);
                detailsStr += " " + someoneLikesYourMessage;
                intent.putExtra("fromSentMessages", true);
                shouldDownloadImages = true;
                break;

            case 2: //someone liked this message (you seen it)
                String someoneLikesThisMessage = res.getString(R.string.someone_likes_this_message);
                detailsStr += " " + someoneLikesThisMessage;
                shouldDownloadImages = true;
                break;

            case 3:   //someone commented on your message

                detailsStr += ": " + commentText;

                intent.putExtra("fromSentMessages", true);
                shouldDownloadImages = true;
                break;

            case 4:   //someone commented on  message you reacted to

                detailsStr += ": " + commentText;
                shouldDownloadImages = true;

                break;

            case 8:   //someone sent you a friend request

                String someoneSentFriendRequest = res.getString(R.string.someone_sent_you_friend_request);
                detailsStr += " " + someoneSentFriendRequest;

                break;

            case 9:   //someone is now your friend

                String someoneAndYouAreNowFriends = res.getString(R.string.someone_and_you_are_friends);
                detailsStr += " " + someoneAndYouAreNowFriends;

                break;


        }



        viewHolder.detailsTV.setText(detailsStr);

        //FOR USER IMAGE

        String profilePicUrl = senderUser.getProfilePicUrl();

        if (profilePicUrl != null) {

            Picasso.with(context).load(profilePicUrl).into(viewHolder.userProfileImg);

        } else {

            viewHolder.userProfileImg.setImageResource(R.drawable.silhouette_profile_pic_copy);
        }

        //FOR DATE TEXT
        Date sentMessageDate = activityObject.getCreatedAt();
        // toDays truncates: under 24 hours shows the time (HH:mm), 1 to 7 days, for example 30
        // hours, shows the weekday, and 8 days or more shows dd/MM/yy.
        long diff = System.currentTimeMillis() - sentMessageDate.getTime();
        long days = TimeUnit.MILLISECONDS.toDays(diff);
        SimpleDateFormat printFormat;

        if (days < 1) {
            printFormat = new SimpleDateFormat("HH:mm");
        } else if (days < 8) {
            printFormat = new SimpleDateFormat("EEE");
        } else {

            printFormat = new SimpleDateFormat("dd/MM/yy");
        }

        viewHolder.dateTV.setText(printFormat.format(sentMessageDate));







        // Friend-request and friendship entries show a fixed drawable instead of message layers.
        if (shouldDownloadImages) {


            downloadImages(cyvarenMessage,
                    viewHolder.pictureImg,
                    viewHolder.mask1Img,
                    viewHolder.mask2Img);

        } else {
            viewHolder.pictureImg.setImageResource(R.drawable.friend_activity);
        }

        //ON CLICK LISTENER
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Cases fall through in pairs: 1 runs case 3's body, 2 runs case 4's body, and 8
                // and 9 do nothing, so they only get marked clicked.
                switch (activityType) {
                    case 1: //someone liked your message

                    case 3:   //someone commented on your message

                        // On the sender's own messages, the message's deletion flag decides
                        // whether it can be opened.
                        if (!cyvarenMessage.getBoolean("isDeletedBySender")) {
                            context.startActivity(intent);
                            ((Activity) context).overridePendingTransition(R.anim.slide_from_right, 0);
                        } else {
                            String messageDeletedWarning = context.getResources().getString(R.string.message_is_deleted);
                            Utils.showDialog(context, messageDeletedWarning);
                        }

                        break;

                    case 2: //someone liked this message (you seen it)

                    case 4:   //someone commented on  message you reacted to

                        // Types 2 and 4 open the receiver's copy, so its own isDeleted flag is
                        // checked instead.
                        if (!messageUser.getBoolean("isDeleted")) {
                            Date messageOpenedDate = messageUser.getDate("messageOpenedDate");

                            // If the opened date is already loaded it is passed directly;
                            // otherwise it is fetched, and the activity starts only after a
                            // successful fetch, while an error shows its message.
                            if (messageOpenedDate != null) {

                                intent.putExtra("messageOpenedLong", messageOpenedDate.getTime());
                                context.startActivity(intent);
                                ((Activity) context).overridePendingTransition(R.anim.slide_from_right, 0);

                            } else {

                                String objectId = messageUser.getObjectId();
                                UserService.getMessageOpenedDate(context, objectId, new Interfaces.IobjectReceived() {
                                    @Override
                                    public void onObjectReceived(ParseObject object, ParseException e) {
                                        if (e == null) {
                                            Date messageOpenedDate = object.getDate("messageOpenedDate");
                                            L.d("messageOpenedLong = " + messageOpenedDate.getTime());
                                            intent.putExtra("messageOpenedLong", messageOpenedDate.getTime());
                                            context.startActivity(intent);
                                            ((Activity) context).overridePendingTransition(R.anim.slide_from_right, 0);

                                        } else {
                                            e.printStackTrace();
                                            Utils.showDialog(context, e.getMessage());
                                        }
                                    }
                                });
                            }
                        } else {
                            String messageDeletedWarning = context.getResources().getString(R.string.message_is_deleted);
                            Utils.showDialog(context, messageDeletedWarning);
                        }
                        break;

                    case 8:   //someone sent you a friend request

                    case 9:   //someone is now your friend

                        break;

                }//switch

                // put changes only the local object, and nothing here saves it, but it makes the
                // unread test above give white when this same object is bound again.
                viewHolder.container.setBackgroundColor(Color.WHITE);
                object.put("clicked", true);

            }//onClick
        });


        return view;
    }


    /**
     * One Target is created per thumbnail URL. Each one that loads caches its bitmap by URL and
     * then checks whether every URL of the message is cached. The load that completes the set
     * calls insertMsg, whatever order the loads finish in. If earlier binds already cached the
     * other layers, the first callback can be the one that completes it.
     */
    private void downloadImages(final CyvarenMessage cyvarenMessage, final ImageView image, final ImageView mask1Img, final ImageView mask2Img) {

        final ArrayList<String> thumbnailUrls = cyvarenMessage.getThumbnailUrls();

        // The URL list is registered before any load starts, because the completeness check in the
        // callback looks it up by message id.
        mThumbnailsUrlsArray.put(cyvarenMessage.getObjectId(), thumbnailUrls);
        for (int i = 0; i < thumbnailUrls.size(); ++i) {
            final int layerNum = i;

            Target target = new Target() {
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {

                    L.d("onBitmapLoaded for cyvaren message id = " + cyvarenMessage.getObjectId() + " layer=" + layerNum + " url=" + thumbnailUrls.get(layerNum) + " loadedFrom=" + loadedFrom);

                    addBitmapToBitmapCache(thumbnailUrls.get(layerNum), bitmap);

                    // Drops the strong reference now that this Target's callback has run.
                    targets.remove(this);

                    if (areAllImagesLoaded(cyvarenMessage.getObjectId())) {

                        insertMsg(cyvarenMessage.getObjectId(), image, mask1Img, mask2Img);
                    }

                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                    L.e("onBitmapFailed  layer=" + layerNum + " url=" + thumbnailUrls.get(layerNum));
                }
            };


            targets.add(target);

            Resources r = context.getResources();

            int px;

            // the main image is loaded larger than the masks
            if (i == LAYER_IMAGE) {

                // The picture is requested at 150dp and the masks at 50dp, both square and
                // center-cropped; at density 3.0 that is 450px and 150px.
                px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        150,
                        r.getDisplayMetrics());
            } else {
                px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        50,
                        r.getDisplayMetrics());

            }

            Picasso.with(context).load(thumbnailUrls.get(i)).resize(px, px).centerCrop().into(target);
        }


    }


    /**
     * Keeps the first bitmap stored for a URL; later loads of the same URL do not replace it while
     * it is still cached.
     */
    public void addBitmapToBitmapCache(String key, Bitmap bitmap) {
        if (mBitmapCache.get(key) == null) {
            mBitmapCache.put(key, bitmap);
        }
    }

    /**
     * Returns false when no URL list is registered, or when any URL is not cached, including one
     * that was evicted; an empty list gives true.
     */
    private boolean areAllImagesLoaded(String thumbArrayId) {


        boolean allLoaded = true;

        ArrayList<String> thumbnailUrlArray = mThumbnailsUrlsArray.get(thumbArrayId);
        if (thumbnailUrlArray != null) {

            for (String thumbnailUrl : thumbnailUrlArray) {

                if (mBitmapCache.get(thumbnailUrl) == null) {

                    allLoaded = false;
                }
            }
        } else {

            allLoaded = false;
        }

        return allLoaded;
    }


    /**
     * The masks are set in order: mask1 needs more than one URL and a non-null mask1 link, and
     * mask2 also needs more than two URLs and is checked only inside the mask1 branch. The picture
     * is set last, only when its link is non-null.
     */
    protected void insertMsg(String ThumnnailsArrayId, ImageView image, ImageView mask1Img, ImageView mask2Img) {

        ArrayList<String> thumbnailsArray = mThumbnailsUrlsArray.get(ThumnnailsArrayId);

        int thumbnailsArraySize = thumbnailsArray.size();


        // thumbnailsUrlsArray should have 3 links: Image, mask1, mask2.

        //Let's go over the links and match each with its bitmap.


        String imageLink = thumbnailsArray.get(LAYER_IMAGE);
        if (imageLink != null) {

            if (thumbnailsArraySize > 1) {

                String mask1Link = thumbnailsArray.get(LAYER_MASK1);

                if (mask1Link != null) {

                    mask1Img.setImageBitmap(mBitmapCache.get(mask1Link));

                    if (thumbnailsArraySize > 2) {

                        String mask2Link = thumbnailsArray.get(LAYER_MASK2);
                        if (mask2Link != null) {

                            mask2Img.setImageBitmap(mBitmapCache.get(mask2Link));

                        }
                    }

                }

            }

            image.setImageBitmap(mBitmapCache.get(imageLink));
        }
    }


    public class MyViewHolder {
        RelativeLayout container;
        ImageView userProfileImg;
        ImageView pictureImg;
        ImageView mask1Img;
        ImageView mask2Img;
        TextView dateTV;
        TextView detailsTV;

    }


}
