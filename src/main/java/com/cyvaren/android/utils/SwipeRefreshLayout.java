package com.cyvaren.android.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pull-to-refresh container of the find friends screen. The support library's class provides
 * everything the screen uses: setRefreshing, setOnRefreshListener with its nested
 * OnRefreshListener, and setColorScheme(int...), which takes colour resource ids.
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
