/*
 * Represents a mask trigger status, stored under the Parse class MaskTriggerStatus, with an enum
 * of the four states and the objectIds of their rows.
 */
package com.cyvaren.android.subclassesenums;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("MaskTriggerStatus")
public class TriggerStatus extends ParseObject {

	public enum MessageTriggerEnum {
		revealedAndOpen("D8g2LB4dw1"), notRevealed("W0H2FotE2s"), revealedAndClose("NXG3M1E7Gj"), revealedWithPeekview("E1tUbwyLY3");

		private final String mId;

		MessageTriggerEnum(String id) {
			mId = id;
		}

		public String getId() {
			return mId;
		}

		public static MessageTriggerEnum findById(String id) {
			for (MessageTriggerEnum type : values()) {
				if (type.getId().equals(id)) {
					return type;
				}
			}
			return null;
		}
	}

	public TriggerStatus() {

	}

	/**
	 * Builds a reference to the row for the given state by objectId alone.
	 */
	public TriggerStatus(MessageTriggerEnum messageTrigger) {
		String triggerStatusId = messageTrigger.getId();
		setObjectId(triggerStatusId);
	}

	/**
	 * Repoints an existing instance at another state's row by replacing its objectId.
	 */
	public void setTriggerStatus(MessageTriggerEnum messageTrigger) {
		String triggerStatusId = messageTrigger.getId();
		setObjectId(triggerStatusId);
	}

	public String getMessageTriggerString() {
		return getString("name");
	}

}
