/*
 * Runs the splash screen and decides where the app goes next. onCreate starts crash reporting,
 * sets the layout, hides the action bar and sends an install-tracking event. The base-class hook
 * isInMaintenanceOrUpdate then starts connectUser. If a registration is stored, connectUser signs
 * in with the saved credentials. Success opens MainActivity and registers for push. An unknown
 * account goes to sign-up, a failed connection shows a connection-check fragment that retries, and
 * any other error shows a dialog. Without a stored registration it goes straight to sign-up.
 */
package com.cyvaren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.parse.ParseException;
import com.cyvaren.android.Interfaces;
import com.cyvaren.android.CyvarenApp;
import com.cyvaren.android.R;
import com.cyvaren.android.data.UserService;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.extendtions.CyvarenActivity;
import com.cyvaren.android.settings.CheckConnectionFragment;
import com.cyvaren.android.signup.SignUpMainActivity;
import com.cyvaren.android.utils.L;
import com.cyvaren.android.utils.CyvarenPrefs;
import com.cyvaren.android.utils.Utils;

import io.fabric.sdk.android.Fabric;

public class SplashActivity extends CyvarenActivity {


    /**
     * Holds this activity so the anonymous callbacks below can use it as a Context, where `this`
     * would mean the callback object.
     */
    private Context mContext;
    ViewGroup main;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started first in onCreate so that failures in the rest of start-up are reported.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_splash);

        //remove the title bar from this activity
        getSupportActionBar().hide();

        main = (ViewGroup)findViewById(R.id.main);

        // connectUser and all of its callbacks read mContext, so it must be assigned before that
        // hook runs.
        mContext = this;

        AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");
        AppsFlyerLib.sendTracking(mContext);

    }


    /**
     * Here the hook does nothing but start the sign-in flow.
     */
    @Override
    protected void  isInMaintenanceOrUpdate(){

        connectUser();
    }

    /**
     * This method can run more than once, because the connection fragment's callback calls it
     * again, and each run repeats the whole registration check and sign-in.
     */
    private void connectUser(){

        if (Utils.isUserRegisterd(mContext)){

            // The sign-in is asynchronous, and onUserReceived gets either a user or, when the user
            // is null, the ParseException that explains why.
            UserService.signInUserWithUserName(mContext, CyvarenPrefs.getUserName(mContext), CyvarenPrefs.getPassword(mContext), new Interfaces.IuserReceived() {
                @Override
                public void onUserReceived(CyvarenUser user, ParseException e) {

                    if (user != null) {

                        Intent i = new Intent(mContext, MainActivity.class);
                        startActivity(i);

                        //MUST DO. for push notification
                        CyvarenApp.registerUserToPush();

                        // Finishing after starting the next screen removes the splash from the
                        // back stack, so Back does not return here.
                        finish();

                    } else {

                        int errorCode = e.getCode();

                        // OBJECT_NOT_FOUND means the stored credentials no longer sign in, so the
                        // user goes to sign-up.
                        if (errorCode == ParseException.OBJECT_NOT_FOUND) {

                            L.e(""+errorCode);
                            Intent i = new Intent(mContext, SignUpMainActivity.class);
                            startActivity(i);

                            finish();

                        } else if (errorCode == ParseException.CONNECTION_FAILED) {
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            // The tag lookup stops a second connection fragment from being stacked
                            // when the sign-in fails again while one is still showing.
                            if (fragmentManager.findFragmentByTag("CheckConnectionFragment") == null){
                                FragmentTransaction ft = fragmentManager.beginTransaction();
                                ft.setCustomAnimations(R.anim.slide_up, 0);
                                // The callback ignores its succeed flag and always retries
                                // connectUser.
                                CheckConnectionFragment fragment = new CheckConnectionFragment(false, false, new Interfaces.ItaskDone() {
                                    @Override
                                    public void onTaskIsDone(boolean succeed) {
                                        connectUser();
                                    }
                                });
                                ft.add(android.R.id.content, fragment, "CheckConnectionFragment");
                                // commitAllowingStateLoss is used because this callback can arrive
                                // after the activity has saved its state, and there a plain
                                // commit() throws IllegalStateException.
                                ft.commitAllowingStateLoss();
                            }
                        } else {

                            // For any other error code, dismissing the dialog closes the splash
                            // without opening another screen.
                            Utils.showDialog(mContext, "Connection Error", new Interfaces.ItaskDone() {
                                @Override
                                public void onTaskIsDone(boolean succeed) {

                                    finish();
                                }
                            });
                        }
                    }
                }
            });

        }else {

            Intent i = new Intent(mContext, SignUpMainActivity.class);
            startActivity(i);
            finish();

        }





    }
}
