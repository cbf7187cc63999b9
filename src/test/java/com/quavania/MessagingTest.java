/*
 * Exercises the mailbox list and the chat screen of the app under Robolectric, against the test
 * server the base class provides. The tests seed partners and messages, sign in, open the
 * "Messagerie" section and read back the rendered rows. The chat tests hold the server's monitor
 * to keep its answers waiting while they check the screen in between, then let go and poll with
 * waitFor. The static helpers fold a row into one short string so that one assertEquals covers
 * several views. date rewrites a stored message time by reflection, and push imitates the
 * broadcast of a received push.
 */
package com.quavania;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.quavania.fragment.adapter.PartnersScreen;
import com.quavania.gcm.GCMReceiver;
import com.quavania.layout.MessagerieActivity;
import com.quavania.layout.ResultActivity;
import com.quavania.utils.Constant;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mailbox and the chat, and the rules they rest on. */
public class MessagingTest extends SignedInTest {

    @Test
    public void mailboxListsConversationsWithPartnerSportAndLastMessage() {
        // The id returned here is used as the receiver of the seeded messages.
        int me = me();
        partner("marie", "dupont", "marie@example.com", TENNIS, true);
        send("marie@example.com", me, TENNIS, "Partante samedi ?");
        partner("lea", "bernard", "lea@example.com", SQUASH, true);
        partner("luc", "", "luc@example.com", TENNIS, true);
        ResultActivity result = signedIn();
        openSection(result, "Messagerie");
        ListView list = filled(result, R.id.listview_conversations);
        // The list has four rows: one "Aujourd'hui" header, then three conversations. Partners
        // with no message still get a row with the placeholder text. A name shows the first name
        // capitalised plus the last name's initial, so a last name of dupont gives "D.", and an
        // empty last name drops both the initial and its dot.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Aujourd'hui", ((TextView) row(list, 0)).getText().toString());
        assertEquals("Marie D. / tennis / Partante samedi ?", conversation(list, 1));
        assertEquals("Lea B. / squash / Commencez la conversation !", conversation(list, 2));
        assertEquals("Luc / tennis / Commencez la conversation !", conversation(list, 3));
    }

    /**
     * Reads the sport icon's resource id from its Robolectric shadow and turns it into the
     * resource entry name, so the sport is compared as a word such as "tennis" rather than as a
     * drawable.
     */
    static String conversation(ListView list, int position) {
        View row = row(list, position);
        int sport = shadowOf(((ImageView) row.findViewById(R.id.img_sport)).getDrawable()).getCreatedFromResId();
        return ((TextView) row.findViewById(R.id.user_name)).getText() + " / " + list.getResources().getResourceEntryName(sport)
                + " / " + ((TextView) row.findViewById(R.id.last_message)).getText();
    }

