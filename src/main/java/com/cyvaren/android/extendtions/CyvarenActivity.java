package com.cyvaren.android.extendtions;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.cyvaren.android.Interfaces;
import com.cyvaren.android.CyvarenApp;
import com.cyvaren.android.R;
import com.cyvaren.android.data.parseService;
import com.cyvaren.android.settings.CheckConnectionFragment;
import com.cyvaren.android.settings.CheckVersionValidityFragment;
import com.cyvaren.android.signup.SignUpMainActivity;
import com.cyvaren.android.utils.L;

/**
 * Base activity: locks portrait, sends an analytics screen view, builds a progress dialog and a
 * custom action bar, and on every resume rechecks server variables for maintenance mode and
 * minimum version.
 */
public class CyvarenActivity extends ActionBarActivity
{
    public static boolean mIsActionBarVisible = true;
    protected ViewGroup actionBarLayout;
    protected ImageView actionBarAppIcon;
    public TextView actionBarTitle;
    protected TextView actionBarRightTxt;
    protected ImageButton actionBarRightImg;
    protected TextView actionBarLeftText;
    protected ImageView actionBarBackArrow;
    protected ProgressBar actionBarRightProgressBar;
    public ProgressDialog mProgress;

    private CheckVersionValidityFragment fragment;


    // Animations
    private Animation mFadeInAnim;
    private Animation mFadeOutAnim;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Obtain the shared Tracker instance.
        CyvarenApp application = (CyvarenApp) getApplication();
       Tracker mTracker = application.getTracker(CyvarenApp.TrackerName.APP_TRACKER);

        //Sets screen name in google analytics

        //skip activities whose class name contains "Main"
        if (!this.getClass().getSimpleName().contains("Main")) {
            mTracker.setScreenName(this.getClass().getSimpleName());

            L.d("this.getClass().getSimpleName() = " + this.getClass().getSimpleName());
            mTracker.send(new HitBuilders.AppViewBuilder().build());
        }

        mProgress = new ProgressDialog(this);
        mProgress.setTitle(getString(R.string.loading));
        mProgress.setMessage(getString(R.string.loading_wait));

        // Load the animations

        mFadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        mFadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);

        setCustomActionBar();

        // The custom bar is attached before hiding, so fields like actionBarTitle are valid even
        // while the bar is not shown.
        getSupportActionBar().hide();

    }

    @Override
    protected void onStart() {
        super.onStart();
        //Report the activity start to Google Analytics
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }


    /**
     * Can be called from any thread; the dialog is touched only inside the runnable posted to the
     * UI thread.
     */
    public void showProgressBar(final boolean visible)
    {
        if (this != null)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mProgress != null)
                    {
                        if (visible && !mProgress.isShowing())
                        {
                            mProgress.show();
                        } else if (!visible)
                            mProgress.dismiss();
                    }
                }
            });
        }
    }

    protected void setCustomActionBar()
    {
        // Inflate custom included layout for action bar
        actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.view_actionbar_main, null, false);

        // Get the Text-View for changing bar title
        actionBarTitle = (TextView) actionBarLayout.findViewById(R.id.action_bar_title);

        // Get the right Text-View
        actionBarRightTxt = (TextView) actionBarLayout.findViewById(R.id.action_bar_right_text);

        // Get the right ImageButton for custom handling of the icon
        actionBarRightImg = (ImageButton) actionBarLayout.findViewById(R.id.action_bar_right_img);

        // Get the left Text-View, hidden by default
        actionBarLeftText = (TextView) actionBarLayout.findViewById(R.id.action_bar_left_text);
        actionBarLeftText.setVisibility(View.GONE);

        // Get the app icon ImageView
        actionBarAppIcon = (ImageView) actionBarLayout.findViewById(R.id.action_bar_app_icon);

        // Get the back arrow ImageView
        actionBarBackArrow = (ImageView) actionBarLayout.findViewById(R.id.back_arrow);

        // Get the ProgressBar for showing loading
        actionBarRightProgressBar = (ProgressBar) actionBarLayout.findViewById(R.id.action_bar_right_progressBar);

        getSupportActionBar().setElevation(0);

        // Setting the customized actionbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(actionBarLayout);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }

    }

    /**
     * Change the visibility of the view with animation and no delay
     *
     * @param view       - View to animate
     * @param visibility - Visibility at the end of animation
     */
    protected void setVisibility(View view, int visibility)
    {
        setVisibility(view, visibility, 0);
    }

    @Override
    protected void onDestroy()
    {
        if (mProgress != null)
        {
            mProgress.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Change the visibility of the view with delay and animation.
     * In case the next visibility is View.GONE or View.INVISIBLE
     * a fade out animation will occur
     * Only in case the visibility is View.VISIBLE a fade in animation will occur
     *
     * @param view                 - View to animate
     * @param visibility           - Visibility at the end of animation
     * @param startOffsetInMilSec  - delay in milliseconds
     */
    protected void setVisibility(View view, int visibility, int startOffsetInMilSec)
    {
        // Values other than VISIBLE, GONE and INVISIBLE get no animation but are still applied
        // below.
        switch (visibility)
        {
            case View.VISIBLE:
                // The two animations are single shared instances, so a new offset also affects any
                // view still running the same animation.
                mFadeInAnim.setStartOffset(startOffsetInMilSec);
                view.startAnimation(mFadeInAnim);
                break;
            case View.GONE:
            case View.INVISIBLE:
                mFadeOutAnim.setStartOffset(startOffsetInMilSec);
                view.startAnimation(mFadeOutAnim);
                break;
        }
        // Visibility changes at once whatever the offset; only the animation start is delayed.
        view.setVisibility(visibility);
    }

    /**
     * The refresh runs on every resume and reports asynchronously. On success it checks
     * maintenance and version. OBJECT_NOT_FOUND sends the user to sign-up and closes this
     * activity. CONNECTION_FAILED shows a connection overlay, which repeats the refresh when the
     * connection is back. INVALID_SESSION_TOKEN logs out and repeats it.
     */
    protected void onResume()
    {
        refreshVariables();
        super.onResume();
    }

    private void refreshVariables()
    {

        parseService.getVariablesForRefresh(new Interfaces.ItaskDoneWithException()
        {
            @Override
            public void onTaskIsDoneWithException(boolean succeed, ParseException exception)
            {
                if (succeed)
                {

                    if (checkMaintenanceAndSupportedVersion())
                    {

                        // Reached only when checks pass: any validity overlay left from an earlier
                        // failed check is slid away.
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        CheckVersionValidityFragment fragment = (CheckVersionValidityFragment) getSupportFragmentManager().findFragmentByTag("CheckValidityFragment");
                        if (fragment != null)
                        {
                            transaction.setCustomAnimations(0, R.anim.slide_down);
                            transaction.remove(fragment).commit();
                        }
                        // The subclass hook runs only after a successful refresh with maintenance
                        // off and a supported version.
                        isInMaintenanceOrUpdate();

                    }
                } else if (exception != null)
                {
                    int errorCode = exception.getCode();
                    if (errorCode == ParseException.OBJECT_NOT_FOUND)
                    {
                        L.e(errorCode + "");
                        Intent i = new Intent(CyvarenActivity.this, SignUpMainActivity.class);
                        startActivity(i);
                        finish();
                    } else if (errorCode == ParseException.CONNECTION_FAILED)
                    {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        Fragment fragment = fragmentManager.findFragmentByTag("CheckConnectionFragment");
                        // The tag lookup keeps repeated failures from stacking more than one
                        // connection overlay.
                        if (fragment == null)
                        {
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            ft.setCustomAnimations(R.anim.slide_up, 0);
                            fragment = new CheckConnectionFragment(false, false, new Interfaces.ItaskDone()
                            {
                                @Override
                                public void onTaskIsDone(boolean succeed)
                                {
                                    refreshVariables();
                                }
                            });
                            ft.add(android.R.id.content, fragment, "CheckConnectionFragment");
                            // Allows the add even if the callback arrives after the activity's
                            // state was saved.
                            ft.commitAllowingStateLoss();
                        }

                    } else if (errorCode == ParseException.INVALID_SESSION_TOKEN)
                    {
                        // The server ended the session: it is dropped and the refresh runs again.
                        ParseUser.logOutInBackground(new LogOutCallback()
                        {
                            @Override
                            public void done(ParseException e)
                            {
                                refreshVariables();
                            }
                        });
                    }

                }

            }
        });
    }

    /**
     * Empty by default; subclasses override it to react once the maintenance and version checks
     * pass.
     */
    protected void isInMaintenanceOrUpdate()
    {

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The validity overlay is removed on pause. The next resume re-adds it if the check still
        // fails.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        CheckVersionValidityFragment fragment = (CheckVersionValidityFragment) getSupportFragmentManager().findFragmentByTag("CheckValidityFragment");
        if (fragment != null)
        {
            transaction.setCustomAnimations(0, R.anim.slide_down);
            transaction.remove(fragment).commit();
        }

    }


    /**
     * Returns true only when maintenance is off and the installed version is supported. Otherwise
     * it shows the validity overlay and returns false.
     */
    private boolean checkMaintenanceAndSupportedVersion()
    {
        Log.e("checkMaintenanceAndSupported", "called");
        boolean isMaintnanceMode = false;
        boolean isVersionValid = false;
        String currentVersionName = null;

        // Only the value 1 means maintenance. In that case the version check is skipped.
        if (CyvarenApp.mIsInMaintenanceMode == 1)
            isMaintnanceMode = true;

        else
        {
            // get current version
            try
            {
                currentVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }

            //current version is valid if it is not lower than the lowest supported version
            if (versionCompare(CyvarenApp.mLowestVersionSupported, currentVersionName) < 1)
                isVersionValid = true;
            else
                isVersionValid = false;
        }

        android.app.ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.isShowing();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_up, 0);
        // Held in a field and found by tag, so one overlay is reused across resumes instead of a
        // new one each time.
        fragment = (CheckVersionValidityFragment) getSupportFragmentManager().findFragmentByTag("CheckValidityFragment");


        if (isMaintnanceMode)
        {

            // A fragment found by tag keeps the callback it was created with. Only its message and
            // link visibility are updated below.
            if (fragment == null)
            {
                fragment = new CheckVersionValidityFragment(1, this.getResources().getString(R.string.message_app_in_maintnance), new Interfaces.ItaskDone()
                {
                    @Override
                    public void onTaskIsDone(boolean succeed)
                    {
                        // Closing the maintenance overlay finishes the activity.
                        finish();
                    }
                });
            }
            // The isAdded guard prevents adding the same fragment twice.
            if (!fragment.isAdded())
            {
                ft.add(android.R.id.content, fragment, "CheckValidityFragment");
                ft.commit();
            }
            fragment.setErrorMsg((this.getResources().getString(R.string.message_app_in_maintnance)));
            fragment.setLinkToGooglePlayVisible(View.GONE);
            return false;
        } else if (!isVersionValid)
        {
            if (fragment == null)
            {
                fragment = new CheckVersionValidityFragment(2, this.getResources().getString(R.string.message_not_supported_app_version), new Interfaces.ItaskDone()
                {
                    @Override
                    public void onTaskIsDone(boolean succeed)
                    {
                        // A positive answer opens the download link; the activity finishes either
                        // way.
                        if (succeed)
                        {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(CyvarenApp.CYVAREN_DOWNLOAD_LINK));
                            CyvarenActivity.this.startActivity(browserIntent);
                        }
                        finish();
                    }
                });
            }
            if (!fragment.isAdded())
            {
                ft.add(android.R.id.content, fragment, "CheckValidityFragment");
                ft.commit();
            }
            fragment.setErrorMsg((this.getResources().getString(R.string.message_not_supported_app_version)));
            fragment.setLinkToGooglePlayVisible(View.VISIBLE);

            return false;

        }
        return true;

    }

    /**
     * a general algorithm for comparing dot separated numeric versions. This will work for
     * versions containing any number of ordinals.
     *
     * @return represents whether the first argument is less than (-1), equal to (0), or greater than (1) the second.
     */
    public Integer versionCompare(String version1, String version2)
    {
        // Both arguments must be non-null. Each unequal ordinal must parse as an int, or
        // Integer.valueOf throws NumberFormatException (e.g. "1.2-beta").
        String[] vals1 = version1.split("\\.");
        String[] vals2 = version2.split("\\.");
        int i = 0;
        // set index to first non-equal ordinal or length of shortest version string
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i]))
        {
            // Ordinals are first compared as text, so "1.02" and "1.2" stop here at index 1 and
            // then compare as 2 vs 2, giving 0.
            i++;
        }
        // compare first non-equal ordinal number
        if (i < vals1.length && i < vals2.length)
        {
            int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
            return Integer.signum(diff);
        } else
        {
            // the strings are equal or one string is a substring of the other
            // e.g. "1.2.3" = "1.2.3" or "1.2.3" < "1.2.3.4"
            return Integer.signum(vals1.length - vals2.length);
        }
    }


}
