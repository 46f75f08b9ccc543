/*
 * Declares only public string constants used as lookup keys; changing a value changes the key, so
 * anything already written under the old string will no longer be found.
 */
package com.cyvaren.android.data;

public class ExtraDataFields {

    //General
    public static final String CLOSE_AFTER = "closeAfter";
    public static final String FROM_PROFILE_INFO = "fromProfileInfo";
    public static final String RETURNED_FROM_PHONE_VERIFICATION = "isReturnedFromPhoneVerification";
    public static final String FROM_SEND_MESSAGE_SCREEN = "isFromSendMessageScreen";

    //shared prefs
    public static final String SHARED_PREFS_TUTORIALS = "sharedPrefsTutorials";
    //tutorials
    public static final String TUTORIAL_INBOX = "tutorialInbox";
    /**
     * These two keys differ only in the trailing digit, so each must stay distinct from the other.
     */
    public static final String TUTORIAL_MASK_MENU1 = "tutorialMaskMenu1";
    public static final String TUTORIAL_MASK_MENU2 = "tutorialMaskMenu2";
}
