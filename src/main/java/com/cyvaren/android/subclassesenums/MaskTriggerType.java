/*
 * Ties each mask trigger kind to the objectId of its MaskTriggerType row; the constructor builds a
 * reference from a constant and findById maps an id back.
 */
package com.cyvaren.android.subclassesenums;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("MaskTriggerType")
public class MaskTriggerType extends ParseObject {

	public enum MaskTriggerTypeEnum {
		timeOutInSec("ZXeUxzdxMQ"), specificDateTime("6TmiTbRjPq"), numberOfLikes("dNAdnpeWNW");

		private final String mId;

		MaskTriggerTypeEnum(String id) {
			mId = id;
		}

		public String getId() {
			return mId;
		}

		public static MaskTriggerTypeEnum findById(String id) {
			for (MaskTriggerTypeEnum type : values()) {
				if (type.getId().equals(id)) {
					return type;
				}
			}
			return null;
		}
	}

	public MaskTriggerType() {
	}

	/**
	 * Sets only the objectId and no fields; a null argument throws NullPointerException.
	 */
	public MaskTriggerType(MaskTriggerTypeEnum triggerType) {
		String triggerTypeId = triggerType.getId();
		setObjectId(triggerTypeId);
	}

	public String getTriggerTypeString() {
		return getString("name");
	}
}
