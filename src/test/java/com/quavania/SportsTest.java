/*
 * Robolectric tests of the "Mes sports" drawer section and of CharacteristicActivity, driven as a
 * user would. Each test seeds a user and its sports on the server with user(), signs in with
 * main() and opens the section with open(). It then clicks list rows, checkboxes, dialogs and
 * characteristic widgets. Results are checked in three places: the list's checkboxes, the sports
 * kept on the device (Utils.getUserSports) and the values the server holds (held). A
 * CharacteristicActivity result is handed back to the main screen by hand with receiveResult
 * before its effect on the list is checked.
 */
package com.quavania;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quavania.layout.CharacteristicActivity;
import com.quavania.layout.ResultActivity;
import com.quavania.modele.SportItem;
import com.quavania.utils.Constant;
import com.quavania.utils.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Sports section of the drawer and the characteristics of a sport. On a common
 * phone screen (360x640 dp): CharacteristicActivity reads the values from the list's attached rows,
 * which Robolectric's default small screen cannot all show.
 */
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SportsTest extends AppTest {

    /** Registers a user, gives it these sports (id, then characteristic/value pairs) on the server and returns its email. */
    static String user(String first, String gender, int[]... sports) {
        String email = first + "@example.com";
        // The password given here has to stay the same as the one main() signs in with.
        int id = register(first, "test", email, "secret1", 30, gender);
        String token = token(email, "secret1");
        for (int[] sport : sports) {
            StringBuilder values = new StringBuilder("[");
            // Each array is the sport id followed by pairs, so its length must be odd, or sport[i
            // + 1] runs off the end. For {2, 1, 5, 20, 201} the loop runs at i = 1 and i = 3 and
            // builds [{"characteristic":1,"value":5},{"characteristic":20,"value":201}]. An array
            // holding only the id sends "[]".
            for (int i = 1; i < sport.length; i += 2) {
                // The comma goes before every pair but the first, which is the one at i == 1.
                values.append(i > 1 ? "," : "").append("{\"characteristic\":").append(sport[i]).append(",\"value\":").append(sport[i + 1]).append('}');
            }
            // The values travel as one JSON array string in the characteristic_values form field,
            // next to the user and sport ids.
            call("POST", Constant.send_characteristic + "?access_token=" + token, "userId", "" + id, "sportId", "" + sport[0],
                    "characteristic_values", values.append(']').toString());
        }
        return email;
    }

    /** Signs in through the log-in screen and returns the main screen it opens. */
    static ResultActivity main(String email) {
        return signedIn(email, "secret1");
    }

    /** Clicks the drawer row with this title and returns the fragment then shown. */
    static Fragment open(ResultActivity main, String title) {
        openSection(main, title);
        // The fragment is read only once the drawer reports this title as current, so the caller
        // gets the new section's fragment and not the one shown before.
        waitFor("section " + title, () -> main.getCurrentSection().getTitle().equals(title));
        return main.getCurrentSection().getTargetFragment();
    }

    /** The row of the Sports list for this sport name, once the list is shown. */
    static View row(Fragment sports, String name) {
        ListView list = (ListView) sports.getView().findViewById(R.id.listview_sports);
        // Waits for both the adapter and a view showing the name, so row() can be called right
        // after open().
        waitFor("sport list", () -> list.getAdapter() != null && find(list, name) != null);
        // The match that find returns is taken as a direct child of the row layout, so its parent
        // is the whole row, checkbox included.
        return (View) find(list, name).getParent();
    }

    /**
     * True when the checkbox in this sport's row is ticked.
     */
    static boolean ticked(Fragment sports, String name) {
        return ((CheckBox) row(sports, name).findViewById(R.id.checkbox_sport)).isChecked();
    }

    /**
     * Sports are stored on the device under lower-case names ("tennis"), while the list shows
     * "Tennis". Gives null for a name not stored, so stored(x).isActive() then throws.
     */
    static SportItem stored(String name) {
        for (SportItem sport : Utils.getUserSports(RuntimeEnvironment.getApplication())) {
            if (sport.getName().equals(name)) {
                return sport;
            }
        }
        return null;
    }

    @Test
    public void sportsListTicksActiveOnesOpensCharacteristicsAndRemovesOnYes() {
        String email = user("paul", "m", SearchTest.TENNIS_INTERMEDIATE);
        ResultActivity main = main(email);
        Fragment sports = open(main, "Mes sports");

        // Only the seeded sport starts ticked.
        assertTrue(ticked(sports, "Tennis"));
        assertFalse(ticked(sports, "Squash"));
        assertEquals(5, ((ListView) sports.getView().findViewById(R.id.listview_sports)).getAdapter().getCount());

        ((CheckBox) row(sports, "Squash").findViewById(R.id.checkbox_sport)).performClick();
        // Ticking an unticked sport does not tick it at once: it opens the characteristics screen,
        // with the sport passed as JSON in the "sport" extra.
        CharacteristicActivity characteristics = next(CharacteristicActivity.class);
        assertEquals("squash", new Gson().fromJson(characteristics.getIntent().getStringExtra("sport"), SportItem.class).getName());

        ((CheckBox) row(sports, "Tennis").findViewById(R.id.checkbox_sport)).performClick();
        // Unticking an active sport asks first; the positive button confirms the removal.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server keys the held values by sport id, and tennis is "1". The local store and the
        // checkbox are only checked after the server has dropped it.
        waitFor("tennis removed on the server", () -> !held(email).getAsJsonObject("values").has("1"));
        assertFalse(stored("tennis").isActive());
        assertFalse(ticked(sports, "Tennis"));
    }

    @Test
    public void characteristicsShowChosenValuesAndValidatingMakesTheSportActive() {
        // Seeded with no sports, so every characteristic starts at its default.
        String email = user("lea", "f");
        ResultActivity main = main(email);
        Fragment sports = open(main, "Mes sports");

        ((CheckBox) row(sports, "Squash").findViewById(R.id.checkbox_sport)).performClick();
        CharacteristicActivity characteristics = next(CharacteristicActivity.class);
        ListView list = (ListView) characteristics.findViewById(R.id.listview_characteristic);
        // Squash has three characteristics. The rows are attached only after they load, so the
        // test waits for all three before touching them.
        waitFor("characteristics", () -> list.getChildCount() == 3);
        ((Spinner) list.getChildAt(0).findViewById(R.id.spinner_select)).setSelection(2);
        // The radio buttons carry the value id as their view id, so 201 is both the button and the
        // value sent.
        list.getChildAt(1).findViewById(201).performClick();
        ((Spinner) list.getChildAt(2).findViewById(R.id.spinner_select)).setSelection(1);
        characteristics.findViewById(R.id.button_validate).performClick();
        waitFor("sent", characteristics::isFinishing);

        // Traced: spinner position 2 of characteristic 1 gives value 6, radio 201 of
        // characteristic 20 gives 201, and spinner position 1 of characteristic 21 gives 211. All
        // three are stored under squash's id "2".
        assertEquals("{\"1\":6,\"20\":201,\"21\":211}", held(email).getAsJsonObject("values").get("2").toString());
        // Validating finishes with result code 200.
        assertEquals(200, shadowOf(characteristics).getResultCode());
        // The result is not delivered to the main screen by itself, so it is passed on here; only
        // then is squash stored as active and ticked.
        shadowOf(main).receiveResult(characteristics.getIntent(), 200, shadowOf(characteristics).getResultIntent());
        assertTrue(stored("squash").isActive());
        assertTrue(ticked(sports, "Squash"));

        // Clicking the row of an active sport, rather than its checkbox, reopens its
        // characteristics.
        row(sports, "Squash").performClick();
        CharacteristicActivity again = next(CharacteristicActivity.class);
        ListView shown = (ListView) again.findViewById(R.id.listview_characteristic);
        waitFor("characteristics", () -> shown.getChildCount() == 3);
        // The saved values come back as the same positions: 6 shows as "Confirmé" and 211 as
        // "Soutenu".
        assertEquals("Confirmé", ((Spinner) shown.getChildAt(0).findViewById(R.id.spinner_select)).getSelectedItem());
        assertEquals(201, ((RadioGroup) shown.getChildAt(1).findViewById(R.id.radio_group_checkbox)).getCheckedRadioButtonId());
        assertEquals("Soutenu", ((Spinner) shown.getChildAt(2).findViewById(R.id.spinner_select)).getSelectedItem());
    }

    /** On a small screen (Robolectric's default) not every row of the characteristics is on it. */
    @Test
    @Config(qualifiers = "w320dp-h470dp-mdpi")
    public void characteristicsOffTheScreenAreSentAsTheyStand() {
        // Squash (id 2) is seeded with 5 for characteristic 1, 201 for 20 and 211 for 21.
        String email = user("lea", "f", new int[]{2, 1, 5, 20, 201, 21, 211});
        Fragment sports = open(main(email), "Mes sports");
        row(sports, "Squash").performClick();
        CharacteristicActivity characteristics = next(CharacteristicActivity.class);
        ListView list = (ListView) characteristics.findViewById(R.id.listview_characteristic);
        waitFor("characteristics", () -> list.getChildCount() > 0);
        // At most two rows are attached on this screen, so the last one never gets a view.
        assertTrue(list.getChildCount() < 3);
        ((Spinner) list.getChildAt(0).findViewById(R.id.spinner_select)).setSelection(2);
        characteristics.findViewById(R.id.button_validate).performClick();
        waitFor("sent", characteristics::isFinishing);
        // Only characteristic 1 was changed (to 6). The rows that were never shown are still sent
        // with their seeded values, 201 and 211.
        assertEquals("{\"1\":6,\"20\":201,\"21\":211}", held(email).getAsJsonObject("values").get("2").toString());
    }

    @Test
    public void refusingToUntickOrQuittingTheCharacteristicsKeepsTheSportAsItWas() {
        String email = user("paul", "m", SearchTest.TENNIS_INTERMEDIATE);
        ResultActivity main = main(email);
        Fragment sports = open(main, "Mes sports");

        ((CheckBox) row(sports, "Tennis").findViewById(R.id.checkbox_sport)).performClick();
        // Answering no to the untick question leaves the box and the stored sport as they were.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(ticked(sports, "Tennis"));
        assertTrue(stored("tennis").isActive());

        ((CheckBox) row(sports, "Badminton").findViewById(R.id.checkbox_sport)).performClick();
        CharacteristicActivity characteristics = next(CharacteristicActivity.class);
        // Leaving the characteristics screen with back asks first; yes quits with result code 400.
        characteristics.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("quit", characteristics::isFinishing);
        assertEquals(400, shadowOf(characteristics).getResultCode());
        shadowOf(main).receiveResult(characteristics.getIntent(), 400, shadowOf(characteristics).getResultIntent());
        // Code 400 makes the main screen untick badminton.
        waitFor("badminton unticked", () -> !ticked(sports, "Badminton"));
        assertFalse(stored("badminton").isActive());
        // Nothing was sent for badminton, so the server still holds only tennis.
        assertEquals("[1]", held(email).getAsJsonObject("values").keySet().toString());
    }
}
