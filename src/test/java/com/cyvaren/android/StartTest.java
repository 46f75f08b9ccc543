package com.cyvaren.android;

import static org.junit.Assert.assertNotNull;

import com.cyvaren.android.activities.MainActivity;
import com.cyvaren.android.activities.SplashActivity;
import com.cyvaren.android.signup.SignUpMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void withoutSavedCredentialsOpensSignUp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        openNext(splash, SignUpMainActivity.class);
    }

    @Test
    public void withSavedCredentialsSignsInAndOpensMain() {
        String name = unique("start");
        registerUser(name, "Start", null);
        MainActivity main = startSignedIn(name);
        assertNotNull(main);
    }
}
