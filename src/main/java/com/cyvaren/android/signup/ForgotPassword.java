/*
 * Lets a user request a password reset by entering a username or email. Tapping the continue
 * arrow, or pressing Done on the keyboard, hides the animated arrow, shows a progress bar,
 * lowercases the input and, if it is not empty, passes it to UserService.resetPassword. The reset
 * callback restores the arrow and its animation, then shows a dialog with the outcome. The arrow
 * and progress bar together act as a busy indicator, and both the empty-input path and the
 * callback swap them back. Back navigation plays a slide-to-right transition.
 */
package com.cyvaren.android.signup;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvaren.android.Interfaces;
import com.cyvaren.android.R;
import com.cyvaren.android.data.UserService;
import com.cyvaren.android.extendtions.CyvarenActivity;
import com.cyvaren.android.utils.ArrowButtonAnimationListener;
import com.cyvaren.android.utils.CleanableEditText;
import com.cyvaren.android.utils.Utils;

import java.util.Locale;

public class ForgotPassword extends CyvarenActivity implements View.OnClickListener{

    private ImageButton mContinueArrow;
    /**
     * Holds the activity itself, assigned in onCreate; used for animations and dialogs, including
     * inside the reset callback after onClick has returned.
     */
    private Context mContext;
    private CleanableEditText mUserNameOrEmail;
    private ImageButton mBackArrow;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_forgot_password);
        mContext = this;
        // Must run after setContentView, because it looks up views in that layout, wires their
        // listeners and starts the arrow animation.
        findViews();
    }

    private void findViews()
    {
        mBackArrow = (ImageButton) findViewById(R.id.activity_forgot_password_back_btn);
        mUserNameOrEmail = (CleanableEditText) findViewById(R.id.forgot_password_et);
        mContinueArrow = (ImageButton) findViewById(R.id.continue_arrow);
        mProgressBar = (ProgressBar) findViewById(R.id.forgotPasswordProgressBar);
        mBackArrow.setOnClickListener(this);
        mContinueArrow.setOnClickListener(this);
        setContinueArrowAnimation(mContinueArrow);
        // Pressing Done on the keyboard goes through the same click handling as tapping the arrow;
        // returning false leaves the editor's default handling of the action in place.
        mUserNameOrEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    mContinueArrow.performClick();
                }

                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.continue_arrow:
                // The arrow is hidden and its animation cleared before the progress bar appears,
                // so the user sees a busy state while the request runs.
                mContinueArrow.setVisibility(View.GONE);
                mContinueArrow.setAnimation(null);
                mProgressBar.setVisibility(View.VISIBLE);
                final String mUserNameOrEmailStr = mUserNameOrEmail.getText().toString().toLowerCase(Locale.getDefault());
                // Empty input sends no request: it shows the invalid-recovery dialog and restores
                // the arrow, its animation and the hidden progress bar, undoing the busy state set
                // above.
                if (mUserNameOrEmailStr.isEmpty()) {
                    Utils.setDialogLayoutID(R.layout.dialog_green);
                    Utils.showDialog(mContext, getString(R.string.message_recovery_invalid), false);
                    mContinueArrow.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    setContinueArrowAnimation(mContinueArrow);
                    break;
                }
                forgotPassword(mUserNameOrEmailStr);
                break;
            case R.id.activity_forgot_password_back_btn:
                onBackPressed();
                break;
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the slide animations to the transition after the default back handling closes
        // the screen.
        overridePendingTransition(R.anim.slide_from_left,
                R.anim.slide_to_right);
    }

    // Set the animation mechanism to the continue and sign up arrow buttons
    private void setContinueArrowAnimation(View view) {
        // Each call loads a fresh animation, attaches a new ArrowButtonAnimationListener bound to
        // the given view and starts it, replacing any animation already set on that view.
        Animation pointAnim = AnimationUtils.loadAnimation(
                mContext, R.anim.signup_arrow_translation);
        ArrowButtonAnimationListener listener = new ArrowButtonAnimationListener(mContext);
        listener.setView(view);
        pointAnim.setAnimationListener(listener);
        view.setAnimation(pointAnim);
        view.startAnimation(pointAnim);
    }

    private void forgotPassword(final String usernameOrEmail)
    {
        // The callback first restores the arrow and its animation and hides the progress bar,
        // whatever the outcome, and only then chooses a dialog.
        UserService.resetPassword(mContext, usernameOrEmail, new Interfaces.IresultReceived() {
            @Override
            public void onResultReceived(boolean result, String error) {
                setContinueArrowAnimation(mContinueArrow);
                mContinueArrow.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);

                // A true result shows the instructions-sent message. A false result with an error
                // string shows that string, and a false result with a null error still shows the
                // instructions-sent message.
                if(result) {
                    Utils.setDialogLayoutID(R.layout.dialog_green);
                    Utils.showDialog(mContext, getString(R.string.message_forgot_instruction_sent));
                }
                else if (error != null)
                {
                    Utils.setDialogLayoutID(R.layout.dialog_green);
                    Utils.showDialog(mContext, error, false);
                }
                else{
                    Utils.setDialogLayoutID(R.layout.dialog_green);
                    Utils.showDialog(mContext, getString(R.string.message_forgot_instruction_sent));
                }
            }
        });
    }
}
