/*
 * Holds a contact's name, phone number and optional image URI, exposed only through getters.
 */
package com.cyvaren.android.entities;

import android.net.Uri;

public class ContactBase {

    String phoneNumber;
    Uri profileImageUri;
    String name;

    public ContactBase(String name, String phoneNumber, Uri imageUri){
        this.phoneNumber = phoneNumber;
        this.name = name;
        this.profileImageUri = imageUri;
    }

    /**
     * Leaves profileImageUri null, so getImageUri callers must handle null.
     */
    public ContactBase(String name, String phoneNumber){
        this.phoneNumber = phoneNumber;
        this.name = name;
    }

    public String getPhoneNumber(){
        return phoneNumber;
    }

    public Uri getImageUri(){
        return profileImageUri;
    }

    public String getName(){
        return name;
    }

}