    @Test
    public void emptyMailboxLeadsToThePartners() {
        me();
        ResultActivity result = signedIn();
        openSection(result, "Messagerie");
        // Idling the main looper runs the fragment change the click started, before the screen is
        // checked.
        shown(result, R.id.button_find_people).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownFragment(result) instanceof PartnersScreen);
        // The fourth entry of the section list must now be the current one, matching the partners
        // screen shown.
        assertSame(result.getSectionList().get(3), result.getCurrentSection());
    }

    /**
     * Headers come once each, in order, over the conversations of their period; older ones show
     * their date. Lea was liked by the user first, so her name is read from the box's liked side.
     */
    @Test
    public void conversationsGroupUnderTodayThisWeekAndOlder() {
        int me = me();
        // Sent oldest first: the server lists the newest last message first.
        int lea = partner("lea", "bernard", "lea@example.com", TENNIS, false);
        send(ME, lea, TENNIS, "Il y a un mois");
        partner("sophie", "petit", "sophie@example.com", TENNIS, true);
        send("sophie@example.com", me, TENNIS, "Cette semaine");
        partner("marie", "dupont", "marie@example.com", TENNIS, true);
        send("marie@example.com", me, TENNIS, "Aujourd'hui");
        Calendar month = Calendar.getInstance();
        month.add(Calendar.DAY_OF_YEAR, -30);
        // The app compares days of the year (both ways), so early in January a later day is taken.
        Calendar week = Calendar.getInstance();
        week.add(Calendar.DAY_OF_YEAR, week.get(Calendar.DAY_OF_YEAR) > 3 ? -3 : 3);
        // Boxes are dated by creation order: the first gets the month-old time, the second the
        // few-days time, and the third keeps the time it was sent. Each therefore falls in a
        // different group.
        date(0, month);
        date(1, week);
        ResultActivity result = signedIn();
        openSection(result, "Messagerie");
        ListView list = filled(result, R.id.listview_conversations);
        String shown = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Header rows have no user_name view, so a null here marks a header, written in
            // brackets; conversations are written in angle brackets.
            View name = row(list, i).findViewById(R.id.user_name);
            shown += name == null ? "[" + ((TextView) row(list, i)).getText() + "] " : "<" + ((TextView) name).getText() + "> ";
        }
        assertEquals("[Aujourd'hui] <Marie D.> [Cette semaine] <Sophie P.> [Plus ancien] <Lea B.> ", shown);
        // Row 5 is the older conversation. Its time view shows the date as a two-digit day and
        // month and a four-digit year.
        assertEquals(String.format("%1$td/%1$tm/%1$tY", month),
                ((TextView) row(list, 5).findViewById(R.id.time_conversation)).getText().toString());
    }

    @Test
    public void chatShowsSendsAndReloadsOnThePartnersPush() {
        int me = me();
        int marie = partner("marie", "dupont", "marie@example.com", TENNIS, true);
        send("marie@example.com", me, TENNIS, "Salut Jean");
        ResultActivity result = signedIn();
        openSection(result, "Messagerie");
        // Child 0 is the "Aujourd'hui" header, so child 1 is the only conversation.
        filled(result, R.id.listview_conversations).getChildAt(1).performClick();
        MessagerieActivity chat = next(MessagerieActivity.class);
        assertEquals("Marie D.", chat.getSupportActionBar().getTitle().toString());
        ListView messages = filled(chat, R.id.listview_messages);
        assertEquals("from: Salut Jean", side(messages, 0));

        ((EditText) chat.findViewById(R.id.messageText)).setText("Oui, samedi 10h");
        synchronized (server) { // the server answers once the test lets go of it
            // While the server is held, the sent message already shows with the faded
            // green_button_40 background and the input is cleared. Only once the lock is released
            // can the server's answer turn it to full green_button below.
            chat.findViewById(R.id.imageSend).performClick();
            waitFor("message shown", () -> messages.getAdapter().getCount() == 2);
            assertEquals("to: Oui, samedi 10h", side(messages, 1));
            assertEquals("", ((EditText) chat.findViewById(R.id.messageText)).getText().toString());
            assertEquals(chat.getResources().getColor(R.color.green_button_40), color(messages, 1));
        }
        waitFor("message marked sent", () -> color(messages, 1) == chat.getResources().getColor(R.color.green_button));
        // The partner's own token reads the box back, which shows the message reached the server.
        // Index 1 follows the seeded message, and its likerId is the sending user's id.
        JsonArray seen = call("GET", Constant.getAllMessages, "access_token", token("marie@example.com", PASSWORD),
                "idBox", "" + box(ME, marie)).getAsJsonObject().getAsJsonArray("messages");
        assertEquals("Oui, samedi 10h from " + me, seen.get(1).getAsJsonObject().get("content").getAsString()
                + " from " + seen.get(1).getAsJsonObject().get("likerId").getAsInt());

        // The new message is on the server before the push, so the reload the push starts finds
        // three messages.
        send("marie@example.com", me, TENNIS, "Parfait");
        synchronized (server) { // while the reload is held, the list view knows its rows are gone, so a layout finds them in step
            push(chat, marie);
            // The list empties as soon as the push arrives, before the held reload answers.
            assertEquals(0, messages.getCount());
        }
        waitFor("reloaded conversation", () -> messages.getAdapter().getCount() == 3);
        assertEquals("from: Parfait", side(messages, 2));
    }

    @Test
    public void chatSendsBeforeItsMessagesHaveLoaded() {
        int me = me();
        partner("marie", "dupont", "marie@example.com", TENNIS, true);
        send("marie@example.com", me, TENNIS, "Salut Jean");
        ResultActivity result = signedIn();
        openSection(result, "Messagerie");
        ListView conversations = filled(result, R.id.listview_conversations);
        // Holding the server keeps the chat's first fetch waiting. The list has no adapter until
        // the send creates one, and the sent message is row 0 with no history above it.
        synchronized (server) { // the chat's first fetch waits
            conversations.getChildAt(1).performClick();
            MessagerieActivity chat = next(MessagerieActivity.class);
            ((EditText) chat.findViewById(R.id.messageText)).setText("Tu es là ?");
            chat.findViewById(R.id.imageSend).performClick();
            ListView messages = (ListView) chat.findViewById(R.id.listview_messages);
            waitFor("message shown", () -> messages.getAdapter() != null);
            assertEquals("to: Tu es là ?", side(messages, 0));
        }
        // Once released, the only box holds the seeded message and the sent one. This wait checks
        // the server's count, not the screen.
        waitFor("sent", () -> server.snapshot(ME).getAsJsonArray("boxes").get(0).getAsJsonObject().getAsJsonArray("messages").size() == 2);
    }

    @Test
    public void chatRefusesAnEmptyMessageAndIgnoresOtherUsersPushes() {
        int me = me();
        partner("marie", "dupont", "marie@example.com", TENNIS, true);
        int lea = partner("lea", "bernard", "lea@example.com", TENNIS, true);
        send("marie@example.com", me, TENNIS, "Salut Jean");
        ResultActivity result = signedIn();
        openSection(result, "Messagerie");
        filled(result, R.id.listview_conversations).getChildAt(1).performClick();
        MessagerieActivity chat = next(MessagerieActivity.class);
        ListView messages = filled(chat, R.id.listview_messages);

        ((EditText) chat.findViewById(R.id.messageText)).setText("   ");
        chat.findViewById(R.id.imageSend).performClick();
        assertEquals("Oops, vous n'avez pas le droit d'envoyer un message vide", ShadowToast.getTextOfLatestToast());
        synchronized (server) { // a reload would be held here, with the list already cleared
            // A push from another partner must not reload this chat. Had it cleared the list, the
            // count would read 0 while the server is held.
            push(chat, lea);
            assertEquals(1, messages.getAdapter().getCount());
        }
        // The server still holds only the seeded message, so the blank text was never sent.
        assertEquals(1, server.snapshot(ME).getAsJsonArray("boxes").get(0).getAsJsonObject().getAsJsonArray("messages").size());
    }

    /** The local broadcast GCMReceiver sends for a push from this user. */
    static void push(MessagerieActivity chat, int from) {
        // The action is the first one of the filter GCMReceiver exposes, so receivers registered
        // with that filter match it.
        Intent push = new Intent(GCMReceiver.BROADCAST_INTENT_FILTER.getAction(0));
        // Only "from" varies between calls; the box id, sport id and content are fixed.
        push.putExtra("message", "{\"from\": " + from + ", \"type\": \"message\", \"content\": \"Nouveau message\", \"idBox\": 1, \"idSport\": 1}");
        LocalBroadcastManager.getInstance(chat).sendBroadcast(push);
        // LocalBroadcastManager delivers through a main-thread handler, so idling the main looper
        // runs the receivers before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** "to: text" for a message shown on the "to" side (mine), "from: text" for the partner's side. */
    static String side(ListView messages, int row) {
        View r = row(messages, row);
        boolean to = r.findViewById(R.id.relative_layout_message_to).getVisibility() == View.VISIBLE;
        // Exactly one of the two bubble layouts must be visible. A row showing both or neither
        // fails here rather than reporting a misleading side.
        assertEquals(to, r.findViewById(R.id.relative_layout_message_from).getVisibility() != View.VISIBLE);
        return (to ? "to: " : "from: ") + ((TextView) r.findViewById(to ? R.id.textview_content_to : R.id.textview_content_from)).getText();
    }

    static int color(ListView messages, int row) {
        // Reads the "to" bubble's background, so it is only meaningful on the user's own rows and
        // expects a plain ColorDrawable there.
        return ((ColorDrawable) row(messages, row).findViewById(R.id.textview_content_to).getBackground()).getColor();
    }

    /** Dates the last message of the n-th box (in order of creation): the server has no way to send one in the past. */
    static void date(int box, Calendar when) {
        try {
            // Reaches the server's private store and its boxes list by reflection; the box index
            // is its position in that list.
            Object b = ((List<?>) get(get(server, "store"), "boxes")).get(box);
            List<?> messages = (List<?>) get(b, "messages");
            // Takes the last message, so the box must hold at least one or this throws.
            Object message = messages.get(messages.size() - 1);
            Field sentAt = message.getClass().getDeclaredField("sentAt");
            sentAt.setAccessible(true);
            // The stored time is in seconds, so the milliseconds are divided by 1000; for example,
            // 90 500 ms becomes 90.
            sentAt.setLong(message, when.getTimeInMillis() / 1000);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object get(Object from, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass is not found and NoSuchFieldException is thrown.
        Field field = from.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(from);
    }
}
