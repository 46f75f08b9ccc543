/*
 * Shows a blocking version-validity message with an error text, an exit button and, for the
 * unsupported-version type only, a store upgrade button. Both buttons report back through the
 * listener given to the constructor: false for exit and true for upgrade, so the caller decides
 * what happens next. While the fragment is resumed it hides the activity's action bar container.
 * When the view is destroyed it restores that container from CyvarenActivity.mIsActionBarVisible.
 * setErrorMsg and setLinkToGooglePlayVisible take effect only after onCreateView has found the
 * views; before that they do nothing.
 */
package com.cyvaren.android.settings;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyvaren.android.Interfaces;
import com.cyvaren.android.R;
import com.cyvaren.android.extendtions.CyvarenActivity;

public class CheckVersionValidityFragment extends Fragment {

    /**
     * These type values are compared in onCreateView. Any other value leaves the store button in
     * the layout's default visibility, with no click listener.
     */
    public static final int MESSAGE_TYPE_MAINTNANCE = 1;
    public static final int MESSAGE_TYPE_NOT_SUPPORTED_VERSION = 2;

    private TextView mErrorMsgTV;
    private Button mExitAppBtn;
    private Button mPlayStoreBtn;

    private Interfaces.ItaskDone mListener;
    private String mErrorMsgStr;
    private int mMessageType;

    /**
     * Only stores the arguments. Nothing is applied until onCreateView inflates the layout.
     */
    public CheckVersionValidityFragment(int messageType, String errorMsg, Interfaces.ItaskDone itaskDone){
        mListener = itaskDone;
        mErrorMsgStr = errorMsg;
        mMessageType = messageType;
    }

    public void setErrorMsg(String s){
        if (mErrorMsgTV != null){
            mErrorMsgTV.setText(s);
        }
    }

    /**
     * Takes a View visibility constant such as View.GONE or View.VISIBLE, passed straight to the
     * button.
     */
    public void setLinkToGooglePlayVisible(int i) {
        if (mPlayStoreBtn != null){
            mPlayStoreBtn.setVisibility(i);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.view_version_validation, container, false);

        mErrorMsgTV = (TextView) v.findViewById(R.id.error_message_textView);
        mPlayStoreBtn = (Button) v.findViewById(R.id.upgrade_from_play_store);
        mExitAppBtn = (Button) v.findViewById(R.id.close_app_btn);

        // Shows the constructor's text first; setErrorMsg can replace it later while the view
        // exists.
        mErrorMsgTV.setText(mErrorMsgStr);

        mExitAppBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onTaskIsDone(false);
            }
        });

        // A maintenance message has nothing to upgrade to, so the store button is hidden and gets
        // no listener.
        if (mMessageType == MESSAGE_TYPE_MAINTNANCE){
            mPlayStoreBtn.setVisibility(View.GONE);
        }
        else if (mMessageType == MESSAGE_TYPE_NOT_SUPPORTED_VERSION){
            mPlayStoreBtn.setVisibility(View.VISIBLE);
            mPlayStoreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onTaskIsDone(true);
                }
            });
        }

        return v;
    }

    @Override
    public void onResume() {
        // Runs on every resume, so the action bar stays hidden even after returning from another
        // screen.
        setActionBarVisible(false);
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Restores the shared flag's value instead of forcing the bar visible, so a bar that was
        // hidden before this fragment stays hidden.
        setActionBarVisible(CyvarenActivity.mIsActionBarVisible);
        super.onDestroyView();

    }

    protected void closeFragment() {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Only the instance added under the tag "CheckValidityFragment" is found and removed.
        CheckVersionValidityFragment myFragment = (CheckVersionValidityFragment) getActivity().getSupportFragmentManager().findFragmentByTag("CheckValidityFragment");
        // Enter animation 0 means none; slide_down plays as the fragment leaves.
        transaction.setCustomAnimations(0, R.anim.slide_down);
        transaction.remove(myFragment).commit();
    }

    public void setActionBarVisible(boolean isVisible) {
        View decorView = getActivity().getWindow().getDecorView();
        int actionBarResId = 0;


        // Before Honeycomb the container id is looked up in the app's own package; from Honeycomb
        // on it comes from the platform "android" package. getIdentifier returns 0 when no such id
        // exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            actionBarResId = getResources().getIdentifier(
                    "action_bar_container", "id", getActivity().getPackageName());
        } else {
            actionBarResId = Resources.getSystem().getIdentifier("action_bar_container", "id", "android");
        }

        // When the id is 0 or the decor view has no such child, nothing changes, so the call is
        // harmless on windows without that container.
        if (actionBarResId != 0 && decorView.findViewById(actionBarResId) != null) {

            decorView.findViewById(actionBarResId).setVisibility(
                    isVisible ? View.VISIBLE : View.GONE);

            decorView.findViewById(actionBarResId).isShown();
        }
    }
}
