package com.quavania;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavania.layout.ResultActivity;
import com.quavania.utils.Constant;

import java.util.function.Supplier;

import static org.junit.Assert.assertNotNull;

/**
 * Shared set-up of the mailbox, chat, partners, favourites and push tests: the signed-in user
 * (Jean Martin) and partners made on the stub server through mutual likes.
 */
public abstract class SignedInTest extends AppTest {

    static final String ME = "jean@example.com", PASSWORD = "secret";
    static final int TENNIS = 1, SQUASH = 2;

    /** Registers the user the tests sign in as, and returns its id. */
    static int me() {
        return register("jean", "martin", ME, PASSWORD, 30, "m");
    }

    /**
     * Registers another user (unless known) and makes it a partner of the signed-in user for the
     * sport through two likes; likedFirst: the other user likes first. Returns the other's id.
     */
    static int partner(String first, String last, String email, int sport, boolean likedFirst) {
        int me = held(ME).get("id").getAsInt();
        int other = server.snapshot(email) == null ? register(first, last, email, PASSWORD, 28, "f") : held(email).get("id").getAsInt();
        if (likedFirst) {
            like(email, me, sport);
            like(ME, other, sport);
        } else {
            like(ME, other, sport);
            like(email, me, sport);
        }
        return other;
    }

    static void like(String email, int liked, int sport) {
        call("POST", Constant.addToBox + "?access_token=" + token(email, PASSWORD), "liked", "" + liked, "sportId", "" + sport, "status", "1");
    }

    /** The id of the box the server made between the two users. */
    static int box(String email, int other) {
        for (com.google.gson.JsonElement b : server.snapshot(email).getAsJsonArray("boxes")) {
            com.google.gson.JsonObject o = b.getAsJsonObject();
            if (o.get("liker").getAsInt() == other || o.get("liked").getAsInt() == other) return o.get("id").getAsInt();
        }
        throw new AssertionError("no box with " + other);
    }

    static void send(String fromEmail, int to, int sport, String content) {
        call("POST", Constant.sendMessage + "?access_token=" + token(fromEmail, PASSWORD), "idTo", "" + to, "idSport", "" + sport, "content", content);
    }

    /** Signs in through the log-in screen and returns the ResultActivity it opens. */
    static ResultActivity signedIn() {
        return signedIn(ME, PASSWORD);
    }

    /** The menu the activity put in its toolbar (the support action bar). */
    static android.view.Menu toolbarMenu(Activity activity) {
        android.support.v7.widget.Toolbar[] toolbar = new android.support.v7.widget.Toolbar[1];
        waitFor("toolbar menu", () -> (toolbar[0] = first(activity.getWindow().getDecorView(), android.support.v7.widget.Toolbar.class)) != null && toolbar[0].getMenu().size() > 0);
        return toolbar[0].getMenu();
    }

    /** Waits until the view holds children (its list is filled and laid out), then returns it. */
    @SuppressWarnings("unchecked")
    static <T extends ViewGroup> T filled(Activity activity, int id) {
        Supplier<T> view = () -> (T) activity.findViewById(id);
        waitFor("rows in " + activity.getResources().getResourceEntryName(id), () -> view.get() != null && view.get().getChildCount() > 0);
        return view.get();
    }

    /** Waits until the view is shown, then returns it. */
    static View shown(Activity activity, int id) {
        waitFor(activity.getResources().getResourceEntryName(id) + " shown", () -> activity.findViewById(id) != null && activity.findViewById(id).isShown());
        return activity.findViewById(id);
    }

    /** The view the list's adapter gives for this row (rows below the screen are not laid out). */
    static View row(android.widget.ListView list, int row) {
        return list.getAdapter().getView(row, null, list);
    }

    static Fragment shownFragment(ResultActivity result) {
        Fragment shown = null;
        for (Fragment f : result.getSupportFragmentManager().getFragments()) if (f != null && f.isVisible()) shown = f;
        assertNotNull("a fragment is shown", shown);
        return shown;
    }
}
