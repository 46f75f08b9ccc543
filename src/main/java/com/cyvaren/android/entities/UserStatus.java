package com.cyvaren.android.entities;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Registered under the Parse class "UserStatus"; CyvarenUser stores pointers to it in
 * "statusRef".
 */
@ParseClassName("UserStatus")
public class UserStatus extends ParseObject
{
    /**
     * Each enum constant's constructor overwrites this static field, so after the enum initialises
     * it holds the last constant's id.
     */
    public static String mId;

    /**
     * UserStatus c'tor
     */
    public UserStatus()
    {

    }

    /**
     * UserStatus c'tor - with enum
     *
     * @param userStatusType - one of the enum values in userStatusType enum
     */
    public UserStatus(UserStatusType userStatusType)
    {
        String userStatusTypeId = userStatusType.getId();
        // Setting only the objectId makes this a pointer to an existing row, with no fields
        // loaded.
        setObjectId(userStatusTypeId);
    }


    /**
     * UserStatusType enum
     */
    public enum UserStatusType
    {
        MissingPhoneVerification("gGF8iJbUXX"),
        Blocked("IMFZ8UU37R"),
        Active("dFTDCaOZnP");

        private final String mTypeId;

        UserStatusType(String id)
        {
            UserStatus.mId = id;
            mTypeId = id;
        }

        public String getId()
        {
            return mTypeId;
        }
    }

}
