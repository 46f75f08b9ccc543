/*
 * Central string keys for Parse class names, object fields and app credentials, so queries and
 * stored objects use the same spelling. Backend keys are case-sensitive. Several constants share a
 * value under different names, and some names differ from their stored string, so compare the
 * literal rather than the constant name when reading data directly.
 */
package com.cyvaren.android.constants;

public class ParseConstants {
	//Class keys
	public final static String ID = "objectId";
	public static final String CLASS_MESSAGE = "Message";
	public static final String CLASS_CYVAREN_TEAM_MESSAGES = "CyvarenTeamMessages";
	public static final String CLASS_MSG_WAITING_FOR_REVEAL = "MsgWaitingForReveal";
	/**
	 * The constant name says message, but the stored class name is MaskTriggerStatus.
	 */
	public static final String CLASS_MESSAGE_TRIGGER_STATUS = "MaskTriggerStatus";
	public static final String CLASS_PUSH_PREFS = "PushPrefs";
	public static final String CLASS_MESSAGE_USERS = "MessageUsers";
	public static final String CLASS_INBOX = "InboxInfo";
	public static final String CLASS_USER_STATUS = "UserStatus";
	public static final String CLASS_LIKES = "Likes";
	public static final String CLASS_COMMENTS = "Comments";
	public static final String CLASS_NEWS_FEED = "NewsFeed";
	public static final String CLASS_MASK_TRIGGER_TYPE = "MaskTriggerType";
	public static final String CLASS_FRIENDSHIP = "Friendship";
	public static final String CLASS_FRIENSHIP_STATUS = "FriendshipStatus";
	public static final String CLASS_VARIABLES = "VariablesAndroid";
	
	/**
	 * The application id and client key come as a regular pair and a _DEV pair, and an id must be
	 * used with the key from the same pair.
	 */
	public static final String CYVAREN_PARSE_APP_ID = "YOUR_PARSE_APP_ID";
	public static final String CYVAREN_PARSE_APP_ID_DEV = "YOUR_PARSE_APP_ID_DEV";
	

	public static final String CYVAREN_PARSE_CLIENT_ID = "YOUR_PARSE_CLIENT_KEY";
	public static final String CYVAREN_PARSE_CLIENT_ID_DEV = "YOUR_PARSE_CLIENT_KEY_DEV";	
	
	// Field keys
	public static final String FIELD_COUNT_NEW_MESSAGES = "countNewMessages";
	public static final String FIELD_COUNT_READY_MESSAGES = "countReadyMessages";


	// IDs
	public final static String NAME = "name";
	public final static String FIRST_NAME = "firstName";
	public final static String LAST_NAME = "lastName";
	public final static String USER_NAME_LOWER = "userNameLower";
	public final static String BIRTH_DATE = "birthDate";
	public final static String USER_NAME = "username";
	public final static String EMAIL = "email";
	/**
	 * Parse maintains createdAt and updatedAt itself; SentMessagesAdapter sorts on createdAt,
	 * descending.
	 */
	public final static String FIELD_CREATED_AT = "createdAt";
	public final static String FIELD_UPDATED = "updatedAt";
	public final static String FIELD_FORMATED_COLOR = "formatedMaskColor";
	public static final String FIELD_ORIENTATION_TYPE = "orientationType";
	/**
	 * phoneNumberSearch and phoneNumber are separate keys, so each must be written on its own.
	 */
	public final static String PHONE_NUMBER_FOR_SEARCH = "phoneNumberSearch";
	public final static String PHONE_NUMBER = "phoneNumber";
	public final static String PHONE_NUMBER_PREFIX = "phoneNumberPrefix";	
	/**
	 * PHONE_VERIFICATION and PHONE_NUMBER_VERIFICATION both name phoneNumberVerificationCode.
	 */
	public final static String PHONE_VERIFICATION = "phoneNumberVerificationCode";
	public final static String PHONE_NUMBER_VERIFICATION = "phoneNumberVerificationCode";
	public final static String BLOCKED = "blocked";
	public final static String PROFILE_PIC = "profilePic";
	/**
	 * The server query in SentMessagesAdapter matches the Lower variant as a substring, while its
	 * local filter() reads receiversNames and lowercases it itself.
	 */
	public static final String FIELD_RECEIVERS_NAMES = "receiversNames";
	public static final String FIELD_RECEIVERS_NAMES_LOWER = "receiversNamesLower";
	
	//My audience fields
	public static final String FIELD_POST_TO_FOLLOWERS = "postToFollowers";
	
	// Last message related fields
	public static final String FIELD_MESSAGE_OPENED_DATE = "messageOpenedDate";
	/**
	 * Many fields come in a plain form and a Ref form, such as user and userRef or sender and
	 * senderRef. These are different keys, and code must use the one the stored objects actually
	 * carry.
	 */
	public static final String FIELD_USER = "user";
	public static final String FIELD_USER_REF = "userRef";
	public static final String FIELD_USER_RELATED = "userRelatedRef";
	public static final String FIELD_USER_RELATING = "userRelatingRef";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_TYPE_REF = "typeRef";
	
