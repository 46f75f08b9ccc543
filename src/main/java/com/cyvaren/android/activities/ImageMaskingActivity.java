/*
 * Lets the user cover a background photo with at most two masks, each either drawn by finger or
 * built from emoji stickers, and give each mask a trigger (a likes count or a timeout), a colour
 * and an optional peekview value before passing the masks to FriendsView for sending. onCreate
 * starts decoding the photo, wires the buttons and builds the arc menu plus five slide-up bottom
 * menus (timer, peekview, likes, colours, emoji). Tapping a mask or its slot in the trigger bar
 * calls showMenuForMask, which records mChosenMask and opens the arc menu. Each bottom menu's
 * confirm writes into mChosenMask and then calls updateTriggers to redraw the bar. Many listeners
 * share and rewrite mMaskViews, mChosenMask, mBottomMenu, emojiMaskTag and isBottomMenuDown, so
 * the order of these calls matters: masks can only be added once the background has been measured,
 * and mBottomMenu must point at the menu being animated, because the slide-down listeners hide
 * whatever it points to.
 */
package com.cyvaren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.capricorn.ArcMenu;
import com.cyvaren.android.Interfaces;
import com.cyvaren.android.R;
import com.cyvaren.android.data.UserService;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.extendtions.CyvarenActivity;
import com.cyvaren.android.mainviews.FriendsView;
import com.cyvaren.android.mainviews.SendMessageProgressBarView;
import com.cyvaren.android.utils.GraphicsUtils;
import com.cyvaren.android.utils.IOUtils;
import com.cyvaren.android.utils.L;
import com.cyvaren.android.views.MaskDrawView;
import com.stickerview.view.StickerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Acts as the click listener for the help, continue, emoji, create-mask and exit buttons; onClick
 * tells them apart by view id, and every branch is skipped once enableClicksOnScreen is false.
 */
public class ImageMaskingActivity extends CyvarenActivity implements View.OnClickListener {

    /**
     * Gates onClick and the timer's unit switching. It is cleared when a send starts so that taps
     * on the editor are ignored under the progress view, and this class has no code that sets it
     * back to true.
     */
    boolean enableClicksOnScreen = true;

    public static final String MASK_PATH_POSTFIX = ".png";
    /**
     * After IOUtils.saveBitmaps reports completion, sendImage checks that MASK_PATH + "1.png"
     * exists before it starts UnmaskingActivity.
     */
    public static final String MASK_PATH = "/sdcard/preeviootestmask";
    /**
     * Holds at most two masks, because addMask and addEmojiMask refuse to add when the size is
     * already 2. A mask's index in this list is its mask id, picks trigger slot 1 or 2 in
     * updateTriggers, and matches the id of its emoji container and the tag of its stickers.
     */
    List<MaskDrawView> mMaskViews = new ArrayList<>(2);

    private Context mContext;
    /**
     * Option ids from Menu.FIRST that onOptionsItemSelected handles: CLEAR_ID drops the most
     * recent mask and SEND_TO_A_FRIEND calls sendImage.
     */
    private static final int CLEAR_ID = Menu.FIRST;
    private static final int SEND_TO_A_FRIEND = Menu.FIRST + 3;
    private static final int ADD_A_MASK = Menu.FIRST + 2;

    /**
     * Set once by the pre-draw listener in setBackgroundImage. While either is still 0, addMask
     * and addEmojiMask do nothing, and every new mask is created at exactly this size.
     */
    protected int mPhotoHeight = 0;
    protected int mPhotoWidth = 0;

    /**
     * Holds an R.color resource id, not an ARGB value. It is -1 until a palette circle is tapped,
     * and setColorsToPalette resolves it with getResources().getColor each time.
     */
    int mColorChosen = -1;

    /**
     * Tells onBackPressed which sub-screen is showing: create_mask while editing, create_continue
     * once FriendsView has been added, and 0 after returnToPrevScreen, which sends a later back
     * press to the default branch.
     */
    int mScreenId;

    /**
     * Selector shared by the selection listeners and removeMask. A value of 0 or 1 names the emoji
     * layer of the first or second mask, because emoji containers take that value as their id and
     * stickers take it as their tag. A drawn mask sets 1111 instead, and removeMask searches the
     * masking area for a view with this value as its id before it removes anything by tag.
     */
    int emojiMaskTag = 0;

    private RelativeLayout mRoot;
    private RelativeLayout mMaskingArea;

    /**
     * Dimming view shown behind the selected mask while the arc menu is open. The likes, peekview
     * and timer slide-down listeners remove it and re-add it at index 0 of mMaskingArea so it sits
     * below the masks again.
     */
    private View mMaskingOpacityLayer;

    /**
     * The mask that the arc menu, palette and trigger menus act on. showMenuForMask sets it only
     * when no bottom menu is up, and sticker taps also set it. The colour, likes, peekview and
     * timer confirm handlers write into it.
     */
    protected MaskDrawView mChosenMask;

    private ArcMenu mMaskMenu;
    /**
     * Fixes the order of the arc menu items. initArcMenu dispatches each item's click by this
     * drawable id, so a drawable added here needs its own case there or its click falls into the
     * empty default.
     */
    private static final int[] ARC_MENU_ITEMS = {R.drawable.delete_menu, R.drawable.like_menu, R.drawable.timeout_menu, R.drawable.peekview_menu, R.drawable.color_menu};
    private ImageButton mCreateAMaskBtn;
    private ImageButton mAddEmojiBtn;
    private ImageButton mHelpBtn;
    private ImageButton mSendMessageBtn;
    /**
     * Its click listener is replaced by addMask, addEmojiMask and the emoji finishing paths, and
     * those paths call callOnClick so that whichever finishing step was installed last runs at
     * once.
     */
    ImageButton mCreateAMaskDone;

    private ImageView mMaskingAreaBackground;

    /**
     * Starts as the intent's data Uri. setBackgroundImage replaces it with the Uri of a screenshot
     * of the masking area when that capture succeeds, and SendMessageProgressBarView receives the
     * value it holds at send time.
     */
    Uri backgroundPhotoUri;

    /**
     * Either the screenshot of the masking area or, if taking it threw, the decoded photo itself.
     */
    public Bitmap bgBitmap;
    /**
     * True while no slide-up menu is showing. Each menu's slide animation start flips it, and
     * showMenuForMask only changes the selection and opens the arc menu while it is true.
     */
    private boolean isBottomMenuDown = true;

    /**
     * The one bottom menu currently in use. Each opener reassigns it before starting the slide-up,
     * and every slide-down end listener sets whatever it points to at that moment to GONE, so it
     * has to be reassigned before its own menu animates.
     */
    private LinearLayout mBottomMenu;

    /**
     * Heading that slides in beside the likes, peekview and timer menus. animSlideListener makes
     * it visible when either slide starts and hides it only when mSlideFromLeftBack ends.
     */
    TextView mBottomMenuText;

    Animation mSlideUpColors;
    Animation mSlideDownColors;

    Animation mSlideUpTimer;
    Animation mSlideDownTimer;

    Animation mSlideUpPeekview;
    Animation mSlideDownPeekview;

    Animation mSlideUpEmoji;
    Animation mSlideDownEmoji;
    Animation mSlideUpLikes;
    Animation mSlideFromLeft;
    Animation mSlideFromLeftBack;
    Animation mSlideDownLikes;
    SeekBar mSeekBarLikes;
    SeekBar mSeekBarTimer;
    SeekBar mSeekBarPeekview;
    TextView mTimeTriggerValue;
    TextView mPeekviewTriggerValue;
    TextView mLikesTriggerValue;

    /**
     * Read from UserService in initLikesBottomMenu. The likes seek bar's maximum is 100 × this
     * count, so one like equals 100 steps of progress; for example 12 friends give a maximum of
     * 1200.
     */
    public int friendsCount;

    /**
     * Created on continue. onResume calls getData on it so its data is refreshed when this
     * activity comes back to the foreground.
     */
    FriendsView friendsView;
    /**
     * These flags and the orientation below come from intent extras and are passed unchanged to
     * SendMessageProgressBarView. The orientation also decides whether setBackgroundImage turns
     * the photo by 180 degrees.
     */
    private boolean isTextMessage;
    private int orientation;
    boolean isFromGallery;

    /**
     * Loaded from the tutorial preferences. The second flag also stops updateTriggers from showing
     * the trigger bar until removeTutorial clears it.
     */
    private boolean shouldShowTutorial = false;
    private boolean shouldShowMenuTutorial = false;

    /**
     * True from the start of the palette's slide-up until its slide-down ends. While it is true, a
     * touch on the masking area or a tap on a mask slides the palette down instead of changing the
     * selection.
     */
    private boolean shouldCloseColorsMenu = false;

    private LinearLayout triggerContainer;
    /**
     * Icon played once by setAnimationForTrigger when a trigger or peekview value is confirmed.
     */
    private ImageView triggerImgForAnim;

    /**
     * Item layouts made by createNewEmojiImg. Its finishing listener walks this list to hide each
     * item's rotate and delete buttons.
     */
    private List<RelativeLayout> emojisLayouts = new ArrayList<>();


