package com.cyvaren.android.extendtions;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cyvaren.android.R;
import com.cyvaren.android.utils.L;

/**
 * Base for screens built as layouts. The lifecycle methods return false by default, meaning "not
 * handled"; subclasses override them to return true when they handle the event.
 */
public class CyvarenRelativeLayout extends RelativeLayout
{
    protected Context mContext;
    public ProgressDialog mProgress;

    public CyvarenRelativeLayout(Context context)
    {
        super(context);
        mContext = context;

        // The dialog is only created here and is never shown by this class.
        mProgress = new ProgressDialog(mContext);
        mProgress.setTitle(mContext.getString(R.string.loading));
        mProgress.setMessage(mContext.getString(R.string.loading_wait));
    }

    /**
     * @return  - true - if the view handles the back press,
     *          - false - if not
     */
    public boolean onBackPressed()
    {
        L.e("on back called CyvarenRelativeLayout");
        return false;
    }

    /**
     * @return true - if the view handles onResume,
     *         false - if not
     */
    public boolean onResume()
    {
        L.e("on resume called CyvarenRelativeLayout");
        return false;
    }

    /**
     * @return true - if the view handles onPause,
     *         false - if not
     */
    public boolean onPause()
    {
        L.e("on pause called CyvarenRelativeLayout");
        return false;
    }


    /**
     * v must have a parent that is a ViewGroup. The parent is cast and dereferenced unchecked.
     */
    public void removeCurrentViewFromParent(View v)
    {
        ((ViewGroup)v.getParent()).removeView(v);
    }
}
