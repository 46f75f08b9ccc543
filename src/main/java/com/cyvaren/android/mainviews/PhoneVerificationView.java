package com.cyvaren.android.mainviews;

import android.content.Context;

import com.cyvaren.android.extendtions.CyvarenRelativeLayout;

/**
 * Adds nothing to CyvarenRelativeLayout beyond a context-only constructor.
 */
public class PhoneVerificationView extends CyvarenRelativeLayout
{
    public PhoneVerificationView(Context context)
    {
        super(context);
    }
}
