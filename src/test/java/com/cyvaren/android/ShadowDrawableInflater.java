package com.cyvaren.android;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host-side fix, registered in robolectric.properties. appcompat 23.2.1 hands every view of an
 * AppCompatActivity its TintResources, built with the old Resources constructor, whose class loader
 * is the JVM's system loader (on a device: the framework's). A drawable XML that names its class
 * (the framework spinner's AnimationScaleListDrawable) is then loaded outside Robolectric's sandbox
 * and is "not a Drawable". Here such an inflater loads through the sandbox instead.
 */
@Implements(className = "android.graphics.drawable.DrawableInflater", isInAndroidSdk = false)
public class ShadowDrawableInflater {

    @RealObject
    private Object realInflater;

    @Implementation
    protected void __constructor__(Resources res, ClassLoader classLoader) {
        if (classLoader == ClassLoader.getSystemClassLoader()) {
            classLoader = Resources.class.getClassLoader();
        }
        Shadow.invokeConstructor(realInflater.getClass(), realInflater,
                ClassParameter.from(Resources.class, res), ClassParameter.from(ClassLoader.class, classLoader));
    }
}
