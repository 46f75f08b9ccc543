/*
 * Links the four message kinds to the objectIds of MessageType rows; the enum constructor builds a
 * reference object and findById reverses the mapping.
 */
package com.cyvaren.android.subclassesenums;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("MessageType")
public class MessageType extends ParseObject {

	public enum MessageTypeEnum {
		photoOnly("QNSHs07TN0"), textOnly("4OnE8yG5qu"), maskedText("yzzJQpXAhk"), maskedPhoto("GCvtAPnKjl");

		private final String mId;

		MessageTypeEnum(String id) {
			mId = id;
		}

		public String getId() {
			return mId;
		}

		public static MessageTypeEnum findById(String id) {
			for (MessageTypeEnum type : values()) {
				if (type.getId().equals(id)) {
					return type;
				}
			}
			return null;
		}
	}

	public MessageType() {
	}

	public MessageType(MessageTypeEnum messageType) {
		String messageTypeId = messageType.getId();
		setObjectId(messageTypeId);
	}

	/**
	 * Reads the row's name field, which the enum constructor does not set.
	 */
	public String getMessageTypeString() {
		return getString("name");
	}

}
