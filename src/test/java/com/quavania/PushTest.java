/*
 * Checks how the app reacts to a GCM-style push depending on whether ActivityManager reports its
 * process as foreground or cached. The static helpers build the message JSON, set the shadow
 * ActivityManager's task and process lists, send the RECEIVE broadcast and idle the main looper,
 * then read the shadow NotificationManager and the intents saved in a notification's
 * PendingIntent. Each test registers users and partners on the stub server through SignedInTest,
 * signs in, and calls inFront before push so the reported state is in place when the broadcast is
 * handled.
 */
package com.quavania;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.google.gson.Gson;
import com.quavania.layout.MessagerieActivity;
import com.quavania.layout.ResultActivity;
import com.quavania.layout.SplashScreen;
import com.quavania.modele.Partner;
import com.quavania.utils.Constant;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A push reaches GCMReceiver (the receiver the manifest registers for GCM) with the app in front or behind. */
public class PushTest extends SignedInTest {

    @Test
    public void pushWithTheAppInFrontChangesTheMailboxIcon() {
        int me = me();
        int marie = partner("marie", "dupont", "marie@example.com", TENNIS, true);
        // Marie's message is stored on the server before sign-in, yet the icon asserted below is
        // still the plain drawable, so only the push can explain the later change.
        send("marie@example.com", me, TENNIS, "Salut Jean");
        ResultActivity result = signedIn();
        // The same MenuItem is read before and after the push, so the second assertion sees an
        // icon replaced in place.
        android.view.MenuItem mailbox = toolbarMenu(result).findItem(R.id.action_messagerie);
        assertEquals(R.drawable.messagerie, shadowOf(mailbox.getIcon()).getCreatedFromResId());
        // Set only after the activity is up, so that sign-in is unaffected and the push below is
        // handled as a foreground one.
        inFront(true);
        push(message(marie, box(ME, marie), "Salut Jean"));
        assertEquals(R.drawable.messagerie_action_notif, shadowOf(mailbox.getIcon()).getCreatedFromResId());
    }

    @Test
    public void customPushWithTheAppBehindPostsANotification() {
        me();
        signIn(ME, PASSWORD);
        inFront(false);
        push("{\"type\": \"custom\", \"title\": \"Nouveau centre\", \"content\": \"Un centre ouvre près de chez vous\"}");
        // Looked up by notification id 1, so the test expects the app to post under that id.
        Notification notification = notifications().getNotification(1);
        assertEquals("Nouveau centre / Un centre ouvre près de chez vous", notification.extras.getString(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SplashScreen.class.getName(), last(notification.contentIntent).getComponent().getClassName());
    }

    @Test
    public void messagePushWithTheAppBehindPostsANotificationOpeningTheChat() {
        int me = me();
        int marie = partner("marie", "dupont", "marie@example.com", TENNIS, true);
        signIn(ME, PASSWORD);
        inFront(false);
        push(message(marie, box(ME, marie), "Partante samedi ?"));
        // Polled rather than asserted right after push, since the notification may be posted later
        // than the looper idle in push.
        waitFor("notification", () -> notifications().size() == 1);
        Notification notification = notifications().getNotification(1);
        assertEquals("Nouveau message de Marie D. / Partante samedi ?", notification.extras.getString(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
        Intent chat = last(notification.contentIntent);
        assertEquals(MessagerieActivity.class.getName(), chat.getComponent().getClassName());
        // The "user" extra is a Partner as JSON; the expected username "Marie D." comes from first
        // name "marie" and last name "dupont", capitalised and cut to an initial.
        Partner partner = new Gson().fromJson(chat.getStringExtra("user"), Partner.class);
        assertEquals(marie + " / " + box(ME, marie) + " / " + TENNIS + " / Marie D.",
                partner.getUserId() + " / " + partner.getId() + " / " + partner.getSportId() + " / " + partner.getUsername());

        // a sender without a last name is shown by the first name alone
        int luc = partner("luc", "", "luc@example.com", TENNIS, true);
        // Luc's notification is also read under id 1, so it replaces Marie's and the wait ends
        // once that title changes.
        push(message(luc, box(ME, luc), "Dispo demain ?"));
        waitFor("Luc's notification", () -> notifications().getNotification(1).extras.getString(Notification.EXTRA_TITLE).equals("Nouveau message de Luc"));
    }

    @Test
    public void customPushPostsNothingWhenChatNotificationsAreOff() {
        me();
        // Turns chat notifications off while custom ones stay on; the assertion below expects the
        // custom push to post nothing anyway.
        call("POST", Constant.updateNotifications + "?access_token=" + token(ME, PASSWORD),
                "customNotification", "1", "dailyNotification", "1", "chatNotification", "0");
        signIn(ME, PASSWORD);
        inFront(false);
        push("{\"type\": \"custom\", \"title\": \"Nouveau centre\", \"content\": \"Un centre ouvre près de chez vous\"}");
        assertEquals(0, notifications().size());
    }

    /**
     * Content is spliced in without escaping, so it must hold no double quote or backslash; the
     * sport is always TENNIS.
     */
    static String message(int from, int box, String content) {
        return "{\"type\": \"message\", \"from\": " + from + ", \"idBox\": " + box + ", \"idSport\": " + TENNIS
                + ", \"content\": \"" + content + "\"}";
    }

    /**
     * Puts the app's process in the foreground or behind, as ActivityManager reports it; the
     * running tasks list the app's own task on top either way, as they do since Android 5.
     */
    static void inFront(boolean front) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // With the app's own task on top in both cases, only the process importance set below
        // tells front from behind.
        task.topActivity = new ComponentName("com.quavania", ResultActivity.class.getName());
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("com.quavania", Process.myPid(), null);
        // FOREGROUND for the app in front, CACHED for it behind.
        process.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ShadowActivityManager manager = shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE));
        // Each call replaces the shadow's whole list, so earlier calls to inFront leave nothing
        // behind.
        manager.setTasks(Collections.singletonList(task));
        manager.setProcesses(Collections.singletonList(process));
    }

    /** Sends a push the way GCM delivers it: the RECEIVE broadcast with the "message" extra. */
    static void push(String message) {
        // The category is the app's package, as a GCM delivery to this app carries it.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.quavania").putExtra("message", message);
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        // Runs the receiver and whatever it posts to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The intent the notification opens (the last of its task stack). */
    static Intent last(PendingIntent pending) {
        Intent[] intents = shadowOf(pending).getSavedIntents();
        // Fails the test if the PendingIntent saved no intent, rather than indexing an empty
        // array.
        assertTrue(intents.length > 0);
        return intents[intents.length - 1];
    }
}
