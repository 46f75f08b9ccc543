/*
 * Tests the friends tab and find friends end to end against the server. Each test registers fresh
 * users, writes friendship rows straight through Parse, and fills the static contact list. It then
 * drives MainActivity or FindFriendsActivity and polls until the server holds the expected
 * friendship status or news feed row. setUpContacts runs before every test, so a test must add its
 * contacts before it starts the app or calls matchContacts. Helpers that sign in (verifiedUser,
 * friendship) sign out again, so the app signs in later only from the saved credentials.
 */
package com.cyvaren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvaren.android.activities.FindFriendsActivity;
import com.cyvaren.android.activities.MainActivity;
import com.cyvaren.android.data.UserService;
import com.cyvaren.android.entities.ContactWithCyvarenUser;
import com.cyvaren.android.entities.CyvarenFriendship;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.signup.PhoneVerificationOne;
import com.cyvaren.android.subclassesenums.FriendshipStatus;
import com.cyvaren.android.subclassesenums.FriendshipStatus.FriendshipStatusType;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * Friends (FriendsView on the friends tab) and find friends (FindFriendsActivity), between users
 * the tests register. The phone's address book is the host's: a contacts provider of the test's
 * own answers the two queries the app makes.
 */
public class FriendsTest extends AppTest {

    /** The host's address book: one phone number per contact, no photos. */
    public static class Contacts extends HostProvider {
        /**
         * Shared by every test in the JVM; each entry is {display name, phone number}, and entry i
         * is served as contact id i + 1.
         */
        static final List<String[]> ENTRIES = new ArrayList<String[]>();

        /**
         * Answers two kinds of query: the contact listing, and the phone lookup for one contact.
         * Projection, selection and sort order are ignored.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // ContactsContract.Contacts.CONTENT_URI has the path "/contacts"; any other path, such
            // as the phones table, falls through to the phone lookup below.
            if (uri.getPath().startsWith("/contacts")) {
                MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER});
                for (int i = 0; i < ENTRIES.size(); i++) {
                    // Ids start at 1, so entries [Amy, Bob] become ids "1" and "2"; every contact
                    // claims a phone number and none has a photo.
                    cursor.addRow(new Object[] {String.valueOf(i + 1), ENTRIES.get(i)[0], null, "1"});
                }
                return cursor;
            }
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            // The first selection argument is taken as the contact id, so id "2" reads ENTRIES[1].
            // A non-numeric or out-of-range id throws instead of returning an empty cursor.
            int i = Integer.parseInt(selectionArgs[0]) - 1;
            // Exactly one phone row per contact, echoing the id the caller asked for.
            cursor.addRow(new Object[] {selectionArgs[0], ENTRIES.get(i)[1]});
            return cursor;
        }
    }

    private static final Random RANDOM = new Random();

    @Before
    public void setUpContacts() {
        // The list is static, so without this the contacts of an earlier test would still be
        // served.
        Contacts.ENTRIES.clear();
        // Registers the provider under the contacts authority, so the app's resolver queries for
        // contacts and phones reach Contacts.query.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    private static void contact(String name, String number) {
        Contacts.ENTRIES.add(new String[] {name, number});
    }

    /** A random local number (area code 555), so users of earlier runs do not match it. */
    private static String phone() {
        // nextInt(9000000) plus 1000000 lies in 1000000..9999999, so the number is always ten
        // digits, for example "5551234567".
        return "555" + (1000000 + RANDOM.nextInt(9000000));
    }

    /** Matches the phone contacts to users, as Find Friends does, and waits for it. */
    private static void matchContacts() {
        final boolean[] matched = new boolean[1];
        // The callback stores the success flag, so a failed match leaves it false and the wait
        // below times out rather than passing.
        CyvarenApp.attachCyvarenUsersToContactListArray(RuntimeEnvironment.getApplication(), succeed -> matched[0] = succeed);
        waitUntil("the contacts matched", () -> matched[0]);
    }

    /** A user whose first name is its username. */
    private static CyvarenUser user(String prefix) {
        // unique appends eight hex characters, so both the username and the first name are, for
        // example, "me" followed by eight hex characters.
        String name = unique(prefix);
        return registerUser(name, name, null);
    }

