/*
 * Parse subclass of Friendship linking two users through a FriendshipStatus pointer plus optional
 * audit columns. Every setter only stages a field with put, so nothing reaches the server until
 * the caller saves the object.
 */
package com.cyvaren.android.entities;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.cyvaren.android.subclassesenums.FriendshipStatus;

@ParseClassName("Friendship")
public class CyvarenFriendship extends ParseObject {

    public CyvarenFriendship() {
    }

    /**
     * Argument order is relating then related; swapping them reverses the direction stored on the
     * server.
     */
    public CyvarenFriendship(CyvarenUser userRelatingRef, CyvarenUser userRelatedRef, FriendshipStatus friendshipStatus){
        put("userRelatedRef", userRelatedRef);
        put("userRelatingRef", userRelatingRef);
        put("statusRef", friendshipStatus);
    }

    public FriendshipStatus getFriendshipStatusRef(){
        // The cast assumes statusRef was stored as a FriendshipStatus, as the constructor and
        // setter do.
        return (FriendshipStatus) this.getParseObject("statusRef");
    }

    /**
     *
     * @param friendshipStatus
     * set the status from friendshipsStatus class that we want to update
     */
    public void setFriendshipStatus(FriendshipStatus friendshipStatus){
        this.put("statusRef", friendshipStatus);
    }

    /**
     *
     * @param friendshipStatus
     * set the enum status of friendship object before changing to new status
     */
    public void setBeforeSaveStatus(FriendshipStatus friendshipStatus){
        this.put("beforeSaveStatusRef", friendshipStatus);
    }

    public void setBlockingUser() {
        // Both user setters stamp the current user's object id and dereference getCurrentUser
        // directly, so they need a logged-in user.
        this.put("blockingUserObjectId", ParseUser.getCurrentUser().getObjectId());
    }

    public void setUnfriendingUser() {
        // The key begins with an uppercase U and must match the server column exactly.
        this.put("UnfriendingUserObjectId", ParseUser.getCurrentUser().getObjectId());
    }
}
