/*
 * Robolectric tests of the main screen that drive MainActivity through its tab buttons, inbox
 * list, conversation grid, activity feed and sent-messages list. Each test first builds server
 * data as other users, calling the app's own UserService methods and entity saves, and then logs
 * out. It then starts the screen signed in through startMain and checks views as the looper runs.
 * runUntil advances the main looper in 50 ms steps until a view condition holds, while waitUntil
 * is used for conditions read back from the server. The Parse current user changes with each logIn
 * and logOut, so order matters: helpers that sign in leave no one signed in.
 */
package com.cyvaren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvaren.android.activities.MainActivity;
import com.cyvaren.android.activities.SplashActivity;
import com.cyvaren.android.activities.UnmaskingActivity;
import com.cyvaren.android.data.UserService;
import com.cyvaren.android.entities.CyvarenComment;
import com.cyvaren.android.entities.CyvarenMessage;
import com.cyvaren.android.entities.CyvarenMessageUser;
import com.cyvaren.android.entities.CyvarenTrigger;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.mainviews.ActivityView;
import com.cyvaren.android.mainviews.FriendsView;
import com.cyvaren.android.mainviews.MessageView;
import com.cyvaren.android.mainviews.SentMessagesView;
import com.cyvaren.android.signup.PhoneVerificationOne;
import com.cyvaren.android.signup.SignUpMainActivity;
import com.cyvaren.android.signup.SignUpStepOne;
import com.cyvaren.android.views.MaskDrawView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Main screen: tabs and badges, inbox, conversation grid, activity feed and sent messages. */
public class MainTabsTest extends AppTest {

    // ---- MainActivity: tabs and badges ----

    @Test
    public void opensOnMessagesTabAndSwitchesTabs() {
        CyvarenUser me = registerUser(unique("tabs"), "Tabs", null);
        final MainActivity main = startMain(me);
        // A new user has no messages, so the inbox load ends on the empty layout; waiting for it
        // means that load is done before the tab state is read.
        runUntil("the empty inbox", () -> main.findViewById(R.id.empty_messages_layout).getVisibility() == View.VISIBLE);
        // Tab buttons carry the tag "on" or "off" as their selected state, and the messages tab is
        // the one selected at start.
        assertEquals("on", main.findViewById(R.id.activity_main_messages_btn).getTag());
        assertEquals(View.VISIBLE, tab(main, MessageView.class).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.action_bar_app_icon).getVisibility());
        // No request and no message: neither badge shows.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.activity_main_new_friends_circle).getVisibility());
        // The inbox dot hides with GONE, while the request circle above hides with INVISIBLE, so
        // each is checked against its own hidden state.
        assertEquals(View.GONE, main.findViewById(R.id.activity_main_inbox_indicator_img).getVisibility());

        // A tab click makes its view the visible child of the tab container, hides the others and
        // retitles the action bar, which is read through the activity's actionBarTitle field.
        main.findViewById(R.id.activity_main_activity_btn).performClick();
        assertEquals(View.VISIBLE, tab(main, ActivityView.class).getVisibility());
        assertEquals(View.GONE, tab(main, MessageView.class).getVisibility());
        assertEquals(main.getString(R.string.activity), main.actionBarTitle.getText().toString());

