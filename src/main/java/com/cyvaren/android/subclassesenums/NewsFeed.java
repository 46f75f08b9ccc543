/*
 * Declares news feed activity kinds keyed by small integers, with findById turning a stored
 * integer back into a constant.
 */
package com.cyvaren.android.subclassesenums;

import com.parse.ParseObject;

public class NewsFeed extends ParseObject {

	public enum ActivityTypeEnum {
		likesYourMessage(1), likesThisMessage(2), commentedOnYourMessage(3), commentedOnThisMessage(4);
		int mId;

		ActivityTypeEnum(int id) {
			mId = id;
		}

		public int getId() {
			return mId;
		}

		/**
		 * Compares ints with ==; an unknown id, such as 5, returns null.
		 */
		public static ActivityTypeEnum findById(int id) {
			for (ActivityTypeEnum type : values()) {
				if (type.getId() == id) {
					return type;
				}
			}
			return null;
		}
	}

	public NewsFeed() {
	}

	public NewsFeed(ActivityTypeEnum activityType) {
	}
}
