/*
 * Parse subclass of InboxInfo whose setters write the sender, receiver, last-sent date and status
 * columns, which are stored only when the caller saves the object.
 */
package com.cyvaren.android.entities;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.Date;

@ParseClassName("InboxInfo")
public class CyvarenInboxInfo extends ParseObject {

    /**
     * Plain Java field, never put into the object, so it is not saved and is null on instances
     * loaded from queries.
     */
    ContactWithCyvarenUser contactWithSenderUser;

    public CyvarenInboxInfo() {
    }

    public void setContactWithUser(ContactWithCyvarenUser contactWithSenderUser) {
        this.contactWithSenderUser = contactWithSenderUser;
    }

    public ContactWithCyvarenUser getContactWithUser() {
        return contactWithSenderUser;
    }

    public void setSenderUser(CyvarenUser senderUserRef) {
        put("senderUser", senderUserRef);
    }

    public void setReceiverUser(CyvarenUser receiverUserRef) {
        put("receiverUser", receiverUserRef);
    }

    public void setLastMessageSentDate(Date date) {
        put("lastMessageSentDate", date);
    }

    public void setStatus(int status) {
        put("status", status);
    }
}
