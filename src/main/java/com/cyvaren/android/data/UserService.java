/*
 * Static helpers that read and write the app's backend data through the Parse SDK: sign-in and
 * sign-up, friendships, messages and their reveal triggers, inbox counters, comments, the news
 * feed and push preferences. Nearly every method builds a ParseQuery or ParseObject, runs it in
 * the background and hands the result to a listener from Interfaces, so callers get their answer
 * later on a callback rather than as a return value. Several methods chain others, such as
 * signInUser through getUserByUserName into signInUserWithUserName, or createFriendship2 into
 * getOtherUserPushPrefs and then saveFriendshipNewsFeedWithReceiver. Most queries are scoped to
 * the Parse current user, so a user should be logged in first. Only getFriendsCount and
 * getMaskTriggerStatusObjectWithoutData block the calling thread instead of using callbacks.
 */
package com.cyvaren.android.data;

import android.content.Context;
import android.util.Log;

import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;
import com.cyvaren.android.Interfaces;
import com.cyvaren.android.CyvarenApp;
import com.cyvaren.android.R;
import com.cyvaren.android.activities.MainActivity;
import com.cyvaren.android.entities.CyvarenComment;
import com.cyvaren.android.entities.CyvarenFriendship;
import com.cyvaren.android.entities.CyvarenMessage;
import com.cyvaren.android.entities.CyvarenMessageUser;
import com.cyvaren.android.entities.CyvarenTrigger;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.subclassesenums.FriendshipStatus;
import com.cyvaren.android.subclassesenums.MaskTriggerType;
import com.cyvaren.android.subclassesenums.TriggerStatus;
import com.cyvaren.android.utils.L;
import com.cyvaren.android.utils.CyvarenPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UserService {

    /**
     * Fetches every row of the named Parse class with no constraints, so the query's default
     * result limit applies, and passes the list and any error straight to the listener.
     */
    public static void findObjectsAvailable(String parseClassName, final Interfaces.IobjectsReceived listener) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(parseClassName);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                listener.onObjectsReceived(objects, e);
            }
        });
    }

    public static void signInUser(final Context c,
                                  String userNameOrEmail,
                                  final String password,
                                  final Interfaces.IuserReceived listener) {

        String emailPattern = "[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+";
        if (userNameOrEmail.matches(emailPattern)) {
            // Resolves the email to a user row first, because logInInBackground signs in by
            // username only.
            ParseQuery<CyvarenUser> query = ParseQuery.getQuery(CyvarenUser.class);
            query.whereEqualTo("email", userNameOrEmail);
            query.getFirstInBackground(new GetCallback<CyvarenUser>() {
                public void done(CyvarenUser user, ParseException e) {
                    if (e == null) {

                        // The password is checked only here; the email lookup above succeeds for
                        // any registered address.
                        signInUserWithUserName(c, user.getUsername(), password, listener);

                    } else {
                        // A lookup failure, including no user with that email, reaches the caller
                        // as a null user with the lookup's exception, so login itself is never
                        // tried.
                        listener.onUserReceived(null, e);
                    }
                }
            });
        } else {
            // Usernames keep the case they were signed up with and the sign-in screens lower what
            // is typed, so the stored username is found by its lowered form first.
            getUserByUserName(userNameOrEmail.toLowerCase(Locale.getDefault()), new Interfaces.IuserReceived() {
                @Override
                public void onUserReceived(CyvarenUser user, ParseException e) {
                    if (e == null) {
                        // Signs in with the username as stored on the row, not as typed, so the
                        // case the account was created with is kept.
                        signInUserWithUserName(c, user.getUsername(), password, listener);
                    } else {
                        listener.onUserReceived(null, e);
                    }
                }
            });
        }
    }

    /**
     * Variant taking username and email separately: the email lookup runs only when the username
     * is null and an email is given; in every other case the username, even null, goes straight to
     * signInUserWithUserName.
     */
    public static void signInUser(final Context c,
                                  String userName,
                                  String eMail,
                                  final String password,
                                  final Interfaces.IuserReceived listener) {

        if ((userName == null) && (eMail != null)) {
            ParseQuery<CyvarenUser> query = ParseQuery.getQuery(CyvarenUser.class);
            query.whereEqualTo("email", eMail);
            query.getFirstInBackground(new GetCallback<CyvarenUser>() {
                public void done(CyvarenUser user, ParseException e) {
                    if (e == null) {

                        signInUserWithUserName(c, user.getUsername(), password, listener);

                    } else {
                        listener.onUserReceived(null, e);
                    }
                }
            });
        } else {
            signInUserWithUserName(c, userName, password, listener);
        }
    }


    /**
     * Final step of every sign-in path; on success the listener gets the user cast to CyvarenUser.
     */
    public static void signInUserWithUserName(final Context c,
                                              final String userName,
                                              final String password,
                                              final Interfaces.IuserReceived listener) {

        CyvarenUser.logInInBackground(userName, password, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (e == null) {
                    // The listener runs before the credentials are stored, so code in the callback
                    // that reads CyvarenPrefs may still see the previous username and password.
                    listener.onUserReceived((CyvarenUser) user, null);
                    // Stores the username and password that succeeded, which logout later partly
                    // clears.
                    CyvarenPrefs.setUsername(c, userName);
                    CyvarenPrefs.setPassword(c, password);
                } else {
                    // On failure nothing is stored and the listener gets a null user with the
                    // exception; its message and code are also written to the debug log.
                    listener.onUserReceived(null, e);
                    Log.d("onUserReceived", e.getMessage());
                    Log.d("onUserReceived", e.getCode() + "");

                }
            }
        });
    }

    /**
     * Signs up the given user, which must already carry its username, password and other fields;
     * the listener gets a fixed success string as the first argument, or null plus the error
     * message as the second.
     */
    public static void registerUser(CyvarenUser user, final Interfaces.IstringReceived listener) {

        user.signUpInBackground(new SignUpCallback() {
            public void done(ParseException e) {
                if (e == null) {
                    listener.onStringReceived("Succces", null);
                } else {
                    listener.onStringReceived(null, e.getMessage());
                }
            }
        });
    }

    /**
     * Matches on the userNameLower column against the string exactly as given, so callers must
     * lower it themselves, as signInUser does; a miss arrives as a null user with the SDK's
     * exception.
     */
    public static void getUserByUserName(String username, final Interfaces.IuserReceived onUserReceived) {
        ParseQuery<CyvarenUser> query = ParseQuery.getQuery(CyvarenUser.class);
        query.whereEqualTo("userNameLower", username);
        query.getFirstInBackground(new GetCallback<CyvarenUser>() {
            public void done(CyvarenUser user, ParseException e) {
                onUserReceived.onUserReceived(user, e);
            }
        });
    }

    /**
     * Looks up one user by objectId; the listener always gets either a user with null error or
     * null with the error, never both.
     */
    public static void getUserById(String userId, final Interfaces.IuserReceived onUserReceived) {
        ParseQuery<CyvarenUser> query = ParseQuery.getQuery(CyvarenUser.class);
        query.whereEqualTo("objectId", userId);
        query.getFirstInBackground(new GetCallback<CyvarenUser>() {
            public void done(CyvarenUser user, ParseException e) {
                if (e == null) {
                    onUserReceived.onUserReceived(user, null);
                } else {
                    onUserReceived.onUserReceived(null, e);
                }
            }
        });
    }

    /**
     * Returns users whose given field equals any of the values; an empty array gives a query that
     * can match nothing.
     */
    public static void getUsersByFieldMatch(
            String fieldName,
            String[] arrayValues,
            final Interfaces.IusersReceived onUsersReceived
    ) {
        ParseQuery<CyvarenUser> query = ParseQuery.getQuery(CyvarenUser.class);
        query.whereContainedIn(fieldName, Arrays.asList(arrayValues));
        query.findInBackground(new FindCallback<CyvarenUser>() {
            @Override
            public void done(List<CyvarenUser> users, ParseException error) {
                onUsersReceived.onUsersReceived(users, error);
            }
        });
    }

    /**
     * Combines two "field in values" queries with OR, so a user matching either list is returned
     * once.
     */
    public static void getUsersByFieldsMatch(
            String fieldName,
            String[] arrayValues,
            String fieldName2,
            String[] arrayValues2,
            final Interfaces.IusersReceived onUsersReceived
    ) {
        ParseQuery<CyvarenUser> query = ParseQuery.getQuery(CyvarenUser.class);
        query.whereContainedIn(fieldName, Arrays.asList(arrayValues));
        ParseQuery<CyvarenUser> query2 = ParseQuery.getQuery(CyvarenUser.class);
        query2.whereContainedIn(fieldName2, Arrays.asList(arrayValues2));
        List<ParseQuery<CyvarenUser>> queries = new ArrayList<>();
        queries.add(query);
        queries.add(query2);
        ParseQuery<CyvarenUser> mainQuery = ParseQuery.or(queries);
        // These two constraints are added to the OR as a whole, so users with an empty phoneNumber
        // or phoneNumberSearch are left out whichever branch they matched.
        mainQuery.whereNotEqualTo("phoneNumber", "");
        mainQuery.whereNotEqualTo("phoneNumberSearch", "");
        mainQuery.findInBackground(new FindCallback<CyvarenUser>() {
            @Override
            public void done(List<CyvarenUser> users, ParseException error) {
                onUsersReceived.onUsersReceived(users, error);
            }
        });
    }

    /**
     * Runs a single "field in values" query on fieldName and arrayValues, logging how many users
     * came back when the list is not null.
     */
    public static void getUsersByFieldsMatch2(
            String fieldName,
            String[] arrayValues,
            String fieldName2,
            String[] arrayValues2,
            final Interfaces.IusersReceived onUsersReceived
    ) {
        ParseQuery<CyvarenUser> query = ParseQuery.getQuery(CyvarenUser.class);
        query.whereContainedIn(fieldName, Arrays.asList(arrayValues));
        query.findInBackground(new FindCallback<CyvarenUser>() {
            @Override
            public void done(List<CyvarenUser> users, ParseException error) {
                if (users != null) {
                    L.d("cyvaren users = " + users.size());
                }
                onUsersReceived.onUsersReceived(users, error);
            }
        });
    }

    /**
     * Ends the Parse session, clears only the stored password (the username stays in CyvarenPrefs)
     * and stops push delivery for this user.
     */
    public static void logout(Context c) {
        CyvarenUser.logOut();
        CyvarenPrefs.setPassword(c, null);
        CyvarenApp.unregisterUserFromPush();
    }

    public static void resetPassword(
            final Context context,
            String userNameOrEmail,
            final Interfaces.IresultReceived listener
    ) {

        // Any input containing "@" is treated as an email and sent to Parse's reset request
        // directly; this test is looser than the email pattern used by signInUser.
        if (userNameOrEmail.contains("@")) {
            ParseUser.requestPasswordResetInBackground(userNameOrEmail,
                    new RequestPasswordResetCallback() {
                        public void done(ParseException e) {
                            if (e == null) {
                                listener.onResultReceived(true, null);
                            } else {
                                listener.onResultReceived(false, e.getMessage());
                            }
                        }
                    });
        } else {
            // For a username, finds the user row by its lowered name to learn the email, then
            // calls this method again with that email so the branch above sends the request.
            ParseQuery<ParseUser> query = new ParseQuery<>("_User");
            query.whereEqualTo("userNameLower", userNameOrEmail.toLowerCase(Locale.getDefault()));
            query.getFirstInBackground(new GetCallback<ParseUser>() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    if (e == null) {
                        String email = user.getEmail();
                        // If the stored email is null this recursive call would fail on contains,
                        // so the reset path depends on every user having an email.
                        resetPassword(context, email, listener);
                    } else {
                        e.printStackTrace();
                        // Passes the error to the app's connectivity check with no retry callback.
                        CyvarenApp.isConnectedToInternet(
                                context, e, false, false, null);
                        // A missing user becomes a localized prompt to enter a registered username
                        // or email; every other error passes its raw message.
                        if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                            listener.onResultReceived(false, context.getString(R.string.enter_registered_username_or_email));
                        } else {
                            listener.onResultReceived(false, e.getMessage());
                        }
                    }
                }
            });

        }
    }

    /**
     * Entry point for sending a friend request; a null user is reported at once as failure with a
     * fixed message and nothing is saved.
     */
    public static void addFriend(CyvarenUser friend, final Interfaces.IresultReceived listener) {

        if (friend != null) {
            createFriendship2(friend, listener);

        } else {
            listener.onResultReceived(false, "User is null");
        }
    }

    /**
     * Always creates a new Friendship row for the current user and the friend in
     * WaitingForApproval status, without checking for an existing row the way createFriendship
     * does.
     */
    private static void createFriendship2(final CyvarenUser friend, final Interfaces.IresultReceived listener) {
        final CyvarenFriendship friendship = new CyvarenFriendship(
                (CyvarenUser) CyvarenUser.getCurrentUser()
                , friend,
                new FriendshipStatus(FriendshipStatus.FriendshipStatusType.WaitingForApproval)
        );
        friendship.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // The caller is told of success as soon as the row is saved; the
                    // push-preference check below runs afterwards and does not affect that result.
                    listener.onResultReceived(true, null);
                    L.d("friendship object id = " + friendship.getObjectId());

                    // Reads the friend's PushPrefs; that lookup calls back only when the row is
                    // found, so a friend with no PushPrefs row gets no news feed entry.
                    getOtherUserPushPrefs(friend, new Interfaces.IobjectReceived() {
                        @Override
                        public void onObjectReceived(ParseObject object, ParseException exception) {
                            boolean autoAcceptFriendship = object.getBoolean("autoApproveFriends");
                            if (autoAcceptFriendship) {
                                // When the friend auto-approves, writes a news feed row of type 9
                                // whose receiver is the current user and whose sender is the
                                // friend.
                                saveFriendshipNewsFeedWithReceiver(CyvarenUser.getCurrentUser(),
                                        friend, 9);
                            }
                        }
                    });
                } else {
                    e.printStackTrace();
                    listener.onResultReceived(false, e.getMessage());
                }

            }
        });

    }

    /**
     * Marks rather than deletes: every friendship where the user is on either side is set to
     * unfriended.
     */
    public static void deleteFriendshipsByUser(
            final ParseUser current_user,
            final Interfaces.IfriendshipsReceived listener) {


        ParseQuery<CyvarenFriendship> query1 = ParseQuery.getQuery(CyvarenFriendship.class);
        query1.whereEqualTo("userRelatedRef", current_user);

        ParseQuery<CyvarenFriendship> query2 = ParseQuery.getQuery(CyvarenFriendship.class);
        query2.whereEqualTo("userRelatingRef", current_user);

        List<ParseQuery<CyvarenFriendship>> queryList = new ArrayList<>();
        queryList.add(query1);
        queryList.add(query2);

        ParseQuery<CyvarenFriendship> finalQuery = ParseQuery.or(queryList);

        finalQuery.findInBackground(new FindCallback<CyvarenFriendship>() {
            @Override
            public void done(final List<CyvarenFriendship> friendships, final ParseException e) {
                FriendshipStatus friendshipStatus = new FriendshipStatus(FriendshipStatus.FriendshipStatusType.unfriended);

                if (friendships != null) {
                    for (int i = 0; i < friendships.size(); i++) {
                        friendships.get(i).setFriendshipStatus(friendshipStatus);
                        // Each save is started without waiting or a callback, so the listener
                        // below is called before the saves finish and their failures are not
                        // reported.
                        friendships.get(i).saveInBackground();
                    }
                }

                // On a query error the list is null, the loop is skipped and the listener still
                // gets the null list with the exception.
                listener.onFriendshipsReceived(friendships, e);
            }
        });
    }


    /**
     * Finds the newest Friendship row between the two users in either direction and moves it to
     * the given status; results are only logged, there is no listener.
     */
    public static void updateFriendshipStatus(
            CyvarenUser current_user,
            CyvarenUser friend_user,
            final FriendshipStatus.FriendshipStatusType friendshipStatusType) {

        ParseQuery<CyvarenFriendship> friendshipQuery1 = getFriendshipQuery(
                current_user,
                friend_user);
        friendshipQuery1.orderByDescending("createdAt");
        friendshipQuery1.getFirstInBackground(new GetCallback<CyvarenFriendship>() {
            @Override
            public void done(final CyvarenFriendship friendship, final ParseException e) {

                if (e != null) {
                    L.e("updateFriendshipStatus() - error -friendship does not exist.");
                } else {
                    L.e("updateFriendshipStatus() - friendship found and will be updated to status : " + friendshipStatusType.toString() + " - " + friendship.getObjectId());


                    // Captures a pointer to the row's current status before setFriendshipStatus
                    // replaces statusRef; moving this after the next step would capture the new
                    // status instead.
                    FriendshipStatus beforeSaveFriendship = (FriendshipStatus) ParseObject.createWithoutData("FriendshipStatus", friendship.getParseObject(
                            "statusRef").getObjectId());

                    friendship.setFriendshipStatus(new FriendshipStatus(
                            friendshipStatusType));

                    // Blocking records the previous status and which user blocked; unfriending
                    // records the unfriending user; other statuses set only the new status.
                    if (friendshipStatusType == FriendshipStatus.FriendshipStatusType.Blocked) {
                        friendship.setBeforeSaveStatus(beforeSaveFriendship);
                        friendship.setBlockingUser();
                    } else if (friendshipStatusType == FriendshipStatus.FriendshipStatusType.unfriended) {
                        friendship.setUnfriendingUser();
                    }

                    // Reads back the status just set; when its objectId equals the Blocked id, the
                    // before-save status is set again to a new Blocked status object, replacing
                    // the one stored above.
                    FriendshipStatus friendshipStatus = (FriendshipStatus) friendship.getParseObject("statusRef");

                    if (friendshipStatus.getObjectId().equals(FriendshipStatus.FriendshipStatusType.Blocked.getId())) {
                        FriendshipStatus beforeSaveFriendship2 = new FriendshipStatus(FriendshipStatus.FriendshipStatusType.Blocked);
                        friendship.setBeforeSaveStatus(beforeSaveFriendship2);
                    }

                    friendship.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e != null) {
                                L.e("updateFriendshipStatus error:" + e.getMessage());

                            } else {
                                L.e("updateFriendshipStatus success");
                                // After a successful save the main screen's new-friends count is
                                // refreshed.
                                MainActivity.setNewFriendsCount();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Re-sends a friend request: an existing row in either direction is reused and reset to
     * WaitingForApproval, otherwise a new row is created.
     */
    protected static void createFriendship(
            final CyvarenUser current_user,
            final CyvarenUser friend_user,
            final Interfaces.IresultReceived listener) {

        ParseQuery<CyvarenFriendship> friendshipQuery1 = getFriendshipQuery(
                current_user,
                friend_user);
        friendshipQuery1.getFirstInBackground(new GetCallback<CyvarenFriendship>() {
            @Override
            public void done(final CyvarenFriendship friendship, final ParseException e) {

                // Checks the row rather than the exception, because getFirstInBackground reports
                // "no match" as an exception and that case must fall through to creating a row.
                if (friendship != null) {

                    friendship.setFriendshipStatus(new FriendshipStatus(
                            FriendshipStatus.FriendshipStatusType.WaitingForApproval));

                    friendship.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e != null) {
                                L.e("updateFriendshipStatus error:" + e.getMessage());
                                listener.onResultReceived(false, e.getMessage());
                            } else {
                                L.e("updateFriendshipStatus success");
                                listener.onResultReceived(true, null);
                            }
                        }
                    });
                } else {
                    // the server could not be reached
                    if (e != null && e.getMessage().contains("host")) {
                        listener.onResultReceived(false, e.getMessage());
                        return;
                    }

                    // no friendship found, create a new one
                    final CyvarenFriendship friendship1 = new CyvarenFriendship(
                            current_user,
                            friend_user,
                            new FriendshipStatus(FriendshipStatus.FriendshipStatusType.WaitingForApproval)
                    );

                    friendship1.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                listener.onResultReceived(true, null);
                            } else {
                                listener.onResultReceived(false, e.getMessage());
                                L.e("createFriendship() error:" + e.getMessage());
                            }

                        }
                    });
                }
            }
        });
    }

    /**
     * Builds an OR of both directions so the pair is found whichever user started it: for users A
     * and B it matches rows (related A, relating B) and (related B, relating A).
     */
    private static ParseQuery<CyvarenFriendship> getFriendshipQuery(CyvarenUser current_user, CyvarenUser friend_user) {
        ParseQuery<CyvarenFriendship> query1 = ParseQuery.getQuery(CyvarenFriendship.class);
        query1.whereEqualTo("userRelatedRef", current_user);
        query1.whereEqualTo("userRelatingRef", friend_user);

        ParseQuery<CyvarenFriendship> query2 = ParseQuery.getQuery(CyvarenFriendship.class);
        query2.whereEqualTo("userRelatedRef", friend_user);
        query2.whereEqualTo("userRelatingRef", current_user);

        List<ParseQuery<CyvarenFriendship>> queryList = new ArrayList<>();
        queryList.add(query1);
        queryList.add(query2);

        return ParseQuery.or(queryList);
    }


    /**
     * Returns up to 1000 of the user's friendships from either side, excluding unfriended and
     * Rejected rows, with both user pointers included so the caller can show names without more
     * queries.
     */
    public static void getFriendshipsByUser(final ParseUser current_user, final Interfaces.IfriendshipsReceived listener) {

        FriendshipStatus unfriended_fs = new FriendshipStatus(FriendshipStatus.FriendshipStatusType.unfriended);

        ParseQuery<CyvarenFriendship> query1 = ParseQuery.getQuery(CyvarenFriendship.class);
        query1.whereEqualTo("userRelatedRef", current_user);
        query1.whereNotEqualTo("statusRef", unfriended_fs);

        ParseQuery<CyvarenFriendship> query2 = ParseQuery.getQuery(CyvarenFriendship.class);
        query2.whereEqualTo("userRelatingRef", current_user);
        query2.whereNotEqualTo("statusRef", unfriended_fs);

        List<ParseQuery<CyvarenFriendship>> queryList = new ArrayList<>();
        queryList.add(query1);
        queryList.add(query2);

        ParseQuery<CyvarenFriendship> finalQuery = ParseQuery.or(queryList);

        FriendshipStatus notFriendsFS = new FriendshipStatus(FriendshipStatus.FriendshipStatusType.Rejected);
        // Raises the query's result cap to 1000 rows.
        finalQuery.setLimit(1000);

        finalQuery.whereNotEqualTo("statusRef", notFriendsFS);
        finalQuery.addAscendingOrder("firstName");
        finalQuery.addAscendingOrder("lastName");
        finalQuery.include("userRelatedRef");
        finalQuery.include("userRelatingRef");

        finalQuery.findInBackground(new FindCallback<CyvarenFriendship>() {
            @Override
            public void done(final List<CyvarenFriendship> friendships, final ParseException e) {

                listener.onFriendshipsReceived(friendships, e);


            }
        });
    }

    /**
     * Counts only rows where the user is in userRelatedRef and the status is WaitingForApproval;
     * rows with the user on the relating side are not counted.
     */
    public static void getFriendshipCountByUser(ParseUser current_user, final Interfaces.IcountReceived listener) {

        ParseQuery<CyvarenFriendship> query = ParseQuery.getQuery(CyvarenFriendship.class);
        query.whereEqualTo("userRelatedRef", current_user);

        FriendshipStatus FriendShipStatusObj = new FriendshipStatus(FriendshipStatus.FriendshipStatusType.WaitingForApproval);

        query.whereEqualTo("statusRef", FriendShipStatusObj);

        query.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                listener.onCountReceived(count, e);
            }
        });

    }


    /**
     * Lists the current user's InboxInfo rows, one per sender, newest activity first, with the
     * sender user included.
     */
    public static void getInboxInfo(final Interfaces.IobjectsReceived listener) {
        L.d("getInboxInfo entered");
        ParseQuery<ParseObject> query = ParseQuery.getQuery("InboxInfo");
        query.whereEqualTo("receiverUser", CyvarenUser.getCurrentUser());
        query.include("senderUser");

        query.orderByDescending("lastMessageSentDate");

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                listener.onObjectsReceived(objects, e);
            }
        });
    }

    /**
     * Pages through messages from one sender to the current user, 21 per page with page counted
     * from 0: page 2 skips 42 rows and returns rows 43 to 63, newest first.
     */
    public static void getMessagesBySender(final int page, CyvarenUser senderUser, String messagesType, final Interfaces.IobjectsReceived listener) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("MessageUsers");
        query.setLimit(21);
        int skip = page * 21;
        query.setSkip(skip);
        L.d("skip = " + skip);
        L.d("query skip = " + query.getSkip());
        query.whereEqualTo("receiverUser", CyvarenUser.getCurrentUser());
        query.whereEqualTo("senderUserRef", senderUser);
        // A not-equal test also matches rows where isDeleted was never set, so only rows
        // explicitly marked deleted are dropped.
        query.whereNotEqualTo("isDeleted", true);
        query.include("message");
        // Includes each mask trigger and its type so the caller can read trigger details without
        // fetching them.
        query.include("message.Mask1Trigger");
        query.include("message.Mask2Trigger");
        query.include("message.Mask1Trigger.triggerType");
        query.include("message.Mask2Trigger.triggerType");
        query.include("mask1TriggerStatus");
        query.include("mask2TriggerStatus");

        // Passing "new" keeps only messages never opened; any other value, or null, returns opened
        // and unopened alike.
        if ((messagesType != null) && messagesType.equals("new")) {
            query.whereDoesNotExist("messageOpenedDate");
        }

        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                listener.onObjectsReceived(objects, e);
            }
        });

    }

    /**
     * Pages through MsgWaitingForReveal rows from one sender to the current user that are ready to
     * reveal, 21 per page like getMessagesBySender.
     */
    public static void getMessagesReadyBySender(
            CyvarenUser senderUser,
            long time,
            int page,
            final Interfaces.IobjectsReceived listener) {

        ParseQuery<ParseObject> queryQ1 = ParseQuery.getQuery("MsgWaitingForReveal");
        queryQ1.whereExists("maskRevealingTimestamp");
        // time is in milliseconds and the stored timestamp in whole seconds, so it is divided by
        // 1000 first: 90500 ms compares as 90.
        queryQ1.whereLessThan("maskRevealingTimestamp", time / 1000L);

        ParseQuery<ParseObject> queryQ2 = ParseQuery.getQuery("MsgWaitingForReveal");
        // Rows with a like target match regardless of how many likes the message has so far.
        queryQ2.whereExists("targetNumOfLikes");

        List<ParseQuery<ParseObject>> queries = new ArrayList<>();
        queries.add(queryQ1);
        queries.add(queryQ2);

        ParseQuery<ParseObject> query = ParseQuery.or(queries);

        query.setLimit(21);
        query.setSkip(page * 21);
        query.whereEqualTo("receiverUser", CyvarenUser.getCurrentUser());
        query.whereEqualTo("senderUser", senderUser);
        query.include("messageUser");
        query.include("maskTrigger");
        query.include("messageUser.message");
        query.include("messageUser.mask1TriggerStatus");
        query.include("messageUser.mask2TriggerStatus");
        query.include("messageUser.message.Mask1Trigger");
        query.include("messageUser.message.Mask2Trigger");

        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                listener.onObjectsReceived(objects, e);
            }
        });

    }

    /**
     * Loads one MessageUsers row either by its own objectId or, when isMessageUserObjectId is
     * false, by the Message id, in which case only the current user's copy addressed to them is
     * matched.
     */
    public static void getMessageById(
            final String objId,
            final boolean isMessageUserObjectId,
            final Interfaces.IobjectReceived listener
    ) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("MessageUsers");
        query.include("message");
        query.include("message.Mask1Trigger");
        query.include("message.Mask2Trigger");
        query.include("message.senderUserRef");
        query.include("senderUserRef");
        query.include("mask1TriggerStatus");
        query.include("mask2TriggerStatus");
        if (isMessageUserObjectId) {
            query.getInBackground(objId, new GetCallback<ParseObject>() {
                public void done(ParseObject object, ParseException e) {
                    listener.onObjectReceived(object, e);
                }
            });
        } else {
            // An unsaved Message whose objectId is set by hand serves as a pointer to filter on.
            ParseObject messageObj = new CyvarenMessage();
            query.whereEqualTo("receiverUser", ParseUser.getCurrentUser());
            messageObj.setObjectId(objId);
            query.whereEqualTo("message", messageObj);
            query.getFirstInBackground(new GetCallback<ParseObject>() {
                public void done(ParseObject object, ParseException e) {
                    listener.onObjectReceived(object, e);
                }
            });
        }

    }

    /**
     * Stamps the message as opened with the server's time instead of the device clock, then
     * decrements that sender's new-message count for this receiver.
     */
    public static void setMessageOpenedDate(
            final Context mContext,
            final CyvarenMessageUser messageUser,
            final Interfaces.IobjectReceived listener
    ) {
        parseService.serverTime = null; // force a fresh server time
        parseService.getServerTime(mContext, new Interfaces.IonDateReceived() {
            @Override
            public void onDateReceived(Calendar calendar, ParseException parseException) {
                // The callback uses calendar without checking parseException, so it relies on
                // getServerTime always supplying a calendar.
                L.d("FIELD_MESSAGE_OPENED_DATE = " + calendar.getTime());
                messageUser.put("messageOpenedDate", calendar.getTime());
                // The save runs without waiting, and the listener gets the object with the opened
                // date already set locally, before the save finishes.
                messageUser.saveInBackground();
                listener.onObjectReceived(messageUser, parseException);
                ParseQuery<ParseObject> query2 = ParseQuery.getQuery("InboxInfo");
                query2.whereEqualTo("senderUser", messageUser.getParseUser("senderUserRef"));
                query2.whereEqualTo("receiverUser", messageUser.getParseUser("receiverUser"));

                query2.getFirstInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject cyvarenInboxInfo, ParseException e) {
                        if (e == null) {
                            int countNewMessages = cyvarenInboxInfo.getInt("countNewMessages");
                            // The counter is only lowered while it stays at zero or above: a
                            // stored 3 becomes 2, a stored 0 would become -1 and is left unsaved.
                            countNewMessages--;
                            if (countNewMessages >= 0) {
                                L.d(cyvarenInboxInfo.getObjectId() + " countnewmessages = " + countNewMessages);
                                cyvarenInboxInfo.put("countNewMessages", countNewMessages);
                                cyvarenInboxInfo.saveInBackground();
                            }
                        } else {
                            e.printStackTrace();
                        }
                    }
                });


            }
        });

    }

    /**
     * Ensures a message is marked opened exactly once: an unopened message goes through
     * setMessageOpenedDate, an opened one is handed back unchanged.
     */
    public static void getMessageOpenedDate(
            final Context context,
            final String messageUserId,
            final Interfaces.IobjectReceived listener
    ) {

        ParseQuery<ParseObject> query = ParseQuery.getQuery("MessageUsers");
        query.whereEqualTo("objectId", messageUserId);
        query.getInBackground(messageUserId, new GetCallback<ParseObject>() {
            public void done(ParseObject messageUser, ParseException exception) {
                // On a failed fetch the stack trace is printed and the listener is not called.
                if (exception != null) {
                    exception.printStackTrace();
                } else {
                    Date openDate = messageUser.getDate("messageOpenedDate");
                    if (openDate == null) {
                        setMessageOpenedDate(context, (CyvarenMessageUser) messageUser, listener);
                    } else {
                        listener.onObjectReceived(messageUser, exception);
                    }
                }

            }
        });
    }

    /**
     * Returns a MaskTriggerStatus pointer and fetches its fields synchronously, blocking the
     * calling thread; if the fetch fails the unfetched pointer is still returned.
     */
    public static TriggerStatus getMaskTriggerStatusObjectWithoutData(String triggerStatusId) {

        TriggerStatus triggerStatus = (TriggerStatus) ParseObject.createWithoutData("MaskTriggerStatus", triggerStatusId);
        try {
            triggerStatus.fetchIfNeeded();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return triggerStatus;
    }

    /**
     * Fetches one MaskTriggerStatus row by id in the background and passes it, or the error, to
     * the listener.
     */
    public static void getMaskTriggerStatusObject(String triggerStatusId, final Interfaces.IobjectReceived listener) {

        ParseQuery<ParseObject> query = ParseQuery.getQuery("MaskTriggerStatus");
        query.whereEqualTo("objectId", triggerStatusId);
        query.getInBackground(triggerStatusId, new GetCallback<ParseObject>() {
            public void done(ParseObject maskTriggerStatus, ParseException exception) {
                listener.onObjectReceived(maskTriggerStatus, exception);
            }
        });
    }

    /**
     * Records a message awaiting its mask reveal; these rows are what getMessagesReadyBySender
     * later queries.
     */
    public static void createAndSaveMsgWaitingForReveal(
            long timeRemainToReveal,
            CyvarenTrigger trigger,
            String messageId,
            CyvarenMessageUser messageUser,
            ParseUser receiverUser,
            CyvarenUser senderUser
    ) {
        ParseObject msgWaitingForReveal = ParseObject.create("MsgWaitingForReveal");
        if (trigger != null) {
            MaskTriggerType triggerType = (MaskTriggerType) trigger.getParseObject("triggerType");
            // A time-out trigger stores timeRemainToReveal as maskRevealingTimestamp, which
            // getMessagesReadyBySender compares with a time in seconds, so this value must be in
            // seconds too.
            if (triggerType.getObjectId().equals(MaskTriggerType.MaskTriggerTypeEnum.timeOutInSec.getId())) {
                msgWaitingForReveal.put("maskRevealingTimestamp", timeRemainToReveal);
            } else if (triggerType.getObjectId().equals(MaskTriggerType.MaskTriggerTypeEnum.numberOfLikes.getId())) {
                msgWaitingForReveal.put("targetNumOfLikes", trigger.getInt("numberOfLikes"));
                msgWaitingForReveal.put("shouldNotSendPush", true);
            }
            msgWaitingForReveal.put("maskTrigger", trigger);
        }
        // Message id, MessageUsers row and both users are stored whether or not a trigger was
        // given; the save's outcome is only logged.
        msgWaitingForReveal.put("messageID", messageId);
        msgWaitingForReveal.put("messageUser", messageUser);
        msgWaitingForReveal.put("receiverUser", receiverUser);
        msgWaitingForReveal.put("senderUser", senderUser);
        msgWaitingForReveal.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    L.d("msgWaitingForReveal saved");
                } else {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Asks the getInbox cloud function for the receiver's inbox, passing the receiver's objectId;
     * a null receiver returns without ever calling the listener.
     */
    public static void getInbox(
            CyvarenUser receiverUser,
            final Interfaces.IobjectsReceived listener
    ) {
        if (receiverUser != null) {
            Map<String, Object> users = new HashMap<>();
            users.put("receiverUser", receiverUser.getObjectId());

            // Invoke parse Cloud function
            ParseCloud.callFunctionInBackground("getInbox", users, new FunctionCallback<List<ParseObject>>() {
                public void done(List<ParseObject> inboxInfos, ParseException e) {
                    listener.onObjectsReceived(inboxInfos, e);
                }
            });


        }
    }

    /**
     * Finds the single InboxInfo row for messages from senderUser to the current user.
     */
    public static void getUsersInboxInfo(CyvarenUser senderUser, final Interfaces.IobjectReceived listener) {
        ParseQuery<ParseObject> query = new ParseQuery<>("InboxInfo");
        query.whereEqualTo("senderUser", senderUser);
        query.whereEqualTo("receiverUser", ParseUser.getCurrentUser());
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                listener.onObjectReceived(object, e);
            }
        });
    }

    /**
     * Saves a Likes row linking the user to a MessageUsers row; the outcome is only logged.
     */
    public static void createAndSaveUserLike(ParseUser parseUser, final CyvarenMessageUser messageUser) {
        ParseObject like = ParseObject.create("Likes");
        like.put("messageUser", messageUser);
        like.put("user", parseUser);
        like.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    L.d("like saved");
                } else {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Lists every recipient copy of a message the current user sent, with the receiver and trigger
     * statuses included, cast to CyvarenMessageUser.
     */
    public static void getUsersMsgSent(
            final Context mContext,
            final CyvarenMessage cyvarenMessage,
            final Interfaces.IonMessagesReceived listener
    ) {
        ParseQuery<ParseObject> query = new ParseQuery<>("MessageUsers");
        query.whereEqualTo("message", cyvarenMessage);
        query.include("receiverUser");
        query.include("message.Mask1Trigger");
        query.include("message.Mask2Trigger");
        query.include("mask1TriggerStatus");
        query.include("mask2TriggerStatus");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    ArrayList<CyvarenMessageUser> messages = new ArrayList<>();
                    for (int i = 0; i < objects.size(); i++) {
                        messages.add((CyvarenMessageUser) objects.get(i));
                    }
                    listener.onMessagesReceived(messages);
                } else {
                    e.printStackTrace();
                    // On failure the connectivity check is given a callback that calls this method
                    // again with the same arguments; whether and when that happens is decided by
                    // CyvarenApp.
                    CyvarenApp.isConnectedToInternet(mContext, e, true, false, new Interfaces.ItaskDone() {
                        @Override
                        public void onTaskIsDone(boolean succeed) {
                            getUsersMsgSent(mContext, cyvarenMessage, listener);
                        }
                    });
                }
            }
        });
    }

    /**
     * Counts Accepted friendships with the current user on either side; it blocks the calling
     * thread and returns 0 when the count fails.
     */
    public static int getFriendsCount() {
        int friendsCount = 0;
        ParseObject friendshipStatus = ParseObject.createWithoutData(
                "FriendshipStatus",
                FriendshipStatus.FriendshipStatusType.Accepted.getId());

        ParseQuery<ParseObject> query1 = new ParseQuery<>("Friendship");
        query1.whereEqualTo("userRelatedRef", ParseUser.getCurrentUser());
        query1.whereEqualTo("statusRef", friendshipStatus);


        ParseQuery<ParseObject> query2 = new ParseQuery<>("Friendship");
        query2.whereEqualTo("userRelatingRef", ParseUser.getCurrentUser());
        query2.whereEqualTo("statusRef", friendshipStatus);

        List<ParseQuery<ParseObject>> queries = new ArrayList<>();
        queries.add(query1);
        queries.add(query2);
        ParseQuery<ParseObject> query = ParseQuery.or(queries);

        try {
            friendsCount = query.count();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return friendsCount;
    }

    /**
     * Loads a message's comments oldest first, with each sender included; on error only the stack
     * trace is printed and the listener is not called.
     */
    public static void getComments(
            CyvarenMessage cyvarenMessage,
            final Interfaces.IonCommenmtsReceived listener
    ) {
        ParseQuery<ParseObject> query = new ParseQuery<>("Comments");
        query.whereEqualTo("message", cyvarenMessage);
        query.include("sender");
        query.orderByAscending("createdAt");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    ArrayList<CyvarenComment> comments = new ArrayList<CyvarenComment>();
                    for (int i = 0; i < objects.size(); i++) {
                        comments.add((CyvarenComment) objects.get(i));
                    }
                    listener.onCommentsReceived(comments);
                } else {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds a new, unsaved Comments object copying text, message and sender from the given
     * comment; the caller must save it.
     */
    public static CyvarenComment createNewComment(CyvarenComment comment) {
        CyvarenComment commentNew = (CyvarenComment) ParseObject.create("Comments");
        commentNew.put("text", comment.getCommentText());
        commentNew.put("message", comment.getMessage());
        commentNew.put("sender", comment.getSender());
        return commentNew;
    }

    /**
     * Lists messages the current user sent that are not marked deleted by the sender, newest
     * first; errors are printed and not passed to the listener.
     */
    public static void getSentMessages(
            final Interfaces.IobjectsReceived listener
    ) {
        ParseQuery<ParseObject> query = new ParseQuery<>("Message");
        query.whereEqualTo("senderUserRef", ParseUser.getCurrentUser());
        query.whereNotEqualTo("isDeletedBySender", true);
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    listener.onObjectsReceived(objects, e);
                } else {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads every recipient copy of one message by its id, including the message, its sender and
     * both triggers with their types.
     */
    public static void getSentMessage(
            final String messageTargetId,
            final Interfaces.IobjectsReceived listener
    ) {
        ParseQuery<ParseObject> query = new ParseQuery<>("MessageUsers");
        ParseObject cyvarenMessage = ParseObject.createWithoutData("Message", messageTargetId);

        query.whereEqualTo("message", cyvarenMessage);

        query.include("message");
        query.include("message.senderUserRef");
        query.include("message.Mask1Trigger");
        query.include("message.Mask1Trigger.triggerType");
        query.include("message.Mask2Trigger");
        query.include("message.Mask2Trigger.triggerType");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                listener.onObjectsReceived(objects, e);
            }
        });
    }


    /**
     * Loads the current user's news feed newest first, including the message, sender and receiver
     * pointers an entry may carry.
     */
    public static void getNewsFeed(final Interfaces.IobjectsReceived listener) {

        ParseQuery<ParseObject> query = new ParseQuery<>("NewsFeed");
        query.whereEqualTo("receiverRef", ParseUser.getCurrentUser());

        query.include("messageUserRef");
        query.include("messageRef");
        query.include("messageRef.senderUserRef");
        query.include("messageRef.Mask1Trigger");
        query.include("messageRef.Mask2Trigger");
        query.include("senderRef");
        query.include("receiverRef");

        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                listener.onObjectsReceived(objects, e);
            }
        });

    }

    /**
     * Sums new and ready message counts over all of the current user's inbox rows: rows with 2 new
     * plus 1 ready and 0 new plus 4 ready give 7; errors are printed and not reported.
     */
    public static void checkInboxCount(final Interfaces.IcountReceived listener) {
        final ParseQuery<ParseObject> query = new ParseQuery<>("InboxInfo");
        query.whereEqualTo("receiverUser", CyvarenUser.getCurrentUser());
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    int count = 0;
                    for (ParseObject inboxObject : objects) {
                        int newMessages = inboxObject.getInt("countNewMessages");
                        int readyMessages = inboxObject.getInt("countReadyMessages");
                        count += newMessages + readyMessages;
                    }
                    listener.onCountReceived(count, null);
                } else {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the current user's PushPrefs row, creating one when the lookup fails.
     */
    public static void getUserPushPrefs(final Interfaces.IobjectReceived listener) {
        final CyvarenUser currentUser = (CyvarenUser) CyvarenUser.getCurrentUser();

        final ParseQuery<ParseObject> query = new ParseQuery<>("PushPrefs");
        query.whereEqualTo("userRef", currentUser);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    L.d("pushprefs found");
                    listener.onObjectReceived(object, null);

                } else {
                    // Any lookup error leads here, not only a missing row, so a network failure
                    // can also produce a second PushPrefs row.
                    L.d("pushprefs not found, creating new pushprefs");
                    e.printStackTrace();
                    // With no logged-in user nothing is created and the listener is not called.
                    if (currentUser != null) {
                        // The new row turns every preference on, and it is handed to the listener
                        // along with the lookup's exception before its save completes.
                        ParseObject pushPrefs = ParseObject.create("PushPrefs");
                        pushPrefs.put("autoApproveFriends", true);
                        pushPrefs.put("getComments", true);
                        pushPrefs.put("getFriendReqs", true);
                        pushPrefs.put("getLikes", true);
                        pushPrefs.put("getMessages", true);
                        pushPrefs.put("getSound", true);
                        pushPrefs.put("userRef", currentUser);
                        pushPrefs.saveInBackground();
                        listener.onObjectReceived(pushPrefs, e);
                    }
                }
            }
        });
    }

    /**
     * Looks up another user's PushPrefs; unlike getUserPushPrefs it never creates a row, and on
     * any error the listener is not called.
     */
    public static void getOtherUserPushPrefs(final ParseUser user, final Interfaces.IobjectReceived listener) {
        final ParseQuery<ParseObject> query = new ParseQuery<>("PushPrefs");
        query.whereEqualTo("userRef", user);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    L.d("pushprefs found");
                    listener.onObjectReceived(object, null);

                } else {
                    L.d("pushprefs not found, creating new pushprefs");
                    e.printStackTrace();

                }
            }
        });
    }

    /**
     * Lists friendships the current user blocked, newest first, matched by the stored blocking
     * user's id and the Blocked status, with both users and the pre-block status included.
     */
    public static void getBlockedFriends(final Interfaces.IfriendshipsReceived listener) {

        ParseQuery<CyvarenFriendship> query = ParseQuery.getQuery(CyvarenFriendship.class);
        // Throws a NullPointerException if no user is logged in, since getCurrentUser is
        // dereferenced directly.
        query.whereEqualTo("blockingUserObjectId", ParseUser.getCurrentUser().getObjectId());
        ParseObject blockedFriendship = ParseObject.createWithoutData("FriendshipStatus", FriendshipStatus.FriendshipStatusType.Blocked.getId());

        query.whereEqualTo("statusRef", blockedFriendship);

        query.orderByDescending("createdAt");
        query.include("userRelatedRef");
        query.include("userRelatingRef");
        query.include("beforeSaveStatusRef");

        query.findInBackground(new FindCallback<CyvarenFriendship>() {
            @Override
            public void done(List<CyvarenFriendship> friendships, ParseException e) {

                if (e == null) {
                    listener.onFriendshipsReceived(friendships, e);
                } else {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Asks the sendSMSWithVerCode cloud function to text a verification code to the given number;
     * the listener gets true only when the call returned no error, and a null number returns
     * without calling it.
     */
    public static void sendSMSVerification(String CcAndNumberForInvite, final Interfaces.ItaskDone listener) {
        if (CcAndNumberForInvite != null) {

            Map<String, String> params = new HashMap<>();
            params.put("toNumber", CcAndNumberForInvite);
            L.d("number for verification = " + CcAndNumberForInvite);

            ParseCloud.callFunctionInBackground("sendSMSWithVerCode", params, new FunctionCallback<Object>() {
                public void done(Object object, ParseException e) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                    listener.onTaskIsDone(e == null);
                }
            });

        }
    }


    /**
     * Saves a NewsFeed row with the given receiver, sender and numeric type; the outcome is only
     * logged.
     */
    public static void saveFriendshipNewsFeedWithReceiver(ParseUser receiver, ParseUser sender, int nType) {
        ParseObject newsFeedObj = ParseObject.create("NewsFeed");
        newsFeedObj.put("receiverRef", receiver);
        newsFeedObj.put("senderRef", sender);
        newsFeedObj.put("type", nType);
        newsFeedObj.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    L.d("news feed saved");
                } else {
                    L.e("news feed isn't saved!");
                    e.printStackTrace();
                }
            }
        });
    }

}
