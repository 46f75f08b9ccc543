/*
 * Keeps the event name strings in one place so that every caller sends the same spelling.
 */
package com.cyvaren.android.constants;

public class AppsFlyerConstants {

	public static final String AppsFlyerEventRegistration = "user registered";
	public static final String AppsFlyerEventPhoneNumberConfirmed = "phone number confirmed";

	public static final String AppsFlyerEventInviteFriend = "invite friend";
	public static final String AppsFlyerEventSendTextMessage = "send text message";
	public static final String AppsFlyerEventSendPictureMessage = "send picture message";

	public static final String AppsFlyerEventTutorialAddMask = "tutorial add mask";
	public static final String AppsFlyerEventTutorialOpenFlowerMenu = "tutorial open flower menu";

	/**
	 * The sign-up step names use a capitalised underscore form, unlike the lowercase spaced names
	 * above, and are separate strings from the registration event.
	 */
	public static final String AppsFlyerEventSignUpYourPhone = "Sign_Up_Your_Phone";
	public static final String AppsFlyerEventSignUpYourCode = "Sign_Up_Your_Code";
	public static final String AppsFlyerEventSignUpYourProfile = "Sign_Up_Your_Profile";
	public static final String AppsFlyerEventSignUpYourAccount = "Sign_Up_Your_Account";

}
