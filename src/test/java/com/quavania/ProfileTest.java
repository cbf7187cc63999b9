/*
 * Exercises the signed-in user's profile screen: showing and editing the user's details and
 * sports, and a location chosen as a city or taken from the device. It also covers picture and
 * banner uploads, signing out, the notification settings and the location listener's lifecycle.
 * Most tests open the profile through profile(), via the drawer's "Mon profil" entry on the main
 * screen. They check results both on the test server through held() and in the user stored on the
 * device through Utils.getUserConnected. Requests finish asynchronously, so checks wait with
 * waitFor, and holding the server's monitor keeps its answers back while the screen is checked in
 * between. Gallery, a content provider under a test authority, hands the app's picker the path of
 * a generated PNG.
 */
package com.quavania;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quavania.layout.CharacteristicActivity;
import com.quavania.layout.HomepageActivity;
import com.quavania.layout.MaterialProfilActivity;
import com.quavania.layout.NotificationActivity;
import com.quavania.layout.RegisterActivity;
import com.quavania.layout.ResultActivity;
import com.quavania.modele.CurrentUser;
import com.quavania.utils.Constant;
import com.quavania.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import static com.quavania.MainScreenTest.find;
import static com.quavania.MainScreenTest.first;
import static com.quavania.MainScreenTest.mainScreen;
import static com.quavania.MainScreenTest.openDrawer;
import static com.quavania.MainScreenTest.tap;
import static com.quavania.MainScreenTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My profile, its location, its pictures, signing out (and the next account's sports) and the notification settings. */
public class ProfileTest extends AppTest {

    @Test
    public void profileShowsTheUserAndHisSportsWithTheirValues() {
        // register returns the new user's id, which is then used as userId when sending the user's
        // sport values.
        int id = register("Paul", "Martin", "paul@example.com", "pw", 30, "m");
        // Sends characteristic values for one sport; the labels checked below are what the profile
        // renders for them.
        call("POST", Constant.send_characteristic, "access_token", token("paul@example.com", "pw"), "userId", "" + id, "sportId", "2",
                "characteristic_values", "[{\"characteristic\":1,\"value\":6},{\"characteristic\":20,\"value\":201},{\"characteristic\":21,\"value\":211}]");
        MaterialProfilActivity profile = profile();
        assertEquals("Paul Martin paul@example.com 30", field(profile, R.id.edit_text_first_name) + " " + field(profile, R.id.edit_text_last_name)
                + " " + field(profile, R.id.edit_text_email) + " " + field(profile, R.id.edit_text_age));

        ExpandableListView sports = (ExpandableListView) profile.findViewById(R.id.listview_sports);
        // The sports load asynchronously, so the wait ends when the list has an adapter.
        waitFor("the sports", () -> sports.getExpandableListAdapter() != null);
        sports.expandGroup(0);
        // Idling lays out the expanded group so that its child rows can be searched for their
        // labels.
        shadowOf(Looper.getMainLooper()).idle();
        for (String shown : new String[]{"Squash", "Niveau", "Confirmé", "Main", "Gaucher", "Rythme", "Soutenu"}) {
            assertNotNull(shown, find(sports, shown));
        }
    }

    @Test
    public void editedAgeGenderAndNameAreSavedOnTheServerAndStoredAndTheCityKept() {
        int id = register("Paul", "Martin", "paul@example.com", "pw", 30, "m");
        call("POST", Constant.udapte_geoloc.replace("XX", "" + id), "access_token", token("paul@example.com", "pw"),
                "latitude", "45.764", "longitude", "4.8357");
        MaterialProfilActivity profile = profile();
        // The edit button is pressed first; the age, gender and name changes below are made in
        // that mode.
        profile.findViewById(R.id.edit_floating_button).performClick();
        profile.findViewById(R.id.layout_age).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The age picker is a DialogFragment found by its tag; its AlertDialog holds the
        // NumberPicker.
        AlertDialog picker = (AlertDialog) ((DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("Choix de l'âge profil")).getDialog();
        first(picker.getWindow().getDecorView(), NumberPicker.class).setValue(35);
        // click() also checks the label, so the test fails if this is not the "Valider" button.
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE), "Valider");
        profile.findViewById(R.id.relative_layout_woman).performClick();
        ((EditText) profile.findViewById(R.id.edit_text_first_name)).setText("Paula");
        // Saving closes the profile, and waiting on isFinishing lets the server and stored-user
        // checks below see the saved values.
        profile.findViewById(R.id.validate_floating_button).performClick();
        waitFor("the profile to close", profile::isFinishing);

        JsonObject held = held("paul@example.com");
        assertEquals("Paula 35 f", held.get("firstName").getAsString() + " " + held.get("age").getAsInt() + " " + held.get("gender").getAsString());
        // The coordinates set before editing stay on the server even though the form never touched
        // the location.
        assertTrue("the city chosen before is kept", held.has("latitude") && held.get("latitude").getAsDouble() == 45.764);
        CurrentUser user = Utils.getUserConnected(profile);
        assertEquals("Paula 35 f", user.getFirstname() + " " + user.getAge() + " " + user.getGender());

        // a device location (not a chosen city) is kept too
        call("POST", Constant.udapte_geoloc.replace("XX", "" + id), "access_token", token("paul@example.com", "pw"),
                "latitude", "43.611", "longitude", "3.877");
        // A fresh profile is opened so it loads the device location just sent. Saving it with no
        // change must keep that latitude on the server.
        MaterialProfilActivity again = profile();
        again.findViewById(R.id.edit_floating_button).performClick();
        again.findViewById(R.id.validate_floating_button).performClick();
        waitFor("the profile to close", again::isFinishing);
        assertEquals(43.611, held("paul@example.com").get("latitude").getAsDouble(), 1e-9);
    }

    @Test
    public void fieldsTheServerRefusesTurnRed() {
        // A second account is registered so that its email is already taken when the signed-in
        // user tries to use it.
        register("Anne", "Roy", "anne@example.com", "pw", 30, "f");
        MaterialProfilActivity profile = profile();
        profile.findViewById(R.id.edit_floating_button).performClick();
        EditText email = (EditText) profile.findViewById(R.id.edit_text_email);
        email.setText("anne@example.com");
        profile.findViewById(R.id.validate_floating_button).performClick();
        int red = profile.getResources().getColor(R.color.red);
        // A refused email turns red, and the profile stays open. Neither the stored email nor the
        // server's email changes.
        waitFor("a red email", () -> email.getCurrentTextColor() == red);
        assertFalse(profile.isFinishing());
        assertEquals("paul@example.com", Utils.getUserConnected(profile).getEmail());
        assertEquals("paul@example.com", held("paul@example.com").get("email").getAsString());

        // a refused name turns both names red
        email.setText("paul@example.com");
        EditText last = (EditText) profile.findViewById(R.id.edit_text_last_name);
        // An empty last name is refused: both name fields go red although only one changed, and
        // the server keeps the old last name.
        last.setText("");
        profile.findViewById(R.id.validate_floating_button).performClick();
        waitFor("red names", () -> last.getCurrentTextColor() == red);
        assertEquals(red, ((EditText) profile.findViewById(R.id.edit_text_first_name)).getCurrentTextColor());
        assertEquals("Martin", held("paul@example.com").get("lastName").getAsString());
    }

    @Test
    public void aChosenCityIsSentStoredAsChosenAndShownAgain() {
        MaterialProfilActivity profile = profile();
        ((Switch) profile.findViewById(R.id.switch_geoloc)).setChecked(false);
        AutoCompleteTextView city = (AutoCompleteTextView) profile.findViewById(R.id.autoCompleteGeoloc);
        city.requestFocus();
        city.setText("Lyo");
        // Suggestions for the typed prefix arrive asynchronously, filling the field's adapter.
        waitFor("the suggestions", () -> city.getAdapter().getCount() > 0);
        city.showDropDown(); // Robolectric's window never has the focus that opens it by itself
        shadowOf(Looper.getMainLooper()).idle();
        // the first suggestion, picked with the keys
        for (int key : new int[]{KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER}) {
            // DPAD_DOWN selects the first suggestion and ENTER picks it. Each key is sent as a
            // down and an up event, like a real press.
            city.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            city.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        waitFor("the stored city", () -> "Lyon".equals(Utils.getUserConnected(profile).getGeolocalisaton().getName()));

        // A picked city is stored with isUser_geoloc true; the device-location test below expects
        // false.
        assertTrue(Utils.getUserConnected(profile).getGeolocalisaton().isUser_geoloc());
        // The server receives the city's coordinates, compared within 1e-9.
        assertEquals(45.764, held("paul@example.com").get("latitude").getAsDouble(), 1e-9);
        assertEquals(4.8357, held("paul@example.com").get("longitude").getAsDouble(), 1e-9);
        // A new profile screen, built from the stored user, shows the switch still off and the
        // city name.
        MaterialProfilActivity again = Robolectric.buildActivity(MaterialProfilActivity.class).setup().get();
        assertFalse(((Switch) again.findViewById(R.id.switch_geoloc)).isChecked());
        assertEquals("Lyon", ((TextView) again.findViewById(R.id.autoCompleteGeoloc)).getText().toString());
    }

    @Test
    public void withTheSwitchOnTheDeviceLocationIsSent() {
        MaterialProfilActivity profile = profile();
        // Granting both location permissions and giving GPS a last known location lets the app
        // read a device position without a real fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) profile.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(43.611);
        here.setLongitude(3.877);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Switch geoloc = (Switch) profile.findViewById(R.id.switch_geoloc);
        // Toggling the switch off and then on starts the device location request.
        geoloc.setChecked(false);
        geoloc.setChecked(true);
        waitFor("the location on the server", () -> held("paul@example.com").has("latitude"));

        assertEquals(43.611, held("paul@example.com").get("latitude").getAsDouble(), 1e-9);
        assertEquals(3.877, held("paul@example.com").get("longitude").getAsDouble(), 1e-9);
        waitFor("the stored location", () -> Utils.getUserConnected(profile).getGeolocalisaton().getLatitude() == 43.611);
        // A device location is stored as not chosen, the opposite of a picked city.
        assertFalse(Utils.getUserConnected(profile).getGeolocalisaton().isUser_geoloc());
    }

    @Test
    public void aPictureAndABannerPickedFromTheGalleryAreUploadedAndServed() throws Exception {
        MaterialProfilActivity profile = profile();
        File png = new File(profile.getCacheDir(), "picked.png");
        // A real 40 by 30 PNG is written so that the upload sends a valid image.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        // The path is set before the provider is created, and the provider reads this static field
        // on each query.
        Gallery.path = png.getAbsolutePath();
        // The authority matches the content URI that pick() returns, so the app's query lands on
        // Gallery.
        Robolectric.setupContentProvider(Gallery.class, "com.quavania.test.gallery");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        pick(profile, R.id.imageview_profil);
        waitFor("the stored picture", () -> !"".equals(Utils.getUserConnected(profile).getProfilPicture()));
        String picture = Utils.getUserConnected(profile).getProfilPicture();
        assertEquals(held("paul@example.com").get("picture").getAsString(), picture);
        // The server's name for the picture fills the XXX slot of the image URL, and the file
        // served there must be a PNG.
        assertServedAsPng(Constant.image_url.replace("XXX", picture));

        pick(profile, R.id.image_background);
        waitFor("the stored banner", () -> !"".equals(Utils.getUserConnected(profile).getBannerPicture()));
        String banner = Utils.getUserConnected(profile).getBannerPicture();
        assertEquals(held("paul@example.com").get("banner").getAsString(), banner);
        // The banner has its own URL pattern but gets the same check.
        assertServedAsPng(Constant.banner_url.replace("XXX", banner));
    }

    @Test
    public void signingOutClearsTheStoredUserAndHisSportsAndShowsHome() {
        // This account registers through the home screen form with the password "secret", so its
        // token is asked for with that password.
        ResultActivity main = registers(AccountTest.fromHome(R.id.button_register, RegisterActivity.class), "paul@example.com");
        call("POST", Constant.send_characteristic, "access_token", token("paul@example.com", "secret"), "userId",
                "" + held("paul@example.com").get("id").getAsInt(), "sportId", "1", "characteristic_values", "[{\"characteristic\":1,\"value\":5}]");
        // With values sent for this user's sport, that sport shows ticked in "Mes sports".
        assertTrue(SportsTest.ticked(SportsTest.open(main, "Mes sports"), "Tennis"));
        openDrawer(main);
        tap(main.getWindow().getDecorView(), "Mon profil");
        MaterialProfilActivity profile = next(MaterialProfilActivity.class);
        profile.findViewById(R.id.relative_layout_disconnect).performClick();
        // The confirm button must read the "yes" string; confirming signs out and opens the home
        // screen.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE), text(R.string.yes));
        HomepageActivity home = next(HomepageActivity.class);
        assertNull(Utils.getUserConnected(profile));
        assertTrue(profile.isFinishing());

        // a second user registers on the same phone: his own sports, none of the first user's
        home.findViewById(R.id.button_register).performClick();
        Fragment sports = SportsTest.open(registers(next(RegisterActivity.class), "marie@example.com"), "Mes sports");
        // The second account starts with Tennis unticked, so none of the first user's sports
        // stayed on the device. Ticking it opens the characteristics screen.
        assertFalse(SportsTest.ticked(sports, "Tennis"));
        ((CheckBox) SportsTest.row(sports, "Tennis").findViewById(R.id.checkbox_sport)).performClick();
        next(CharacteristicActivity.class);
    }

    @Test
    public void eachNotificationSwitchReachesTheServerAndTheStoredUser() {
        profile().findViewById(R.id.relative_layout_notification).performClick();
        NotificationActivity settings = next(NotificationActivity.class);
        // ids and flags are paired by index: each switch with the server flag it sets.
        int[] ids = {R.id.switch_chat_notification, R.id.switch_daily_notification, R.id.switch_custom_notification};
        String[] flags = {"chat", "daily", "custom"};
        for (int i = 0; i < ids.length; i++) {
            settings.findViewById(ids[i]).performClick();
            // Each switch starts on, so one click sets its flag to 0 both on the server and in the
            // stored user.
            waitForFlag(settings, flags[i], 0, 0);
        }
        settings.findViewById(ids[0]).performClick();
        // A second click on the chat switch brings it back to 1 in both places.
        waitForFlag(settings, "chat", 1, 1);

        globalSwitch(settings).performClick();
        waitFor("the stored global flag off", () -> !Utils.getUserConnected(settings).getNotifications().isGlobalsNotification());
        // every flag goes off on the server; the stored ones are kept for when it is turned on again
        waitForFlag(settings, "chat", 0, 1);
    }

    @Test
    public void aFailedNotificationRequestPutsTheSwitchBack() {
        profile().findViewById(R.id.relative_layout_notification).performClick();
        NotificationActivity settings = next(NotificationActivity.class);
        // The global switch is turned off first, while the token still works.
        globalSwitch(settings).performClick();
        waitFor("the stored global flag off", () -> !Utils.getUserConnected(settings).getNotifications().isGlobalsNotification());
        // This lets the global request's last callback finish before the server is reset.
        settle();
        server.reset(); // the stored token is no longer accepted
        Switch daily = (Switch) settings.findViewById(R.id.switch_daily_notification);
        // The switch flips at once, then flips back when the request fails on the rejected token.
        daily.performClick();
        assertFalse(daily.isChecked());
        waitFor("the switch back on", daily::isChecked);
        synchronized (server) { // a request sent by the revert would be held here, the switches locked meanwhile
            settle();
            assertTrue(globalSwitch(settings).isClickable());
        }
        // The failed change leaves the stored daily flag at 1.
        assertEquals(1, Utils.getUserConnected(settings).getNotifications().getDailyNotification());

        // turning notifications on again fails too: they stay off, and their categories locked
        globalSwitch(settings).performClick();
        waitFor("the global switch back off", () -> !globalSwitch(settings).isChecked());
        assertFalse(daily.isClickable());
        // A locked category switch is not clickable and is drawn at alpha 0.3.
        assertEquals(0.3f, daily.getAlpha(), 0.001f);
    }

    @Test
    public void theProfileDropsLocationUpdatesWhenPausedAndPushesWhenClosed() {
        mainScreen();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The profile is built after location access is granted and GPS is enabled, so turning the
        // switch on registers a listener.
        ActivityController<MaterialProfilActivity> profile = Robolectric.buildActivity(MaterialProfilActivity.class).setup();
        Switch geoloc = (Switch) profile.get().findViewById(R.id.switch_geoloc);
        geoloc.setChecked(false);
        geoloc.setChecked(true);
        // Pausing then resuming ends with a single listener, so a resume registers again without
        // leaving a second one behind.
        profile.pause().resume();
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        profile.pause();
        assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());

        // once closed, a push with the app in front is no longer turned into a notification by it
        profile.stop().destroy();
        // The app is reported to be in front before the push arrives.
        PushTest.inFront(true);
        PushTest.push("{\"type\": \"custom\", \"title\": \"Nouveau centre\", \"content\": \"Un centre ouvre\"}");
        android.app.Notification posted = PushTest.notifications().getNotification(1);
        // Notification 1 may be absent; if it was posted, its content intent must not come from
        // the destroyed profile's context.
        assertTrue(posted == null || shadowOf(posted.contentIntent).getSavedContext() != profile.get());
    }

    /** Serves the picked picture's file path in the MediaStore DATA column. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test before the provider is created. Because it is static, every query
         * returns the last path set.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection as its columns and gets one row of one
            // value, so it fits only a one-column projection such as the DATA column.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as a PNG image.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null, and delete and update report no rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Paul, signed in, in his profile opened from the drawer's "Mon profil". */
    private static MaterialProfilActivity profile() {
        // The drawer is opened first so that its "Mon profil" entry is on screen to tap.
        ResultActivity main = mainScreen();
        openDrawer(main);
        tap(main.getWindow().getDecorView(), "Mon profil");
        return next(MaterialProfilActivity.class);
    }

    /** Fills the register form with this email and returns the main screen it opens. */
    private static ResultActivity registers(RegisterActivity form, String email) {
        // Every account made here shares the names, the password "secret" and the age 28; only the
        // email differs.
        AccountTest.fill(form, R.id.edit_text_first_name, "Test", R.id.edit_text_last_name, "Test", R.id.edit_text_email, email,
                R.id.edit_text_password, "secret", R.id.edit_text_age, "28");
        form.findViewById(R.id.button_register).performClick();
        return next(ResultActivity.class);
    }

    private static String field(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void click(android.widget.Button button, String label) {
        // Checking the label first makes a wrong button fail the test; idling then runs the
        // dialog's callbacks.
        assertEquals(label, button.getText().toString());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the image, then picks the gallery's picture in the screen the app asked for. */
    private static void pick(MaterialProfilActivity profile, int image) {
        profile.findViewById(image).performClick();
        // The app starts the gallery for a result; the test takes that request and checks that it
        // asks to pick.
        Intent gallery = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The result carries a content URI under the test provider's authority, so the app
        // resolves the picked file through Gallery.query.
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.quavania.test.gallery/images/1")));
    }

    private static void assertServedAsPng(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            byte[] head = new byte[4];
            // The first four bytes must be the PNG file signature; a read of fewer than four bytes
            // also fails.
            assertEquals(4, in.read(head));
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
        }
    }

    /** Waits until the server holds this flag and the stored user the other value. */
    private static void waitForFlag(NotificationActivity settings, String flag, int onServer, int stored) {
        // The stored value is read with the getter matching the flag's name; any name other than
        // "chat" or "daily" reads the custom flag.
        waitFor(flag + " " + onServer + " on the server, " + stored + " stored", () -> held("paul@example.com").get(flag).getAsInt() == onServer
                && stored == ("chat".equals(flag) ? Utils.getUserConnected(settings).getNotifications().getChatNotification()
                : "daily".equals(flag) ? Utils.getUserConnected(settings).getNotifications().getDailyNotification()
                : Utils.getUserConnected(settings).getNotifications().getCustomNotification()));
    }

    /** Lets the request's last callback arrive; the settings take no change before it. */
    private static void settle() {
        // Waits 300 ms of wall-clock time through waitFor with a time condition rather than a
        // state, so it ends even if nothing changes.
        long until = System.currentTimeMillis() + 300;
        waitFor("the request's end", () -> System.currentTimeMillis() > until);
    }

    /** The switch the menu puts in the action bar. */
    private static Switch globalSwitch(NotificationActivity settings) {
        // Takes the first Switch found under the action bar view; the assertion fails the test if
        // the menu put none there.
        Switch found = first(settings.findViewById(R.id.action_bar), Switch.class);
        assertNotNull("the global switch in the action bar", found);
        return found;
    }
}
