// Stand-in for PinnedHeaderListView (za.co.immedia.pinnedheaderlistview), written from this app's
// callers (the settings tab). A ListView, placed in XML, whose adapter is a SectionedBaseAdapter
// (header views added with addHeaderView are allowed). Once a section's header row scrolls off the
// top, a copy of that header is drawn pinned at the top of the list until the next section's
// header pushes it away.
package za.co.immedia.pinnedheaderlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PinnedHeaderListView extends ListView {
	private SectionedBaseAdapter sectioned;
	private View pinned;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		sectioned = adapter instanceof SectionedBaseAdapter ? (SectionedBaseAdapter) adapter : null;
		pinned = null;
		super.setAdapter(adapter);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (sectioned == null || getChildCount() == 0) {
			return;
		}
		int first = getFirstVisiblePosition() - getHeaderViewsCount();
		if (first < 0 || first >= sectioned.getCount()
				|| (sectioned.isSectionHeader(first) && getChildAt(0).getTop() >= 0)) {
			return;
		}
		int section = sectioned.getSectionForPosition(first);
		pinned = sectioned.getSectionHeaderView(section, pinned, this);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		pinned.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		pinned.layout(0, 0, width, pinned.getMeasuredHeight());
		// the next section's header, when it is the second visible row, pushes the pinned one up
		float offset = 0;
		if (getChildCount() > 1 && first + 1 < sectioned.getCount() && sectioned.isSectionHeader(first + 1)) {
			offset = Math.min(0, getChildAt(1).getTop() - pinned.getMeasuredHeight());
		}
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
		pinned.draw(canvas);
		canvas.restore();
	}
}