    /** A user with a phone (dial code +1) who has been through phone verification. */
    private static CyvarenUser verifiedUser(String prefix, String phone) throws ParseException {
        String name = unique(prefix);
        // Unlike user, the first name is the bare prefix, so several such users can share a first
        // name such as "Bea".
        CyvarenUser user = registerUser(name, prefix, phone);
        // registerUser has signed out, so the user signs in again to set the code field on its own
        // row before saving it.
        ParseUser.logIn(name, PASSWORD).put("phoneNumberVerificationCode", "1234");
        ParseUser.getCurrentUser().save();
        ParseUser.logOut();
        return user;
    }

    private static CyvarenUser pointer(CyvarenUser user) {
        // An object carrying only the id, enough to compare in query constraints or store as a
        // reference without fetching the user.
        return ParseObject.createWithoutData(CyvarenUser.class, user.getObjectId());
    }

    /** A friendship row as the app makes it, saved by the relating user. */
    private static void friendship(CyvarenUser relating, CyvarenUser related, FriendshipStatusType status) throws ParseException {
        ParseUser.logIn(relating.getUsername(), PASSWORD);
        // The signed-in relating user owns the row; the related user and the status are stored as
        // references.
        new CyvarenFriendship((CyvarenUser) ParseUser.getCurrentUser(), pointer(related), new FriendshipStatus(status)).save();
        ParseUser.logOut();
    }

    /** The newest friendship from relating to related, as stored. */
    private static CyvarenFriendship stored(CyvarenUser relating, CyvarenUser related) throws ParseException {
        ParseQuery<CyvarenFriendship> query = ParseQuery.getQuery(CyvarenFriendship.class);
        query.whereEqualTo("userRelatingRef", pointer(relating));
        query.whereEqualTo("userRelatedRef", pointer(related));
        // Newest first, so when one pair has several rows the latest one decides the status that
        // is checked.
        query.orderByDescending("createdAt");
        List<CyvarenFriendship> rows = query.find();
        // Returns null when the pair has no row yet, which waitForStatus treats as not yet.
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static void waitForStatus(final CyvarenUser relating, final CyvarenUser related, final FriendshipStatusType status) {
        waitUntil("friendship " + status, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                CyvarenFriendship row = stored(relating, related);
                // Only the id of statusRef is compared, so the status object need not be fetched;
                // a missing row keeps the wait polling.
                return row != null && status.getId().equals(row.getParseObject("statusRef").getObjectId());
            }
        });
    }