	public final static String FIELD_BEFORE_SAVE_STATUS_REF = "beforeSaveStatusRef";
	
	// User status Fields
	public static final String FIELD_LAST_MESSAGE = "lastMessageSentDate";
	public static final String FIELD_USER_SENDER = "senderUser";
	/**
	 * senderUserRef is the key that the sent-messages query compares with the current ParseUser;
	 * it is distinct from senderRef below.
	 */
	public static final String FIELD_USER_SENDER_REF = "senderUserRef";
	
	//Unmasking user status fields
	public static final String FIELD_BLOCKING_USER_OBJECT_ID = "blockingUserObjectId";
	/**
	 * Unlike its neighbours, this key starts with a capital U, as do Mask1Trigger and Mask2Trigger
	 * below.
	 */
	public static final String FIELD_UNFRIENDING_USER_OBJECT_ID = "UnfriendingUserObjectId";

	// Comments
	public static final String FIELD_COMMENT_TEXT = "commentText";

	// Friendship
	public static final String FIELD_STATUS_REF = "statusRef";
	public static final String FIELD_STATUS = "status";
	
	// Message fields
	public static final String FIELD_MESSAGE_ID = "messageID";
	public static final String FIELD_MASK_TRIGGER = "maskTrigger";
	public static final String FIELD_MASK_REVEALING_TIMESTAMP= "maskRevealingTimestamp";
	public static final String FIELD_MASK1_TRIGGER = "Mask1Trigger";
	public static final String FIELD_MASK2_TRIGGER = "Mask2Trigger";
	public static final String FIELD_SENDER = "sender";
	public static final String FIELD_SENDER_REF = "senderRef";
	public static final String FIELD_RECEIVER_USER = "receiverUser";
	public static final String FIELD_RECEIVER_REF = "receiverRef";
	public static final String FIELD_MESSAGE = "message";
	public static final String FIELD_ORIGINAL_PHOTO = "originalPhoto";
	public static final String FIELD_THUMBNAIL_PHOTO = "thumbnailOriginalPhoto";
	public static final String FIELD_MASK1_PHOTO = "mask1Photo";
	public static final String FIELD_MASK2_PHOTO = "mask2Photo";
	public static final String FIELD_TRIGGER_TYPE = "triggerType";
	public static final String FIELD_TRIGGER_STATUS = "triggerStatus";
	public static final String FIELD_MASK1_TRIGGER_STATUS = "mask1TriggerStatus";
	public static final String FIELD_MASK2_TRIGGER_STATUS = "mask2TriggerStatus";
	public static final String FIELD_MESSAGE_REF = "messageRef";
	public static final String FIELD_MESSAGE_USER = "messageUser";
	public static final String FIELD_MESSAGE_USER_REF = "messageUserRef";
	public static final String FIELD_TIME_OUT_SECONDS = "timeOutInSeconds";
	public static final String FIELD_PEEK_TIME = "peekviewTimeOut";
	public static final String FIELD_IS_PEEK = "isPeekview";
	public static final String FIELD_RECEIVER_LIKE_MESSAGE = "receiverLikeMessage";
	public static final String FIELD_IS_DELETED = "isDeleted";
	/**
	 * The sent-messages query excludes only rows where this field equals true, so rows without the
	 * field still appear.
	 */
	public static final String FIELD_IS_DELETED_BY_SENDER = "isDeletedBySender";
	public static final String FIELD_SHOULD_NOT_SEND_PUSH = "shouldNotSendPush";

	// Likes fields
	public static final String FIELD_LIKES_COUNT = "likesCount";
	public static final String FIELD_TARGET_NUM_OF_LIKES = "targetNumOfLikes";
	public static final String FIELD_NUMBER_OF_LIKES = "numberOfLikes";
	
	//Variables fields
	public static final String FIELD_VALUE = "value";
	public static final String FIELD_VARIABLES_TYPE = "variablesType";
	public static final String FIELD_VALUE_STR = "strValue";
	
	//Cyvaren team
	public static final String FIELD_CYVAREN_TEAM_USER_REF = "cyvarenTeamUserRef";
	public static final String FIELD_NEW_MESSAGES_COUNT = "countNewMessages";
	public static final String FIELD_READY_MESSAGES_COUNT = "countReadyMessages";
	
	//Push notifications preferences fields
	public static final String FIELD_AUTO_APPROVE_FRIENDS = "autoApproveFriends";
	public static final String FIELD_GET_LIKES = "getLikes";
	public static final String FIELD_GET_COMMENTS = "getComments";
	/**
	 * The stored key is getFriendReqs, not getFriends.
	 */
	public static final String FIELD_GET_FRIENDS = "getFriendReqs";
	public static final String FIELD_GET_MESSAGES = "getMessages";
	public static final String FIELD_GET_SOUND = "getSound";
	
	//News feed fields
	public static final String FIELD_NEWS_FEED_SEEN_DATE = "newsFeedSeenDate"; 

}
