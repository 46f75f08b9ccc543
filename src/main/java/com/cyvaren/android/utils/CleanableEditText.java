package com.cyvaren.android.utils;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText with a clear mark at its right end. The mark shows while the field has focus and
 * holds text, and a tap on it empties the field. Focus and text changes are followed through the
 * overridable hooks, so the focus, key and text listeners that screens set stay theirs.
 */
public class CleanableEditText extends EditText {

	private Drawable mClearDrawable;

	public CleanableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CleanableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		mClearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		// As tall as a line of text, so the mark does not make the field taller.
		int size = getLineHeight();
		mClearDrawable.setBounds(0, 0, size, size);
		setClearDrawableVisible(false);
	}

	/**
	 * Shows or hides the clear mark; the other compound drawables are kept.
	 */
	public void setClearDrawableVisible(boolean visible) {
		Drawable[] drawables = getCompoundDrawables();
		setCompoundDrawables(drawables[0], drawables[1], visible ? mClearDrawable : null, drawables[3]);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Set before super, which calls the screen's focus listener, so that listener has the last
		// word on the mark.
		setClearDrawableVisible(focused && getText().length() > 0);
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// Also runs while the constructor sets the layout's text, before the mark exists; the
		// field has no focus then.
		if (isFocused()) {
			setClearDrawableVisible(text.length() > 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The mark's area is the right padding it sits in.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] == mClearDrawable
				&& event.getX() >= getWidth() - getTotalPaddingRight()) {
			setText("");
		}
		return super.onTouchEvent(event);
	}
}
