/*
 * Sets up Parse and analytics when the process starts and keeps app-wide static state that screens
 * read and replace. onCreate registers the entity subclasses, then initialises Parse with the dev
 * or production keys and the server URL from resources. attachCyvarenUsersToContactListArray reads
 * the contacts on a worker thread and then, on the UI thread, builds their search numbers, queries
 * the users and swaps in new contact lists. It reads mBaseContactsWithRelatedUsers, so that list
 * should be filled before a call for the no-related result to leave out friends. The push helpers
 * set or clear the user on this device's installation.
 */
package com.cyvaren.android;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.cyvaren.android.constants.Defines;
import com.cyvaren.android.constants.ParseConstants;
import com.cyvaren.android.data.UserService;
import com.cyvaren.android.entities.ContactBase;
import com.cyvaren.android.entities.ContactWithCyvarenUser;
import com.cyvaren.android.entities.CyvarenComment;
import com.cyvaren.android.entities.CyvarenFriendship;
import com.cyvaren.android.entities.CyvarenInboxInfo;
import com.cyvaren.android.entities.CyvarenMessage;
import com.cyvaren.android.entities.CyvarenMessageUser;
import com.cyvaren.android.entities.CyvarenTrigger;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.entities.UserStatus;
import com.cyvaren.android.settings.CheckConnectionFragment;
import com.cyvaren.android.subclassesenums.FriendshipStatus;
import com.cyvaren.android.subclassesenums.MaskTriggerType;
import com.cyvaren.android.subclassesenums.MessageStatus;
import com.cyvaren.android.subclassesenums.MessageType;
import com.cyvaren.android.subclassesenums.PushPrefs;
import com.cyvaren.android.subclassesenums.TriggerStatus;
import com.cyvaren.android.utils.L;
import com.cyvaren.android.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The application: initialises Parse and analytics, holds the server variables that
 * parseService.getVariablesForRefresh refreshes, links the installation to the user for push, and
 * keeps the phone contacts matched with registered users.
 */
public class CyvarenApp extends Application {

    /**
     * The only key; getTracker caches one Tracker per value.
     */
    public enum TrackerName {
        APP_TRACKER
    }

    // Server variables (VariablesAndroid), with defaults that hold until the first refresh.
    public static int mIsInMaintenanceMode = 0;
    public static String mLowestVersionSupported = "0";
    public static int commentsRefreshRate = 5000;
    public static int likesRefreshRate = 5000;
    /**
     * Stays null until the server variables are refreshed, so readers must handle null.
     */
    public static String CYVAREN_TEST_USER_OBJ_ID = null;
    public static String CYVAREN_DOWNLOAD_LINK = "";

    // Every phone contact paired with the user that has its number, or with null.
    public static List<ContactWithCyvarenUser> mBaseContactsWithUsers = new ArrayList<ContactWithCyvarenUser>();
    // The contacts that are users. Null until first built.
    public static List<ContactWithCyvarenUser> mBaseContactsWithUsersNew = null;
    // Filled by FriendsView from the friendships; the second also by attachCyvarenUsersToContactListArray.
    public static List<ContactWithCyvarenUser> mBaseContactsWithRelatedUsers = new ArrayList<ContactWithCyvarenUser>();
    /**
     * These lists are replaced with new ones rather than edited in place, so a reference taken
     * earlier keeps showing the old contents.
     */
    public static List<ContactWithCyvarenUser> mBaseContactsWithUsersWithNoRelatedUsers = new ArrayList<ContactWithCyvarenUser>();

    private static final String GA_TRACKING_ID = "YOUR_GA_TRACKING_ID";

