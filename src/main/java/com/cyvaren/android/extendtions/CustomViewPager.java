package com.cyvaren.android.extendtions;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The sign-up wizard's pager. Swiping does not change pages: SignUpActivity moves between pages
 * only through its buttons and back key, which run the field checks first. Touches still reach the
 * fields and buttons on the page.
 */
public class CustomViewPager extends ViewPager
{
    public CustomViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        return false;
    }
}
