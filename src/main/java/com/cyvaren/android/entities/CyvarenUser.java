/*
 * Maps the Parse "_User" record to typed accessors over its string keys. The constructor writes
 * required credentials and only the optional keys whose values are non-null, uploading any picture
 * before its pointer is stored. The getters read the same keys back, and getStatus turns the
 * stored status pointer into a UserStatusType by its objectId. Two fields live only in memory and
 * take their defaults on every new instance.
 */
package com.cyvaren.android.entities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.parse.GetDataCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.cyvaren.android.Interfaces;
import com.cyvaren.android.subclassesenums.FriendshipStatus;

import java.util.Date;
import java.util.Locale;

/**
 * Ties this subclass to Parse's built-in user class name, so the keys below sit on the same record
 * as the username and password.
 */
@ParseClassName("_User")
public class CyvarenUser extends ParseUser
{
    /**
     * A plain field, never put into the record, so a fetched or queried user always starts with
     * false here.
     */
    boolean userHasApproachedToMe; //kept locally, not stored in parse
    FriendshipStatus.FriendshipStatusType friendshipStatus; //kept locally, not stored in parse

    public CyvarenUser()
    {
    }

    /**
     * @param userName        - REQUIRED
     * @param firstName       - OPTIONAL
     * @param lastName        - OPTIONAL
     * @param password        - REQUIRED
     * @param email           - REQUIRED
     * @param phoneNumber     - OPTIONAL
     * @param countryDialCode - OPTIONAL
     * @param birthDay        - OPTIONAL
     * @param userStatus      - OPTIONAL
     * @param sendByte        - OPTIONAL profile picture bytes
     */
    public CyvarenUser(String userName, String firstName, String lastName, String password, String email, String phoneNumber, String countryDialCode, Date birthDay, UserStatus userStatus, byte[] sendByte)
    {
        //parse generated properties
        setUsername(userName);
        setPassword(password);
        setEmail(email);

        // Stores a lowercased copy, e.g. "JohnDoe" becomes "johndoe", so searches can compare
        // against one case.
        put("userNameLower", userName.toLowerCase(Locale.getDefault()));//for case insensitive search in parse

        //optional properties
        if (firstName != null)
        {
            put("firstName", firstName);
        }
        if (lastName != null)
        {
            put("lastName", lastName);
        }
        if (sendByte != null)
        {


            // save() uploads synchronously, so the constructor blocks until the upload ends; if it
            // fails the trace is printed and "profilePic" stays unset, but the user is still
            // built.
            ParseFile pFile = new ParseFile("profilePic.jpg", sendByte);
            try
            {
                pFile.save();
                put("profilePic", pFile);
            } catch (ParseException e)
            {
                e.printStackTrace();
            }

        }

        if (phoneNumber != null)
        {
            put("phoneNumber", phoneNumber);
            // Joins dial code and number, e.g. "+1" and "5551234" give "+15551234"; with no dial
            // code the number is stored alone.
            put("phoneNumberSearch", getPhoneNumberForSearch(countryDialCode,phoneNumber));

        }
        if(countryDialCode != null)
        {
            put("phoneNumberPrefix", countryDialCode);
        }

        if (birthDay != null)
        {
            put("birthDate", birthDay);
        }
        if (userStatus != null)
        {
            put("statusRef", userStatus);
        }
    }

    public String getPhoneNumberForSearch(String prefix,String phoneNumber)
    {
        // A null prefix becomes empty; both callers only reach this with a non-null phoneNumber.
        return (prefix != null ? prefix : "")+phoneNumber;
    }

    public String getFirstName()
    {
        return getString("firstName");
    }

    public String getLastName()
    {
        return getString("lastName");
    }

    public Date getBirthDay()
    {
        return getDate("birthDate");
    }

    public String getPhoneNumber()
    {
        return getString("phoneNumber");
    }

    public String getPhoneNumberPrefix()
    {
        return getString("phoneNumberPrefix");
    }

    public String getPhoneVerificationCode()
    {
        return getString("phoneNumberVerificationCode");
    }

    /**
     * The result is returned directly; listener is not read.
     */
    public UserStatusType getStatus(Interfaces.IstringReceived listener)
    {
        ParseObject statusRef = (ParseObject) get("statusRef");
        String id = statusRef.getObjectId();

        // Only the pointer's objectId is needed, so the UserStatus object does not have to be
        // fetched.
        return UserStatusType.findById(id);
    }


    public String getProfilePicUrl()
    {
        ParseFile parseFile = getParseFile("profilePic");
        if (parseFile != null)
            return parseFile.getUrl();
        else
            return null;
    }

    /**
     * The download is asynchronous and the listener is called from the callback; when no picture
     * is stored, the listener is never called.
     */
    public void getProfilePic(final Interfaces.IimageReceived listener)
    {
        ParseFile parseFile = getParseFile("profilePic");
        if (parseFile != null)
        {
            parseFile.getDataInBackground(new GetDataCallback()
            {
                @Override
                public void done(byte[] returedByte, ParseException e)
                {
                    if (e == null)
                    {
                        // decodeByteArray yields null for bytes that are not an image, so the
                        // listener can get a null bitmap with a null message.
                        Bitmap profilePic = BitmapFactory.decodeByteArray(returedByte, 0, returedByte.length);
                        listener.onImageReceived(profilePic, null);
                    } else
                    {
                        listener.onImageReceived(null, e.getMessage());
                    }
                }
            });
        }
    }

    public FriendshipStatus.FriendshipStatusType getFriendshipStatus()
    {
        return friendshipStatus;
    }

    public void setFriendshipStatus(FriendshipStatus.FriendshipStatusType status)
    {
        this.friendshipStatus = status;
    }

    public boolean isUserHasApproachedToMe()
    {
        return userHasApproachedToMe;
    }

    public void setUserHasApproachedToMe(boolean userHasApproachedToMe)
    {
        this.userHasApproachedToMe = userHasApproachedToMe;
    }

    /**
     * Unlike the constructor, this writes and then saves; the dial code is stored even when
     * phoneNumber is null.
     */
    public void setPhoneNumber(String phoneNumber,String dialCode)
    {
        if (phoneNumber != null)
        {
            put("phoneNumber", phoneNumber);
            put("phoneNumberSearch", getPhoneNumberForSearch(dialCode,phoneNumber));
        }
        if(dialCode != null)
        {
            put("phoneNumberPrefix",dialCode);
        }
        // No callback is passed, so the outcome of the save is not reported to the caller.
        saveInBackground();
    }

    /**
     * The pointer is only put, not saved with the user; the caller must save the user for it to
     * persist.
     */
    public void setProfilePic(byte[] sendByte)
    {
        if (sendByte != null)
        {
            ParseFile pFile = new ParseFile("profilePic.jpg", sendByte);
            try
            {
                pFile.save();
                put("profilePic", pFile);
            } catch (ParseException e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * UserStatusType enum of UserSatusType,id is the objectId inside parse
     */
    public enum UserStatusType
    {
        /**
         * Each id is compared with the objectId held in "statusRef" by findById.
         */
        MissingPhoneVerification("gGF8iJbUXX"),
        Blocked("IMFZ8UU37R"),
        Active("dFTDCaOZnP");

        private final String mId;

        UserStatusType(String id)
        {
            mId = id;
        }

        public String getId()
        {
            return mId;
        }

        /**
         * Linear scan over the constants; an unknown or null id matches nothing and returns null.
         */
        public static CyvarenUser.UserStatusType findById(String id)
        {
            for (UserStatusType type : UserStatusType.values())
            {
                if (type.getId().equals(id))
                    return type;
            }
            return null;
        }
    }

}
