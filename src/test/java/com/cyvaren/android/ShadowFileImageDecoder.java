package com.cyvaren.android;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Host-side fix, registered in robolectric.properties. Robolectric's image decoder (legacy
 * graphics) has no decoder for a file descriptor of SDK 31+, so ImageView.setImageURI on a file or
 * content uri gets a null decoder and throws. Here the descriptor's bytes are decoded as an array,
 * which it supports.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class ShadowFileImageDecoder extends ShadowImageDecoder {

    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) throws IOException {
        byte[] data = new FileInputStream(fd).readAllBytes();
        return nCreate(data, 0, data.length, preferAnimation, src);
    }
}
