/*
 * Drives the app's server calls in UserService and parseService through the Parse SDK and checks
 * what each callback receives. Each test signs users up with registerUser and chooses who acts
 * next with ParseUser.logIn, so the order of logins decides who sends and who reads. Rows are
 * seeded with send, and the tests poll with waitUntil because saves and queries finish in the
 * background. answer turns a callback API into a plain value by waiting for the first argument
 * handed to the callback.
 */
package com.cyvaren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyvaren.android.data.UserService;
import com.cyvaren.android.data.parseService;
import com.cyvaren.android.entities.CyvarenInboxInfo;
import com.cyvaren.android.entities.CyvarenMessage;
import com.cyvaren.android.entities.CyvarenMessageUser;
import com.cyvaren.android.entities.CyvarenTrigger;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.subclassesenums.MaskTriggerType;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.Consumer;

/** Each cloud function of the server stand-in answers what its caller in the app reads. */
public class ServerTest extends AppTest {

    /**
     * Robolectric's application context, passed to the parseService calls that take one.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void getServerTimeGivesTheServersClock() {
        // Resets the static serverTime field first, so the result does not depend on what an
        // earlier test left in it.
        parseService.serverTime = null;
        Calendar time = answer(done -> parseService.getServerTime(context, (date, e) -> done.accept(date)));
        // Any answer within one minute of the local clock passes: a server reading 30 s ahead
        // passes, one 2 min off fails. The margin covers clock skew and round-trip time.
        assertTrue(Math.abs(time.getTimeInMillis() - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void getInboxCountCountsAsTheGridsNewAndReadyFilters() throws ParseException {
        // Final because the waitUntil lambda below reads it.
        final CyvarenUser sender = registerUser(unique("sender"), "Sender", null);
        CyvarenUser receiver = registerUser(unique("receiver"), "Receiver", null);
        // send uses the current user as sender, so the sender signs in first. The receiver signs
        // in afterwards because the opened date and the reveal row are written for the current
        // user.
        ParseUser.logIn(sender.getUsername(), PASSWORD);
        List<ParseObject> sent = send(receiver, 2);
        ParseUser.logIn(receiver.getUsername(), PASSWORD);
        // The receiver opens one; its timer has run out (rows as UnmaskingActivity records them).
        CyvarenMessageUser opened = (CyvarenMessageUser) sent.get(0);
        // The callback is left empty; the wait below, not this callback, decides when the
        // receiver's rows are visible.
        UserService.setMessageOpenedDate(context, opened, (object, e) -> { });
        // The reveal time is one second in the past in epoch seconds, so the message is already
        // ready. For example, now = 1000 s gives 999.
        UserService.createAndSaveMsgWaitingForReveal(System.currentTimeMillis() / 1000 - 1,
                (CyvarenTrigger) opened.getParseObject("message").getParseObject("Mask1Trigger"),
                opened.getParseObject("message").getObjectId(), opened, ParseUser.getCurrentUser(), sender);
        // What the grid's NEW and READY filters list, once the receiver's rows are saved.
        waitUntil("one new and one ready in the grid", () ->
                ServerTest.<List<ParseObject>>answer(done -> UserService.getMessagesBySender(0, sender, "new", (rows, e) -> done.accept(rows))).size() == 1
                && ServerTest.<List<ParseObject>>answer(done -> UserService.getMessagesReadyBySender(sender, System.currentTimeMillis(), 0, (rows, e) -> done.accept(rows))).size() == 1);

        List<Integer> counts = answer(done -> parseService.getInboxCount(context, sender, (c, e) -> done.accept(c)));
        // Both counts are 1: of the two sent rows, one is untouched and one is opened with its
        // reveal time passed.
        assertEquals(Arrays.asList(1, 1), counts);
    }

    @Test
    public void getInboxGivesTheReceiversRowsNewestFirstWithTheirSenders() throws ParseException {
        CyvarenUser first = registerUser(unique("first"), "First", null);
        CyvarenUser second = registerUser(unique("second"), "Second", null);
        CyvarenUser receiver = registerUser(unique("receiver"), "Receiver", null);
        ParseUser.logIn(first.getUsername(), PASSWORD);
        send(receiver, 1);
        ParseUser.logIn(second.getUsername(), PASSWORD);
        // The second sender sends last and twice, so its summary should come first with a count of
        // 2.
        send(receiver, 2);
        ParseUser.logIn(receiver.getUsername(), PASSWORD);

        // Holder the lambda can write to. Each poll inserts its answer at index 0, so get(0) is
        // always the latest fetch.
        final List<List<ParseObject>> inbox = new ArrayList<>();
        waitUntil("both senders in the inbox", () -> {
            inbox.add(0, answer(done -> UserService.getInbox((CyvarenUser) ParseUser.getCurrentUser(), (rows, e) -> done.accept(rows))));
            return inbox.get(0).size() == 2;
        });
        // Rows are expected newest first, so the second sender's summary leads and the first
        // sender's follows.
        CyvarenInboxInfo newest = (CyvarenInboxInfo) inbox.get(0).get(0);
        CyvarenUser newestSender = (CyvarenUser) newest.getParseUser("senderUser");
        assertEquals(second.getUsername(), newestSender.getUsername());
        assertEquals("Second", newestSender.getString("firstName"));
        assertEquals(2, newest.getInt("countNewMessages"));
        assertEquals(first.getUsername(), inbox.get(0).get(1).getParseUser("senderUser").getUsername());
        assertTrue(newest.getDate("lastMessageSentDate").after(inbox.get(0).get(1).getDate("lastMessageSentDate")));
    }

    @Test
    public void sendSMSWithVerCodeStoresTheCodeThatVerificationFetches() throws ParseException {
        String name = unique("sms");
        registerUser(name, "Sms", null);
        ParseUser.logIn(name, PASSWORD);
        // sendSMSVerification gives its callback a Boolean; the test requires true.
        assertTrue(ServerTest.<Boolean>answer(done -> UserService.sendSMSVerification("+15551234567", done::accept)));
        // As PhoneVerificationTwo.checkCode reads it.
        CyvarenUser me = (CyvarenUser) CyvarenUser.getCurrentUser();
        // fetch pulls the stored code into the local current-user object, which was loaded before
        // the call.
        me.fetch();
        // Exactly four digits, nothing else.
        assertTrue(me.getString("phoneNumberVerificationCode").matches("[0-9]{4}"));
    }

    /** Runs an app call and waits for what its callback is given. */
    private static <T> T answer(Consumer<Consumer<T>> call) {
        // Collects callback arguments. Only the first is returned; later calls are ignored.
        final List<T> given = new ArrayList<>();
        call.accept(given::add);
        // Polls until the callback has run at least once.
        waitUntil("an answer from the server", () -> !given.isEmpty());
        return given.get(0);
    }

    /** Sends messages from the signed-in user as SendMessageProgressBarView saves them. */
    private static List<ParseObject> send(CyvarenUser receiver, int count) throws ParseException {
        // Messages go out from whoever is signed in, so callers must logIn as the sender first.
        CyvarenUser sender = (CyvarenUser) CyvarenUser.getCurrentUser();
        List<ParseObject> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            CyvarenMessage message = new CyvarenMessage();
            message.put("senderUserRef", sender);
            // Each message gets one Mask1Trigger of type timeOutInSec; the inbox-count test reads
            // this trigger back for its reveal row.
            message.put("Mask1Trigger", new CyvarenTrigger(1, MaskTriggerType.MaskTriggerTypeEnum.timeOutInSec, "#FF0000", 0));
            rows.add(new CyvarenMessageUser(message, sender, receiver, null, null));
        }
        // One batch save; afterwards the rows and their messages have object ids the tests read.
        CyvarenMessageUser.saveAll(rows);
        return rows;
    }
}
