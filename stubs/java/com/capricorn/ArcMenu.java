// Stand-in for the ArcMenu view group (com.capricorn.ArcMenu), written from this app's callers (the
// masking screen's per-mask menu). Items are added in code and stay hidden until openArcMenu();
// there is no toggle button of its own. Open, the items sit on a half circle over the view's
// centre, from left to right in the order added. Tapping an item runs its listener, then closes
// the menu. Each open reports true to the visibility listener, each close false.
package com.capricorn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ArcMenu extends ViewGroup {

	public interface IVisibilityChange {
		void onVisibilityChanged(boolean visible);
	}

	private IVisibilityChange visibilityListener;
	private boolean open;

	public ArcMenu(Context context) {
		this(context, null);
	}

	public ArcMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnVisibilityChangeListener(IVisibilityChange listener) {
		visibilityListener = listener;
	}

	public void addItem(View item, final OnClickListener listener) {
		item.setVisibility(open ? VISIBLE : INVISIBLE);
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
				setOpen(false);
			}
		});
		addView(item, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void openArcMenu() {
		setOpen(true);
	}

	private void setOpen(boolean open) {
		this.open = open;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(open ? VISIBLE : INVISIBLE);
		}
		if (visibilityListener != null) {
			visibilityListener.onVisibilityChanged(open);
		}
	}

	private int itemSize() {
		int size = 0;
		for (int i = 0; i < getChildCount(); i++) {
			size = Math.max(size, Math.max(getChildAt(i).getMeasuredWidth(), getChildAt(i).getMeasuredHeight()));
		}
		return size;
	}

	/** wrap_content asks for a square holding a half circle of radius 100dp plus an item. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int side = 2 * (int) (100 * getResources().getDisplayMetrics().density) + 2 * itemSize();
		setMeasuredDimension(resolveSize(side, widthMeasureSpec), resolveSize(side, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		int item = itemSize();
		float cx = (r - l) / 2f, cy = (b - t) / 2f;
		float radius = Math.max(0, Math.min(cx, cy) - item / 2f);
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			double angle = Math.PI + (count == 1 ? Math.PI / 2 : Math.PI * i / (count - 1));
			int x = Math.round(cx + (float) (radius * Math.cos(angle)) - child.getMeasuredWidth() / 2f);
			int y = Math.round(cy + (float) (radius * Math.sin(angle)) - child.getMeasuredHeight() / 2f);
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
		}
	}
}