    /**
     * setBackgroundImage is started before setContentView, and its callback uses
     * mMaskingAreaBackground and mMaskingArea, which are only assigned by the inflation and
     * lookups further down.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        mScreenId = R.id.activity_image_masking_create_mask;
        mContext = this;

        orientation = getIntent().getIntExtra("orientation", 0);
        isTextMessage = getIntent().getBooleanExtra("isTextMessage", false);
        isFromGallery = getIntent().getBooleanExtra("isFromGallery", false);
        L.d("photo orientation = " + orientation);

        // The intent has to carry a data Uri, because the log line below calls toString on it.
        backgroundPhotoUri = getIntent().getData();
        setBackgroundImage(backgroundPhotoUri, false);

        L.d("ImageMaskingActivity fileUri = " + backgroundPhotoUri.toString());

        setContentView(R.layout.activity_image_masking);
        mRoot = (RelativeLayout) findViewById(R.id.activity_image_masking_root);
        mMaskingArea = (RelativeLayout) findViewById(R.id.activity_image_masking_masking_area_container);
        mMaskingAreaBackground = (ImageView) findViewById(R.id.activity_image_masking_masking_area_bg);

        mCreateAMaskBtn = (ImageButton) findViewById(R.id.activity_image_masking_create_mask);

        mAddEmojiBtn = (ImageButton) findViewById(R.id.activity_image_masking_add_emoji);

        mHelpBtn = (ImageButton) findViewById(R.id.activity_image_masking_help_btn);
        mSendMessageBtn = (ImageButton) findViewById(R.id.activity_image_masking_create_continue);

        mCreateAMaskDone = (ImageButton) findViewById(R.id.activity_image_masking_done_txt);

        triggerImgForAnim = (ImageView) findViewById(R.id.activity_image_trigger_img);

        triggerContainer = (LinearLayout) findViewById(R.id.activity_image_masking_trigger_container);

        bottomBtnsLayout = (RelativeLayout) findViewById(R.id.activity_image_masking_bottom_menu);

        mSendMessageBtn.setOnClickListener(this);

        mMaskingOpacityLayer = findViewById(R.id.activity_image_masking_masking_opacity_layer);

        exitBtn = findViewById(R.id.activity_image_masking_exit);
        exitBtn.setOnClickListener(this);

        mCreateAMaskBtn.setOnClickListener(this);
        mAddEmojiBtn.setOnClickListener(this);
        mHelpBtn.setOnClickListener(this);
        // Returns false so touches still reach the masks and stickers underneath. While a mask is
        // selected, the first touch hides the dim layer and slides the palette down if it is open.
        mMaskingArea.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                if (mChosenMask != null) {

                    if (mMaskingOpacityLayer.getVisibility() != View.INVISIBLE) {
                        L.d("mMaskingOpacityLayer INVISIBLE");
                        setVisibility(mMaskingOpacityLayer, View.INVISIBLE);
                    }

                    if (shouldCloseColorsMenu && mBottomMenu != null && mBottomMenu.getId() == R.id.activity_colors_palettes_menu && mBottomMenu.getVisibility() == View.VISIBLE) {
                        mBottomMenu.startAnimation(mSlideDownColors);
                    }
                    L.e("on touch mChosenMask is null now - disabled");
                }
                return false;
            }
        });

        mMaskMenu = (ArcMenu) findViewById(R.id.activity_image_masking_arc_menu);

        // While the arc menu is visible, the create, send and exit buttons stop taking clicks, the
        // dim layer, arc menu and help button are brought to the front, and the bottom button bar
        // is hidden; when it hides, each step is undone.
        mMaskMenu.setOnVisibilityChangeListener(new ArcMenu.IVisibilityChange() {
            @Override public void onVisibilityChanged(boolean visible) {

                L.d("arc menu visibility " + visible);

                if (visible) {
                    mCreateAMaskBtn.setClickable(false);
                    mSendMessageBtn.setClickable(false);
                    exitBtn.setClickable(false);
                    mMaskingOpacityLayer.setVisibility(View.VISIBLE);
                    mRoot.bringChildToFront(mMaskingOpacityLayer);
                    mRoot.bringChildToFront(mMaskMenu);
                    mHelpBtn.setVisibility(View.VISIBLE);
                    mRoot.bringChildToFront(mHelpBtn);
                    bottomBtnsLayout.setVisibility(View.INVISIBLE);
                } else {
                    mCreateAMaskBtn.setClickable(true);
                    mSendMessageBtn.setClickable(true);
                    exitBtn.setClickable(true);
                    mMaskingOpacityLayer.setVisibility(View.INVISIBLE);
                    mHelpBtn.setVisibility(View.INVISIBLE);
                    bottomBtnsLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // initLikesBottomMenu has to run before initColorsBottomMenu, because the colours setup
        // attaches listeners to mSlideFromLeft and mSlideFromLeftBack, which the likes setup
        // loads. initTimerBottomMenu runs while mChosenMask is still null, so the timer starts on
        // seconds.
        checkIfNeedsFirstTutorial();
        initArcMenu();
        initTimerBottomMenu();
        initPeekviewBottomMenu();
        initLikesBottomMenu();
        initColorsBottomMenu();
        initEmojiBottomMenu();

        // Created here rather than where it is declared. removeMask and the sticker code read it,
        // so it has to exist before any mask is added or removed.
        mStickers = new ArrayList<>();

    }

    private void moveViewToScreenCenter(View view, boolean shouldMoveToMiddle) {
        RelativeLayout root = (RelativeLayout) findViewById(R.id.activity_image_masking_bottom_menu);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int statusBarOffset = dm.heightPixels - root.getMeasuredHeight();
        int originalPos[] = new int[2];
        view.getLocationOnScreen(originalPos);

        int xDest = dm.widthPixels / 2;
        xDest -= (view.getMeasuredWidth() / 2);
        int yOffset = (dm.heightPixels / 2) - (view.getMeasuredHeight() / 2);
        yOffset -= statusBarOffset;


        // A true argument hides the create and emoji buttons so only the done button can be used
        // while a mask is being drawn; false brings both back.
        if (shouldMoveToMiddle) {
            mCreateAMaskBtn.setVisibility(View.INVISIBLE);
            mAddEmojiBtn.setVisibility(View.INVISIBLE);
        } else {
            mCreateAMaskBtn.setVisibility(View.VISIBLE);
            mAddEmojiBtn.setVisibility(View.VISIBLE);
        }

    }

    @Override public void onClick(View v) {

        if (enableClicksOnScreen) {
            switch (v.getId()) {

                case R.id.activity_image_masking_help_btn:
                    addMenuTutorial();
                    break;

                // Switches mScreenId so that back presses go to FriendsView. FriendsView receives
                // the live mask list, and the callback below builds the sending view.
                case R.id.activity_image_masking_create_continue:

                    mScreenId = R.id.activity_image_masking_create_continue;

                    if (mChosenMask == null) {
                        removeMask(mChosenMask);
                    }

                    friendsView = new FriendsView(this, mMaskViews, true
                            , new Interfaces.IonSendMessage() {
                        // Taps on the editor are disabled and the arc menu hidden before the
                        // branch. When sending to others with a null or empty user list, only a
                        // toast is shown and nothing is added.
                        @Override public void onSendMessage(List<CyvarenUser> users, String comment, String nameList, boolean isSentToSelf) {

                            enableClicksOnScreen = false;
                            mMaskMenu.setVisibility(View.INVISIBLE);


                            if (!isSentToSelf) {
                                if (users != null && users.size() > 0) {
                                    // The progress view is added on top of mRoot and receives the
                                    // masks, the current background Uri, the comment, the name
                                    // list and the intent extras. The false argument marks a send
                                    // that is not to self.
                                    mRoot.addView(new SendMessageProgressBarView(ImageMaskingActivity.this, users, mMaskViews, backgroundPhotoUri, comment, nameList, orientation, isTextMessage, false, isFromGallery));
                                    L.d("photo orientation  5 = " + orientation);
                                } else {
                                    Toast.makeText(mContext, mContext.getString(R.string.toast_no_friends_selected), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // for a send to self the current user is appended, so users
                                // has to be a mutable list here.
                                users.add((CyvarenUser) CyvarenUser.getCurrentUser());
                                mRoot.addView(new SendMessageProgressBarView(ImageMaskingActivity.this, users, mMaskViews, backgroundPhotoUri, comment, nameList, orientation, isTextMessage, true, isFromGallery));
                            }

                        }
                    });

                    // Added as the last child of mRoot. onBackPressed finds FriendsView by
                    // checking that last child.
                    mRoot.addView(friendsView);

                    break;

                case R.id.activity_image_masking_add_emoji:
                    // Shows and raises the emoji menu, removes the first tutorial if it is still
                    // on screen, slides the menu up, hides exit and send, and swaps both button
                    // icons into their emoji-mode images.
                    mBottomMenu = (LinearLayout) findViewById(R.id.activity_image_emoji_menu);
                    mBottomMenu.setVisibility(View.VISIBLE);
                    mBottomMenu.bringToFront();

                    if (shouldShowTutorial && findViewById(TUTORIAL_FIRST_ID) != null) {
                        removeTutorial(findViewById(TUTORIAL_FIRST_ID));

                    }

                    mBottomMenu.startAnimation(mSlideUpEmoji);

                    changeVisibilityToExitAndSendBtns(false);

                    mCreateAMaskBtn.setImageResource(R.drawable.emoji_done);
                    mAddEmojiBtn.setImageResource(R.drawable.emoji_add);

                    // Stays true until emojiClicked clears it. While it is true, the create button
                    // becomes a done button for the case where no sticker was picked: it puts back
                    // the listeners on the first mask and trigger slot 1 (cleared when the emoji
                    // menu slid up), restores the icons and this activity's listener, and runs
                    // that done step through callOnClick.
                    if (shouldChangeOnClick) {

                        mCreateAMaskBtn.setOnClickListener(new OnClickListener() {
                            @Override public void onClick(View v) {
                                L.d("mCreateAMaskBtn clicked 2");
                                mCreateAMaskDone.setOnClickListener(new OnClickListener() {
                                    @Override public void onClick(View v) {
                                        L.d("mCreateAMaskDone clicked 2");
                                        if (mMaskViews.size() > 0) {
                                            // Tapping the first mask now sets emojiMaskTag to 1111
                                            // before opening the arc menu, the same as a freshly
                                            // drawn mask.
                                            mMaskViews.get(0).setMaskListener(new MaskDrawView.MaskInterface() {
                                                @Override public void onMaskClicked(MaskDrawView maskView) {
                                                    emojiMaskTag = 1111;
                                                    showMenuForMask(maskView);
                                                }
                                            });
                                            final MaskDrawView maskDrawView = mMaskViews.get(0);

                                            RelativeLayout trigger1Layout = (RelativeLayout) triggerContainer.findViewById(R.id.activity_image_masking_timer_layout1);
                                            trigger1Layout.setOnClickListener(new View.OnClickListener() {
                                                @Override public void onClick(View v) {
                                                    // More than one path entry means a drawn mask, which
                                                    // uses tag 1111. An emoji mask has a single
                                                    // placeholder entry and maps to emoji layer 0.
                                                    if (maskDrawView.mMaskPaths.size() > 1) {
                                                        emojiMaskTag = 1111;
                                                    } else {
                                                        emojiMaskTag = 0;
                                                    }
                                                    L.d("maskDrawView.mMaskPaths.size() = " + maskDrawView.mMaskPaths.size());
                                                    showMenuForMask(maskDrawView);
                                                }
                                            });
                                        }
                                    }
                                });

                                mCreateAMaskBtn.setImageResource(R.drawable.mask_button);
                                mAddEmojiBtn.setImageResource(R.drawable.emoji_button);

                                mCreateAMaskBtn.setOnClickListener(ImageMaskingActivity.this);

                                // Runs the done listener installed just above at once, so the
                                // first mask and trigger slot 1 are selectable again as soon as
                                // this button is pressed.
                                mCreateAMaskDone.callOnClick();

                                changeVisibilityToExitAndSendBtns(true);

                            }
                        });

                    }

                    break;

                case R.id.activity_image_masking_create_mask:
                    L.d("mCreateAMaskBtn clicked 1");

                    // Hides the create and emoji buttons. The emoji button is also disabled until
                    // the done listener from addMask re-enables it.
                    moveViewToScreenCenter(mCreateAMaskDone, true);

                    if (shouldShowTutorial && mRoot.findViewById(TUTORIAL_FIRST_ID) != null) {
                        removeTutorial(mRoot.findViewById(TUTORIAL_FIRST_ID));
                    }

                    mAddEmojiBtn.setEnabled(false);
                    // Has no effect when two masks already exist or the background has not been
                    // measured yet; in that case the done button is not shown.
                    addMask();

                    changeVisibilityToExitAndSendBtns(false);

                    break;

                case R.id.activity_image_masking_exit:
                    returnToPrevScreen();
                    break;

            }
        }

    }

    private void initArcMenu() {

        // Adds one ImageView per drawable. The copied position lets each listener read its own
        // drawable when it is clicked later.
        final int itemCount = ARC_MENU_ITEMS.length;
        for (int i = 0; i < itemCount; i++) {
            ImageView item = new ImageView(this);
            item.setImageResource(ARC_MENU_ITEMS[i]);

            final int position = i;
            mMaskMenu.addItem(item, new View.OnClickListener() {
                @Override public void onClick(View v) {

                    switch (ARC_MENU_ITEMS[position]) {

                        case R.drawable.color_menu:
                            // Raises the palette. setOnClickToBottomMenu brings it above the masks
                            // and makes it absorb taps.
                            mBottomMenu = (LinearLayout) findViewById(R.id.activity_colors_palettes_menu);
                            mBottomMenu.setVisibility(View.VISIBLE);
                            mBottomMenu.startAnimation(mSlideUpColors);
                            setOnClickToBottomMenu();
                            break;
                        case R.drawable.delete_menu:
                            // When no mask is selected, emojiMaskTag drops to 0 before removeMask
                            // runs. The trigger bar is then redrawn without the fade-in.
                            if (mChosenMask == null) {
                                emojiMaskTag = 0;
                            }
                            removeMask(mChosenMask);
                            mMaskingOpacityLayer.setVisibility(View.INVISIBLE);
                            updateTriggers(false);
                            break;
                        case R.drawable.like_menu:
                            // The likes, peekview and timer cases share one pattern: set the
                            // heading and menu, slide both in, and stop the first mask from taking
                            // clicks. Because they call mMaskViews.get(0), they need at least one
                            // mask in the list.
                            mBottomMenuText = (TextView) mRoot.findViewById(R.id.activity_image_likes_slide_menu_text);
                            mBottomMenu = (LinearLayout) findViewById(R.id.activity_image_likes_slide_menu);
                            mBottomMenu.setVisibility(View.VISIBLE);
                            mBottomMenu.startAnimation(mSlideUpLikes);
                            mBottomMenuText.startAnimation(mSlideFromLeft);
                            mMaskViews.get(0).setClickable(false);
                            setOnClickToBottomMenu();

                            break;
                        case R.drawable.peekview_menu:
                            mBottomMenuText = (TextView) mRoot.findViewById(R.id.activity_image_peekview_slide_menu_text);
                            mBottomMenu = (LinearLayout) findViewById(R.id.activity_image_peekview_slide_menu);
                            mBottomMenu.setVisibility(View.VISIBLE);
                            mBottomMenu.startAnimation(mSlideUpPeekview);
                            mBottomMenuText.startAnimation(mSlideFromLeft);
                            mMaskViews.get(0).setClickable(false);
                            setOnClickToBottomMenu();

                            break;
                        case R.drawable.timeout_menu:
                            mBottomMenuText = (TextView) mRoot.findViewById(R.id.activity_image_timer_slide_menu_text);
                            mBottomMenu = (LinearLayout) findViewById(R.id.activity_image_timer_slide_menu);
                            mBottomMenu.setVisibility(View.VISIBLE);
                            mBottomMenu.startAnimation(mSlideUpTimer);
                            mBottomMenuText.startAnimation(mSlideFromLeft);
                            mMaskViews.get(0).setClickable(false);
                            setOnClickToBottomMenu();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    @Override protected void onResume() {
        super.onResume();
        if (friendsView != null) {
            friendsView.getData();
            L.d("friends view refreshed");
        }
    }

    /**
     * Brings mBottomMenu above the masks and sticker layers so that it draws and receives touches
     * on top of them.
     */
    private void setOnClickToBottomMenu() {
        mBottomMenu.bringToFront();
        // consumes clicks so they don't reach the views below the menu
        mBottomMenu.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {

            }
        });
    }

    /**
     * Decodes the photo through GraphicsUtils. The callback registers a one-time pre-draw listener
     * that records the background view's measured size, which becomes the size of every drawn
     * mask, then sets the bitmap, may rotate it, and tries to replace backgroundPhotoUri with a
     * screenshot of the masking area.
     */
    private void setBackgroundImage(Uri backgroundPhotoUri, final boolean takenFromFrontCam) {

        GraphicsUtils.getBitmapFromURI(this, backgroundPhotoUri, false, false, new GraphicsUtils.IGetBitmapWithOrientation() {
            @Override public void onBitmapReady(Bitmap bitmap, int orientationType) {
                if (bitmap != null) {

                    ViewTreeObserver vto = mMaskingAreaBackground.getViewTreeObserver();
                    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override public boolean onPreDraw() {
                            // The listener removes itself first so that the size is recorded only
                            // on the first draw and later layout passes do not change it.
                            mMaskingAreaBackground.getViewTreeObserver().removeOnPreDrawListener(this);
                            mPhotoHeight = mMaskingAreaBackground.getMeasuredHeight();
                            mPhotoWidth = mMaskingAreaBackground.getMeasuredWidth();
                            return true;
                        }
                    });

                    mMaskingAreaBackground.setImageBitmap(bitmap);

                    L.d("bgBitmap width = " + bitmap.getWidth() + ", height = " + bitmap.getHeight());

                    // Cleared so that the fallback below can tell whether the screenshot attempt
                    // produced a bitmap.
                    bgBitmap = null;

                    try {
                        // Rotates by 180 degrees only when the orientation extra is 270 and the
                        // decoded bitmap is portrait; for example 1080×1920 is rotated, while
                        // 1920×1080 is not.
                        if (orientation == 270 && bitmap.getWidth() < bitmap.getHeight()) {
                            mMaskingAreaBackground.setRotation(180f);
                        }

                        // screenShot uses the masking area's current width and height. If it has
                        // not been laid out yet, Bitmap.createBitmap throws for a size of 0; the
                        // exception is caught here, bgBitmap stays null, the raw photo is used
                        // below and backgroundPhotoUri keeps the intent's Uri.
                        bgBitmap = screenShot(mMaskingArea);
                        ImageMaskingActivity.this.backgroundPhotoUri = GraphicsUtils.getImageUri(mContext, bgBitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (bgBitmap == null) {
                        bgBitmap = bitmap;
                    }


                    setVisibility(mMaskingAreaBackground, View.VISIBLE);
                    L.d("orientationType. = " + orientationType);
                }
            }
        });

    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Removes the most recently added mask from the view tree and the list. If the list
            // ends up empty, a fresh mask is added, subject to the guards in addMask.
            case CLEAR_ID:
                if (!mMaskViews.isEmpty()) {
                    MaskDrawView lastAddedMask = mMaskViews.get(mMaskViews.size() - 1);
                    mMaskingArea.removeView(lastAddedMask);
                    mMaskViews.remove(lastAddedMask);
                    if (mMaskViews.isEmpty()) {
                        addMask();
                    }
                }
                break;
            case SEND_TO_A_FRIEND:
                sendImage();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Collects the bitmap of each mask, skipping those whose bitmap is null, and saves them
     * through IOUtils. UnmaskingActivity receives the intent's original data Uri rather than
     * backgroundPhotoUri, along with the number of files saved.
     */
    private void sendImage() {
        if (!mMaskViews.isEmpty()) {
            ArrayList<Bitmap> bitmaps = new ArrayList<>();
            Log.d("bitmaps size", bitmaps.size() + "");
            for (MaskDrawView maskDrawView : mMaskViews) {
                Bitmap bitmap = maskDrawView.getBitmap();
                if (maskDrawView.getBitmap() != null) {
                    bitmaps.add(bitmap);
                }
            }

            IOUtils.saveBitmaps(bitmaps, new IOUtils.ISaveFile() {
                @Override public void onFileSaveDone(int numOfSavedFiles) {

                    File file1 = new File(MASK_PATH + "1.png");
                    if (file1.exists()) {
                        Intent unmaskingActivity = new Intent(ImageMaskingActivity.this, UnmaskingActivity.class);
                        unmaskingActivity.setData(getIntent().getData());
                        unmaskingActivity.putExtra("numOfMasks", numOfSavedFiles);
                        startActivity(unmaskingActivity);
                    }
                }
            });
        }
    }

    /**
     * Adds one drawable mask the size of the measured background, centred. It sets emojiMaskTag to
     * 1111 so that a later removeMask looks for a view with that id. The done listener installed
     * at the end decides whether the drawing is kept.
     */
    private void addMask() {
        emojiMaskTag = 1111;
        if (mMaskViews.size() < 2 && mPhotoWidth > 0 && mPhotoHeight > 0) {
            MaskDrawView maskView = new MaskDrawView(this);
            mMaskViews.add(maskView);
            int targetColor;


            // The second mask always gets a colour different from the first: color_3, or color_1
            // if the first already uses color_3.
            if (mMaskViews.size() == 1) {
                targetColor = getResources().getColor(R.color.color_1);
            } else {
                if (mMaskViews.get(0).getColor() != getResources().getColor(R.color.color_3)) {
                    targetColor = getResources().getColor(R.color.color_3);
                } else {
                    targetColor = getResources().getColor(R.color.color_1);
                }
            }

            // Integer.toHexString of an opaque colour gives eight digits, and substring(2) drops
            // the alpha pair; for example 0xFF33AA55 becomes "ff33aa55" and then "#33aa55". This
            // relies on an alpha of at least 0x10 so the string has all eight digits.
            String hex = "#" + Integer.toHexString(targetColor).substring(2);
            L.d("hex = " + hex);
            maskView.changeColor(targetColor, hex);

            RelativeLayout.LayoutParams maskLayoutParams = new RelativeLayout.LayoutParams(mPhotoWidth, mPhotoHeight);
            maskLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            maskView.setLayoutParams(maskLayoutParams);
            mMaskingArea.addView(maskView);
            maskView.setMaskListener(new MaskDrawView.MaskInterface() {
                @Override public void onMaskClicked(MaskDrawView maskView) {
                    emojiMaskTag = 1111;
                    showMenuForMask(maskView);
                }
            });
            // The mask id equals the mask's list index, which is 0 or 1.
            maskView.requestFocus();
            maskView.setMaskId(mMaskViews.indexOf(maskView));
            // The create button stays hidden and the done button shown until the done listener
            // below runs.
            mCreateAMaskBtn.setVisibility(View.INVISIBLE);
            mCreateAMaskDone.setVisibility(View.VISIBLE);

            // Works on the last mask in the list. One that recorded fewer than two path entries
            // counts as empty and is removed. Otherwise it is closed to further drawing, its arc
            // menu opens and the second tutorial is checked. The done button is then set to GONE,
            // create comes back while there is room, and the triggers fade in.
            mCreateAMaskDone.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    L.d("mCreateAMaskDone clicked 1");
                    mAddEmojiBtn.setEnabled(true);

                    changeVisibilityToExitAndSendBtns(true);

                    // Guards an empty list: a size of 0 gives -1, which is clamped to 0, and 0 < 0
                    // fails, so no mask is read.
                    int pos = mMaskViews.size()-1;
                    if (pos < 0) {
                        pos = 0;
                    }
                    if (pos < mMaskViews.size()) {
                        MaskDrawView lastMaskDrawView = mMaskViews.get(pos);

                        if (lastMaskDrawView.mMaskPaths.size() < 2) {
                            L.d("ChosenMask is null " + lastMaskDrawView.mMaskPaths.size());
                            removeMask(lastMaskDrawView);
                        } else {
                            L.d("ChosenMask is not null " + lastMaskDrawView.mMaskPaths.size());
                            Log.i("Cyvaren", "mask " + lastMaskDrawView.getMaskID() + " was drawn");

                            lastMaskDrawView.mMaskIsOpenForChanges = false;

                            showMenuForMask(lastMaskDrawView);
                            checkIfNeedsSecondTutorial();
                        }
                    }
                    mSendMessageBtn.setVisibility(View.VISIBLE);
                    v.setVisibility(View.GONE);
                    if (mMaskViews.size() < 2) {
                        mCreateAMaskBtn.setVisibility(View.VISIBLE);
                        mCreateAMaskBtn.bringToFront();
                    }


                    updateTriggers(true);
                }
            });
        }
    }


    /**
     * Turns a screenshot of an emoji container into a mask. The bitmap is copied as mutable
     * ARGB_8888, and a single placeholder PathPoint gives the mask exactly one path entry, which
     * the trigger slot clicks read as an emoji mask. The mask is kept if it has a bitmap, and its
     * arc menu opens straight away.
     */
    private void addEmojiMask(Bitmap bitmap) {

        int maskViewsPrevSize = mMaskViews.size();

        if (mMaskViews.size() < 2 && mPhotoWidth > 0 && mPhotoHeight > 0) {

            Bitmap maskBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            MaskDrawView maskView = new MaskDrawView(this, maskBitmap);

            List<MaskDrawView.PathPoint> maskPath = new ArrayList<>();
            MaskDrawView.PathPoint point = maskView.new PathPoint();
            maskPath.add(point);
            maskView.setMaskPaths(maskPath);

            mMaskViews.add(maskView);
            int targetColor;

            // Unlike addMask, the colour is chosen by position only: color_2 for the first mask
            // and color_3 for the second, with no check against the other mask's colour.
            if (mMaskViews.size() == 1) {
                targetColor = getResources().getColor(R.color.color_2);
            } else {
                targetColor = getResources().getColor(R.color.color_3);
            }


            String hex = "#" + Integer.toHexString(targetColor).substring(2);
            L.d("hex = " + hex);
            maskView.changeColor(targetColor, hex);
            mMaskingArea.addView(maskView);

            maskView.setMaskListener(new MaskDrawView.MaskInterface() {
                @Override public void onMaskClicked(MaskDrawView maskView) {
                    showMenuForMask(maskView);
                }
            });
            maskView.requestFocus();
            maskView.setMaskId(mMaskViews.indexOf(maskView));
            mCreateAMaskBtn.setVisibility(View.INVISIBLE);
            mCreateAMaskDone.setVisibility(View.VISIBLE);


            L.d("mMaskPaths size = " + maskView.mMaskPaths.size());
            if (maskView.getBitmap() == null) {
                L.d("ChosenMask is null");
                removeMask(maskView);
            } else {
                L.d("ChosenMask is not null " + maskView.mMaskPaths.size());
                Log.i("Cyvaren", "mask " + maskView.getMaskID() + " was drawn");

                maskView.mMaskIsOpenForChanges = false;
                showMenuForMask(maskView);
                checkIfNeedsSecondTutorial();
            }

            // Callers run this listener through callOnClick right after this method returns, to
            // restore the buttons and refresh the triggers.
            mCreateAMaskDone.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    L.d("mCreateAMaskDone clicked 3");
                    mAddEmojiBtn.setEnabled(true);

                    changeVisibilityToExitAndSendBtns(true);

                    mSendMessageBtn.setVisibility(View.VISIBLE);
                    v.setVisibility(View.GONE);
                    if (mMaskViews.size() < 2) {
                        mCreateAMaskBtn.setVisibility(View.VISIBLE);
                    }

                    updateTriggers(true);
                }
            });

            // Inside this branch the list grew by one, so this check fails only if removeMask took
            // the new mask out again because it had no bitmap.
            if (maskViewsPrevSize != mMaskViews.size()) {
                updateTriggers(true);
            }

        }
    }


    /**
     * First, if a view whose id equals emojiMaskTag exists in the masking area, the stickers and
     * views tagged with that value are removed, and tag 0 also triggers renumbering. Then, if the
     * mask removed is the first one, the second mask's emoji layer is renumbered from 1 to 0 to
     * match its new list index, and the mask leaves the list and the view tree.
     */
    private void removeMask(View maskView) {

        if (mMaskingArea.findViewById(emojiMaskTag) != null) {

            // Stepping i back after each removal keeps the scan on the element that moved into
            // slot i; for example tags [0, 0, 1] with tag 0 leave [1].
            for (int i = 0; i<mStickers.size(); i++) {
                if (mStickers.get(i).getTag().equals(emojiMaskTag)) {
                    mStickers.remove(i);
                    i--;
                }
            }
            removeAndRearrangeViewsByTag(mMaskingArea, emojiMaskTag, false);

            if (emojiMaskTag == 0) {
                removeAndRearrangeViewsByTag(mMaskingArea, emojiMaskTag, true);
            }

        }

        int indexOfMaskToRemove = mMaskViews.indexOf(maskView);
        L.d("mMaskViews.indexOf(maskView) = " + indexOfMaskToRemove);

        if (indexOfMaskToRemove == 0) {
            removeAndRearrangeViewsByTag(mMaskingArea, emojiMaskTag, true);
        }

        mMaskViews.remove(maskView);
        mMaskingArea.removeView(maskView);

        if (mMaskViews.size() < 2) {
            mCreateAMaskBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Walks the tree recursively. In remove mode it drops every child tagged with tag, plus the
     * view whose id is tag. In rearrange mode it changes tag 1 to tag 0 and id 1 to id 0, so the
     * second layer becomes the first.
     */
    private ArrayList<View> removeAndRearrangeViewsByTag(ViewGroup root, int tag, boolean rearrangeViews) {
        ArrayList<View> views = new ArrayList<>();
        int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {

            // childCount is read before the loop, so after a removal getChildAt past the new end
            // returns null, and remove mode stops there. Rearrange mode removes nothing, so the
            // count stays valid for it.
            if (root.getChildAt(i) == null && !rearrangeViews) {
                if (i > 0) {
                    i--;
                }
                break;
            }

            View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                views.addAll(removeAndRearrangeViewsByTag((ViewGroup) child, tag, rearrangeViews));
            }
            final Object tagObj = child.getTag();
            if (rearrangeViews) {
                if (tagObj != null && tagObj.equals(1)) {
                    child.setTag(0);
                    L.d("child id = " + child.getId());
                    if (findViewById(1) != null) {

                        findViewById(1).setId(0);
                    }
                }
            } else {
                if (tagObj != null && tagObj.equals(tag)) {
                    root.removeView(child);
                    if (findViewById(tag) != null) {
                        ((ViewGroup) findViewById(tag).getParent()).removeView(findViewById(tag));
                    }
                }
            }
        }

        return views;

    }


    /**
     * With no bottom menu up, it records the mask, opens the arc menu and raises the dim layer and
     * then the mask, so the mask draws above the dim. Otherwise it only slides the palette down if
     * that is the open menu, and mChosenMask stays as it was.
     */
    protected void showMenuForMask(MaskDrawView view) {

        if (isBottomMenuDown) {
            mChosenMask = view;
            mMaskMenu.openArcMenu();
            mMaskingArea.bringChildToFront(mMaskingOpacityLayer);
            mMaskingArea.bringChildToFront(mChosenMask);

            if (mMaskingOpacityLayer.getVisibility() != View.VISIBLE) {
                setVisibility(mMaskingOpacityLayer, View.VISIBLE);
                L.d("mMaskingOpacityLayer VISIBLE");
            }
        } else if (shouldCloseColorsMenu && mBottomMenu != null && mBottomMenu.getId() == R.id.activity_colors_palettes_menu && mBottomMenu.getVisibility() == View.VISIBLE) {
            mBottomMenu.startAnimation(mSlideDownColors);
        }

    }


    /**
     * Binds sixteen palette circles to their colours. The palette's slide pair toggles
     * shouldCloseColorsMenu, isBottomMenuDown and the exit button. The heading slide listener is
     * attached here to animations that initLikesBottomMenu loaded.
     */
    private void initColorsBottomMenu() {

        int id = R.id.color_palette_circle_img1;
        int color = getResources().getColor(R.color.color_1);
        setColorsToPalette(id, color);

        id = R.id.color_palette_circle_img2;
        color = getResources().getColor(R.color.color_2);
        setColorsToPalette(id, color);

        id = R.id.color_palette_circle_img3;
        color = getResources().getColor(R.color.color_3);
        setColorsToPalette(id, color);

        id = R.id.color_palette_circle_img4;
        color = getResources().getColor(R.color.color_4);
        setColorsToPalette(id, color);

        id = R.id.color_palette_circle_img5;
        color = getResources().getColor(R.color.color_5);
        setColorsToPalette(id, color);

        id = R.id.color_palette_circle_img6;
        color = getResources().getColor(R.color.color_6);
        setColorsToPalette(id, color);

        id = R.id.color_palette_circle_img7;
        color = getResources().getColor(R.color.color_7);
        setColorsToPalette(id, color);

        id = R.id.color_palette_circle_img8;
        color = getResources().getColor(R.color.color_8);
        setColorsToPalette(id, color);

        id = R.id.color_palette_circle_img9;
        color = getResources().getColor(R.color.color_9);
        setColorsToPalette(id, color);

        id = R.id.color_palette_circle_img10;
        color = getResources().getColor(R.color.color_10);
        setColorsToPalette(id, color);

        id = R.id.color_palette_circle_img11;
        color = getResources().getColor(R.color.color_11);
        setColorsToPalette(id, color);

        id = R.id.color_palette_circle_img12;
        color = getResources().getColor(R.color.color_12);
        setColorsToPalette(id, color);

        id = R.id.color_palette_circle_img13;
        color = getResources().getColor(R.color.color_13);
        setColorsToPalette(id, color);

        id = R.id.color_palette_circle_img14;
        color = getResources().getColor(R.color.color_14);
        setColorsToPalette(id, color);

        id = R.id.color_palette_circle_img15;
        color = getResources().getColor(R.color.color_15);
        setColorsToPalette(id, color);

        id = R.id.color_palette_circle_img16;
        color = getResources().getColor(R.color.color_16);
        setColorsToPalette(id, color);

        mSlideUpColors = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        mSlideDownColors = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);

        AnimationListener animListener = new AnimationListener() {
            @Override public void onAnimationStart(Animation anim) {
                L.e("onAnimationStart");
                if (anim == mSlideUpColors) {
                    shouldCloseColorsMenu = true;
                    isBottomMenuDown = false;
                    exitBtn.setVisibility(View.INVISIBLE);
                } else if (anim == mSlideDownColors) {
                    isBottomMenuDown = true;
                    exitBtn.setVisibility(View.VISIBLE);
                }

            }

            @Override public void onAnimationRepeat(Animation animation) {

            }

            @Override public void onAnimationEnd(Animation anim) {
                L.e("onAnimationEnd");
                if (anim == mSlideDownColors) {
                    // Runs only at the end of the slide-down, so the palette stays visible while
                    // it slides out, and selecting a mask before then still closes it.
                    mBottomMenu.setVisibility(View.GONE);
                    shouldCloseColorsMenu = false;
                }
            }
        };

        AnimationListener animSlideListener = new AnimationListener() {
            @Override public void onAnimationStart(Animation anim) {
                mBottomMenuText.setVisibility(View.VISIBLE);
            }

            @Override public void onAnimationRepeat(Animation animation) {

            }

            @Override public void onAnimationEnd(Animation anim) {
                if (anim == mSlideFromLeftBack) {
                    mBottomMenuText.setVisibility(View.GONE);
                }
            }
        };

        mSlideUpColors.setAnimationListener(animListener);
        mSlideDownColors.setAnimationListener(animListener);
        mSlideFromLeft.setAnimationListener(animSlideListener);
        mSlideFromLeftBack.setAnimationListener(animSlideListener);

    }

    /**
     * Each click maps the tapped circle's view id to its colour resource, applies that colour and
     * its hex form to mChosenMask, and redraws the trigger bar so the slot's background matches.
     * The default branch leaves mColorChosen at its last value.
     */
    private void setColorsToPalette(int imgId, int color) {
        ImageView colorPaletteImg = (ImageView) findViewById(imgId);
        colorPaletteImg.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                switch (v.getId()) {

                    case R.id.color_palette_circle_img1:
                        mColorChosen = R.color.color_1;
                        break;
                    case R.id.color_palette_circle_img2:
                        mColorChosen = R.color.color_2;
                        break;
                    case R.id.color_palette_circle_img3:
                        mColorChosen = R.color.color_3;
                        break;
                    case R.id.color_palette_circle_img4:
                        mColorChosen = R.color.color_4;
                        break;
                    case R.id.color_palette_circle_img5:
                        mColorChosen = R.color.color_5;
                        break;

                    case R.id.color_palette_circle_img6:
                        mColorChosen = R.color.color_6;
                        break;
                    case R.id.color_palette_circle_img7:
                        mColorChosen = R.color.color_7;
                        break;
                    case R.id.color_palette_circle_img8:
                        mColorChosen = R.color.color_8;
                        break;
                    case R.id.color_palette_circle_img9:
                        mColorChosen = R.color.color_9;
                        break;
                    case R.id.color_palette_circle_img10:
                        mColorChosen = R.color.color_10;
                        break;

                    case R.id.color_palette_circle_img11:
                        mColorChosen = R.color.color_11;
                        break;
                    case R.id.color_palette_circle_img12:
                        mColorChosen = R.color.color_12;
                        break;
                    case R.id.color_palette_circle_img13:
                        mColorChosen = R.color.color_13;
                        break;
                    case R.id.color_palette_circle_img14:
                        mColorChosen = R.color.color_14;
                        break;
                    case R.id.color_palette_circle_img15:
                        mColorChosen = R.color.color_15;
                        break;
                    case R.id.color_palette_circle_img16:
                        mColorChosen = R.color.color_16;
                        break;

                    default:
                        break;

                }

                int targetColor = getResources().getColor(mColorChosen);

                String hex = "#" + Integer.toHexString(targetColor).substring(2);
                L.d("hex = " + hex);
                mChosenMask.changeColor(targetColor, hex);
                updateTriggers(false);
            }
        });
    }

    /**
     * The peekview value is the seek bar progress divided by 10; for example progress 37 stores 3.
     * updateTriggers shows the peekview icon on the slot when the stored value is above 0.
     */
    private void initPeekviewBottomMenu() {

        mSeekBarPeekview = (SeekBar) findViewById(R.id.menu_peekview_seekbar);
        mPeekviewTriggerValue = (TextView) findViewById(R.id.menu_peekview_value);

        View.OnClickListener l = new View.OnClickListener() {
            @Override public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.menu_peekview_close:
                        mBottomMenu.startAnimation(mSlideDownPeekview);
                        mBottomMenuText.startAnimation(mSlideFromLeftBack);
                        break;
                    case R.id.menu_peekview_confirm:

                        setAnimationForTrigger(R.drawable.peek_view_icon);

                        mBottomMenu.startAnimation(mSlideDownPeekview);
                        mBottomMenuText.startAnimation(mSlideFromLeftBack);

                        // Confirm plays the peekview icon and slides the menu down before it
                        // stores the value, and needs mChosenMask to be set.
                        int seekBarValue = mSeekBarPeekview.getProgress() / 10;

                        L.i("seekbar value : " + seekBarValue);

                        mChosenMask.mPeekviewValue = seekBarValue;

                        updateTriggers(false);
                        break;
                }
            }
        };

        ImageView closeMenu = (ImageView) findViewById(R.id.menu_peekview_close);
        ImageView confirmMenu = (ImageView) findViewById(R.id.menu_peekview_confirm);
        closeMenu.setOnClickListener(l);
        confirmMenu.setOnClickListener(l);

        mSeekBarPeekview.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int i = progress / 10;
                mPeekviewTriggerValue.setText(i + "");
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mSlideUpPeekview = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        mSlideDownPeekview = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);

        AnimationListener animListener = new AnimationListener() {
            @Override public void onAnimationStart(Animation anim) {
                L.e("onAnimationStart");
                if (anim == mSlideUpPeekview) {
                    isBottomMenuDown = false;
                    // Opening the menu shows the stored value × 10; for example 3 shows progress
                    // 30. A stored value of exactly 1 is treated like no value and resets the bar
                    // to 0.
                    if (mChosenMask != null && mChosenMask.mPeekviewValue != 1) {
                        L.d("mChosenMask != null mChosenMask.mPeekviewValue = " + mChosenMask.mPeekviewValue);
                        int prog = mChosenMask.mPeekviewValue * 10;
                        mSeekBarPeekview.setProgress(prog);
                    } else {
                        mSeekBarPeekview.setProgress(0);
                    }
                    exitBtn.setVisibility(View.INVISIBLE);
                } else if (anim == mSlideDownPeekview) {
                    isBottomMenuDown = true;
                    // Closing the menu puts the dim layer back at index 0 of the masking area,
                    // below the masks, and hides it.
                    if (mMaskingOpacityLayer.getVisibility() != View.INVISIBLE) {
                        mMaskingArea.removeView(mMaskingOpacityLayer);
                        mMaskingArea.addView(mMaskingOpacityLayer, 0);
                        setVisibility(mMaskingOpacityLayer, View.INVISIBLE);
                        L.d("mMaskingOpacityLayer INVISIBLE");
                    }
                    exitBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override public void onAnimationRepeat(Animation animation) {

            }

            @Override public void onAnimationEnd(Animation anim) {
                L.e("onAnimationEnd");
                if (anim == mSlideDownPeekview) {
                    mBottomMenu.setVisibility(View.GONE);
                }
            }
        };

        mSlideUpPeekview.setAnimationListener(animListener);
        mSlideDownPeekview.setAnimationListener(animListener);

    }

    /**
     * One like equals 100 steps of progress. On confirm, progress above 100 is divided by 100 and
     * anything else becomes 1; for example 350 gives 3 and 80 gives 1. Confirm also switches the
     * mask's kind to likes.
     */
    private void initLikesBottomMenu() {

        mSeekBarLikes = (SeekBar) findViewById(R.id.menu_likes_seekbar);
        mLikesTriggerValue = (TextView) findViewById(R.id.menu_likes_value);

        View.OnClickListener l = new View.OnClickListener() {
            @Override public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.menu_likes_close:
                        mBottomMenu.startAnimation(mSlideDownLikes);
                        mBottomMenuText.startAnimation(mSlideFromLeftBack);
                        break;
                    case R.id.menu_likes_confirm:
                        setAnimationForTrigger(R.drawable.like_icon_header_smaller);

                        mChosenMask.setMaskKind(MaskDrawView.MASK_LIKES);

                        mBottomMenu.startAnimation(mSlideDownLikes);
                        mBottomMenuText.startAnimation(mSlideFromLeftBack);
                        int seekBarValue = 1;
                        if (mSeekBarLikes.getProgress() > 100) {
                            seekBarValue = mSeekBarLikes.getProgress() / 100;
                        }

                        L.i("seekbar value : " + seekBarValue);

                        mChosenMask.mTriggerValue = seekBarValue;

                        updateTriggers(false);
                        break;
                }
            }
        };

        // This method is only called from onCreate, where the flag is still true, so the labels
        // and the maximum are always set here.
        if (enableClicksOnScreen) {
            TextView minValueTv = (TextView) findViewById(R.id.menu_likes_minvalue);
            TextView maxValueTv = (TextView) findViewById(R.id.menu_likes_maxvalue);

            minValueTv.setText("1");
            friendsCount = UserService.getFriendsCount();
            maxValueTv.setText(friendsCount + "");
            mSeekBarLikes.setMax(100 * friendsCount);
            mSeekBarLikes.refreshDrawableState();
        }

        final ImageView closeMenu = (ImageView) findViewById(R.id.menu_likes_close);
        final ImageView confirmMenu = (ImageView) findViewById(R.id.menu_likes_confirm);
        closeMenu.setOnClickListener(l);
        confirmMenu.setOnClickListener(l);

        mSeekBarLikes.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                int minValue = 1;
                int stepsValue = 1;

                // Progress 0 is pushed back to 1, which runs this listener again with 1. With a
                // step of 1 every other value passes the modulo test, and values up to 100 display
                // as 1.
                if (progress == 0) {
                    mLikesTriggerValue.setText(minValue + "");
                    seekBar.setProgress(minValue);
                } else if (progress % stepsValue == 0) {
                    if (progress > 100) {
                        mLikesTriggerValue.setText(progress / 100 + "");
                    } else {
                        mLikesTriggerValue.setText("1");
                    }
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mSlideUpLikes = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        mSlideDownLikes = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        mSlideFromLeftBack = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_from_left_back);
        mSlideFromLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_from_left);

        AnimationListener animListener = new AnimationListener() {
            @Override public void onAnimationStart(Animation anim) {
                L.e("onAnimationStart");
                if (anim == mSlideUpLikes) {
                    isBottomMenuDown = false;
                    // The stored count is restored as count × 100 only when the mask already uses
                    // the likes kind and the count is not 1; otherwise the bar resets to 1.
                    if (mChosenMask != null && mChosenMask.mTriggerValue != 1 && mChosenMask.getMaskKind() == MaskDrawView.MASK_LIKES) {
                        L.d("mChosenMask != null mChosenMask.mTriggerValue = " + mChosenMask.mTriggerValue);
                        int prog = mChosenMask.mTriggerValue * 100;
                        mSeekBarLikes.setProgress(prog);
                    } else {
                        mSeekBarLikes.setProgress(1);
                    }
                    exitBtn.setVisibility(View.INVISIBLE);
                } else if (anim == mSlideDownLikes) {
                    isBottomMenuDown = true;
                    if (mMaskingOpacityLayer.getVisibility() != View.INVISIBLE) {
                        mMaskingArea.removeView(mMaskingOpacityLayer);
                        mMaskingArea.addView(mMaskingOpacityLayer, 0);
                        setVisibility(mMaskingOpacityLayer, View.INVISIBLE);
                        L.d("mMaskingOpacityLayer INVISIBLE");
                    }
                    exitBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override public void onAnimationRepeat(Animation animation) {

            }

            @Override public void onAnimationEnd(Animation anim) {
                L.e("onAnimationEnd");
                if (anim == mSlideDownLikes) {
                    mBottomMenu.setVisibility(View.GONE);
                }
            }
        };

        mSlideUpLikes.setAnimationListener(animListener);
        mSlideDownLikes.setAnimationListener(animListener);

    }

    /**
     * The seek bar's tag carries the unit ("seconds", "minutes" or "hours"), and confirm converts
     * the shown number to seconds, which is the unit of mTriggerValue; for example 15 minutes
     * becomes 900.
     */
    private void initTimerBottomMenu() {

        mSeekBarTimer = (SeekBar) findViewById(R.id.menu_time_seekbar);
        mTimeTriggerValue = (TextView) findViewById(R.id.menu_time_value);

        View.OnClickListener l = new View.OnClickListener() {
            @Override public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.menu_time_close:
                        mBottomMenu.startAnimation(mSlideDownTimer);
                        mBottomMenuText.startAnimation(mSlideFromLeftBack);
                        break;
                    case R.id.menu_time_confirm:

                        setAnimationForTrigger(R.drawable.timer_icon_upper_right);

                        mChosenMask.setMaskKind(MaskDrawView.MASK_TIME);

                        // Writes the displayed number back into the progress before reading it.
                        // The display only updates on step multiples, so dragging the seconds bar
                        // to 23 shows and stores 20.
                        mSeekBarTimer.setProgress(Integer.parseInt(mTimeTriggerValue.getText().toString()));
                        mBottomMenu.startAnimation(mSlideDownTimer);
                        mBottomMenuText.startAnimation(mSlideFromLeftBack);
                        String type = mSeekBarTimer.getTag().toString();
                        int seekBarValue = mSeekBarTimer.getProgress();

                        L.i("seekbar value : " + seekBarValue);

                        if (mChosenMask != null) {
                            // contains("sec") matches the "seconds" tag and contains("min")
                            // matches "minutes"; anything else is treated as hours.
                            if (type.contains("sec")) {
                                mChosenMask.mTriggerValue = seekBarValue;
                            } else if (type.contains("min")) {
                                mChosenMask.mTriggerValue = seekBarValue * 60;
                            } else {
                                mChosenMask.mTriggerValue = seekBarValue * 60 * 60;
                            }
                        } else {
                            L.e("-----------  >>>>>>>> mChosenMask is NULL when trying to set trigger value");
                        }
                        updateTriggers(false);
                        break;
                }
            }
        };

        // Resets all three unit labels and arrows, then highlights the chosen unit and sets its
        // range and starting value: seconds 60 max starting at 5, minutes 60 max starting at 1,
        // hours 24 max starting at 1.
        OnClickListener changesValuesType = new OnClickListener() {
            @Override public void onClick(View v) {
                if (enableClicksOnScreen) {
                    ImageView secondsPointer = (ImageView) findViewById(R.id.menu_time_seconds_arrow);
                    ImageView minutesPointer = (ImageView) findViewById(R.id.menu_time_minutes_arrow);
                    ImageView hoursPointer = (ImageView) findViewById(R.id.menu_time_hours_arrow);

                    TextView secondsTxt = (TextView) findViewById(R.id.menu_time_seconds);
                    TextView minutesTxt = (TextView) findViewById(R.id.menu_time_minutes);
                    TextView hoursTxt = (TextView) findViewById(R.id.menu_time_hours);

                    TextView minValueTv = (TextView) findViewById(R.id.menu_time_minvalue);
                    TextView maxValueTv = (TextView) findViewById(R.id.menu_time_maxvalue);

                    TextView valueType = (TextView) findViewById(R.id.menu_time_value_type);

                    secondsTxt.setTextColor(Color.BLACK);
                    minutesTxt.setTextColor(Color.BLACK);
                    hoursTxt.setTextColor(Color.BLACK);

                    secondsPointer.setVisibility(View.INVISIBLE);
                    minutesPointer.setVisibility(View.INVISIBLE);
                    hoursPointer.setVisibility(View.INVISIBLE);

                    switch (v.getId()) {
                        case R.id.menu_time_seconds_container:
                            secondsPointer.setVisibility(View.VISIBLE);
                            secondsTxt.setTextColor(getResources().getColor(R.color.turquoise));
                            valueType.setText(secondsTxt.getText());
                            mSeekBarTimer.setTag("seconds");
                            mSeekBarTimer.setMax(60);
                            mSeekBarTimer.setProgress(5);
                            mTimeTriggerValue.setText("5");

                            minValueTv.setText("5s");
                            maxValueTv.setText("60s");
                            break;
                        case R.id.menu_time_minutes_container:
                            minutesPointer.setVisibility(View.VISIBLE);
                            minutesTxt.setTextColor(getResources().getColor(R.color.turquoise));
                            valueType.setText(minutesTxt.getText());
                            mSeekBarTimer.setTag("minutes");
                            mSeekBarTimer.setMax(60);
                            mSeekBarTimer.setProgress(1);
                            mTimeTriggerValue.setText("1");

                            minValueTv.setText("1m");
                            maxValueTv.setText("60m");
                            break;
                        case R.id.menu_time_hours_container:
                            hoursPointer.setVisibility(View.VISIBLE);
                            hoursTxt.setTextColor(getResources().getColor(R.color.turquoise));
                            valueType.setText(hoursTxt.getText());
                            mSeekBarTimer.setTag("hours");
                            mSeekBarTimer.setMax(24);
                            mSeekBarTimer.setProgress(1);
                            mTimeTriggerValue.setText("1");

                            minValueTv.setText("1h");
                            maxValueTv.setText("24h");
                            break;
                    }

                    mSeekBarTimer.refreshDrawableState();
                }
            }
        };

        final LinearLayout secondsContainer = (LinearLayout) findViewById(R.id.menu_time_seconds_container);
        final LinearLayout minutesContainer = (LinearLayout) findViewById(R.id.menu_time_minutes_container);
        final LinearLayout hoursContainer = (LinearLayout) findViewById(R.id.menu_time_hours_container);

        secondsContainer.setOnClickListener(changesValuesType);
        minutesContainer.setOnClickListener(changesValuesType);
        hoursContainer.setOnClickListener(changesValuesType);

        final ImageView closeMenu = (ImageView) findViewById(R.id.menu_time_close);
        final ImageView confirmMenu = (ImageView) findViewById(R.id.menu_time_confirm);
        closeMenu.setOnClickListener(l);
        confirmMenu.setOnClickListener(l);

        // mChosenMask is null when this runs from onCreate, so seconds is chosen. The branch picks
        // the unit from the size of the stored seconds; for example 90 selects minutes with
        // progress 1.
        if (mChosenMask != null) {
            int preValue = mChosenMask.mTriggerValue;

            if (preValue < 60) {
                secondsContainer.performClick();
                mSeekBarTimer.setProgress(preValue);
            } else if (preValue < 3600) {
                minutesContainer.performClick();
                mSeekBarTimer.setProgress(preValue / 60);
            } else {
                hoursContainer.performClick();
                mSeekBarTimer.setProgress(preValue / 3600);
            }
        } else {
            secondsContainer.performClick();
        }

        // Attached after the initial clicks above, so the progress set by those clicks does not
        // pass through this listener.
        mSeekBarTimer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                int minValue = 1;
                int stepsValue = 1;

                // The seconds scale snaps to multiples of 5 with a minimum of 5, minutes show
                // multiples of 5 with a minimum of 1, and hours show every value. Progress 0 is
                // replaced by the unit's minimum.
                if (seekBar.getTag() != null && seekBar.getTag().equals("seconds")) {
                    minValue = 5;
                    stepsValue = 5;
                } else if (seekBar.getTag().equals("minutes")) {
                    minValue = 1;
                    stepsValue = 5;
                }

                if (progress == 0) {
                    mTimeTriggerValue.setText(minValue + "");
                    seekBar.setProgress(minValue);
                } else if (progress % stepsValue == 0) {
                    mTimeTriggerValue.setText(progress + "");
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mSlideUpTimer = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        mSlideDownTimer = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);

        AnimationListener animListener = new AnimationListener() {
            @Override public void onAnimationStart(Animation anim) {
                L.e("onAnimationStart");
                if (anim == mSlideUpTimer) {
                    isBottomMenuDown = false;
                    L.d("mChosenMask.mTriggerValue = " + mChosenMask.mTriggerValue);
                    // A stored time is restored only when the mask already uses the time kind and
                    // the value is not 5. Otherwise the bar starts again at 5 seconds.
                    if (mChosenMask != null && mChosenMask.mTriggerValue != 5 && mChosenMask.getMaskKind() == MaskDrawView.MASK_TIME) {

                        int preValue = mChosenMask.mTriggerValue;

                        if (preValue < 60) {
                            secondsContainer.performClick();
                            mSeekBarTimer.setProgress(preValue);
                        } else if (preValue < 3600) {
                            minutesContainer.performClick();
                            mSeekBarTimer.setProgress(preValue / 60);
                        } else {
                            hoursContainer.performClick();
                            mSeekBarTimer.setProgress(preValue / 3600);
                        }
                    } else {
                        mSeekBarTimer.setProgress(5);
                        secondsContainer.callOnClick();
                    }
                    exitBtn.setVisibility(View.INVISIBLE);
                } else if (anim == mSlideDownTimer) {
                    isBottomMenuDown = true;
                    if (mMaskingOpacityLayer.getVisibility() != View.INVISIBLE) {
                        mMaskingArea.removeView(mMaskingOpacityLayer);
                        mMaskingArea.addView(mMaskingOpacityLayer, 0);
                        setVisibility(mMaskingOpacityLayer, View.INVISIBLE);
                        L.d("mMaskingOpacityLayer INVISIBLE");
                    }
                    exitBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override public void onAnimationRepeat(Animation animation) {

            }

            @Override public void onAnimationEnd(Animation anim) {
                L.e("onAnimationEnd");
                if (anim == mSlideDownTimer) {
                    mBottomMenu.setVisibility(View.GONE);
                }
            }
        };

        mSlideUpTimer.setAnimationListener(animListener);
        mSlideDownTimer.setAnimationListener(animListener);

    }

    ImageView emojiScreenIndicatorImg1;
    ImageView emojiScreenIndicatorImg2;
    ImageView emojiScreenIndicatorImg3;
    ImageView emojiScreenIndicatorImg4;
    ImageView emojiScreenIndicatorImg5;
    ImageView emojiScreenIndicatorImg6;

    ViewPager emojiPager;
    EmojiPagerAdapter emojiAdapter;

    private static final int EMOJIS_PAGES = 6;

    /**
     * A static nested class, so the page index travels in its arguments rather than in a reference
     * to the activity.
     */
    public static class EmojiFragment extends Fragment {
        int position;

        public static EmojiFragment newInstance(int position) {
            EmojiFragment fragment = new EmojiFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                position = getArguments().getInt("position");
            }
        }

        @Nullable @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.menu_emoji1_new, container, false);
            int page = position + 1;
            initEmojisToFragment(view, page);
            return view;
        }

        /**
         * Fills slots menu_emoji1_ic1 to ic32 with drawables named "emoji_" + page + a two-digit
         * index; for example page 3 and i = 7 give "emoji_307", and i = 12 gives "emoji_312".
         * Slots that the layout does not contain are skipped.
         */
        private void initEmojisToFragment(View view, int page) {
            for (int i = 1; i <= 32; i++) {
                String drawableResName = "emoji_";
                String resName = "menu_emoji1_ic" + i;

                if (i < 10) {
                    drawableResName += page + "0" + i;
                } else {
                    drawableResName = drawableResName + page + i;
                }
                int drawableResourceId = getResources().getIdentifier(drawableResName, "drawable", getActivity().getPackageName());
                int resourceId = getResources().getIdentifier(resName, "id", getActivity().getPackageName());
                L.d("drawableResourceId pos = " + i);
                L.d("drawableResName = " + drawableResName);
                L.d("resName = " + resName);
                ImageView emojiImg = (ImageView) view.findViewById(resourceId);
                if (emojiImg != null) {
                    emojiImg.setImageResource(drawableResourceId);
                }
            }
        }
    }

    /**
     * Serves EMOJIS_PAGES pages, and the fragment for position p loads page number p + 1.
     */
    class EmojiPagerAdapter extends FragmentPagerAdapter {

        public EmojiPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override public Fragment getItem(int position) {
            return EmojiFragment.newInstance(position);
        }

        @Override public int getCount() {
            return EMOJIS_PAGES;
        }
    }

    /**
     * The close button slides mBottomMenu down, which the emoji button had pointed at the emoji
     * menu. Page changes move the indicator dots.
     */
    private void initEmojiBottomMenu() {

        emojiScreenIndicatorImg1 = (ImageView) findViewById(R.id.activity_image_emoji_screen_indicator_img1);
        emojiScreenIndicatorImg2 = (ImageView) findViewById(R.id.activity_image_emoji_screen_indicator_img2);
        emojiScreenIndicatorImg3 = (ImageView) findViewById(R.id.activity_image_emoji_screen_indicator_img3);
        emojiScreenIndicatorImg4 = (ImageView) findViewById(R.id.activity_image_emoji_screen_indicator_img4);
        emojiScreenIndicatorImg5 = (ImageView) findViewById(R.id.activity_image_emoji_screen_indicator_img5);
        emojiScreenIndicatorImg6 = (ImageView) findViewById(R.id.activity_image_emoji_screen_indicator_img6);

        ImageButton emojiScreenCloseBtn = (ImageButton) findViewById(R.id.close_btn);

        emojiScreenCloseBtn.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                mBottomMenu.startAnimation(mSlideDownEmoji);
            }
        });

        emojiPager = (ViewPager) findViewById(R.id.emoji_pager);
        emojiAdapter = new EmojiPagerAdapter(getSupportFragmentManager());
        emojiPager.setAdapter(emojiAdapter);
        emojiPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override public void onPageSelected(int position) {
                changeEmojiScreenIndicator(position);
            }

            @Override public void onPageScrollStateChanged(int state) {

            }
        });

        mSlideUpEmoji = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        mSlideDownEmoji = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);

        AnimationListener animListener = new AnimationListener() {
            @Override public void onAnimationStart(Animation anim) {
                if (anim == mSlideUpEmoji) {

                    // While emojis are being picked, the first mask and trigger slot 1 lose their
                    // click listeners so that taps do not open the arc menu. The emoji done paths
                    // install them again.
                    if (mMaskViews.size() > 0) {
                        mMaskViews.get(0).setMaskListener(null);

                        RelativeLayout trigger1Layout = (RelativeLayout) triggerContainer.findViewById(R.id.activity_image_masking_timer_layout1);
                        trigger1Layout.setOnClickListener(null);

                    }

                    exitBtn.setVisibility(View.INVISIBLE);
                } else if (anim == mSlideDownEmoji) {
                    exitBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override public void onAnimationRepeat(Animation animation) {

            }

            @Override public void onAnimationEnd(Animation anim) {
                if (anim == mSlideDownEmoji) {
                    mBottomMenu.setVisibility(View.GONE);
                }
            }
        };

        mSlideUpEmoji.setAnimationListener(animListener);
        mSlideDownEmoji.setAnimationListener(animListener);
    }

    /**
     * Loads a new animation each time and shows the icon only for the animation's duration.
     */
    protected void setAnimationForTrigger(int imgRes) {
        Animation triggerAnim = AnimationUtils.loadAnimation(mContext, R.anim.trigger_anim);
        triggerImgForAnim.setImageResource(imgRes);
        triggerAnim.setAnimationListener(new AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
                triggerImgForAnim.setVisibility(View.VISIBLE);
            }

            @Override public void onAnimationRepeat(Animation animation) {

            }

            @Override public void onAnimationEnd(Animation animation) {
                triggerImgForAnim.setVisibility(View.GONE);
            }
        });
        triggerImgForAnim.startAnimation(triggerAnim);

    }

    /**
     * The bar shows when at least one mask exists and the menu tutorial is not pending. Each mask
     * fills slot 1 or slot 2 according to its list index, with its colour, trigger text, peekview
     * icon and a click listener that selects it. Finally the emoji button is shown only while
     * there is room for another mask.
     */
    public void updateTriggers(boolean refreshAnim) {
        if (mMaskViews != null && mMaskViews.size() >= 1 && !shouldShowMenuTutorial) {
            triggerContainer.setVisibility(View.VISIBLE);

            TextView trigger1Txt = (TextView) triggerContainer.findViewById(R.id.activity_image_masking_trigger1_txt);
            ImageView trigger1LikesImg = (ImageView) triggerContainer.findViewById(R.id.activity_image_masking_trigger1_img);
            ImageView peekview1Img = (ImageView) triggerContainer.findViewById(R.id.activity_image_masking_peekview1_img);

            RelativeLayout trigger1Layout = (RelativeLayout) triggerContainer.findViewById(R.id.activity_image_masking_timer_layout1);

            TextView trigger2Txt = (TextView) triggerContainer.findViewById(R.id.activity_image_masking_trigger2_txt);
            ImageView trigger2LikesImg = (ImageView) triggerContainer.findViewById(R.id.activity_image_masking_trigger2_img);
            ImageView peekview2Img = (ImageView) triggerContainer.findViewById(R.id.activity_image_masking_peekview2_img);

            RelativeLayout trigger2Layout = (RelativeLayout) triggerContainer.findViewById(R.id.activity_image_masking_timer_layout2);

            View viewSeperator = triggerContainer.findViewById(R.id.activity_image_masking_view_seperator);

            for (int i = 0; i < mMaskViews.size(); i++) {

                final MaskDrawView maskDrawView = mMaskViews.get(i);

                int maskKind = maskDrawView.getMaskKind();
                String value = "";

                switch (maskKind) {

                    case MaskDrawView.MASK_LIKES:
                        if (i == 0) {
                            value = maskDrawView.mTriggerValue + "";
                            trigger1LikesImg.setVisibility(View.VISIBLE);
                        } else {
                            value = maskDrawView.mTriggerValue + "";
                            trigger2LikesImg.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Time is formatted as HH:MM:SS with one unit set: 7 gives "00:00:07", 45
                    // gives "00:00:45", 300 gives "00:05:00", 900 gives "00:15:00" and 7200 gives
                    // "02:00:00". Kinds other than likes and time leave the text empty.
                    case MaskDrawView.MASK_TIME:
                        if (maskDrawView.mTriggerValue < 60) {
                            if (maskDrawView.mTriggerValue < 10) {
                                value = "00:00:0" + maskDrawView.mTriggerValue;
                            } else {
                                value = "00:00:" + maskDrawView.mTriggerValue;
                            }

                        } else if (maskDrawView.mTriggerValue < 3600) {
                            if (maskDrawView.mTriggerValue < 600) {
                                value = "00:0" + maskDrawView.mTriggerValue / 60 + ":00";
                            } else {
                                value = "00:" + maskDrawView.mTriggerValue / 60 + ":00";
                            }
                        } else {
                            if (maskDrawView.mTriggerValue < 36000) {
                                value = "0" + maskDrawView.mTriggerValue / 3600 + ":00:00";
                            } else {
                                value = maskDrawView.mTriggerValue / 3600 + ":00:00";
                            }
                        }
                        if (i == 0) {
                            trigger1LikesImg.setVisibility(View.GONE);
                        } else {
                            trigger2LikesImg.setVisibility(View.GONE);
                        }
                        break;
                }

                if (i == 0) {
                    trigger1Layout.setBackgroundColor(maskDrawView.mDefaultColor);
                    trigger1Txt.setText(value);
                    if (refreshAnim) {
                        setFadeInAnimationToTriggerTop(trigger1Layout);
                    }
                    
                    if (mMaskViews.get(i).mPeekviewValue > 0) {
                        peekview1Img.setVisibility(View.VISIBLE);
                    } else {
                        peekview1Img.setVisibility(View.INVISIBLE);
                    }
                    
                    trigger1Layout.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // More than one path entry marks a drawn mask (tag 1111). Otherwise
                            // the slot index names the emoji layer, 0 here and 1 in slot 2.
                            if (maskDrawView.mMaskPaths.size() > 1) {
                                emojiMaskTag = 1111;
                            } else {
                                emojiMaskTag = 0;
                            }
                            L.d("maskDrawView.mMaskPaths.size() = " + maskDrawView.mMaskPaths.size());
                            showMenuForMask(maskDrawView);
                        }
                    });

                } else {
                    trigger2Layout.setBackgroundColor(maskDrawView.mDefaultColor);
                    trigger2Txt.setText(value);
                    if (refreshAnim) {
                        setFadeInAnimationToTriggerTop(trigger2Layout);
                    }
                    
                    if (mMaskViews.get(i).mPeekviewValue > 0) {
                        peekview2Img.setVisibility(View.VISIBLE);
                    } else {
                        peekview2Img.setVisibility(View.INVISIBLE);
                    }
                    
                    trigger2Layout.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {

                            if (maskDrawView.mMaskPaths.size() > 1) {
                                emojiMaskTag = 1111;
                            } else {
                                emojiMaskTag = 1;
                            }
                            showMenuForMask(maskDrawView);
                        }
                    });
                }

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) trigger1Layout.getLayoutParams();

                // One mask gives slot 1 weight 2 so it fills the bar, with slot 2 and the
                // separator hidden. Two masks give it weight 1 and show the separator. Slot 2
                // itself is made visible by the fade-in's start callback.
                if (mMaskViews.size() == 1) {
                    params.weight = 2;
                    viewSeperator.setVisibility(View.GONE);
                    trigger2Layout.setVisibility(View.GONE);
                } else {
                    params.weight = 1;
                    viewSeperator.setVisibility(View.VISIBLE);
                }
                trigger1Layout.setLayoutParams(params);

            }

        } else {
            triggerContainer.setVisibility(View.INVISIBLE);
        }

        if (mMaskViews != null) {
            if (mMaskViews.size() < 2) {
                mAddEmojiBtn.setVisibility(View.VISIBLE);
            } else {
                mAddEmojiBtn.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Makes the layout visible when the fade-in starts, so a hidden slot appears as it fades in.
     */
    private void setFadeInAnimationToTriggerTop(final RelativeLayout layout) {
        Animation fadeIn = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
        fadeIn.setAnimationListener(new AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
                layout.setVisibility(View.VISIBLE);
            }

            @Override public void onAnimationRepeat(Animation animation) {

            }

            @Override public void onAnimationEnd(Animation animation) {

            }
        });

        layout.startAnimation(fadeIn);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Clears the static selection list held by FriendsView when this activity is destroyed.
        FriendsView.friendsAddedArrList = null;
    }

    @Override
    public void onBackPressed() {
        // On the friends screen, back goes to FriendsView first and removes it only when
        // FriendsView returns false. If the top child is something else, such as the progress
        // view, back does nothing. While editing, it leaves the activity. After mScreenId has been
        // set to 0, it opens MainActivity with CLEAR_TOP.
        switch (mScreenId) {
            case R.id.activity_image_masking_create_continue:
                if (mRoot.getChildAt(mRoot.getChildCount() - 1) instanceof FriendsView) {
                    FriendsView friendsView = (FriendsView) mRoot.getChildAt(mRoot.getChildCount() - 1);
                    if (!friendsView.onBackPressed()) {
                        mRoot.removeViewAt(mRoot.getChildCount() - 1);
                        mScreenId = R.id.activity_image_masking_create_mask;
                    }
                }
                break;
            case R.id.activity_image_masking_create_mask:
                returnToPrevScreen();
                break;
            default:
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
        }
    }

    /**
     * Sets the cancelled result and finishes, then sets mScreenId to 0 and applies the slide-out
     * transition.
     */
    private void returnToPrevScreen() {
        setResult(RESULT_CANCELED);
        finish();
        super.onBackPressed();
        mScreenId = 0;
        overridePendingTransition(R.anim.slide_to_right, 0);
    }

    boolean shouldChangeOnClick = true;
    /**
     * Turns the drawable of the tapped emoji ImageView into a new sticker. Clearing
     * shouldChangeOnClick keeps a later emoji button press from replacing the create button's
     * sticker-finishing listener.
     */
    public void emojiClicked(View view) {

        L.d("emoji id = " + view.getId());

        ImageView img = (ImageView) view;
        Drawable drawable = img.getDrawable();
        createNewEmojiNew(drawable);
        shouldChangeOnClick = false;
    }

    /**
     * After adding the sticker, clears the tap listener of every sticker whenever a mask exists,
     * so finished stickers stop selecting masks while editing continues.
     */
    private void createNewEmojiNew(Drawable drawable) {


        addStickerView(drawable);

        if (mMaskViews.size() > 0 && mStickers.size() > 0) {
            for (int i = 0; i < mStickers.size(); i++) {
                mStickers.get(i).setListener(null);
            }
        }
    }

    /**
     * The container's id is mMaskViews.size(), the index that the resulting emoji mask will get (0
     * or 1), and it is reused if it already exists. The sticker is tagged with the same value so
     * removeMask can find it. The create button is turned into the step that finishes this layer.
     */
    private void addStickerView(final Drawable drawable) {

        RelativeLayout emojiLayout;
        if (mMaskingArea.findViewById(mMaskViews.size()) == null) {
            emojiLayout = new RelativeLayout(mContext);
            emojiLayout.setId(mMaskViews.size());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            emojiLayout.setLayoutParams(params);
            mMaskingArea.addView(emojiLayout);
            L.d("emoji layout first creation");
        } else {
            emojiLayout = (RelativeLayout) findViewById(mMaskViews.size());
            L.d("emoji layout second catch");
        }
        emojiLayout.bringToFront();

        final StickerView stickerView = new StickerView(this);

        stickerView.setImageDrawable(drawable);

        final int imgId;

        final RelativeLayout layout = emojiLayout;

        stickerView.setOperationListener(new StickerView.OperationListener() {
            @Override
            public void onDeleteClick() {
                mStickers.remove(stickerView);
                layout.removeView(stickerView);
            }

            @Override
            public void onEdit(StickerView stickerView) {
                // mCurrentView is not null here, because setCurrentEdit set it when this sticker
                // was added.
                mCurrentView.setInEdit(false);
                mCurrentView = stickerView;
                mCurrentView .setInEdit(true);
            }

            @Override
            public void onTop(StickerView stickerView) {
                // Only the list order changes; for example [a, b, c] with b raised becomes [a, c,
                // b], and the last sticker returns early.
                int position = mStickers.indexOf(stickerView);
                if (position==mStickers.size()-1) {
                    return;
                }
                StickerView stickerTemp = mStickers.remove(position);
                mStickers.add(mStickers.size(), stickerTemp);
            }
        });

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(stickerView, lp);
        mStickers.add(stickerView);
        setCurrentEdit(stickerView);

        stickerView.setTag(mMaskViews.size());

        // 2 to 51, so that findViewById(0 or 1) still finds the emoji containers.
        imgId = 2 + new Random().nextInt(50);
        stickerView.setId(imgId);
        L.d("child id = " + stickerView.getId());
        emojiMaskTag = mMaskViews.size();


        L.d("emojiLayout children count 1 = " + layout.getChildCount());

        // Freezes every sticker, puts back the first mask's listener, screenshots the container
        // into an emoji mask when it has children, brings the container to the front, restores
        // both buttons and their listeners, and runs the done step.
        mCreateAMaskBtn.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {

                redefineEmojiStickers();

                if (mMaskViews.size() > 0) {
                    mMaskViews.get(0).setMaskListener(new MaskDrawView.MaskInterface() {
                        @Override public void onMaskClicked(MaskDrawView maskView) {
                            emojiMaskTag = 1111;
                            showMenuForMask(maskView);
                        }
                    });
                }

                L.d("emojiLayout children count 2 = " + layout.getChildCount());
                if (layout.getChildCount() > 0) {
                    addEmojiMask(screenShot(layout));
                    mMaskingArea.bringChildToFront(layout);
                }

                mAddEmojiBtn.setImageResource(R.drawable.emoji_button);
                mAddEmojiBtn.setOnClickListener(ImageMaskingActivity.this);
                mCreateAMaskBtn.setImageResource(R.drawable.mask_icon);
                mCreateAMaskBtn.setOnClickListener(ImageMaskingActivity.this);

                mCreateAMaskDone.callOnClick();

                changeVisibilityToExitAndSendBtns(true);

                shouldChangeOnClick = true;
            }
        });

        mBottomMenu.startAnimation(mSlideDownEmoji);
    }

    /**
     * Ends editing, removes the operation listeners and disables touch. A tap on a sticker then
     * selects the mask at position when that index is in range, and other touches are passed to
     * every mask's onTouchEvent so the masks still receive them.
     */
    private void redefineEmojiStickers() {
        for (int i = 0; i < mStickers.size(); i++) {
            final StickerView stickerView = mStickers.get(i);
            stickerView.setInEdit(false);
            stickerView.setOperationListener(null);
            stickerView.setEnableTouch(false);
            stickerView.setListener(new Interfaces.IonEmojiClicked() {
                @Override public void onEmojiClicked(int position, boolean isEmojiClicked, MotionEvent event) {
                    L.d("imageview touched");

                    if (isEmojiClicked) {
                        emojiMaskTag = position;
                        if (mMaskViews.size() > emojiMaskTag) {
                            mChosenMask = mMaskViews.get(emojiMaskTag);
                            showMenuForMask(mChosenMask);
                        }
                    } else {
                        for (int i = 0; i < mMaskViews.size(); i++) {
                            mMaskViews.get(i).onTouchEvent(event);
                        }
                    }

                }
            });
        }

    }

    private StickerView mCurrentView;
    public ArrayList<StickerView> mStickers;
    /**
     * Keeps only one sticker in edit mode at a time.
     */
    private void setCurrentEdit(StickerView stickerView) {
        if (mCurrentView != null) {
            mCurrentView.setInEdit(false);
        }
        mCurrentView = stickerView;
        stickerView.setInEdit(true);
    }

    /**
     * Builds an emoji as an inflated item with its own drag, rotate-and-scale and delete handling,
     * inside the same per-mask container that addStickerView uses.
     */
    private void createNewEmojiImg(Drawable drawable) {

        RelativeLayout emojiLayout;
        if (mMaskingArea.findViewById(mMaskViews.size()) == null) {
            emojiLayout = new RelativeLayout(mContext);
            emojiLayout.setId(mMaskViews.size());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            emojiLayout.setLayoutParams(params);
            mMaskingArea.addView(emojiLayout);
            L.d("emoji layout first creation");
        } else {
            emojiLayout = (RelativeLayout) findViewById(mMaskViews.size());
            L.d("emoji layout second catch");
        }
        emojiLayout.bringToFront();


        final int imgId;
        final ImageView img;
        final RelativeLayout emojiImgLayout =
                (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.emoji_item, emojiLayout, false);
        emojisLayouts.add(emojiImgLayout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) emojiImgLayout.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        emojiImgLayout.setLayoutParams(params);
        img = (ImageView) emojiImgLayout.findViewById(R.id.emoji_item_img);
        img.setImageDrawable(drawable);
        img.setTag(mMaskViews.size());

        // The rotate and delete buttons are aligned to this id, so it must be set before the
        // alignment rules below.
        imgId = new Random().nextInt(50);
        img.setId(imgId);
        L.d("child id = " + img.getId());
        emojiMaskTag = mMaskViews.size();

        final ImageButton rotateEmojiBtn = (ImageButton) emojiImgLayout.findViewById(R.id.emoji_item_rotate_btn);
        final ImageButton deleteEmojiBtn = (ImageButton) emojiImgLayout.findViewById(R.id.emoji_item_delete_btn);

        RelativeLayout.LayoutParams rotateBtnParams = (RelativeLayout.LayoutParams) rotateEmojiBtn.getLayoutParams();
        rotateBtnParams.addRule(RelativeLayout.ALIGN_BOTTOM, imgId);
        rotateBtnParams.addRule(RelativeLayout.ALIGN_RIGHT, imgId);
        rotateEmojiBtn.setLayoutParams(rotateBtnParams);

        RelativeLayout.LayoutParams deleteBtnParams = (RelativeLayout.LayoutParams) deleteEmojiBtn.getLayoutParams();
        deleteBtnParams.addRule(RelativeLayout.ALIGN_TOP, imgId);
        deleteBtnParams.addRule(RelativeLayout.ALIGN_LEFT, imgId);
        deleteEmojiBtn.setLayoutParams(deleteBtnParams);

        img.setOnTouchListener(new View.OnTouchListener() {

            float dX, dY;

            @Override public boolean onTouch(View v, MotionEvent event) {
                L.d("imageview touched " + v.getScaleX());
                // The tag is the container index. Once a mask exists at that index, a touch
                // selects it; before that, touches drag the item.
                emojiMaskTag = (int) img.getTag();


                if (mMaskViews.size() > emojiMaskTag) {
                    mChosenMask = mMaskViews.get(emojiMaskTag);
                    showMenuForMask(mChosenMask);
                } else {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // The offset between the item's position and the finger is saved on down,
                        // and each move sets x = rawX + dX without animation, so the item follows
                        // the finger without jumping.
                        dX = emojiImgLayout.getX() - event.getRawX();
                        dY = emojiImgLayout.getY() - event.getRawY();
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        emojiImgLayout.animate().x(event.getRawX() + dX).y(event.getRawY() + dY).setDuration(0).start();

                        return true;
                    } else {
                        return false;
                    }
                }


                return false;
            }
        });

        final RelativeLayout layout = emojiLayout;
        deleteEmojiBtn.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {

                layout.removeView(emojiImgLayout);
                // When its last item is deleted, the empty container is also removed from the
                // masking area.
                if (layout.getChildCount() < 1) {
                    mMaskingArea.removeView(layout);
                }

            }
        });

        rotateEmojiBtn.setOnTouchListener(new View.OnTouchListener() {

            float centerXLayout;
            float centerYLayout;
            float startXLayout;
            float startYLayout;
            float startRLayout;

            float startScaleLayout;
            float startRotationLayout;
            float startALayout;

            @Override public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {

                    centerXLayout = (emojiImgLayout.getLeft() + emojiImgLayout.getRight()) / 2.0f;
                    centerYLayout = (emojiImgLayout.getTop() + emojiImgLayout.getBottom()) / 2.0f;

                    // The reference point is chosen so that the starting radius equals the
                    // distance from the layout's centre to the button, measured in parent
                    // coordinates.
                    startXLayout = e.getRawX() - rotateEmojiBtn.getX() + centerXLayout;
                    startYLayout = e.getRawY() - rotateEmojiBtn.getY() + centerYLayout;

                    startRLayout = (float) Math.hypot((e.getRawX() - startXLayout), (e.getRawY() - startYLayout));
                    startALayout = (float) Math.toDegrees(Math.atan2((e.getRawY() - startYLayout), (e.getRawX() - startXLayout)));

                    startScaleLayout = emojiImgLayout.getScaleX();
                    startRotationLayout = emojiImgLayout.getRotation();

                } else if (e.getAction() == MotionEvent.ACTION_MOVE) {

                    float newRLayout = (float) Math.hypot((e.getRawX() - startXLayout), (e.getRawY() - startYLayout));
                    float newALayout = (float) Math.toDegrees(Math.atan2((e.getRawY() - startYLayout), (e.getRawX() - startXLayout)));
                    // Scale and rotation follow the finger around the reference point; for example
                    // moving from 100 px to 150 px away multiplies the scale by 1.5. The buttons
                    // get 1/scale so they stay the same size on screen.
                    float newScaleLayout = (newRLayout / startRLayout) * startScaleLayout;
                    float newRotationLayout = newALayout - startALayout + startRotationLayout;
                    L.d("newScaleLayout = " + newScaleLayout);
                    emojiImgLayout.setScaleX(newScaleLayout);
                    emojiImgLayout.setScaleY(newScaleLayout);
                    emojiImgLayout.setRotation(newRotationLayout);
                    rotateEmojiBtn.setScaleX(1 / newScaleLayout);
                    rotateEmojiBtn.setScaleY(1 / newScaleLayout);
                    deleteEmojiBtn.setScaleX(1 / newScaleLayout);
                    deleteEmojiBtn.setScaleY(1 / newScaleLayout);
                }
                return true;
            }
        });

        emojiLayout.addView(emojiImgLayout);
        L.d("emojiLayout children count 1 = " + layout.getChildCount());

        mCreateAMaskBtn.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {

                // Hides every item's rotate and delete buttons and drops the items' touch
                // listeners before the container is screenshotted into a mask.
                for (int i = 0; i < emojisLayouts.size(); i++) {

                    RelativeLayout emojiImgLayout = emojisLayouts.get(i);

                    final ImageButton rotateEmojiBtn = (ImageButton) emojiImgLayout.findViewById(R.id.emoji_item_rotate_btn);
                    final ImageButton deleteEmojiBtn = (ImageButton) emojiImgLayout.findViewById(R.id.emoji_item_delete_btn);

                    rotateEmojiBtn.setVisibility(View.INVISIBLE);
                    deleteEmojiBtn.setVisibility(View.INVISIBLE);

                    emojiImgLayout.bringChildToFront(img);
                    emojiImgLayout.setOnTouchListener(null);
                }

                if (mMaskViews.size() > 0) {
                    mMaskViews.get(0).setMaskListener(new MaskDrawView.MaskInterface() {
                        @Override public void onMaskClicked(MaskDrawView maskView) {
                            emojiMaskTag = 1111;
                            showMenuForMask(maskView);
                        }
                    });
                }

                L.d("emojiLayout children count 2 = " + layout.getChildCount());
                if (layout.getChildCount() > 0) {
                    addEmojiMask(screenShot(layout));
                    mMaskingArea.bringChildToFront(layout);
                }

                mAddEmojiBtn.setImageResource(R.drawable.emoji_button);
                mAddEmojiBtn.setOnClickListener(ImageMaskingActivity.this);
                mCreateAMaskBtn.setImageResource(R.drawable.mask_icon);
                mCreateAMaskBtn.setOnClickListener(ImageMaskingActivity.this);

                mCreateAMaskDone.callOnClick();

                changeVisibilityToExitAndSendBtns(true);

                shouldChangeOnClick = true;
            }
        });

        mBottomMenu.startAnimation(mSlideDownEmoji);
    }

    /**
     * Each case turns on the selected dot and turns off only its immediate neighbours, which
     * covers page changes of one step.
     */
    public void changeEmojiScreenIndicator(int position) {
        L.d("changeEmojiScreenIndicator position = " + position);
        switch (position) {

            case 0:
                emojiScreenIndicatorImg1.setImageResource(R.drawable.emoji_selector_on);
                emojiScreenIndicatorImg2.setImageResource(R.drawable.emoji_selector_off);
                break;
            case 1:
                emojiScreenIndicatorImg1.setImageResource(R.drawable.emoji_selector_off);
                emojiScreenIndicatorImg2.setImageResource(R.drawable.emoji_selector_on);
                emojiScreenIndicatorImg3.setImageResource(R.drawable.emoji_selector_off);
                break;
            case 2:
                emojiScreenIndicatorImg2.setImageResource(R.drawable.emoji_selector_off);
                emojiScreenIndicatorImg3.setImageResource(R.drawable.emoji_selector_on);
                emojiScreenIndicatorImg4.setImageResource(R.drawable.emoji_selector_off);
                break;
            case 3:
                emojiScreenIndicatorImg3.setImageResource(R.drawable.emoji_selector_off);
                emojiScreenIndicatorImg4.setImageResource(R.drawable.emoji_selector_on);
                emojiScreenIndicatorImg5.setImageResource(R.drawable.emoji_selector_off);
                break;
            case 4:
                emojiScreenIndicatorImg4.setImageResource(R.drawable.emoji_selector_off);
                emojiScreenIndicatorImg5.setImageResource(R.drawable.emoji_selector_on);
                emojiScreenIndicatorImg6.setImageResource(R.drawable.emoji_selector_off);
                break;
            case 5:
                emojiScreenIndicatorImg5.setImageResource(R.drawable.emoji_selector_off);
                emojiScreenIndicatorImg6.setImageResource(R.drawable.emoji_selector_on);
                break;
        }
    }

    /**
     * Draws the view at its current size into a new ARGB_8888 bitmap. A width or height of 0 makes
     * Bitmap.createBitmap throw.
     */
    public Bitmap screenShot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    RelativeLayout bottomBtnsLayout;
    View exitBtn;

    /**
     * Shows or hides the exit and send buttons together, and brings exit to the front when it is
     * shown.
     */
    private void changeVisibilityToExitAndSendBtns(boolean visible) {
        if (visible) {
            exitBtn.setVisibility(View.VISIBLE);
            mSendMessageBtn.setVisibility(View.VISIBLE);
            exitBtn.bringToFront();
        } else {
            exitBtn.setVisibility(View.INVISIBLE);
            mSendMessageBtn.setVisibility(View.INVISIBLE);
        }
    }

    private static final int TUTORIAL_FIRST_ID = 654311;

    /**
     * Shows the first tutorial only when the stored flag is true, then stores false so it appears
     * once. Tapping the dim layer removes it, and so do the first create or emoji press.
     */
    private void checkIfNeedsFirstTutorial() {

        SharedPreferences preferences = mContext.getSharedPreferences("sharedPrefsTutorials", MODE_PRIVATE);
        shouldShowTutorial = preferences.getBoolean("tutorialMaskMenu1", false);

        if (shouldShowTutorial) {
            final ImageView firstTutorialImg = new ImageView(mContext);
            firstTutorialImg.setImageResource(R.drawable.add_mask_tutorial);
            firstTutorialImg.setId(TUTORIAL_FIRST_ID);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ABOVE, R.id.activity_image_masking_bottom_menu);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            firstTutorialImg.setLayoutParams(params);
            mRoot.addView(firstTutorialImg);

            mMaskingOpacityLayer.setVisibility(View.VISIBLE);
            mMaskingOpacityLayer.bringToFront();
            findViewById(R.id.activity_image_masking_bottom_menu).bringToFront();
            firstTutorialImg.bringToFront();

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("tutorialMaskMenu1", false);
            editor.commit();

            mMaskingOpacityLayer.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {

                    if (shouldShowTutorial && findViewById(TUTORIAL_FIRST_ID) != null) {
                        removeTutorial(firstTutorialImg);
                    }
                }
            });

        }
    }

    private static final int TUTORIAL_SECOND_ID = 546654;

    /**
     * Shows the menu tutorial once, after the first mask is kept, unless one is already on screen,
     * and stores false afterwards.
     */
    private void checkIfNeedsSecondTutorial() {

        SharedPreferences preferences = mContext.getSharedPreferences("sharedPrefsTutorials", MODE_PRIVATE);
        shouldShowMenuTutorial = preferences.getBoolean("tutorialMaskMenu2", false);

        if (shouldShowMenuTutorial) {

            if (findViewById(TUTORIAL_SECOND_ID) == null) {
                addMenuTutorial();
            }

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("tutorialMaskMenu2", false);
            editor.commit();

        }
    }

    /**
     * Covers the whole screen with the tutorial image and hides the arc menu and trigger bar.
     * Tapping the image removes it and brings the arc menu back.
     */
    private void addMenuTutorial() {
        final ImageView secondTutorialImg = new ImageView(mContext);
        secondTutorialImg.setImageResource(R.drawable.menu_tutorial);
        secondTutorialImg.setId(TUTORIAL_SECOND_ID);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        secondTutorialImg.setLayoutParams(params);
        secondTutorialImg.setScaleType(ImageView.ScaleType.FIT_XY);
        mRoot.addView(secondTutorialImg);
        secondTutorialImg.bringToFront();

        secondTutorialImg.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                removeTutorial(secondTutorialImg);
                mMaskMenu.setVisibility(View.VISIBLE);
            }
        });

        mMaskMenu.setVisibility(View.INVISIBLE);
        triggerContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the dim layer and removes the tutorial view. When masks exist, it clears the pending
     * menu tutorial and redraws the trigger bar, which updateTriggers keeps hidden while that
     * tutorial is pending.
     */
    private void removeTutorial(View view) {
        mMaskingOpacityLayer.setVisibility(View.INVISIBLE);
        if (view != null) {
            mRoot.removeView(view);
        }
        if (mMaskViews.size() > 0) {
            shouldShowMenuTutorial = false;
            updateTriggers(false);
        }
    }
}
