/*
 * Builds a Parse "MaskTrigger" row from a mask's settings: a positive peekView turns on peek view
 * with that timeout, and value is stored under the field matching the trigger type.
 */
package com.cyvaren.android.entities;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.cyvaren.android.subclassesenums.MaskTriggerType;

@ParseClassName("MaskTrigger")
public class CyvarenTrigger extends ParseObject {
	public CyvarenTrigger() {
		super();
	}

	public CyvarenTrigger(int value, MaskTriggerType.MaskTriggerTypeEnum triggerType, String color, int peekView) {
		super();
		if (peekView>0){
			put("isPeekview",true);
			put("peekviewTimeOut",peekView);
		}

		// A null type stores no count, but triggerType is still written.
		if (triggerType!=null){
			if (triggerType.equals(MaskTriggerType.MaskTriggerTypeEnum.timeOutInSec))
				put("timeOutInSeconds",value);
			else if (triggerType.equals(MaskTriggerType.MaskTriggerTypeEnum.numberOfLikes))
				put("numberOfLikes",value);
		}
		put("triggerType",new MaskTriggerType(triggerType));
		put("formatedMaskColor",color);
	}
}