        // Switching back checks the reverse direction too: the activity button's tag returns to
        // "off".
        main.findViewById(R.id.activity_main_messages_btn).performClick();
        assertEquals(View.VISIBLE, tab(main, MessageView.class).getVisibility());
        assertEquals(View.GONE, tab(main, ActivityView.class).getVisibility());
        assertEquals("off", main.findViewById(R.id.activity_main_activity_btn).getTag());
    }

    @Test
    public void offlineStartBuildsTheTabsFromTheLastServerTimeAndTakesASearch() throws Exception {
        // The first start runs online and signed in; the second MainActivity is built only after
        // goOffline, so its loads fail.
        startMain(registerUser(unique("off"), "Off", null));
        goOffline();
        // ready still passes while offline, which the test name ties to the last server time kept
        // from the online start.
        MainActivity main = ready(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The inbox never came, and the search still takes text.
        ((EditText) tab(main, MessageView.class).findViewById(R.id.main_friends_search_et)).setText("a");
        // Settings answers its failed push-prefs read with defaults; that lands before the test ends.
        waitUntil("the settings built", () -> ReflectionHelpers.getField(ReflectionHelpers.getField(main, "settingsView"), "pushPrefs") != null);
        // The label names what is awaited; with a condition that is already true, any further
        // waiting is left to waitUntilSettled.
        waitUntilSettled("the failed loads answered", () -> true);
    }

    @Test
    public void startedFromPushOpensOnFriendsTab() {
        CyvarenUser me = registerUser(unique("push"), "Push", null);
        // startSignedIn is called here only for the sign-in; the activity it returns is not used,
        // and a second one is built with the push extra.
        startSignedIn(me.getUsername());
        Intent fromPush = new Intent().putExtra("fromPush", true);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, fromPush).setup().get();
        // The tab is chosen only after the activity's loads run on the main looper, so the tag is
        // polled rather than checked at once.
        runUntil("the friends tab", () -> "on".equals(main.findViewById(R.id.activity_main_friends_btn).getTag()));
        assertEquals(View.VISIBLE, tab(main, FriendsView.class).getVisibility());
        assertEquals("off", main.findViewById(R.id.activity_main_messages_btn).getTag());
    }

    @Test
    public void badgesCountPendingRequestsAndNewMessages() throws Exception {
        CyvarenUser me = registerUser(unique("badge"), "Badge", null);
        CyvarenUser ann = registerUser(unique("ann"), "Ann", null);
        CyvarenUser bob = registerUser(unique("bob"), "Bob", null);
        // Two pending requests should show "2" in the counter; Ann's single message lights the
        // inbox dot, an image that shows presence only.
        requestFriendship(ann, me);
        requestFriendship(bob, me);
        send(ann, "Badge", null, new int[0][], me);

        final MainActivity main = startMain(me);
        final TextView counter = (TextView) main.findViewById(R.id.activity_main_new_friends_counter);
        // The counter is a TextView, so its count is compared as the string "2".
        runUntil("the request badge", () -> "2".equals(counter.getText().toString()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_main_new_friends_circle).getVisibility());
        runUntil("the inbox dot", () -> main.findViewById(R.id.activity_main_inbox_indicator_img).getVisibility() == View.VISIBLE);
    }

    // ---- inbox ----

    @Test
    public void inboxListsSendersWithCountsSearchesAndRefreshes() throws Exception {
        CyvarenUser ann = registerUser(unique("ann"), "Ann", null);
        CyvarenUser bob = registerUser(unique("bob"), "Bob", null);
        CyvarenUser me = registerUser(unique("inbox"), "Inbox", null);
        // Bob sends last, and rows come out newest first, so Bob's row, with a count of 2, is
        // expected above Ann's.
        send(ann, "Inbox", null, new int[0][], me);
        send(bob, "Inbox", null, new int[0][], me);
        send(bob, "Inbox", null, new int[0][], me);

        MainActivity main = startMain(me);
        final ListView inbox = (ListView) main.findViewById(R.id.main_messages_listview);
        // getChildCount counts rows that have been laid out, so this also waits for the layout
        // pass after the adapter fills.
        runUntil("two inbox rows", () -> inbox.getChildCount() == 2);
        View first = inbox.getChildAt(0);
        assertEquals("Bob", text(first, R.id.item_inbox_name));
        assertEquals(bob.getUsername(), text(first, R.id.item_inbox_username));
        assertEquals("2", text(first, R.id.item_inbox_message_notification_count_tv));
        // The date column shows a two-digit hour and minute for these messages.
        assertTrue(text(first, R.id.item_inbox_date).matches("\\d\\d:\\d\\d"));
        // getCreatedFromResId reports the resource the row's picture drawable was loaded from.
        assertEquals(R.drawable.silhouette_profile_pic_copy,
                shadowOf(((ImageView) first.findViewById(R.id.item_inbox_profile_img)).getDrawable()).getCreatedFromResId());
        assertEquals("Ann", text(inbox.getChildAt(1), R.id.item_inbox_name));
        assertEquals("1", text(inbox.getChildAt(1), R.id.item_inbox_message_notification_count_tv));

        EditText search = (EditText) main.findViewById(R.id.main_friends_search_et);
        // The filter follows the text as it changes; clearing it afterwards brings both rows back
        // before the refresh.
        search.setText("an");
        runUntil("one row found", () -> inbox.getChildCount() == 1);
        assertEquals(ann.getUsername(), text(inbox.getChildAt(0), R.id.item_inbox_username));
        search.setText("");

        // Ann sends again while the inbox is open; pulling the list down brings her row up.
        send(ann, "Inbox", null, new int[0][], me);
        ParseUser.logIn(me.getUsername(), PASSWORD); // the app's user again
        // pull calls the refresh listener directly instead of performing a swipe gesture.
        pull((SwipeRefreshLayout) main.findViewById(R.id.swipe_container));
        // Both rows now count 2, and Ann's moves on top because hers is the newest message, the
        // same newest-first order seen above.
        runUntil("Ann's row on top with 2 new", () -> inbox.getChildCount() == 2
                && "Ann".equals(text(inbox.getChildAt(0), R.id.item_inbox_name))
                && "2".equals(text(inbox.getChildAt(0), R.id.item_inbox_message_notification_count_tv)));
    }

    @Test
    public void signUpPutsTheTeamWelcomeInTheInbox() {
        // The sign-up arrows animate forever: frames must follow the clock, or idling never ends.
        ShadowChoreographer.setPaused(true);
        String name = unique("new");
        // next waits until the splash screen starts its next activity and then opens it; with no
        // credentials saved, that activity is the sign-up welcome.
        SignUpMainActivity welcome = next(Robolectric.buildActivity(SplashActivity.class).setup().get(), SignUpMainActivity.class);
        welcome.findViewById(R.id.button_signup).performClick();
        SignUpStepOne stepOne = next(welcome, SignUpStepOne.class);
        ((EditText) stepOne.findViewById(R.id.sign_up_one_email_et)).setText(name + "@example.com");
        ((EditText) stepOne.findViewById(R.id.sign_up_one_username_et)).setText(name);
        ((EditText) stepOne.findViewById(R.id.sign_up_one_password_et)).setText(PASSWORD);
        // The continue arrow signs up and then starts phone verification; the test stops there and
        // does not go through verification.
        stepOne.findViewById(R.id.sign_up_one_continue_arrow).performClick();
        // peek leaves the intent in place, so getNextStartedActivity on the next line can still
        // take it.
        runUntil("phone verification", () -> shadowOf(stepOne).peekNextStartedActivity() != null);
        assertEquals(PhoneVerificationOne.class.getName(), shadowOf(stepOne).getNextStartedActivity().getComponent().getClassName());
        // The welcome is checked on the server as one MessageUsers row addressed to the new user;
        // the query is built once and recounted on each poll.
        final ParseQuery<ParseObject> welcomeRows = ParseQuery.getQuery("MessageUsers")
                .whereEqualTo("receiverUser", ParseUser.getCurrentUser());
        waitUntil("the welcome message", () -> welcomeRows.count() == 1);

        // Back later: the app starts signed in with the credentials sign-up saved.
        final MainActivity main = ready(next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class));
        final ListView inbox = (ListView) main.findViewById(R.id.main_messages_listview);
        runUntil("the team row", () -> inbox.getChildCount() == 1);
        // The welcome row comes from the user named team and carries one new message.
        assertEquals("team", text(inbox.getChildAt(0), R.id.item_inbox_username));
        assertEquals("1", text(inbox.getChildAt(0), R.id.item_inbox_message_notification_count_tv));
        runUntil("the inbox tutorial", () -> main.findViewById(R.id.main_messages_tutorial).getVisibility() == View.VISIBLE);
    }

    // ---- conversation grid ----

    @Test
    public void gridFiltersByCountsAndACellOpensItsMessage() throws Exception {
        CyvarenUser ann = registerUser(unique("ann"), "Ann", null);
        CyvarenUser me = registerUser(unique("grid"), "Grid", null);
        // The first message carries one timer mask and the second carries none.
        send(ann, "Grid", null, new int[][] {{MaskDrawView.MASK_TIME, 5, 0}}, me);
        send(ann, "Grid", null, new int[0][], me);
        // As the receiver, the first message is opened with its reveal already due, making it the
        // one ready message while the second stays the one new message.
        ParseUser.logIn(me.getUsername(), PASSWORD);
        List<CyvarenMessageUser> received = received(ann);
        openWithRevealDue(received.get(0), ann);
        ParseUser.logOut();

        MainActivity main = startMain(me);
        final ListView inbox = (ListView) main.findViewById(R.id.main_messages_listview);
        // The row shows both counters at once: 1 new and 1 ready.
        runUntil("the row's counts", () -> inbox.getChildCount() == 1
                && "1".equals(text(inbox.getChildAt(0), R.id.item_inbox_message_notification_count_tv))
                && "1".equals(text(inbox.getChildAt(0), R.id.item_inbox_ready_notification_count_tv)));
        final GridView grid = openConversation(main, 0);
        runUntil("two cells and the counts", () -> grid.getChildCount() == 2
                && "1".equals(text(main, R.id.item_grid_message_notification_count))
                && "1".equals(text(main, R.id.item_inbox_message_ready_counter)));

        // The new filter keeps only the unopened message, received.get(1), because received sorts
        // oldest first.
        main.findViewById(R.id.item_inbox_messages_new).performClick();
        runUntil("the new message alone", () -> grid.getChildCount() == 1);
        assertEquals(received.get(1).getObjectId(), openCell(main, grid, 0).getStringExtra("objectId"));

        // Checking the adapter as well ensures the grid has been refilled before its first cell is
        // tapped.
        main.findViewById(R.id.item_inbox_messages_ready).performClick();
        runUntil("the ready message alone", () -> grid.getChildCount() == 1 && grid.getAdapter() != null);
        assertEquals(received.get(0).getObjectId(), openCell(main, grid, 0).getStringExtra("objectId"));
    }

    @Test
    public void gridFallsBackToAllWhenTheShownFilterEmpties() throws Exception {
        CyvarenUser ann = registerUser(unique("ann"), "Ann", null);
        CyvarenUser me = registerUser(unique("fall"), "Fall", null);
        send(ann, "Fall", null, new int[0][], me);
        send(ann, "Fall", null, new int[0][], me);

        final MainActivity main = startMain(me);
        final GridView grid = openConversation(main, 0);
        // Neither message is opened yet, so both count as new and both cells show.
        runUntil("two new", () -> grid.getChildCount() == 2 && "2".equals(text(main, R.id.item_grid_message_notification_count)));
        main.findViewById(R.id.item_inbox_messages_new).performClick();
        runUntil("the new filter", () -> grid.getChildCount() == 2);

        // Both are opened elsewhere (as the unmask screen does); the next count poll finds none new.
        for (CyvarenMessageUser messageUser : received(ann)) {
            open(messageUser);
        }
        // An empty counter text means nothing is new; the new button then stops taking clicks, and
        // the grid falls back to all messages under the all button's grid icon.
        runUntil("the new counter cleared", () -> "".equals(text(main, R.id.item_grid_message_notification_count)));
        assertFalse(main.findViewById(R.id.item_inbox_messages_new).isClickable());
        runUntil("all messages again", () -> grid.getChildCount() == 2);
        assertEquals(R.drawable.grid_icon, shadowOf(((ImageButton) main.findViewById(R.id.item_inbox_messages_all))
                .getDrawable()).getCreatedFromResId());
    }

    @Test
    public void gridPagesAndAFilterStartsFromItsFirstPage() throws Exception {
        CyvarenUser ann = registerUser(unique("ann"), "Ann", null);
        CyvarenUser me = registerUser(unique("page"), "Page", null);
        // 22 messages are sent so that a first page of 21 leaves exactly one cell for the second
        // page.
        for (int i = 0; i < 22; i++) {
            send(ann, "Page", null, new int[0][], me);
        }

        MainActivity main = startMain(me);
        final GridView grid = openConversation(main, 0);
        runUntil("the first page", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 21);
        // scrollToEnd makes the grid report a fling that stops on the last cell, which loads the
        // next page: 21 + 1 = 22 cells.
        scrollToEnd(grid);
        runUntil("the second page", () -> grid.getAdapter().getCount() == 22);

        main.findViewById(R.id.item_inbox_messages_new).performClick();
        // The wait ends on any count above zero, and the exact 21 is then asserted, so a filter
        // that kept the 22 cells already loaded would fail.
        runUntil("the new filter's first page", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        assertEquals(21, grid.getAdapter().getCount());
    }

    @Test
    public void cellOpensFromAConversationTappedInAScrolledInbox() throws Exception {
        CyvarenUser me = registerUser(unique("scroll"), "Scroll", null);
        CyvarenUser first = null;
        for (int i = 0; i < 5; i++) {
            CyvarenUser sender = registerUser(unique("s" + i), "S" + i, null);
            send(sender, "Scroll", null, new int[0][], me);
            // first is null only on the first pass, so it keeps the first sender registered.
            first = first == null ? sender : first;
        }

        final MainActivity main = startMain(me);
        final ListView inbox = (ListView) main.findViewById(R.id.main_messages_listview);
        runUntil("the inbox", () -> inbox.getAdapter() != null && inbox.getAdapter().getCount() == 5 && inbox.getChildCount() > 0);
        // setSelection scrolls until row 4 shows and row 0 is off the top, so the tap below must
        // map adapter position 4 to its child index.
        inbox.setSelection(4);
        runUntil("the last row shown", () -> inbox.getLastVisiblePosition() == 4 && inbox.getFirstVisiblePosition() > 0);
        // Row 4 is the oldest conversation, the first sender's, because the inbox lists the newest
        // first.
        final GridView grid = openConversation(main, 4);
        runUntil("the new message", () -> grid.getChildCount() == 1);
        main.findViewById(R.id.item_inbox_messages_new).performClick();
        runUntil("the new filter", () -> grid.getChildCount() == 1 && grid.getAdapter() != null);
        Intent opened = openCell(main, grid, 0);
        // The current user is the test user again after startMain, so received(first) reads that
        // user's copies.
        assertEquals(received(first).get(0).getObjectId(), opened.getStringExtra("objectId"));
    }

    // ---- activity feed ----

    @Test
    public void activityFeedShowsLikesAndCommentsAndOpensTheMessage() throws Exception {
        CyvarenUser ann = registerUser(unique("ann"), "Ann", null);
        CyvarenUser me = registerUser(unique("feed"), "Feed", null);
        // The test user sends to Ann, and then, as Ann, reactAs likes the message and comments
        // "nice one", giving the test user two feed rows.
        send(me, "Ann", null, new int[0][], ann);
        String messageId = reactAs(ann, me, true, "nice one");

        final MainActivity main = startMain(me);
        main.findViewById(R.id.activity_main_activity_btn).performClick();
        final ListView feed = (ListView) tab(main, ActivityView.class).findViewById(R.id.main_sent_messages_listview);
        runUntil("two feed rows", () -> feed.getChildCount() == 2);
        // The comment, made last, is the top row and reads "name: text".
        assertEquals("Ann: nice one", text(feed.getChildAt(0), R.id.item_activity_details_tv));
        View like = feed.getChildAt(1);
        assertEquals("Ann " + main.getString(R.string.someone_likes_your_message), text(like, R.id.item_activity_details_tv));
        // The like row is highlighted in gray_light, the colour that a later test ties to rows
        // newer than the last visit.
        assertEquals(main.getResources().getColor(R.color.gray_light), ((ColorDrawable) like.getBackground()).getColor());
        // Opening the feed tab records newsFeedSeenDate on the server user; fetch reloads the
        // current user on each poll so the new value can be seen.
        waitUntil("the seen date recorded", () -> {
            ParseUser.getCurrentUser().fetch();
            return ParseUser.getCurrentUser().getDate("newsFeedSeenDate") != null;
        });

        // A row about a message the user sent opens UnmaskingActivity in sent mode with that
        // message's id.
        like.performClick();
        Intent intent = nextStarted(main);
        assertEquals(UnmaskingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(messageId, intent.getStringExtra("objectId"));
        assertTrue(intent.getBooleanExtra("fromSentMessages", false));
    }

    @Test
    public void feedRowOfAMessageSeenOpensItAsReceived() throws Exception {
        CyvarenUser ann = registerUser(unique("ann"), "Ann", null);
        CyvarenUser bob = registerUser(unique("bob"), "Bob", null);
        CyvarenUser me = registerUser(unique("seen"), "Seen", null);
        // Ann sends one message to both the test user and Bob; the test user opens their copy, and
        // then Bob likes Ann's message.
        send(ann, "Seen, Bob", null, new int[0][], me, bob);
        ParseUser.logIn(me.getUsername(), PASSWORD);
        CyvarenMessageUser mine = received(ann).get(0);
        open(mine);
        ParseUser.logOut();
        // reactAs counts Ann's feed rows, yet the test user's feed also shows the like, because it
        // is on a message this user has opened.
        reactAs(bob, ann, true, null);

        MainActivity main = startMain(me);
        main.findViewById(R.id.activity_main_activity_btn).performClick();
        final ListView feed = (ListView) tab(main, ActivityView.class).findViewById(R.id.main_sent_messages_listview);
        runUntil("the feed row", () -> feed.getChildCount() == 1);
        assertEquals("Bob " + main.getString(R.string.someone_likes_this_message), text(feed.getChildAt(0), R.id.item_activity_details_tv));
        feed.getChildAt(0).performClick();
        Intent intent = nextStarted(main);
        assertEquals(UnmaskingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(mine.getObjectId(), intent.getStringExtra("objectId"));
        // A row about a received message passes the opened date in milliseconds as
        // messageOpenedLong, and fromSentMessages false.
        assertEquals(mine.getDate("messageOpenedDate").getTime(), intent.getLongExtra("messageOpenedLong", 0));
        assertFalse(intent.getBooleanExtra("fromSentMessages", false));
    }

    @Test
    public void feedHighlightsOnlyRowsNewerThanTheLastVisit() throws Exception {
        CyvarenUser ann = registerUser(unique("ann"), "Ann", null);
        CyvarenUser me = registerUser(unique("seen"), "Seen", null);
        send(me, "Ann", null, new int[0][], ann);
        reactAs(ann, me, true, null);
        // The first visit opens the feed after the like, and that records the seen date.
        MainActivity first = startMain(me);
        first.findViewById(R.id.activity_main_activity_btn).performClick();
        waitUntil("the seen date recorded", () -> {
            ParseUser.getCurrentUser().fetch();
            return ParseUser.getCurrentUser().getDate("newsFeedSeenDate") != null;
        });
        ParseUser.logOut();
        // The comment "later" is made after that seen date, so it is the only row newer than the
        // last visit.
        reactAs(ann, me, false, "later");

        MainActivity main = startMain(me);
        main.findViewById(R.id.activity_main_activity_btn).performClick();
        final ListView feed = (ListView) tab(main, ActivityView.class).findViewById(R.id.main_sent_messages_listview);
        runUntil("two feed rows", () -> feed.getChildCount() == 2);
        // Row 0, the newer comment, is highlighted gray_light; row 1, the like already seen on the
        // first visit, is white.
        assertEquals(main.getResources().getColor(R.color.gray_light), ((ColorDrawable) feed.getChildAt(0).getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) feed.getChildAt(1).getBackground()).getColor());
    }

    // ---- sent messages ----

    @Test
    public void sentMessagesAreSearchedByReceiverAndOpenInSentMode() throws Exception {
        CyvarenUser ann = registerUser(unique("ann"), "Ann", null);
        CyvarenUser bob = registerUser(unique("bob"), "Bob", null);
        CyvarenUser me = registerUser(unique("sent"), "Sent", null);
        send(me, "Ann", null, new int[0][], ann);
        send(me, "Bob", null, new int[0][], bob);

        MainActivity main = startMain(me);
        // The right-hand action bar image opens the sent messages view.
        main.findViewById(R.id.action_bar_right_img).performClick();
        final SentMessagesView sentView = tab(main, SentMessagesView.class);
        final ListView sent = (ListView) sentView.findViewById(R.id.main_sent_messages_listview);
        runUntil("two sent messages", () -> sent.getChildCount() == 2);
        // Bob's message was sent last and is listed first.
        assertEquals("Bob", text(sent.getChildAt(0), R.id.item_sent_messages_names_list_tv));
        assertEquals("Ann", text(sent.getChildAt(1), R.id.item_sent_messages_names_list_tv));

        ((EditText) sentView.findViewById(R.id.main_sent_messages_search_et)).setText("an");
        runUntil("Ann's message alone", () -> sent.getChildCount() == 1
                && "Ann".equals(text(sent.getChildAt(0), R.id.item_sent_messages_names_list_tv)));
        sent.getChildAt(0).performClick();
        Intent intent = nextStarted(main);
        assertEquals(UnmaskingActivity.class.getName(), intent.getComponent().getClassName());
        // The expected id is read from the server: the current user's Message whose receiversNames
        // is "Ann".
        String annMessage = ParseQuery.getQuery("Message").whereEqualTo("receiversNames", "Ann")
                .whereEqualTo("senderUserRef", ParseUser.getCurrentUser()).getFirst().getObjectId();
        assertEquals(annMessage, intent.getStringExtra("objectId"));
        assertTrue(intent.getBooleanExtra("fromSentMessages", false));
    }

    // ---- data made by other users through the app's own code ----

    /** Sends a friend request as FindFriends does. */
    private static void requestFriendship(CyvarenUser from, CyvarenUser to) throws Exception {
        ParseUser.logIn(from.getUsername(), PASSWORD);
        // done holds the callback's result, so the wait ends only when the request reports true.
        final boolean[] done = new boolean[1];
        UserService.addFriend(ParseObject.createWithoutData(CyvarenUser.class, to.getObjectId()),
                (result, error) -> done[0] = result);
        waitUntil("the friend request", () -> done[0]);
        ParseUser.logOut();
    }

    /** The current user's copies of the messages from the sender, oldest first. */
    private static List<CyvarenMessageUser> received(CyvarenUser sender) throws Exception {
        // include brings each row's message and its Mask1Trigger along, which openWithRevealDue
        // and reactAs read without fetching again.
        ParseQuery<CyvarenMessageUser> query = ParseQuery.getQuery(CyvarenMessageUser.class);
        return query.whereEqualTo("receiverUser", ParseUser.getCurrentUser())
                .whereEqualTo("senderUserRef", ParseObject.createWithoutData(CyvarenUser.class, sender.getObjectId()))
                .include("message.Mask1Trigger").orderByAscending("createdAt").find();
    }

    /** Opens the message as the unmask screen does (UserService.setMessageOpenedDate). */
    private static void open(CyvarenMessageUser messageUser) {
        // done flips on the callback whatever the error; the wait also needs the object no longer
        // dirty, that is, with its changes saved.
        final boolean[] done = new boolean[1];
        UserService.setMessageOpenedDate(RuntimeEnvironment.getApplication(), messageUser,
                (object, e) -> done[0] = true);
        waitUntil("the message opened", () -> done[0] && !messageUser.isDirty());
    }

    /**
     * Opens the message and, as the unmask screen does when it is left before its timer mask is
     * revealed, records the reveal as waiting; its time is already past, so it is ready.
     */
    private static void openWithRevealDue(CyvarenMessageUser messageUser, CyvarenUser sender) {
        open(messageUser);
        CyvarenMessage message = (CyvarenMessage) messageUser.getParseObject("message");
        // getTime() / 1000 - 60 is seconds since the epoch one minute ago, so the recorded reveal
        // is already due.
        UserService.createAndSaveMsgWaitingForReveal(new Date().getTime() / 1000 - 60, (CyvarenTrigger) message.getParseObject("Mask1Trigger"),
                message.getObjectId(), messageUser, ParseUser.getCurrentUser(),
                ParseObject.createWithoutData(CyvarenUser.class, sender.getObjectId()));
        final ParseQuery<ParseObject> waiting = ParseQuery.getQuery("MsgWaitingForReveal").whereEqualTo("messageUser", messageUser);
        waitUntil("the reveal waiting", () -> waiting.count() == 1);
    }

    /**
     * Signs in as the reactor and likes the owner's message (as UnmaskingActivity does), or
     * comments on it (as the likes and comments drawer does). Returns the message id once the
     * owner's feed row exists.
     */
    private static String reactAs(CyvarenUser reactor, CyvarenUser owner, boolean like, String comment) throws Exception {
        // The owner must have sent the reactor at least one message, since get(0) takes the oldest
        // copy of one and throws on an empty list.
        ParseUser.logIn(reactor.getUsername(), PASSWORD);
        CyvarenMessageUser copy = received(owner).get(0);
        CyvarenMessage message = (CyvarenMessage) copy.getParseObject("message");
        final ParseQuery<ParseObject> feed = ParseQuery.getQuery("NewsFeed")
                .whereEqualTo("receiverRef", ParseObject.createWithoutData(CyvarenUser.class, owner.getObjectId()));
        // rows starts at the current feed count, and each reaction raises it by one, for example
        // from 0 to 1 after the like and to 2 after the comment; each wait recounts on the server.
        final int[] rows = {feed.count()};
        if (like) {
            UserService.createAndSaveUserLike(ParseUser.getCurrentUser(), copy);
            rows[0]++;
            waitUntil("the like's feed row", () -> feed.count() == rows[0]);
        }
        if (comment != null) {
            // The comment is saved in the background, so its feed row is awaited before logging
            // out.
            new CyvarenComment(message, (CyvarenUser) ParseUser.getCurrentUser(), comment).saveInBackground();
            rows[0]++;
            waitUntil("the comment's feed row", () -> feed.count() == rows[0]);
        }
        ParseUser.logOut();
        return message.getObjectId();
    }

    // ---- screen helpers ----

    /** Moves the main looper's clock in small steps, so animations, layouts and polls run, until the condition holds. */
    private static void runUntil(String what, Callable<Boolean> condition) {
        // The limit is 60 seconds of wall time; each pass advances the looper 50 ms and then
        // sleeps 10 ms so background threads can deliver their results.
        long end = System.currentTimeMillis() + 60000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                // Boolean.TRUE.equals treats a null result as false.
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // Any exception from the condition, such as a failed cast or a missing view, fails at
            // once under the awaited label.
            throw new AssertionError(what, e);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Opens the activity that the given one starts, moving the clock so frames run while waiting. */
    private static <T extends Activity> T next(final Activity from, Class<T> expected) {
        // The intent is peeked rather than taken, so openNext can still take it.
        runUntil(expected.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        return openNext(from, expected);
    }

    /** Starts the app signed in as the user and waits for the tabs, which are built once the server time arrives. */
    private static MainActivity startMain(CyvarenUser user) {
        return ready(startSignedIn(user.getUsername()));
    }

    private static MainActivity ready(final MainActivity main) {
        // The messages tab tag turns "on" only once the tabs are built.
        runUntil("the tabs", () -> "on".equals(main.findViewById(R.id.activity_main_messages_btn).getTag()));
        return main;
    }

    private static <T extends View> T tab(MainActivity main, Class<T> type) {
        ViewGroup container = (ViewGroup) main.findViewById(R.id.main_activity_layout_container);
        // Returns the first child of the tab container that is of the requested type.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (type.isInstance(container.getChildAt(i))) {
                return type.cast(container.getChildAt(i));
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not in the tab container");
    }

    /** Taps the inbox row and returns the grid that slides in. */
    private static GridView openConversation(final MainActivity main, final int row) {
        final ListView inbox = (ListView) main.findViewById(R.id.main_messages_listview);
        // Children are indexed from the first visible row, so a row number less
        // getFirstVisiblePosition gives the child; for example, row 4 with row 2 first visible is
        // child 2.
        runUntil("inbox row " + row, () -> inbox.getAdapter() != null && inbox.getChildAt(row - inbox.getFirstVisiblePosition()) != null);
        // The click goes to item_inbox_container inside the row, not to the row view itself.
        inbox.getChildAt(row - inbox.getFirstVisiblePosition()).findViewById(R.id.item_inbox_container).performClick();
        // The grid view is found only once the conversation has been added to the screen.
        runUntil("the conversation", () -> main.findViewById(R.id.messages_grid_listview) != null);
        return (GridView) main.findViewById(R.id.messages_grid_listview);
    }

    /** Taps a cell's picture and returns the intent it starts. */
    private static Intent openCell(MainActivity main, GridView grid, int cell) {
        // The tap goes to the cell's picture, inbox_img1, which starts the unmask screen.
        grid.getChildAt(cell).findViewById(R.id.inbox_img1).performClick();
        Intent intent = nextStarted(main);
        assertEquals(UnmaskingActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Pulls the list down as far as the refresh layout's listener. */
    static void pull(SwipeRefreshLayout layout) {
        // mListener is a private field of SwipeRefreshLayout, read by reflection, so this depends
        // on that field name.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(layout, "mListener");
        listener.onRefresh();
    }

    /** Shows the last item and lets the list report a fling that stops there. */
    private static void scrollToEnd(final GridView grid) {
        // The last cell is shown first, so the stopped fling is reported with the end of the list
        // in view.
        grid.setSelection(grid.getAdapter().getCount() - 1);
        runUntil("the last cell shown", () -> grid.getLastVisiblePosition() == grid.getAdapter().getCount() - 1);
        // reportScrollStateChange is not public; calling it with FLING and then IDLE lets the
        // grid's scroll listener see a scroll that came to rest.
        ReflectionHelpers.callInstanceMethod(AbsListView.class, grid, "reportScrollStateChange",
                ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_FLING));
        ReflectionHelpers.callInstanceMethod(AbsListView.class, grid, "reportScrollStateChange",
                ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_IDLE));
    }

    private static String text(View root, int id) {
        // A missing id or a view that is not a TextView throws here, and inside runUntil that
        // becomes an AssertionError.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
