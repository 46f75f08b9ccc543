/*
 * Links one message to a sender and a receiver as a Parse "MessageUsers" row, optionally with
 * per-mask trigger states; the setters replace those references after creation.
 */
package com.cyvaren.android.entities;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.cyvaren.android.subclassesenums.TriggerStatus;

import java.sql.Date;

@ParseClassName("MessageUsers")
public class CyvarenMessageUser extends ParseObject {
	public CyvarenMessageUser() {
		super();
	}

	/**
	 * This constructor also writes date into createdAt. The second mask's status is stored only
	 * when the first is given, so a lone mask2 status is dropped.
	 */
	public CyvarenMessageUser(CyvarenMessage message, CyvarenUser senderUser,CyvarenUser user,TriggerStatus mask1TriggerStatus, TriggerStatus mask2TriggerStatus,Date date) {
		super();
		put("senderUserRef",senderUser);
		put("receiverUser",user);
		put("createdAt",date);
		put("message",message);
		if (mask1TriggerStatus!=null){
			put("mask1TriggerStatus",mask1TriggerStatus);
			if (mask2TriggerStatus!=null){
				put("mask2TriggerStatus",mask2TriggerStatus);
			}
		}
	}


	public CyvarenMessageUser(CyvarenMessage message, CyvarenUser senderUser,CyvarenUser user,TriggerStatus mask1TriggerStatus, TriggerStatus mask2TriggerStatus) {
		super();
		put("senderUserRef",senderUser);
		put("receiverUser",user);
		put("message",message);
		if (mask1TriggerStatus!=null){
			put("mask1TriggerStatus",mask1TriggerStatus);
			if (mask2TriggerStatus!=null){
				put("mask2TriggerStatus",mask2TriggerStatus);
			}
		}
	}
	
	public void setSenderUser(CyvarenUser user){
		put("senderUserRef",user);
	}
	
	public void setReceiverUser(CyvarenUser user){
		put("receiverUser",user);
	}
	
	public void setMessage(CyvarenMessage message){
		put("message",message);
	}
}
