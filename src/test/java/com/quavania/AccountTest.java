/*
 * Runs the account screens against the stub server: the splash check for outdated versions,
 * registering and logging in from the home screen, and the errors each form shows. Each test
 * starts at the splash, reaches a form through fromHome, types into it with fill, and clicks. On
 * success it waits for the main screen and compares the stored user with what the server holds; on
 * failure refused checks the toast and that the form stays.
 */
package com.quavania;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.quavania.layout.HomepageActivity;
import com.quavania.layout.LoginActivity;
import com.quavania.layout.RegisterActivity;
import com.quavania.layout.ResultActivity;
import com.quavania.layout.SplashScreen;
import com.quavania.modele.CurrentUser;
import com.quavania.utils.Constant;
import com.quavania.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.quavania.MainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An outdated app, the home screen, registering and logging in, with the mistakes they refuse. */
public class AccountTest extends AppTest {

    @Test
    public void outdatedAppShowsTheUpdateDialogAndStays() {
        // Raised above the 1.0 that resetServer sets before each test, so the version check fails.
        server.setMinimumVersion("2.0");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The dialog appears only after the server's answer has been handled on the main looper,
        // which waitFor keeps running.
        waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.update_app), shadowOf(update).getTitle().toString());
        assertTrue(update.isShowing());
        // No activity has been started, so the splash has not gone on to the home screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void registeringFromHomeLandsSignedInOnTheMainScreen() {
        // Reached through the home screen's register button, as a user would.
        RegisterActivity form = fromHome(R.id.button_register, RegisterActivity.class);
        fill(form, R.id.edit_text_first_name, "Marie", R.id.edit_text_last_name, "Dupont", R.id.edit_text_email, "marie@example.com",
                R.id.edit_text_password, "secret", R.id.edit_text_age, "28");
        // Picking radio_woman is what makes the server store gender "f".
        form.findViewById(R.id.radio_woman).performClick();
        form.findViewById(R.id.button_register).performClick();
        ResultActivity main = next(ResultActivity.class);

        CurrentUser user = Utils.getUserConnected(main);
        // held reads the stub server's record for this email, so this compares the app's stored id
        // with the server's.
        assertEquals(held("marie@example.com").get("id").getAsInt(), user.getId());
        assertEquals("f", held("marie@example.com").get("gender").getAsString());
        assertEquals(28, held("marie@example.com").get("age").getAsInt());
        // Joins five fields into one string so a single assertion shows all of them when it fails.
        assertEquals("Marie Dupont marie@example.com 28 f", user.getFirstname() + " " + user.getLastname() + " "
                + user.getEmail() + " " + user.getAge() + " " + user.getGender());
    }

    @Test
    public void registerRefusesAnEmptyFieldABadEmailAndATakenEmail() {
        // Registered directly on the server so that this email is already taken when the form uses
        // it.
        register("Anne", "Roy", "anne@example.com", "pw", 30, "f");
        RegisterActivity form = fromHome(R.id.button_register, RegisterActivity.class);
        fill(form, R.id.edit_text_first_name, "Marie", R.id.edit_text_last_name, "Dupont", R.id.edit_text_email, "marie@example.com",
                R.id.edit_text_password, "secret", R.id.edit_text_age, "");
        // The age field is left empty, so the first click is refused with the empty_field message.
        refused(form, R.id.button_register, text(R.string.empty_field));
        // fill only changes the fields it names; the names and password keep their earlier text.
        fill(form, R.id.edit_text_age, "28", R.id.edit_text_email, "marie@example");
        refused(form, R.id.button_register, text(R.string.invalid_email));
        fill(form, R.id.edit_text_email, "anne@example.com");
        // Compared with a literal message rather than a resource string.
        refused(form, R.id.button_register, "Cette adresse email est déjà utilisée");
        // None of the three refusals stored a user.
        assertNull(Utils.getUserConnected(form));
    }

    @Test
    public void loggingInFromHomeStoresTheWholeUser() {
        register("Paul", "Martin", "paul@example.com", "pw", 30, "m");
        String token = token("paul@example.com", "pw");
        int id = held("paul@example.com").get("id").getAsInt();
        // The location and notification settings are set on the server before the app logs in, so
        // the app must read them back from the server.
        call("POST", Constant.udapte_geoloc.replace("XX", "" + id), "access_token", token, "latitude", "45.764", "longitude", "4.8357");
        call("POST", Constant.updateNotifications + "?access_token=" + token, "chatNotification", "0", "dailyNotification", "0", "customNotification", "1");

        // On the home screen the button_suscribe button opens the log-in form.
        LoginActivity form = fromHome(R.id.button_suscribe, LoginActivity.class);
        fill(form, R.id.edit_text_email, "paul@example.com", R.id.edit_text_password, "pw");
        form.findViewById(R.id.button_login).performClick();
        CurrentUser user = Utils.getUserConnected(next(ResultActivity.class));

        assertEquals(id, user.getId());
        assertEquals("Paul Martin paul@example.com 30 m", user.getFirstname() + " " + user.getLastname() + " "
                + user.getEmail() + " " + user.getAge() + " " + user.getGender());
        // With no pictures uploaded, both picture fields come back as empty strings.
        assertEquals("", user.getProfilPicture());
        assertEquals("", user.getBannerPicture());
        assertEquals("Lyon", user.getGeolocalisaton().getName());
        // The coordinates must match those posted above within 1e-9.
        assertEquals(45.764, user.getGeolocalisaton().getLatitude(), 1e-9);
        assertEquals(4.8357, user.getGeolocalisaton().getLongitude(), 1e-9);
        assertTrue(user.getGeolocalisaton().isUser_geoloc());
        // Matches the settings posted above: chat 0, daily 0, custom 1, with the global flag true.
        assertEquals("0 0 1 true", user.getNotifications().getChatNotification() + " " + user.getNotifications().getDailyNotification()
                + " " + user.getNotifications().getCustomNotification() + " " + user.getNotifications().isGlobalsNotification());
        // the stored token is one the server accepts
        call("GET", Constant.user_infos, "access_token", user.getAccess_token());
    }

    @Test
    public void logInRefusesAnEmptyFieldABadEmailAndAWrongPassword() {
        // Registered directly so that only the form's own checks are tested.
        register("Paul", "Martin", "paul@example.com", "pw", 30, "m");
        LoginActivity form = fromHome(R.id.button_suscribe, LoginActivity.class);
        fill(form, R.id.edit_text_email, "paul@example.com", R.id.edit_text_password, "");
        refused(form, R.id.button_login, text(R.string.empty_field));
        fill(form, R.id.edit_text_email, "paul@", R.id.edit_text_password, "pw");
        refused(form, R.id.button_login, text(R.string.invalid_email));
        fill(form, R.id.edit_text_email, "paul@example.com", R.id.edit_text_password, "wrong");
        // The email and form are valid here, so only the wrong password makes this refusal.
        refused(form, R.id.button_login, text(R.string.wrong_credentials));
        // None of the three refusals stored a user.
        assertNull(Utils.getUserConnected(form));
    }

    /** From a fresh start, the home screen's button with this id opens the given screen. */
    static <T extends Activity> T fromHome(int button, Class<T> screen) {
        // A fresh splash with no stored user goes on to HomepageActivity, which next waits for and
        // creates.
        Robolectric.buildActivity(SplashScreen.class).setup();
        next(HomepageActivity.class).findViewById(button).performClick();
        return next(screen);
    }

    static void fill(Activity form, Object... idsAndTexts) {
        // Reads the arguments as pairs: an Integer view id at each even index and its text right
        // after. A pair in the wrong order throws ClassCastException, and an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) form.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    /** The button's click shows this message and the form stays. */
    private static void refused(Activity form, int button, String message) {
        // Clears the earlier toasts so that one shown by a previous click cannot satisfy the wait.
        ShadowToast.reset();
        form.findViewById(button).performClick();
        // waitFor fails the test if this message does not appear within 20 seconds.
        waitFor(message, () -> message.equals(ShadowToast.getTextOfLatestToast()));
        // The refused click must not have started any screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(form.isFinishing());
    }
}
