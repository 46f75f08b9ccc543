package com.cyvaren.android.entities;

/**
 * Either part may be null. A null user means the contact is not a registered user.
 */
public class ContactWithCyvarenUser {

    ContactBase contact;
    CyvarenUser user;

    public ContactWithCyvarenUser(ContactBase contact, CyvarenUser user){
        this.contact = contact;
        this.user = user;
    }

    public ContactBase getContact() {
        return contact;
    }

    public void setContact(ContactBase contact) {
        this.contact = contact;
    }

    public CyvarenUser getUser() {
        return user;
    }

    public void setUser(CyvarenUser user) {
        this.user = user;
    }

    public boolean isCyvarenUser(){
        return user != null;
    }

    /**
     * With true, the contact name wins and the user's names are the fallback. With false, the
     * user's first and last names win, then the contact name, then the username.
     */
    public String getFullName(boolean toUseContactName){
        String fullName = null;
        if(toUseContactName){
            //if definitely get max availabe info from contact
            if(contact != null){
                //try to get contact name first
                fullName = contact.getName();
            } else {
                //if didn't succeed before try to use user name
                if(isCyvarenUser()){
                    String firstName = user.getFirstName();
                    if(firstName == null){
                        firstName = "";
                    }
                    String lastName = user.getLastName();
                    if(lastName == null){
                        lastName = "";
                    }
                    // Missing parts become empty strings, e.g. first "Ann" and last null give "Ann
                    // " with a trailing space.
                    fullName = firstName + " " + lastName;
                    // When both names are missing the result is " ", which trims to empty and
                    // falls through to the username.
                    if(fullName.trim().length() < 1){
                        //if neither firstName nor lastName exists - use his username as full name
                        fullName = user.getUsername();
                    }
                } else {
                    fullName = user.getUsername();
                }
            }
        } else {
            //if we don't want to use the name from the contact
            if (isCyvarenUser()) {
                String firstName = user.getFirstName();
                if (firstName == null) {
                    firstName = "";
                }
                String lastName = user.getLastName();
                if (lastName == null) {
                    lastName = "";
                }
                // Uses length, not trim, so a name of only spaces still counts as present here.
                if (firstName.length() < 1 && lastName.length() < 1) {
                    //if both are not available, use contact name
                    if(contact != null){
                        fullName = contact.getName();
                    } else {
                        //if contact name is not available use username
                        fullName = user.getUsername();
                    }
                } else if (firstName.length() < 1) {
                    fullName = user.getLastName();
                } else if (lastName.length() < 1) {
                    fullName = user.getFirstName();
                } else {
                    fullName = user.getFirstName() + " " + user.getLastName();
                }
            } else {
                fullName = contact.getName();
            }
        }
        return fullName;
    }
}