    private static void waitForNewsFeed(final CyvarenUser receiver, final CyvarenUser sender, final int type) {
        waitUntil("news feed type " + type, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                ParseQuery<ParseObject> query = ParseQuery.getQuery("NewsFeed");
                query.whereEqualTo("receiverRef", pointer(receiver));
                query.whereEqualTo("senderRef", pointer(sender));
                query.whereEqualTo("type", type);
                // Requires exactly one matching row, so a duplicate row for the same sender,
                // receiver and type keeps the wait failing until it times out.
                return query.count() == 1;
            }
        });
    }

    /**
     * Opens the friends tab and returns its list once it shows this many rows. The tab builds its
     * list when the main screen starts and again from fresh friendships when it is opened, so this
     * waits until nothing is left on its way.
     */
    private static ListView friendsTab(MainActivity main, final int rows) {
        // The tab's click listener is set some time after the activity starts; clicking before
        // then would do nothing, hence the wait.
        final View tab = main.findViewById(R.id.activity_main_friends_btn);
        waitUntil("the tabs", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(tab).getOnClickListener() != null;
            }
        });
        tab.performClick();
        // friendsView is a static field that is set once the tab is opened and cleared after each
        // test, so it is read after the click.
        final ListView list = (ListView) friendsView().findViewById(R.id.main_friends_listview);
        final View empty = friendsView().findViewById(R.id.empty_friends_list_layout);
        waitUntilSettled(rows + " rows in the friends list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // With an adapter the count must match and includes the section header rows.
                // Without one, only an expected count of 0 passes, and then the empty-list layout
                // must be visible.
                return list.getAdapter() != null ? list.getAdapter().getCount() == rows : rows == 0 && empty.getVisibility() == View.VISIBLE;
            }
        });
        return list;
    }

    private static View friendsView() {
        // The field is read by reflection, since the test does not touch it directly.
        return ReflectionHelpers.getStaticField(MainActivity.class, "friendsView");
    }

    /** Opens find friends from the friends tab's add icon. */
    private static FindFriendsActivity findFriends(MainActivity main) {
        // Waits for an empty friends tab, so callers must start from a user with no friendships or
        // requests, or this times out.
        friendsTab(main, 0);
        // The right action bar icon is the add icon while the friends tab is shown.
        main.findViewById(R.id.action_bar_right_img).performClick();
        return openNext(main, FindFriendsActivity.class);
    }

    /**
     * The find friends list once it shows this many rows. The screen builds its list more than
     * once (from the friendships the friends tab holds, then from fresh ones, each time after the
     * contacts are matched on the server), so this waits until nothing is left on its way.
     */
    private static ListView findFriendsList(FindFriendsActivity find, final int rows) {
        final ListView list = (ListView) find.findViewById(R.id.find_friends_listview);
        waitUntilSettled(rows + " rows in find friends", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Unlike friendsTab, a missing adapter never counts as zero rows here.
                return list.getAdapter() != null && list.getAdapter().getCount() == rows;
            }
        });
        return list;
    }

    /** The row the list shows at this position, once the list has been laid out. */
    private static View row(ListView list, int position) {
        // Running the looper lets the list lay out its children. The assertion then makes sure
        // every adapter row has a child view, so child position equals adapter position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(list.getAdapter().getCount(), list.getChildCount());
        return list.getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String name(View row) {
        return text(row, R.id.item_find_friend_name).trim();
    }

    private static int icon(View row) {
        // The drawable records the resource it was inflated from, which lets the tests compare it
        // with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.item_find_friend_action_img)).getDrawable()).getCreatedFromResId();
    }

    private static AlertDialog longPress(View row) {
        row.findViewById(R.id.item_find_friend_container).performLongClick();
        // The long press opens a dialog; the tests pick item 0 to unfriend and item 1 to block.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void type(EditText field, String text) {
        field.requestFocus();
        field.setText(text);
    }

    @Test
    public void friendsTabListsRequestsThenFriendsAndSearches() throws Exception {
        CyvarenUser me = user("me");
        CyvarenUser asking = user("ask");
        CyvarenUser friend = user("fri");
        // Both rows have me as the related user: asking has sent a request, and friend is already
        // accepted.
        friendship(asking, me, FriendshipStatusType.WaitingForApproval);
        friendship(friend, me, FriendshipStatusType.Accepted);

        // Three rows: the requests header, the asking user, then the friend.
        ListView list = friendsTab(startSignedIn(me.getUsername()), 3);
        assertEquals(list.getContext().getString(R.string.friends_requests), text(row(list, 0), R.id.friend_request_tv));
        assertEquals(asking.getUsername(), name(row(list, 1)));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.item_find_friend_action_reject_img).getVisibility());
        assertEquals(friend.getUsername(), name(row(list, 2)));

        // Six characters are the prefix "fri" plus three hex characters, so the asking user, whose
        // name starts "ask", cannot match. The filter applies at once, without a wait.
        type((EditText) friendsView().findViewById(R.id.main_friends_search_et), friend.getUsername().substring(0, 6));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(friend.getUsername(), name(row(list, 0)));
    }

    @Test
    public void friendsInThePhoneContactsLeaveOnlyTheOtherContactsUnrelated() throws Exception {
        CyvarenUser me = verifiedUser("me", phone());
        String amy = phone();
        String bob = phone();
        // Amy and Bob are registered under the same numbers as their contacts and are friends of
        // me; Cal's number is random and belongs to no user.
        friendship(registerUser(unique("amy"), "Amy", amy), me, FriendshipStatusType.Accepted);
        friendship(registerUser(unique("bob"), "Bob", bob), me, FriendshipStatusType.Accepted);
        contact("Amy", amy);
        contact("Bob", bob);
        contact("Cal", phone());

        // Two friend rows and no header, since there are no requests.
        friendsTab(startSignedIn(me.getUsername()), 2);
        // Find Friends has matched the contacts to users; then the friends list is pulled.
        matchContacts();
        MainTabsTest.pull((SwipeRefreshLayout) friendsView().findViewById(R.id.swipe_container));
        // After the reload, Amy and Bob are tied to related users, which leaves Cal as the only
        // contact without one.
        waitUntilSettled("the friends reloaded", () -> CyvarenApp.mBaseContactsWithRelatedUsers.size() == 2);
        assertEquals(1, CyvarenApp.mBaseContactsWithUsersWithNoRelatedUsers.size());
        assertEquals("Cal", CyvarenApp.mBaseContactsWithUsersWithNoRelatedUsers.get(0).getContact().getName());
    }

    @Test
    public void acceptingARequestMakesFriendsAndTellsTheAsker() throws Exception {
        CyvarenUser me = user("me");
        CyvarenUser asking = user("ask");
        friendship(asking, me, FriendshipStatusType.WaitingForApproval);

        ListView list = friendsTab(startSignedIn(me.getUsername()), 2);
        // Row 0 is the requests header; tapping the action icon on the request row accepts it.
        row(list, 1).findViewById(R.id.item_find_friend_action_img).performClick();

        waitForStatus(asking, me, FriendshipStatusType.Accepted);
        waitForNewsFeed(asking, me, 9);
        // The request has become a friendship, so the header is gone and only the former asker
        // remains.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(asking.getUsername(), name(row(list, 0)));
    }

    @Test
    public void rejectingARequestRemovesItAndAcceptingTheNextMovesTheRightOne() throws Exception {
        CyvarenUser me = user("me");
        CyvarenUser first = user("rqa");
        CyvarenUser second = user("rqb");
        friendship(first, me, FriendshipStatusType.WaitingForApproval);
        friendship(second, me, FriendshipStatusType.WaitingForApproval);

        ListView list = friendsTab(startSignedIn(me.getUsername()), 3);
        // The two requests are listed after the header in the order they were made.
        assertEquals(first.getUsername(), name(row(list, 1)));
        row(list, 1).findViewById(R.id.item_find_friend_action_reject_img).performClick();
        waitForStatus(first, me, FriendshipStatusType.Rejected);
        // Header plus the second request; the second request now sits at row 1, which the next tap
        // relies on.
        assertEquals(2, list.getAdapter().getCount());

        row(list, 1).findViewById(R.id.item_find_friend_action_img).performClick();
        waitForStatus(second, me, FriendshipStatusType.Accepted);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(second.getUsername(), name(row(list, 0)));
    }

    @Test
    public void longPressUnfriends() throws Exception {
        CyvarenUser me = user("me");
        CyvarenUser friend = user("fri");
        friendship(friend, me, FriendshipStatusType.Accepted);

        ListView list = friendsTab(startSignedIn(me.getUsername()), 1);
        shadowOf(longPress(row(list, 0))).clickOnItem(0);

        waitForStatus(friend, me, FriendshipStatusType.unfriended);
        // The row belongs to friend, since friend related to me, yet it records me as the one who
        // unfriended.
        assertEquals(me.getObjectId(), stored(friend, me).getString("UnfriendingUserObjectId"));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void longPressBlocksAndTheBlockedAreListedForSettings() throws Exception {
        CyvarenUser me = user("me");
        CyvarenUser friend = user("fri");
        // Here me is the relating user, the reverse of the other tests, and the blocked status is
        // written to this row.
        friendship(me, friend, FriendshipStatusType.Accepted);

        ListView list = friendsTab(startSignedIn(me.getUsername()), 1);
        shadowOf(longPress(row(list, 0))).clickOnItem(1);

        waitForStatus(me, friend, FriendshipStatusType.Blocked);
        assertEquals(0, list.getAdapter().getCount());
        final List<CyvarenFriendship> blocked = new ArrayList<CyvarenFriendship>();
        // The query runs as me, since the app is still signed in; the exception is ignored and
        // only the count is waited on.
        UserService.getBlockedFriends(new Interfaces.IfriendshipsReceived() {
            @Override
            public void onFriendshipsReceived(List<CyvarenFriendship> friendships, ParseException e) {
                blocked.addAll(friendships);
            }
        });
        waitUntil("the blocked list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return blocked.size() == 1;
            }
        });
        assertEquals(friend.getObjectId(), blocked.get(0).getParseUser("userRelatedRef").getObjectId());
    }

    @Test
    public void findFriendsAsksForPhoneVerificationFirst() {
        // Registered without a phone, so the user has not been through phone verification.
        CyvarenUser me = user("me");

        FindFriendsActivity find = findFriends(startSignedIn(me.getUsername()));

        Intent next = nextStarted(find);
        assertEquals(PhoneVerificationOne.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("closeAfter", false));
        // The closeAfter extra is set and find friends finishes itself right after starting
        // verification.
        assertTrue(find.isFinishing());
    }

    @Test
    public void findFriendsListsContactsThatAreUsersThenTheOthers() throws Exception {
        CyvarenUser me = verifiedUser("me", phone());
        String bea = phone();
        CyvarenUser user = registerUser(unique("bea"), "Bea", bea);
        contact("Zed", phone());
        // The contact stores the number formatted, for example "(555) 123-4567" for 5551234567,
        // and is still matched to Bea.
        contact("Bea", "(" + bea.substring(0, 3) + ") " + bea.substring(3, 6) + "-" + bea.substring(6));

        FindFriendsActivity find = findFriends(startSignedIn(me.getUsername()));
        // The title shows whole: the app icon, centred like it, is hidden.
        assertEquals(find.getString(R.string.find_friends), find.actionBarTitle.getText().toString());
        assertEquals(View.INVISIBLE, find.findViewById(R.id.action_bar_app_icon).getVisibility());
        // The header, the user Bea, then the contact Zed, who is not a user.
        ListView list = findFriendsList(find, 3);
        assertEquals(list.getContext().getString(R.string.cyvaren_users), text(row(list, 0), R.id.friend_request_tv));
        // A matched row shows the username followed by the contact's name in parentheses.
        assertEquals(user.getUsername() + " (Bea)", text(row(list, 1), R.id.item_find_friend_username));
        assertEquals(R.drawable.add_friend, icon(row(list, 1)));
        assertEquals("Zed", name(row(list, 2)));
        assertEquals(R.drawable.send_sms, icon(row(list, 2)));
    }

    @Test
    public void contactsAreMatchedToUsersByPhoneNumber() throws Exception {
        String local = phone();
        String international = phone();
        String plus = phone();
        CyvarenUser localUser = registerUser(unique("loc"), "Loc", local);
        CyvarenUser internationalUser = registerUser(unique("int"), "Int", international);
        CyvarenUser plusUser = registerUser(unique("plu"), "Plu", plus);
        CyvarenUser me = verifiedUser("me", phone());
        // For local "5551234567" this stores "0555-1234567": a leading 0, then the digits with a
        // dash.
        contact("Local", "0" + local.substring(0, 3) + "-" + local.substring(3));
        contact("International", "00 1 " + international);
        contact("Plus", "+1 " + plus);
        // Bea's... the same ten digits as Local but under the +44 dial code, which must not match
        // a +1 user.
        contact("Elsewhere", "+44" + local);
        contact("Nobody", phone());
        // registerUser and verifiedUser leave nobody signed in, so me signs in before the match
        // runs.
        ParseUser.logIn(me.getUsername(), PASSWORD);

        matchContacts();
        List<ContactWithCyvarenUser> all = CyvarenApp.mBaseContactsWithUsers;
        // All five contacts are kept in the order they were added, and users are attached only to
        // the first three.
        assertEquals(5, all.size());
        assertEquals(localUser.getObjectId(), all.get(0).getUser().getObjectId());
        assertEquals(internationalUser.getObjectId(), all.get(1).getUser().getObjectId());
        assertEquals(plusUser.getObjectId(), all.get(2).getUser().getObjectId());
        assertNull(all.get(3).getUser());
        assertNull(all.get(4).getUser());
        // The first three entries, those with a user, are exactly the ones held in
        // mBaseContactsWithUsersNew.
        assertEquals(all.subList(0, 3), CyvarenApp.mBaseContactsWithUsersNew);
    }

    @Test
    public void findFriendsOfflineStopsItsSpinner() throws Exception {
        CyvarenUser me = verifiedUser("me", phone());
        MainActivity main = startSignedIn(me.getUsername());
        friendsTab(main, 0);
        // Going offline only after the friends tab has loaded makes just the requests of find
        // friends fail.
        goOffline();
        main.findViewById(R.id.action_bar_right_img).performClick();
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) openNext(main, FindFriendsActivity.class).findViewById(R.id.find_friends_swipe_container);
        waitUntilSettled("the spinner stopped", () -> !swipe.isRefreshing());
    }

    @Test
    public void findFriendsSearchesTheList() throws Exception {
        CyvarenUser me = verifiedUser("me", phone());
        String bea = phone();
        registerUser(unique("bea"), "Bea", bea);
        contact("Bea", bea);
        contact("Zed", phone());
        FindFriendsActivity find = findFriends(startSignedIn(me.getUsername()));
        ListView list = findFriendsList(find, 3);

        // "Ze" keeps only Zed, so Bea's row and the header are filtered out too.
        type((EditText) find.findViewById(R.id.find_friends_search_et), "Ze");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Zed", name(row(list, 0)));
    }

    @Test
    public void findFriendsEnterLooksUpAUsernameOnTheServer() throws Exception {
        CyvarenUser me = verifiedUser("me", phone());
        CyvarenUser other = user("oth");
        FindFriendsActivity find = findFriends(startSignedIn(me.getUsername()));
        // No contacts were added, so the list is empty until a lookup adds a row.
        findFriendsList(find, 0);

        EditText search = (EditText) find.findViewById(R.id.find_friends_search_et);
        // The text differs from the username only in the case of its first letter, since
        // unique("oth") starts with a lowercase o; the lookup below still finds the user.
        type(search, "O" + other.getUsername().substring(1));
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        // The header and the user found on the server.
        ListView list = findFriendsList(find, 2);
        assertEquals(other.getUsername(), text(row(list, 1), R.id.item_find_friend_username));
        assertEquals(R.drawable.add_friend, icon(row(list, 1)));
    }

    @Test
    public void addFriendSendsARequest() throws Exception {
        CyvarenUser me = verifiedUser("me", phone());
        String bea = phone();
        CyvarenUser user = registerUser(unique("bea"), "Bea", bea);
        contact("Bea", bea);
        // The header and Bea.
        ListView list = findFriendsList(findFriends(startSignedIn(me.getUsername())), 2);

        View row = row(list, 1);
        row.findViewById(R.id.item_find_friend_action_img).performClick();

        // The icon changes at once, before the request has reached the server.
        assertEquals(R.drawable.friend_added, icon(row));
        waitForStatus(me, user, FriendshipStatusType.WaitingForApproval);
        waitForNewsFeed(user, me, 8);
    }

    @Test
    public void addFriendIsAcceptedAtOnceWhenTheOtherAutoApproves() throws Exception {
        CyvarenUser me = verifiedUser("me", phone());
        String bea = phone();
        CyvarenUser user = registerUser(unique("bea"), "Bea", bea);
        ParseUser.logIn(user.getUsername(), PASSWORD);
        // Bea's preferences row turns on auto-approval; it is saved while Bea is signed in.
        ParseObject prefs = ParseObject.create("PushPrefs");
        prefs.put("userRef", ParseUser.getCurrentUser());
        prefs.put("autoApproveFriends", true);
        prefs.save();
        ParseUser.logOut();
        contact("Bea", bea);
        ListView list = findFriendsList(findFriends(startSignedIn(me.getUsername())), 2);

        row(list, 1).findViewById(R.id.item_find_friend_action_img).performClick();

        // The request goes straight to Accepted, and the news feed row is addressed to me with Bea
        // as the sender.
        waitForStatus(me, user, FriendshipStatusType.Accepted);
        waitForNewsFeed(me, user, 9);
    }

    @Test
    public void inviteAContactWithoutTheAppBySms() throws Exception {
        CyvarenUser me = verifiedUser("me", phone());
        String number = phone();
        // Neither number belongs to a user, so the list has no header, only the two contacts.
        contact("Ann", phone());
        contact("Zed", number);
        FindFriendsActivity find = findFriends(startSignedIn(me.getUsername()));
        ListView list = findFriendsList(find, 2);
        assertEquals("Ann", name(row(list, 0)));
        assertEquals("Zed", name(row(list, 1)));

        // Tapping the action icon on a contact who is not a user starts an SMS to that contact's
        // number.
        row(list, 1).findViewById(R.id.item_find_friend_action_img).performClick();

        Intent sms = nextStarted(find);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals(number, sms.getStringExtra("address"));
        String body = sms.getStringExtra("sms_body");
        // The body must begin with a greeting to the contact by name and end with the app's
        // address.
        assertTrue(body, body.startsWith("Hi Zed") && body.endsWith(" https://example.com/app"));
    }
}
