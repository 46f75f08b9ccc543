/*
 * Wraps a PushPrefs row as typed boolean getters and setters, each pair reading and writing one
 * field through getBoolean and put.
 */
package com.cyvaren.android.subclassesenums;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("PushPrefs")
public class PushPrefs extends ParseObject {

	/**
	 * getBoolean yields false when the field is absent, so an unset preference reads as off.
	 */
	public boolean isGetComments() {
		return getBoolean("getComments");
	}

	/**
	 * put changes only the local object; saving it is left to the caller.
	 */
	public void setGetComments(boolean getComments) {
		put("getComments", getComments);
	}

	/**
	 * The stored key is getFriendReqs, unlike the method name.
	 */
	public boolean isGetFriends() {
		return getBoolean("getFriendReqs");
	}

	public void setGetFriends(boolean getFriends) {
		put("getFriendReqs", getFriends);
	}

	public boolean isGetLikes() {
		return getBoolean("getLikes");
	}

	public void setGetLikes(boolean getLikes) {
		put("getLikes", getLikes);
	}

	public boolean isGetMessages() {
		return getBoolean("getMessages");
	}

	public void setGetMessages(boolean getMessages) {
		put("getMessages", getMessages);
	}

	public boolean isGetSound() {
		return getBoolean("getSound");
	}

	public void setGetSound(boolean getSound) {
		put("getSound", getSound);
	}

	/**
	 * Backed by the autoApproveFriends field.
	 */
	public boolean isAutoAcceptFriendRequest() {
		return getBoolean("autoApproveFriends");
	}

	public void setAutoAcceptFriendRequest(boolean autoAcceptFriendRequest) {
		put("autoApproveFriends", autoAcceptFriendRequest);
	}
}
