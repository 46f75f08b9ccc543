/*
 * Pairs each message status with the objectId of its MessageStatus row, so code can reference a
 * status by constant and recover the constant from a stored id.
 */
package com.cyvaren.android.subclassesenums;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("MessageStatus")
public class MessageStatus extends ParseObject {

	public enum MessageStatusEnum {
		deleted("lwVuiTZkMk"), unread("hnPENIlNUf"), read("t3GoHVEaCm");

		private final String mId;

		MessageStatusEnum(String id) {
			mId = id;
		}

		public String getId() {
			return mId;
		}

		/**
		 * Returns null for an id that matches no constant, so callers must check the result before
		 * use.
		 */
		public static MessageStatusEnum findById(String id) {
			for (MessageStatusEnum type : values()) {
				if (type.getId().equals(id)) {
					return type;
				}
			}
			return null;
		}
	}

	public MessageStatus() {
	}

	public MessageStatus(MessageStatusEnum messageStatus) {
		String messageStatusId = messageStatus.getId();
		setObjectId(messageStatusId);
	}

	public String getMessageStatusString() {
		return getString("name");
	}

}
