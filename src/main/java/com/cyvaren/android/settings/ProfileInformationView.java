/*
 * Provides a settings screen for editing the current user's first name and email, and for reaching
 * phone verification. The constructor hides the activity's bottom menu, inflates the layout into
 * this view, finds the fields and fills them from CyvarenUser.getCurrentUser().
 * onDetachedFromWindow shows the menu again. Focusing the mobile number field opens
 * PhoneVerificationOne instead of editing in place, and onResume rewrites the number so a change
 * made there appears on return. onBack writes the fields to the user and saves in the background,
 * then slides the view out, removes it and asks the SettingsView to refresh its name.
 */
package com.cyvaren.android.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;

import com.cyvaren.android.Interfaces;
import com.cyvaren.android.CyvarenApp;
import com.cyvaren.android.R;
import com.cyvaren.android.activities.MainActivity;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.extendtions.CyvarenRelativeLayout;
import com.cyvaren.android.mainviews.SettingsView;
import com.cyvaren.android.signup.PhoneVerificationOne;
import com.cyvaren.android.utils.Utils;

public class ProfileInformationView extends CyvarenRelativeLayout {
    private EditText mobilenumberEt;
    private ImageView backArrow;
    Context mContext;
    private EditText dummy;
    CyvarenUser currentUser;
    ViewGroup mRoot;
    private EditText firstnameEt;
    private EditText emailEt;
    SettingsView settingsView;

    public ProfileInformationView(Context context , SettingsView v) {
        super(context);
        mContext = context;
        settingsView = v;

        ((Activity)mContext).findViewById(R.id.main_bottom_menu).setVisibility(View.GONE);
        // Inflating with this view as root attaches the layout to it, so mRoot refers to this view
        // itself.
        LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        mRoot = (ViewGroup)mInflater.inflate(R.layout.profile_information_view, this);
        findViews();
        initializeViews();
    }


    @Override
    public boolean onResume() {

        if (currentUser != null && currentUser.getPhoneNumber() != null) {

            // Prefix and number are joined with no separator; for example "+1" and "5550100" show
            // as "+15550100".
            mobilenumberEt.setText(currentUser.getPhoneNumberPrefix() + currentUser.getPhoneNumber());

        }
        return true;
    }

    private void findViews() {
        firstnameEt = (EditText)findViewById(R.id.item_profile_firstname_et);
        emailEt = (EditText)findViewById(R.id.item_profile_email_et);
        mobilenumberEt = (EditText) findViewById(R.id.item_profile_mobilenumber_et);
        backArrow = (ImageView) findViewById(R.id.item_profile_back_arrow);
        dummy = new EditText(mContext);
        dummy.setVisibility(GONE);
        mRoot.addView(dummy);
    }

    private void initializeViews() {

        // The user is read once here, and checkUserFields writes back into this same object.
        currentUser = (CyvarenUser) CyvarenUser.getCurrentUser();
        firstnameEt.setText(currentUser.getFirstName());
        emailEt.setText(currentUser.getEmail());
        if (currentUser.getPhoneNumber() != null) {
            mobilenumberEt.setText(currentUser.getPhoneNumberPrefix() + currentUser.getPhoneNumber());
        }

        // Uses focus rather than click, so the first tap that focuses the field opens
        // verification. The extras tell that screen it came from the profile and should close when
        // done.
        mobilenumberEt.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Intent intent = new Intent(mContext, PhoneVerificationOne.class);
                    intent.putExtra("fromProfileInfo", true);
                    intent.putExtra("closeAfter",true);
                    ((MainActivity)mContext).startActivity(intent);
                    ((Activity)mContext).overridePendingTransition( R.anim.slide_from_right_signup,R.anim.slide_to_left_signup);
                }

            }
        });
        backArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_from_right);
        this.startAnimation(animation);
    }

    public void onBack() {
        // When offline nothing is saved. The connectivity helper's callback calls onBack again
        // whatever succeed is, which retries the whole step.
        if (CyvarenApp.isNetworkConnected(mContext)) {
            if (checkUserFields()) {
                Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_to_right);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Utils.hideSoftKeyboard((Activity) mContext);
                        // Removal and the name refresh wait for the slide-out to end. setName runs
                        // after the save has started, not after it has finished.
                        removeCurrentViewFromParent(mRoot);
                        settingsView.setName();
                    }
                });
                startAnimation(animation);
            }
        } else {
            CyvarenApp.isConnectedToInternet(mContext, null, false, false, new Interfaces.ItaskDone() {
                @Override
                public void onTaskIsDone(boolean succeed) {
                    onBack();
                }
            });
        }
    }

    /**
     * The first name is always written, even when unchanged or empty. The email is replaced only
     * if the user already has one, the new text differs, and it matches Patterns.EMAIL_ADDRESS. An
     * invalid entry silently keeps the old email. Returns true in every case, so onBack always
     * continues.
     */
    private boolean checkUserFields() {
        String nickname = firstnameEt.getText().toString();
        String email = emailEt.getText().toString();
        currentUser.put("firstName",nickname);

            if(currentUser.getEmail() != null && !currentUser.getEmail().equals(email)) {

            if (isEmailValid(email)) {
                currentUser.put("email", email);
            }
        }
        currentUser.saveInBackground();
        return true;
    }

    boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Undoes the constructor's hiding of the bottom menu whenever this view leaves the window,
     * whichever path removed it.
     */
    @Override
    protected void onDetachedFromWindow() {

        ((Activity)mContext).findViewById(R.id.main_bottom_menu).setVisibility(View.VISIBLE);

        super.onDetachedFromWindow();
    }
}