    /**
     * Only touched inside the synchronized getTracker, which guards it.
     */
    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    @Override
    public void onCreate() {
        super.onCreate();

        // Parse needs subclasses registered before initialize so fetched objects come back as
        // these types; the cast to CyvarenUser in attachCyvarenUsersToContactListArray relies on
        // it.
        ParseObject.registerSubclass(CyvarenUser.class);
        ParseObject.registerSubclass(CyvarenMessageUser.class);
        ParseObject.registerSubclass(CyvarenInboxInfo.class);
        ParseObject.registerSubclass(CyvarenMessage.class);
        ParseObject.registerSubclass(CyvarenComment.class);
        ParseObject.registerSubclass(CyvarenFriendship.class);
        ParseObject.registerSubclass(CyvarenTrigger.class);
        ParseObject.registerSubclass(UserStatus.class);
        ParseObject.registerSubclass(FriendshipStatus.class);
        ParseObject.registerSubclass(TriggerStatus.class);
        ParseObject.registerSubclass(MaskTriggerType.class);
        ParseObject.registerSubclass(MessageType.class);
        ParseObject.registerSubclass(MessageStatus.class);
        ParseObject.registerSubclass(PushPrefs.class);

        // The same flag picks both the id and the key, so they always come from the same Parse
        // app.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(Defines.CYVAREN_DEV ? ParseConstants.CYVAREN_PARSE_APP_ID_DEV : ParseConstants.CYVAREN_PARSE_APP_ID)
                .clientKey(Defines.CYVAREN_DEV ? ParseConstants.CYVAREN_PARSE_CLIENT_ID_DEV : ParseConstants.CYVAREN_PARSE_CLIENT_ID)
                .server(getString(R.string.parse_server_url))
                .build());

