/*
 * Lets the user type a message on a colored card, with a counter out of 180, then renders the card
 * to a PNG and passes it on as an image for masking. A touch listener on the text field tells
 * taps, which open editing, from horizontal swipes, which step through the colors resource array.
 * A global-layout listener on the activity's content view detects when the soft keyboard closes.
 * That listener, a hidden zero-size EditText and onFocusChange work together to move focus off the
 * text so the bottom menu returns. The host must be a CameraActivity holding this fragment under
 * SEND_TEXT_FRAGMENT.
 */
package com.cyvaren.android.mainviews;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvaren.android.R;
import com.cyvaren.android.activities.CameraActivity;
import com.cyvaren.android.activities.ImageMaskingActivity;
import com.cyvaren.android.utils.GraphicsUtils;
import com.cyvaren.android.utils.L;
import com.cyvaren.android.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class SendTextMaskMessageFragment extends Fragment implements
		View.OnClickListener, View.OnFocusChangeListener {

	ImageButton chooseFromGalleryBtn, backToCameraOrCountinueBtn, enterTextBtn,
			backArrow;
	RelativeLayout bottomMenuLayout, mainLayout, messageTextLayout;
	TextView textCountTV;
	EditText messageTextED, fakeFocusED;
	/**
	 * Starts at 1 because colors[0] is applied in onCreateView, so the first left-to-right swipe
	 * shows colors[1].
	 */
	int bgColorIndex = 1;
	int[] colors;
	/**
	 * Last keyboard state seen by the layout listener, so the close actions run once per close
	 * instead of on every layout pass.
	 */
	boolean isOpened = false;
	// Added to the activity's content view in onCreateView and removed in onDestroyView.
	ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_send_text_message,
				container, false);

		// The listener is registered before findViews assigns bottomMenuLayout and fakeFocusED,
		// which it reads; it only reads them in layout passes that run after this method returns.
		setListenerToRootView();
		findViews(view);
		
		getColorsFromRes();
		// The colors array must hold at least one entry here.
		mainLayout.setBackgroundColor(colors[0]);
		messageTextLayout.setBackgroundColor(colors[0]);

		return view;
	}

	private void getColorsFromRes() {
		colors = getResources().getIntArray(R.array.colors);
	}

	@Override
	public void onResume() {
		super.onResume();

		bottomMenuLayout.setVisibility(View.VISIBLE);
		fakeFocusED.requestFocus();

		L.d("SendTextMaskMessageFragment entered on resume");

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		L.d("SendTextMaskMessageFragment entered on activity result");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removes the same instance stored in keyboardListener, so the content view stops calling
		// into this fragment once its views are gone.
		getActivity().getWindow().getDecorView().findViewById(Window.ID_ANDROID_CONTENT)
				.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
	}

	public void setListenerToRootView() {
		final View activityRootView = getActivity()
				.getWindow()
				.getDecorView()
				.findViewById(
						Window.ID_ANDROID_CONTENT);
		activityRootView
				.getViewTreeObserver()
				.addOnGlobalLayoutListener(
						keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								// Window height minus content height. When the keyboard shrinks
								// the content, for example 1920 - 1100 = 820, the difference
								// passes 100 and counts as the keyboard being open.
								int heightDiff = activityRootView
										.getRootView()
										.getHeight()
										- activityRootView.getHeight();
								if (heightDiff > 100) { // 99% of the time the
														// height diff will be
														// due to a keyboard.

									if (isOpened == false) {
									}
									isOpened = true;
								} else if (isOpened == true) {
									// Only on the change from open to closed is the bottom menu
									// shown and focus moved to the hidden field, which takes it
									// off the text field.
									isOpened = false;

									bottomMenuLayout.setVisibility(View.VISIBLE);
									fakeFocusED.requestFocus();
								}
							}
						});
	}

	private void findViews(View view) {
		enterTextBtn = (ImageButton) view
				.findViewById(R.id.send_text_enter_text_btn);
		chooseFromGalleryBtn = (ImageButton) view
				.findViewById(R.id.send_text_choose_from_gallery);
		backToCameraOrCountinueBtn = (ImageButton) view
				.findViewById(R.id.send_text_back_to_camera_or_continue_btn);
		backArrow = (ImageButton) view
				.findViewById(R.id.send_text_back_arrow);

		textCountTV = (TextView) view
				.findViewById(R.id.send_text_text_counter_tv);
		messageTextED = (EditText) view
				.findViewById(R.id.send_text_message_text_ed);

		bottomMenuLayout = (RelativeLayout) view
				.findViewById(R.id.send_text_bottom_menu_layout);
		messageTextLayout = (RelativeLayout) view
				.findViewById(R.id.send_text_message_text_layout);
		mainLayout = (RelativeLayout) view
				.findViewById(R.id.send_text_main_layout);

		enterTextBtn.setOnClickListener(this);
		chooseFromGalleryBtn.setOnClickListener(this);
		backToCameraOrCountinueBtn.setOnClickListener(this);
		backArrow.setOnClickListener(this);
		messageTextED.setOnFocusChangeListener(this);
		messageTextED.setOnTouchListener(layoutOnTouch);
		messageTextED.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				enterTextBtn.callOnClick();
			}
		});

		// A touch cannot focus the text field directly; layoutOnTouch enables this only for taps,
		// so swipes change the color without opening the keyboard.
		messageTextED.setFocusableInTouchMode(false);

		final Resources res = getResources();
		messageTextED.setMaxHeight(res.getDisplayMetrics().heightPixels);
		L.d("screen height = " + res.getDisplayMetrics().heightPixels);

		// A zero-size EditText that exists only to take focus away from messageTextED and so
		// trigger its unfocused layout. It is added to the root, which must be a RelativeLayout.
		fakeFocusED = new EditText(getActivity());
		fakeFocusED
				.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
		((RelativeLayout) view).addView(fakeFocusED);
		messageTextED.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Enter is consumed on key down, so no newline reaches the text; instead focus
				// moves to the hidden field and the keyboard closes.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_ENTER) {

					fakeFocusED.requestFocus();
					Utils.hideSoftKeyboard(getActivity());
					int textSize = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_SP, 20, res
									.getDisplayMetrics());

					return true;
				}

				return false;
			}
		});

		TextWatcher txwatcher = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Shows the characters left out of 180; for example, 25 typed gives "155/180".
				textCountTV.setText((180 - s.length()) + "/180");
				if (s.length() > 0) {
					backToCameraOrCountinueBtn
							.setImageResource(R.drawable.right_arrow);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		messageTextED.addTextChangedListener(txwatcher);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send_text_enter_text_btn:
			// Focus is given to the field first, since the soft keyboard is shown for the focused
			// view.
			messageTextED.requestFocus();
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(messageTextED, InputMethodManager.SHOW_IMPLICIT);
			break;
		case R.id.send_text_choose_from_gallery:
			((CameraActivity) getActivity()).chooseFromGallery.callOnClick();
			break;
		case R.id.send_text_back_to_camera_or_continue_btn:
			// With empty text the button acts as back and removes this fragment, which must have
			// been added under the tag CameraActivity.SEND_TEXT_FRAGMENT.
			if (messageTextED.getText().toString().length() > 0) {
				// The card is drawn at its current size, so it must already be laid out with
				// nonzero width and height. PNG is lossless, so the quality value of 100 has no
				// effect.
				Bitmap bitmap = screenShot(messageTextLayout);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] byteArray = stream.toByteArray();

				GraphicsUtils.saveBytesToImageFile(byteArray, false, false, 1,
						new GraphicsUtils.IGetImageFile() {

							@Override
							public void onImageSaved(File outputFile) {
								Intent intent = new Intent(getActivity(),
										ImageMaskingActivity.class);
								Uri imageUri = Uri.fromFile(outputFile);
								intent.setData(imageUri);
								intent.putExtra("isTextMessage", true);
								// This fragment's onActivityResult only logs the result for
								// this request.
								startActivityForResult(intent,
										CameraActivity.RETURN_FROM_SEND_MESSAGE);
								getActivity().overridePendingTransition(
										R.anim.slide_from_right, 0);
							}
						});

			} else {
				getActivity()
						.getSupportFragmentManager()
						.beginTransaction()
						.remove(getActivity().getSupportFragmentManager()
								.findFragmentByTag(CameraActivity.SEND_TEXT_FRAGMENT))
						.commit();
			}

			break;
		case R.id.send_text_back_arrow:
			getActivity()
					.getSupportFragmentManager()
					.beginTransaction()
					.remove(getActivity().getSupportFragmentManager()
							.findFragmentByTag(CameraActivity.SEND_TEXT_FRAGMENT)).commit();
			break;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		L.d("onFocusChange");
		switch (v.getId()) {
		case R.id.send_text_message_text_ed:
			RelativeLayout.LayoutParams messageTextParams = (RelativeLayout.LayoutParams) messageTextED
					.getLayoutParams();
			// While editing, the field is pinned to the top of its parent and the bottom menu is
			// hidden. On losing focus, passing 0 clears the rule and the menu returns.
			if (hasFocus) {

				messageTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				bottomMenuLayout.setVisibility(View.GONE);
				L.d("hasFocus");

			} else {

				messageTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
				bottomMenuLayout.setVisibility(View.VISIBLE);
				L.d("doesn't hasFocus");
			}
			// Setting the params again makes the changed rule apply in the next layout pass.
			messageTextED.setLayoutParams(messageTextParams);
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Closes the keyboard whenever the fragment leaves the foreground.
		Utils.hideSoftKeyboard(getActivity());
	}

	public Bitmap screenShot(View view) {
		// The bitmap matches the view's pixel size, and drawing onto its canvas captures the view
		// and its children as currently shown.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}
	
	private View.OnTouchListener layoutOnTouch = new View.OnTouchListener() {
		
		private float mLastTouchX;
		float mStartTouchX;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			switch (event.getAction()) {
			
			case MotionEvent.ACTION_DOWN:
				mStartTouchX = event.getRawX();
				break;
				
			case MotionEvent.ACTION_UP:

				// Focus is cleared on every lift, so after a swipe the field ends up unfocused and
				// onFocusChange restores the bottom menu.
				messageTextED.clearFocus();

				mLastTouchX = event.getRawX();

				float x = Math.abs(mStartTouchX - mLastTouchX);
				L.d("x action move 3 = " + x);
				
				// A lift within 30 pixels horizontally of the press counts as a tap. Only taps
				// return true and consume the event.
				if (x <= 30) {
					// a tap rather than a swipe: start editing the text
					messageTextED.setFocusableInTouchMode(true);
					messageTextED.requestFocus();
					enterTextBtn.callOnClick();
					return true;
				} else {
					if (!messageTextED.hasFocus()) {
						messageTextED.setFocusableInTouchMode(false);
					}

					// Trace with bgColorIndex 1: a left-to-right swipe shows colors[1] and moves
					// the index to 2, then a right-to-left swipe shows colors[2] and moves it back
					// to 1. An index out of range wraps to the first or last color before use.
					if (mStartTouchX < mLastTouchX) {
						/*
						 * sweep from left to right, change color to left
						 */
						if (bgColorIndex >= colors.length || bgColorIndex < 0) {
							bgColorIndex = 0;
						}

						mainLayout.setBackgroundColor(colors[bgColorIndex]);
						messageTextLayout.setBackgroundColor(colors[bgColorIndex]);

						bgColorIndex++;

					} else if (mStartTouchX > mLastTouchX) {
						/*
						 * sweep from right to left, change color to right
						 */
						if (bgColorIndex < 0 || bgColorIndex >= colors.length) {
							bgColorIndex = colors.length - 1;
						}

						mainLayout.setBackgroundColor(colors[bgColorIndex]);
						messageTextLayout.setBackgroundColor(colors[bgColorIndex]);
						
						bgColorIndex--;
					}
				}
				break;
			}
			// Returning false leaves the event to the EditText's own handling, including its click
			// listener.
			return false;
		}
	};
}
