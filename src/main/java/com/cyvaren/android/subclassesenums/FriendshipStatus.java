/*
 * Maps each friendship state to the objectId of its FriendshipStatus row, so a status reference
 * can be built from a constant and a stored id turned back into one.
 */
package com.cyvaren.android.subclassesenums;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("FriendshipStatus")
public class FriendshipStatus extends ParseObject {

	public enum FriendshipStatusType {
		WaitingForApproval("tNaO9MyHXb"), Rejected("5qt5e8AF1K"), Blocked("86tu6DwA0B"),
				Accepted("JERkpVsOlc"), unfriended("hFODNOdPJf");

		private final String mId;

		FriendshipStatusType(String id) {
			mId = id;
		}

		public String getId() {
			return mId;
		}

		/**
		 * Scans every constant and returns null when nothing matches, including for a null id.
		 */
		public static FriendshipStatusType findById(String id) {
			for (FriendshipStatusType type : values()) {
				if (type.getId().equals(id)) {
					return type;
				}
			}
			return null;
		}
	}

	public FriendshipStatus() {
	}

	public FriendshipStatus(FriendshipStatusType friendshipStatusType) {
		String friendshipStatusTypeId = friendshipStatusType.getId();
		setObjectId(friendshipStatusTypeId);
	}

	public String getFriendshipStatusString() {
		return getString("name");
	}

}
