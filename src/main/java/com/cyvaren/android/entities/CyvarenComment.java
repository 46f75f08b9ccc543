/*
 * Parse subclass of the Comments class storing a message pointer, sender user and text; the
 * constructor only puts fields locally, so saving is left to the caller.
 */
package com.cyvaren.android.entities;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Comments")
public class CyvarenComment extends ParseObject {

    /**
     * Parse needs a no-argument constructor to build instances from query results.
     */
    public CyvarenComment() {
    }

    public CyvarenComment(CyvarenMessage message, CyvarenUser sender, String text){
        put("message", message);
        put("sender", sender);
        put("text", text);
    }

    public String getCommentText(){
        return this.getString("text");
    }

    public CyvarenUser getSender(){
        return (CyvarenUser) getParseUser("sender");
    }

    public String getSenderName(){
        // With no contact, the sender's first and last names are used, falling back to the
        // username when both are empty.
        return new ContactWithCyvarenUser(null, getSender()).getFullName(false);
    }

    public CyvarenMessage getMessage(){
        return (CyvarenMessage) getParseObject("message");
    }
}
