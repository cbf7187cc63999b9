/*
 * Checks the main screen reached after signing in: starting again with a stored user, the drawer
 * and the sections it opens, sections left before their answers arrive or whose loading fails, the
 * missing-fields menu item and the exit prompt. The helpers at the end are shared with the other
 * test classes: mainScreen signs Paul in, openDrawer and tap drive the drawer as a finger would,
 * and shown reports which section fragment is visible.
 */
package com.quavania;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavania.fragment.adapter.ConversationScreen;
import com.quavania.fragment.adapter.FavoriteScreen;
import com.quavania.fragment.adapter.PartnersScreen;
import com.quavania.fragment.adapter.ResultScreen;
import com.quavania.fragment.adapter.SportsScreen;
import com.quavania.layout.MaterialProfilActivity;
import com.quavania.layout.ResultActivity;
import com.quavania.layout.SplashScreen;
import com.quavania.utils.Constant;
import com.quavania.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start with a stored user and the main screen: its drawer, its menu and its exit. */
public class MainScreenTest extends AppTest {

    @Test
    public void storedUserStartsOnTheMainScreenWhichHandsTheServerThePushId() {
        register("Paul", "Martin", "paul@example.com", "pw", 30, "m");
        signIn("paul@example.com", "pw");
        // Drops the screen started by signIn's log-in so that next sees only what the new splash
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // With a user already stored, the splash goes straight to the main screen rather than the
        // home screen.
        Robolectric.buildActivity(SplashScreen.class).setup();
        ResultActivity main = next(ResultActivity.class);

        String pushId = Utils.getDeviceRegistrationId(main);
        // The stored push id must not be the no_registration_id literal.
        assertNotEquals("no_registration_id", pushId);
        // Passes once the server's record holds the same push id the app stored.
        waitFor("the push id on the server", () -> held("paul@example.com").has("registrationId")
                && pushId.equals(held("paul@example.com").get("registrationId").getAsString()));
    }

