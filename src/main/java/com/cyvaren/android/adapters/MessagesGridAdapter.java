/*
 * Supplies grid cells for a list of message-user records, each cell showing a base picture under
 * up to two mask pictures and two trigger icons. getView inflates a fresh cell and either fills it
 * at once from an in-memory bitmap cache or asks Picasso to fetch each thumbnail layer. Each
 * finished load stores its bitmap, and once every layer URL of that message is cached, insertMsg
 * runs. insertMsg reads the open date, both mask triggers and their statuses to decide which
 * masks, icons and front overlay stay visible. The per-message URL map and the bitmap cache are
 * shared by these paths, and the list mutators call notifyDataSetChanged so the grid redraws.
 */
package com.cyvaren.android.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvaren.android.Interfaces;
import com.cyvaren.android.R;
import com.cyvaren.android.activities.UnmaskingActivity;
import com.cyvaren.android.entities.CyvarenInboxInfo;
import com.cyvaren.android.entities.CyvarenMessage;
import com.cyvaren.android.entities.CyvarenMessageUser;
import com.cyvaren.android.entities.CyvarenTrigger;
import com.cyvaren.android.subclassesenums.MaskTriggerType;
import com.cyvaren.android.subclassesenums.TriggerStatus;
import com.cyvaren.android.utils.L;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MessagesGridAdapter extends BaseAdapter{

	/**
	 * Label handed to the grid-count listener when a cell is clicked.
	 */
	private String msgsType;
	List<CyvarenMessageUser> mMessageList;
	LayoutInflater mInflater;
	/**
	 * Static, so one flag is shared by every adapter instance; it is cleared for the length of a
	 * click handler and restored at its end.
	 */
	protected static boolean clickEnabled = true;
	Activity mContext;
	/**
	 * Reference clock for the seconds elapsed since a message was opened, which the timeout
	 * triggers compare against.
	 */
	Calendar serverTime;
	CyvarenInboxInfo cyvarenInboxInfo;
	Interfaces.IgridCountChanged listener;
	Interfaces.IonListItemClicked itemClickedListener;
	/**
	 * Message object id to its thumbnail URL list: index 0 is the base image, 1 the first mask, 2
	 * the second mask. downloadImages fills it, areAllImagesLoaded and insertMsg read it, and
	 * removeItemFromList drops an entry.
	 */
	HashMap<String, ArrayList<String>> mThumbnailsUrlsArray = new HashMap<String, ArrayList<String>>();
	/**
	 * Keyed by thumbnail URL, with sizes counted in kilobytes.
	 */
	private LruCache<String, Bitmap> mBitmapCache;
	/**
	 * Strong references to pending load targets; each target removes itself when its bitmap
	 * arrives.
	 */
	private List<Target> targets = new ArrayList<Target>();

	/**
	 * Indexes into a message's thumbnail URL list.
	 */
	private static final int LAYER_IMAGE = 0;
	private static final int LAYER_MASK1 = 1;
	private static final int LAYER_MASK2 = 2;
	private static int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
	private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
	private static final int KEEP_ALIVE_TIME = 1;
	private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
	private ThreadPoolExecutor executor;
	private static final int FIRST_LOCATION=0;

	public MessagesGridAdapter(List<CyvarenMessageUser> list, Context context, Calendar date, CyvarenInboxInfo cyvarenInboxInfo, String msgsType, Interfaces.IonListItemClicked itemClickedListener,Interfaces.IgridCountChanged listener) { 
		mMessageList = list;
		mContext = (Activity) context;
		mInflater = LayoutInflater.from(context);
		serverTime = date;
		this.cyvarenInboxInfo = cyvarenInboxInfo;
		this.listener = listener;
		this.itemClickedListener = itemClickedListener;
		this.msgsType = msgsType;
	
		// Heap limit in kilobytes; with a 96 MB heap this is 98304, giving a cache of 16384 KB.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Use 1/6th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 6;

		mBitmapCache = new LruCache<String, Bitmap>(cacheSize) {

			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Entry size in kilobytes so it matches the cache capacity unit; a 300x300
				// ARGB_8888 bitmap is 360000 bytes, counted as 351.
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	public int getCount() {
		return mMessageList.size();
	}

	/**
	 * Returns the nested message, not the list element; getParentItem returns the element itself.
	 */
	public CyvarenMessage getItem(int position) {
		return (CyvarenMessage) mMessageList.get(position)
				.getParseObject("message");
	}

	public CyvarenMessageUser getParentItem(int position) {
		return mMessageList.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("InlinedApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new view is inflated for every position; convertView is not reused.
		View mView = mInflater.inflate(R.layout.item_grid_new,
				parent, false);
		// The holder only bundles the looked-up views for this call; it is not stored on the cell.
		MyViewHolder viewHolder = new MyViewHolder();

		viewHolder.frontView = (RelativeLayout) mView
				.findViewById(R.id.front_reveal_alpha_1);

		viewHolder.image = (ImageView) mView
				.findViewById(R.id.inbox_img1);
		viewHolder.mask1Img = (ImageView) mView
				.findViewById(R.id.mask1_img1);
		viewHolder.mask2Img = (ImageView) mView
				.findViewById(R.id.mask2_img1);
		viewHolder.timerTriggerImg1 = (ImageView) mView
				.findViewById(R.id.mask1_trigger_img1);
		viewHolder.timerTriggerImg2 = (ImageView) mView
				.findViewById(R.id.mask2_trigger_img1);

		viewHolder.image.setAlpha(1f);  

		// Gray fill shows until the base picture is set.
		viewHolder.image.setBackgroundColor(mContext.getResources().getColor(R.color.grid_gray));

		initViewsAndDownloadPics(position, viewHolder);

		viewHolder.image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(clickEnabled){
					clickEnabled = false;
					// Both listeners fire before UnmaskingActivity starts, and the extra carries
					// the message-user record's objectId, not the nested message's.
					listener.onGridCountChanged(msgsType);
					itemClickedListener.onListItemClicked(position);
					Intent intent = new Intent(mContext, UnmaskingActivity.class);
					String objectId = mMessageList.get(position).getObjectId();
					intent.putExtra("objectId", objectId);
					mContext.startActivity(intent);
					// Slide-in animation for the new screen, none for the old one.
					mContext.overridePendingTransition(R.anim.slide_from_right, 0);
					clickEnabled = true;
				}
			}
		});
		return mView;
	}

	private void initViewsAndDownloadPics(int position, MyViewHolder viewHolder) {
		// The front overlay is reset to visible here because insertMsg may hide it.
		viewHolder.frontView.setVisibility(View.VISIBLE);

		CyvarenMessage cyvarenMessage = (CyvarenMessage) mMessageList
				.get(position).get("message");
		// Fast path only when a URL list is recorded for this message and every URL has a cached
		// bitmap; the first display of a message always takes the download path.
		if(areAllImagesLoaded(cyvarenMessage.getObjectId())){
			L.i("loading from memory");
			insertMsg(position, viewHolder.image, viewHolder.mask1Img,viewHolder.mask2Img, viewHolder.timerTriggerImg1,viewHolder.timerTriggerImg2, viewHolder.frontView);
		}else{
			L.i("loading from web/disk");
			downloadImages(cyvarenMessage, position, viewHolder.image, viewHolder.mask1Img,viewHolder.mask2Img, viewHolder.timerTriggerImg1,viewHolder.timerTriggerImg2, viewHolder.frontView);
		}
	}
	private void downloadImages( final CyvarenMessage cyvarenMessage,
			final int pos, final ImageView image, final ImageView mask1Img,
			final ImageView mask2Img, final ImageView timerTriggerImg1,
			final ImageView timerTriggerImg2,final RelativeLayout frontView) {

		final ArrayList<String> thumbnailUrls = cyvarenMessage.getThumbnailUrls();
		// Registered before any load starts so the completion check inside each callback can find
		// the list.
		mThumbnailsUrlsArray.put(cyvarenMessage.getObjectId(), thumbnailUrls);
		for (int i = 0; i < thumbnailUrls.size(); i++) {
			// Captured per iteration so each callback caches under its own layer's URL.
			final int layerNum = i;
			Target target = new Target() {

				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) {
				}

				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
					L.d("onBitmapLoaded + position = "+pos+" layer="+layerNum+" loadedFrom="+loadedFrom);
					// The cache keeps the first bitmap stored for a URL.
					addBitmapToBitmapCache(thumbnailUrls.get(layerNum), bitmap);
					L.d("removing instance of target");
					targets.remove(this);

					// Each layer's callback checks the whole set; only the one that completes it
					// fills the cell. With three URLs, the first two callbacks find missing
					// entries and the third calls insertMsg.
					if(areAllImagesLoaded(cyvarenMessage.getObjectId())){
						insertMsg(pos, image, mask1Img, mask2Img,timerTriggerImg1, timerTriggerImg2, frontView);
					}
				}

				@Override
				public void onBitmapFailed(Drawable errorDrawable) {
					// A failed layer is only logged, so the completion check never passes for this
					// load and the cell keeps its gray placeholder.
					L.e("onBitmapFailed position="+pos+ " layer="+layerNum+" url="+thumbnailUrls.get(layerNum));
				}
			};
			// Picasso only keeps weak references to targets, so hold them here
			targets.add(target);
			Resources r =  mContext.getResources();
			int dpToPx;
			// The base image is decoded at 150 dp square and masks at 50 dp, so at density 2.0 that
			// is 300 px and 100 px.
			if (i == LAYER_IMAGE) {
				dpToPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, r.getDisplayMetrics());		 
			} else {
				dpToPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics());
			}
			// Orientation types 1 and 2 rotate by 270 degrees; 0 and any other value leave the
			// picture unrotated.
			int degrees = 0;
			int orientationType = cyvarenMessage.getInt("orientationType");
			switch (orientationType) {
			case 0:
				degrees = 0;
				break;
			case 1:
				degrees = 270;
				break;
			case 2:
				degrees = 270;
				break;
			}
			// Resize then centerCrop yields a square bitmap that fills the requested size,
			// delivered to the held target.
			Picasso.with(mContext).load(thumbnailUrls.get(i))
			.resize(dpToPx, dpToPx)
			.centerCrop()
			.rotate(degrees)
			.into(target);
		}		
	}

	public void addBitmapToBitmapCache(String key, Bitmap bitmap) {
		// An entry already cached under the key is kept and the new bitmap is dropped.
		if (mBitmapCache.get(key) == null) {
			mBitmapCache.put(key, bitmap);
		}
	}

	/**
	 * True only when a URL list is recorded and each URL has a cached bitmap; an empty recorded
	 * list counts as loaded, and insertMsg then clears the picture.
	 */
	private boolean areAllImagesLoaded(String id){
		boolean allLoaded = true;
		ArrayList<String> thumbnailUrlArray = mThumbnailsUrlsArray.get(id);
		if(thumbnailUrlArray != null){
			for (String thumbnailUrl : thumbnailUrlArray) {
				if(mBitmapCache.get(thumbnailUrl) == null){
					allLoaded = false;
				}
			}
		} else{
			allLoaded = false;
		}
		return allLoaded;
	}

	/**
	 * Lays out one cell from cached bitmaps and trigger state. Opened messages evaluate each
	 * trigger against elapsed time or likes and its status; unopened ones just show colored
	 * trigger icons.
	 */
	protected void insertMsg(final int pos, ImageView image, ImageView mask1Img, ImageView mask2Img, 
			ImageView timerTriggerImg1,ImageView timerTriggerImg2,final RelativeLayout frontView) {

		CyvarenMessageUser cyvarenMessageUser = mMessageList
				.get(pos);
		CyvarenMessage cyvarenMessage = (CyvarenMessage) cyvarenMessageUser
				.get("message");

		CyvarenTrigger cyvarenTrigger1 = (CyvarenTrigger) cyvarenMessage
				.get("Mask1Trigger");
		CyvarenTrigger cyvarenTrigger2 = (CyvarenTrigger) cyvarenMessage
				.get("Mask2Trigger");
		ArrayList<String> thumbnailsArray = mThumbnailsUrlsArray.get(cyvarenMessage.getObjectId());

		// With no URLs the picture is cleared and masks, icons and overlay are left as inflated.
		if(thumbnailsArray==null || thumbnailsArray.size() <=0){
			image.setImageBitmap(null);
			return;
		}
		int thumbnailsArraySize = thumbnailsArray.size();
		String imageLink = thumbnailsArray.get(LAYER_IMAGE);
		if(imageLink != null){

			// A mask is shown only when its index exists and its link is non-null, and the second
			// mask is considered only when the first was set.
			if(thumbnailsArraySize > 1){
				String mask1Link = thumbnailsArray.get(LAYER_MASK1);
				if(mask1Link != null){
					mask1Img.setVisibility(View.VISIBLE);
					mask1Img.setImageBitmap(mBitmapCache.get(mask1Link));

					if(thumbnailsArraySize > 2){
						String mask2Link = thumbnailsArray.get(LAYER_MASK2);
						if(mask2Link != null){
							mask2Img.setVisibility(View.VISIBLE);
							mask2Img.setImageBitmap(mBitmapCache.get(mask2Link));
						}
					}
				}
			}
			image.setImageBitmap(mBitmapCache.get(imageLink));
		}
		String[] msgsType = new String[1];
		// A non-null open date selects the opened branch; otherwise the message is treated as new.
		if (mMessageList.get(pos)
				.getDate("messageOpenedDate") != null) {
			// front view alpha to 0
			frontView.setBackgroundColor(0x00000000);

			Date messageOpenedDate = mMessageList
					.get(pos).getDate("messageOpenedDate");

			// seconds since the message was opened
			long differenceOpenedMessage = ((serverTime
					.getTimeInMillis() - messageOpenedDate
					.getTime()) / 1000);
			// Set only when checkAndManageTriggerStatus reports the mask's trigger as past its
			// unrevealed state.
			boolean isMask1Opened = false;
			boolean isMask2Opened = false;
			int timeOutInSecondsMask2 = 0;
			String revealStatus;

			// getting the trigger opening statuses
			TriggerStatus triggerStatus1 = (TriggerStatus) cyvarenMessageUser
					.getParseObject("mask1TriggerStatus");
			TriggerStatus triggerStatus2 = (TriggerStatus) cyvarenMessageUser
					.getParseObject("mask2TriggerStatus");
			int timeOutInSecondsMask1 = 0;
			if (cyvarenMessage.getObjectId().equals(
					"gjtTTbvU5k")) {
				L.d("cyvarenMessage = "
						+ cyvarenMessage.getObjectId());
			}
			// Timeout triggers are checked only once elapsed seconds exceed the timeout: opened 90
			// s ago with a timeout of 60, the status is evaluated. Like triggers need likesCount
			// at or above the threshold and non-zero: threshold 5 with 5 likes passes, threshold 0
			// with 0 likes does not.
			if (cyvarenTrigger1 != null) {
				MaskTriggerType triggerType = (MaskTriggerType) cyvarenTrigger1
						.getParseObject("triggerType");
				if (triggerType
						.getObjectId()
						.equals(MaskTriggerType.MaskTriggerTypeEnum.timeOutInSec
								.getId())) {
					timeOutInSecondsMask1 = cyvarenTrigger1
							.getInt("timeOutInSeconds");
					if (differenceOpenedMessage > timeOutInSecondsMask1) {
						// Without a status record the mask stays counted as not opened.
						if (triggerStatus1 != null) {
							revealStatus = triggerStatus1
									.getObjectId();
							isMask1Opened = checkAndManageTriggerStatus(
									1,
									revealStatus,
									frontView,
									timerTriggerImg1,
									cyvarenTrigger1,
									mask1Img,
									mask2Img);
						}
					}
				} else if (triggerType
						.getObjectId()
						.equals(MaskTriggerType.MaskTriggerTypeEnum.numberOfLikes
								.getId())) {
					int numberOfLikes = cyvarenTrigger1
							.getInt("numberOfLikes");
					int currentNumOfLikes = cyvarenMessage
							.getInt("likesCount");
					if (numberOfLikes <= currentNumOfLikes
							&& currentNumOfLikes != 0) {
						if (triggerStatus1 != null) {
							revealStatus = triggerStatus1
									.getObjectId();
							isMask1Opened = checkAndManageTriggerStatus(
									1,
									revealStatus,
									frontView,
									timerTriggerImg1,
									cyvarenTrigger1,
									mask1Img,
									mask2Img);
						}
					}
				}
			}

			// Same evaluation as the first trigger, for the second mask and its icon.
			if (cyvarenTrigger2 != null) {
				MaskTriggerType triggerType = (MaskTriggerType) cyvarenTrigger2
						.getParseObject("triggerType");
				if (triggerType
						.getObjectId()
						.equals(MaskTriggerType.MaskTriggerTypeEnum.timeOutInSec
								.getId())) {
					timeOutInSecondsMask2 = cyvarenTrigger2
							.getInt("timeOutInSeconds");
					if (differenceOpenedMessage > timeOutInSecondsMask2) {
						if (triggerStatus2 != null) {
							revealStatus = triggerStatus2
									.getObjectId();
							L.d("cyvarenMessageUser time out = "
									+ cyvarenMessageUser
											.getObjectId());

							isMask2Opened = checkAndManageTriggerStatus(
									2,
									revealStatus,
									frontView,
									timerTriggerImg2,
									cyvarenTrigger2,
									mask1Img,
									mask2Img);
						}
					}
				} else if (triggerType
						.getObjectId()
						.equals(MaskTriggerType.MaskTriggerTypeEnum.numberOfLikes
								.getId())) {
					int numberOfLikes = cyvarenTrigger2
							.getInt("numberOfLikes");
					int currentNumOfLikes = cyvarenMessage
							.getInt("likesCount");
					if (numberOfLikes <= currentNumOfLikes
							&& currentNumOfLikes != 0) {
						if (triggerStatus2 != null) {
							revealStatus = triggerStatus2
									.getObjectId();
							L.d("cyvarenMessageUser likes = "
									+ cyvarenMessageUser
											.getObjectId());
							L.d("cyvarenMessageUser revealStatus = "
									+ revealStatus);
							isMask2Opened = checkAndManageTriggerStatus(
									2,
									revealStatus,
									frontView,
									timerTriggerImg2,
									cyvarenTrigger2,
									mask1Img,
									mask2Img);
						}
					}
				}
				// Picks one icon to center while a timeout is still running. A like trigger leaves
				// its timeout at 0, so with mask 1 on likes, mask 2 on a 120 s timeout and 30 s
				// elapsed, the first test fails and the second hides icon 2 and centers icon 1.
				if (differenceOpenedMessage < timeOutInSecondsMask1
						&& isMask2Opened == false) {
					timerTriggerImg1
							.setVisibility(View.GONE);
					enlargeIconToCenterScreen(timerTriggerImg2);
				} else if (differenceOpenedMessage < timeOutInSecondsMask2
						&& isMask1Opened == false) {
					timerTriggerImg2
							.setVisibility(View.GONE);
					enlargeIconToCenterScreen(timerTriggerImg1);
				}
			} else {
				// With no second trigger, the second mask counts as opened so the overlay hides as
				// soon as the first mask opens.
				enlargeIconToCenterScreen(timerTriggerImg1);
				isMask2Opened = true;
			}
			// The overlay goes away once both masks are open or when the message has no triggers
			// at all.
			if ((isMask1Opened && isMask2Opened)
					|| (cyvarenTrigger1 == null && cyvarenTrigger2 == null)) {
				frontView.setVisibility(View.GONE); // hiding front
													// image
			}
			// Any visible trigger icon marks the cell label as ready.
			if (timerTriggerImg1.getVisibility() == View.VISIBLE
					|| timerTriggerImg2.getVisibility() == View.VISIBLE) {
				msgsType[0] = "ready";
			}

			// When exactly one icon is visible it is centered at 50 dp.
			if ((timerTriggerImg1.getVisibility() == View.VISIBLE)
					&& (timerTriggerImg2.getVisibility() != View.VISIBLE)) {
				enlargeIconToCenterScreen(timerTriggerImg1);
			} else if (timerTriggerImg1.getVisibility() != View.VISIBLE
					&& timerTriggerImg2.getVisibility() == View.VISIBLE) {
				enlargeIconToCenterScreen(timerTriggerImg2);
			}
		} else {
			// Unopened: each present trigger shows its icon on a circle tinted with its mask
			// color, and like triggers swap in the like icon.
			msgsType[0] = "new";
			if (cyvarenTrigger1 != null) {
				MaskTriggerType triggerType = (MaskTriggerType) cyvarenTrigger1
						.getParseObject("triggerType");
				if (triggerType
						.getObjectId()
						.equals(MaskTriggerType.MaskTriggerTypeEnum.numberOfLikes
								.getId())) {
					timerTriggerImg1
							.setImageResource(R.drawable.like_mask_icon);
				}
				timerTriggerImg1.setVisibility(View.VISIBLE);

				String color1 = getTriggerColor(cyvarenTrigger1);
				setTriggerBackground(timerTriggerImg1, color1);

			}

			if (cyvarenTrigger2 != null) {
				MaskTriggerType triggerType = (MaskTriggerType) cyvarenTrigger2
						.getParseObject("triggerType");
				if (triggerType
						.getObjectId()
						.equals(MaskTriggerType.MaskTriggerTypeEnum.numberOfLikes
								.getId())) {
					timerTriggerImg2
							.setImageResource(R.drawable.like_mask_icon);
				}
				timerTriggerImg2.setVisibility(View.VISIBLE);
				String color2 = getTriggerColor(cyvarenTrigger2);
				setTriggerBackground(timerTriggerImg2, color2);
			} else if (cyvarenTrigger1 != null && cyvarenTrigger2 == null) {
				timerTriggerImg2.setVisibility(View.GONE);
				enlargeIconToCenterScreen(timerTriggerImg1);
			}
			
			// With no triggers the overlay becomes INVISIBLE here, keeping its space, unlike the
			// GONE used for opened messages.
			if (cyvarenTrigger1 == null && cyvarenTrigger2 == null) {
				frontView
						.setVisibility(View.INVISIBLE); // hiding
														// front
														// image
			}
	}
	}

	private String getTriggerColor(CyvarenTrigger cyvarenTrigger) {
		String color;
		// Prefixes a missing '#', so "FF8800" becomes "#FF8800" and "#FF8800" is unchanged; an
		// empty value throws StringIndexOutOfBoundsException from charAt.
		if(cyvarenTrigger.getString("formatedMaskColor").charAt(0) == '#'){
			color = cyvarenTrigger.getString("formatedMaskColor");
		} else {
			color = "#"+cyvarenTrigger.getString("formatedMaskColor");
		}
		return color;
	}

	/**
	 * @param maskInt
	 * @param revealStatus
	 * @param frontView
	 * @param timerTriggerImg
	 * @param cyvarenTrigger
	 * @param mask2Img 
	 * @param mask1Img 
	 * @return false if the mask is not revealed yet, else true.
	 */
	public boolean checkAndManageTriggerStatus(int maskInt, String revealStatus,
			RelativeLayout frontView, ImageView timerTriggerImg,
			CyvarenTrigger cyvarenTrigger, ImageView mask1Img, ImageView mask2Img) {
		// A notRevealed status shows the icon as the tinted ready icon and returns false. Any
		// other status counts as opened; revealedAndOpen also hides the mask picture of maskInt 1
		// or 2, while revealedAndClose leaves it shown.
		boolean isOpened = false; 
		if (revealStatus.equals(TriggerStatus.MessageTriggerEnum.notRevealed
				.getId())) {
			timerTriggerImg.setVisibility(View.VISIBLE);
			String color = getTriggerColor(cyvarenTrigger);
			setTriggerIconColor(timerTriggerImg, color);
		} else {
			if (!revealStatus.equals(TriggerStatus.MessageTriggerEnum.revealedAndClose
					.getId())
					&& revealStatus.equals(TriggerStatus.MessageTriggerEnum.revealedAndOpen
							.getId())) {
				if (maskInt == 1) {
					mask1Img.setVisibility(View.GONE);
				} else if (maskInt == 2){
					mask2Img.setVisibility(View.GONE);
				}
			}
			isOpened = true;
		}
		return isOpened;
	}

	public void enlargeIconToCenterScreen(ImageView timerTriggerImg) {
		// Square 50 dp icon centered in the cell, so it needs a RelativeLayout parent.
		int dp50InPx = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 50, mContext
						.getResources().getDisplayMetrics());
		// New layout params replace any rules set earlier on the icon.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				dp50InPx, dp50InPx);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		timerTriggerImg.setLayoutParams(params);
	}

	public void resizeIconToOriginal(ImageView timerTriggerImg, int whichIcon) {
		int dp30InPx = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 30, mContext
						.getResources().getDisplayMetrics());
		// Reuses the existing params, so they must already be RelativeLayout params; only the size
		// changes to 30 dp, keeping any rules.
		RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) timerTriggerImg
				.getLayoutParams();
		params.width = dp30InPx;
		params.height = dp30InPx;
		timerTriggerImg.setLayoutParams(params);
	}

	public void setTriggerBackground(ImageView timerTriggerImg, String color) {
		Drawable triggerBackground = mContext.getResources().getDrawable(
				R.drawable.round_color_circle);
		// mutate keeps the tint off other drawables loaded from the same resource; MULTIPLY
		// darkens the circle by the color, and a string parseColor cannot read throws
		// IllegalArgumentException.
		triggerBackground.mutate().setColorFilter(
				Color.parseColor(color), PorterDuff.Mode.MULTIPLY);
		L.d("color = "+color);
		setBackgroundColor(triggerBackground, timerTriggerImg);
	}

	public void setTriggerIconColor(ImageView timerTriggerImg, String color) {
		Drawable triggerBackground = mContext.getResources().getDrawable(
				R.drawable.round_color_circle);
		// The foreground becomes the tinted ready icon while the background is the plain circle.
		timerTriggerImg.setImageResource(R.drawable.mask_ready_icon);
		timerTriggerImg.getDrawable().mutate().setColorFilter(
				Color.parseColor(color), PorterDuff.Mode.MULTIPLY);
		setBackgroundColor(triggerBackground, timerTriggerImg);
	}
	private void setBackgroundColor(Drawable background, ImageView img) {
		// setBackground exists from API 16; older releases use setBackgroundDrawable.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			img.setBackground(background);
		} else {
			img.setBackgroundDrawable(background);
		}
	}

	public void addTomMessageList(List<CyvarenMessageUser> reverseCyvarenMessageUserList) {
		// Appends to the list object passed to the constructor, so the caller sees the new items
		// too.
		mMessageList.addAll(reverseCyvarenMessageUserList);
		notifyDataSetChanged();
	}

	public void updateCyvarenMessageUserInArray(
			CyvarenMessageUser cyvarenMessageUser, final int position) {
		// Replaces in place; the URL list already recorded for the old message id stays in the
		// map.
		mMessageList.set(position, cyvarenMessageUser);
		notifyDataSetChanged();
	}

	public void removeItemFromList(CyvarenMessageUser cyvarenMessageUser) {
		mMessageList.remove(cyvarenMessageUser);
		// Dropping the URL list makes a later display of that message take the download path,
		// though its bitmaps may still be cached.
		mThumbnailsUrlsArray.remove(cyvarenMessageUser.getParseObject("message").getObjectId());
		notifyDataSetChanged();
	}

	/**
	 * View references for one cell, filled in getView and passed to insertMsg.
	 */
	public class MyViewHolder {
		public RelativeLayout frontView;
		ImageView image;
		public ImageView mask1Img;
		public ImageView mask2Img;
		public ImageView timerTriggerImg1;
		public ImageView timerTriggerImg2;
	}
}