        // In dry run no hits are sent to analytics, though trackers can still be created and used.
        GoogleAnalytics.getInstance(this).setDryRun(true);
    }

    /**
     * Creates a tracker the first time an id is asked for and returns the same one afterwards;
     * synchronized so two threads cannot each create one.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(GA_TRACKING_ID));
        }
        return mTrackers.get(trackerId);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null with no default network; a network that is still connecting
        // counts as connected, so this can be true before data flows.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * Offline (e is null) or on CONNECTION_FAILED, shows the no-connection overlay once; it calls
     * the listener when the connection is back. Other errors get no callback, as callers retry in
     * it. Nothing is shown when the context is not an activity.
     */
    public static void isConnectedToInternet(Context context, ParseException e, boolean shouldRestoreActionBar,
                                             boolean shouldRestoreBottomMenu, Interfaces.ItaskDone listener) {
        // Returns early for any error other than CONNECTION_FAILED, since the overlay is only for
        // connection loss, and for a context that cannot host fragments.
        if ((e != null && e.getCode() != ParseException.CONNECTION_FAILED) || !(context instanceof FragmentActivity)) {
            return;
        }
        FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        // The tag lookup keeps repeated failures from stacking several overlays on the screen.
        if (fragmentManager.findFragmentByTag("CheckConnectionFragment") == null) {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_up, 0)
                    .add(android.R.id.content, new CheckConnectionFragment(shouldRestoreActionBar, shouldRestoreBottomMenu, listener), "CheckConnectionFragment")
                    .commitAllowingStateLoss();
        }
    }

    public static void setInstallation() {
        // Only delegates, so both names do the same thing.
        registerUserToPush();
    }

    /**
     * Links this installation to the signed-in user, so that pushes can target the user.
     */
    public static void registerUserToPush() {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // With nobody signed in the field is left as it was and the installation is saved
        // unchanged; only unregisterUserFromPush removes the user.
        if (ParseUser.getCurrentUser() != null) {
            installation.put(ParseConstants.FIELD_USER, ParseUser.getCurrentUser());
        }
        // No callback is given, so a failed save goes unreported here.
        installation.saveInBackground();
    }

    public static void unregisterUserFromPush() {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.remove(ParseConstants.FIELD_USER);
        installation.saveInBackground();
    }

    /**
     * Reads the phone contacts, finds the users whose phoneNumberSearch equals a contact's number
     * (local numbers take the signed-in user's dial prefix) and rebuilds mBaseContactsWithUsers,
     * mBaseContactsWithUsersNew and mBaseContactsWithUsersWithNoRelatedUsers (the contacts whose
     * user is not among mBaseContactsWithRelatedUsers). The listener is called on the UI thread.
     */
    public static void attachCyvarenUsersToContactListArray(final Context context, final Interfaces.ItaskDone listener) {
        // Reading contacts happens in doInBackground, off the main thread; onPostExecute, which
        // builds the numbers and starts the query, runs on the UI thread.
        new AsyncTask<Void, Void, List<ContactBase>>() {
            @Override
            protected List<ContactBase> doInBackground(Void... params) {
                return Utils.getNamePhoneAndImageDetails(context);
            }

            @Override
            protected void onPostExecute(final List<ContactBase> contacts) {
                // numbers[i] belongs to contacts.get(i); the callback relies on that index pairing
                // to rebuild the contact list.
                final String[] numbers = new String[contacts.size()];
                CyvarenUser me = (CyvarenUser) ParseUser.getCurrentUser();
                // No signed-in user or no stored prefix gives an empty prefix, so local numbers
                // are only passed through removeZeroFromPhoneNumber.
                String prefix = me != null && me.getPhoneNumberPrefix() != null ? me.getPhoneNumberPrefix() : "";
                for (int i = 0; i < numbers.length; i++) {
                    String number = contacts.get(i).getPhoneNumber();
                    // A number starting with "+" or an empty one is kept as is; with prefix "+44",
                    // any other number becomes "+44" followed by what removeZeroFromPhoneNumber
                    // returns.
                    numbers[i] = number.startsWith("+") || number.isEmpty() ? number : prefix + Utils.removeZeroFromPhoneNumber(number);
                }
                UserService.getUsersByFieldsMatch2(ParseConstants.PHONE_NUMBER_FOR_SEARCH, numbers, null, null, new Interfaces.IusersReceived() {
                    @Override
                    public void onUsersReceived(List<CyvarenUser> users, ParseException e) {
                        // On a failed query the static lists are left as they were and the
                        // listener gets false.
                        if (e != null) {
                            L.e("attachCyvarenUsersToContactListArray: " + e.getMessage());
                            listener.onTaskIsDone(false);
                            return;
                        }
                        List<ContactWithCyvarenUser> all = new ArrayList<ContactWithCyvarenUser>();
                        List<ContactWithCyvarenUser> withUsers = new ArrayList<ContactWithCyvarenUser>();
                        List<ContactWithCyvarenUser> withNoRelatedUsers = new ArrayList<ContactWithCyvarenUser>();
                        // A set of friend object ids, so each contact's check is one lookup.
                        Set<String> related = new HashSet<String>();
                        for (ContactWithCyvarenUser contactWithUser : mBaseContactsWithRelatedUsers) {
                            related.add(contactWithUser.getUser().getObjectId());
                        }
                        // Each number is compared with every returned user and the first equal
                        // phoneNumberSearch wins; two contacts with the same number both get that
                        // user.
                        for (int i = 0; i < numbers.length; i++) {
                            CyvarenUser match = null;
                            for (CyvarenUser user : users) {
                                if (numbers[i].equals(user.getString(ParseConstants.PHONE_NUMBER_FOR_SEARCH))) {
                                    match = user;
                                    break;
                                }
                            }
                            ContactWithCyvarenUser contactWithUser = new ContactWithCyvarenUser(contacts.get(i), match);
                            all.add(contactWithUser);
                            if (match != null) {
                                withUsers.add(contactWithUser);
                            }
                            // Contacts with no user are kept in this list too, so it holds
                            // non-users as well as users who are not friends.
                            if (match == null || !related.contains(match.getObjectId())) {
                                withNoRelatedUsers.add(contactWithUser);
                            }
                        }
                        // All three lists are built first and assigned only here, so readers never
                        // see a half-filled list.
                        mBaseContactsWithUsers = all;
                        mBaseContactsWithUsersNew = withUsers;
                        mBaseContactsWithUsersWithNoRelatedUsers = withNoRelatedUsers;
                        // Called only after all three lists hold the new results.
                        listener.onTaskIsDone(true);
                    }
                });
            }
        }.execute();
    }

    /**
     * The index in mBaseContactsWithUsers of the contact paired with this user, or -1.
     */
    public static int getPositionOfContactFilterdByCyvarenUser(Context context, CyvarenUser user) {
        // Matches by objectId and returns the first hit; user must not be null, as its id is read
        // for every contact that has a user.
        for (int i = 0; i < mBaseContactsWithUsers.size(); i++) {
            CyvarenUser contactUser = mBaseContactsWithUsers.get(i).getUser();
            if (contactUser != null && contactUser.getObjectId().equals(user.getObjectId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The phone contact of this user among the friends, or null.
     */
    public static ContactBase getContactByUserFromFriendsArray(CyvarenUser user) {
        // Searches only the friends list, not mBaseContactsWithUsers, so a contact whose user is
        // not a friend gives null.
        for (ContactWithCyvarenUser contactWithUser : mBaseContactsWithRelatedUsers) {
            if (contactWithUser.getUser() != null && contactWithUser.getUser().getObjectId().equals(user.getObjectId())) {
                return contactWithUser.getContact();
            }
        }
        return null;
    }
}