    @Test
    public void drawerShowsTheUserAndOpensEachSection() {
        ResultActivity main = mainScreen();
        View root = main.getWindow().getDecorView();
        openDrawer(main);
        // The drawer header shows the signed-in user's first name and email.
        assertTrue(find(root, "Paul") != null && find(root, "paul@example.com") != null);
        // The main screen opens on the search results section.
        assertEquals(ResultScreen.class, shown(main));

        // Each row gives a drawer title, the fragment it must show and a text that appears only
        // once that section's answer is shown. Paul is new, so every section but sports shows its
        // empty-state text; the search section shows its own title.
        Object[][] sections = {{R.string.sports, SportsScreen.class, "Tennis"},
                {R.string.mail_box, ConversationScreen.class, text(R.string.no_conversation)},
                {R.string.my_partners, PartnersScreen.class, text(R.string.no_partner)},
                {R.string.favorite_partner, FavoriteScreen.class, text(R.string.no_favorite)},
                {R.string.search, ResultScreen.class, text(R.string.search)}};
        for (Object[] section : sections) {
            openDrawer(main);
            tap(root, text((Integer) section[0]));
            // each section is left only once its answer is shown
            waitFor(section[2].toString(), () -> find(root, section[2].toString()) != null && find(root, section[2].toString()).isShown());
            assertEquals(section[1], shown(main));
            // The action bar title follows the section chosen.
            assertEquals(text((Integer) section[0]), main.getSupportActionBar().getTitle());
        }

        openDrawer(main);
        tap(root, "Mon profil");
        // The profile row opens MaterialProfilActivity.
        assertEquals(MaterialProfilActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        openDrawer(main);
        // Tapping the user's name in the header opens the same profile screen.
        tap(root, "Paul");
        assertEquals(MaterialProfilActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        openDrawer(main);
        tap(root, text(R.string.contact));
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does; it must
        // be a send action with exactly one address.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
    }

    @Test
    public void sectionsLeftBeforeTheirAnswerStillTakeIt() {
        register("Paul", "Martin", "paul@example.com", "pw", 30, "m");
        // Adds centre 1 as Paul's favourite before the app signs in, so the favourites count shown
        // later is 1.
        call("POST", Constant.addPartners.replace("XX", "1") + "?access_token=" + token("paul@example.com", "pw"));
        ResultActivity main = mainScreen();
        View root = main.getWindow().getDecorView();
        View favourites;
        synchronized (server) { // the answers wait until the user has gone on to the search
            openDrawer(main);
            tap(root, text(R.string.sports));
            // Each idle runs the tap's work, so every section sends its request while the server's
            // answers are held back.
            shadowOf(Looper.getMainLooper()).idle();
            openDrawer(main);
            tap(root, text(R.string.favorite_partner));
            shadowOf(Looper.getMainLooper()).idle();
            // Kept while the favourites section is shown, so its text can be checked after the
            // user has moved on.
            favourites = root.findViewById(R.id.number_favorite);
            openDrawer(main);
            tap(root, text(R.string.search));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The sports answer is still stored even though the user left that section before it
        // arrived.
        waitFor("the sports stored", () -> Utils.getUserSports(main) != null);
        // The count text is set from the late answer, using the one favourite added above.
        waitFor("the favourites counted", () -> ((TextView) favourites).getText().toString().equals("1 favoris"));
        // The late answers do not switch the screen back from the search section.
        assertEquals(ResultScreen.class, shown(main));
    }

    @Test
    public void sectionsThatCannotLoadSaySoAndHideTheirLoader() {
        ResultActivity main = mainScreen();
        View root = main.getWindow().getDecorView();
        server.reset(); // the stored token is no longer accepted
        for (int section : new int[]{R.string.sports, R.string.mail_box, R.string.my_partners, R.string.favorite_partner}) {
            // The count before the tap makes the wait require a new toast from this section.
            int toasts = ShadowToast.shownToastCount();
            openDrawer(main);
            tap(root, text(section));
            waitFor("an error in " + text(section), () -> ShadowToast.shownToastCount() > toasts);
            assertEquals(text(R.string.error_occured), ShadowToast.getTextOfLatestToast());
            // After the error, the section's loading layout must no longer be shown.
            assertFalse(text(section), SignedInTest.shownFragment(main).getView().findViewById(R.id.relative_layout_preload).isShown());
        }
    }

    @Test
    public void missingLocationIsFlaggedInTheMenuAndBackAsksBeforeLeaving() {
        ResultActivity main = mainScreen();
        Menu menu = first(main.getWindow().getDecorView(), Toolbar.class).getMenu();
        // The item shows because Paul has no location yet.
        assertTrue(menu.findItem(R.id.action_miss_fields_account).isVisible());

        menu.performIdentifierAction(R.id.action_miss_fields_account, 0);
        AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
        String fields = ((TextView) missing.findViewById(R.id.missing_fields)).getText().toString();
        // Each missing field is listed as " - " followed by its name and a line break.
        assertTrue(fields, fields.contains(" - " + text(R.string.localisation) + "\n"));
        // The positive button opens the profile screen with updateInformations set to true.
        missing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent update = shadowOf(main).getNextStartedActivity();
        assertEquals(MaterialProfilActivity.class.getName(), update.getComponent().getClassName());
        assertTrue(update.getBooleanExtra("updateInformations", false));

        // Back asks before leaving; the negative answer closes the prompt and keeps the activity
        // running.
        main.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.exit_application), shadowOf(exit).getMessage().toString());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(exit.isShowing() || main.isFinishing());
    }

    // ---- helpers shared by the account, main screen and profile tests ----

    /** Paul (registered here unless he is already), with no location nor pictures, signed in, on the main screen. */
    static ResultActivity mainScreen() {
        // A null snapshot means the server has no user with this email, for example after a reset.
        if (server.snapshot("paul@example.com") == null) {
            register("Paul", "Martin", "paul@example.com", "pw", 30, "m");
        }
        // The sign-in returns the main screen that the log-in opens.
        return signedIn("paul@example.com", "pw");
    }

    /** Opens the drawer at once (its slide is only run by drawing, which Robolectric does not do). */
    static void openDrawer(ResultActivity main) {
        first(main.getWindow().getDecorView(), DrawerLayout.class).openDrawer(GravityCompat.START, false);
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Clicks the row that holds this text, as a finger on it would. */
    static void tap(View root, String text) {
        // find returns null when no text view matches, and the loop below then throws.
        View view = find(root, text);
        // Climbs to the first ancestor with a click listener, which is the row the text sits in.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static Class<?> shown(ResultActivity main) {
        // getFragments can hold null entries, which are skipped; the first visible fragment wins.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.isVisible()) {
                return fragment.getClass();
            }
        }
        // Null when no fragment is visible.
        return null;
    }
}
