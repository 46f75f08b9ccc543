package com.cyvaren.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cyvaren.android.activities.SplashActivity;
import com.cyvaren.android.signup.SignUpMainActivity;
import com.parse.ParseTestHooks;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        ParseTestHooks.reset();
    }

    @Test
    public void withoutSavedCredentialsOpensSignUp() throws Exception {
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = null;
        for (int i = 0; i < 300 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(c.get()).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertEquals(SignUpMainActivity.class.getName(), next.getComponent().getClassName());
    }
}
