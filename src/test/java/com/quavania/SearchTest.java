/*
 * Drives the Recherche section on a phone-sized screen: helpers sign a tennis player in, open Mes
 * sports before Recherche, fill and submit the search form, wait for the cards and press like or
 * unlike while advancing the looper until a card leaves. Tests check what the cards show, that a
 * first like stores a favourite and a second one creates a box with a player who already liked
 * back, that a pass is recorded and the player is not offered again, the missing-city, no-result
 * and server-error paths, and the redirect to Mes sports for a user with no sports. Players and
 * their locations are seeded on the stub server through call and token.
 */
package com.quavania;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.quavania.fragment.adapter.SportsScreen;
import com.quavania.layout.ResultActivity;
import com.quavania.utils.Constant;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.quavania.SportsTest.find;
import static com.quavania.SportsTest.main;
import static com.quavania.SportsTest.open;
import static com.quavania.SportsTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The search form of the Recherche section, its cards and the swipes (on the phone screen of SportsTest). */
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SearchTest extends AppTest {

    /**
     * Passed as is to SportsTest.user for Marie and Paul, so both are registered with the same
     * sport data.
     */
    static final int[] TENNIS_INTERMEDIATE = {1, 1, 5, 10, 101, 11, 112, 12, 121};

    /** A player of tennis at intermediate level, about 3 km north of Lyon's centre; returns its id. */
    static int marieNearLyon() {
        user("marie", "f", TENNIS_INTERMEDIATE);
        String token = token("marie@example.com", "secret1");
        int id = held("marie@example.com").get("id").getAsInt();
        // The XX in the geolocation route is replaced by Marie's id; her stored position becomes
        // latitude 45.79, longitude 4.84.
        call("POST", Constant.udapte_geoloc.replace("XX", "" + id) + "?access_token=" + token, "latitude", "45.79", "longitude", "4.84");
        return id;
    }

    /** Signs in a tennis player, opens Mes sports (which stores the sports) then Recherche. */
    static Fragment searchScreen(String email) {
        ResultActivity main = main(email);
        open(main, "Mes sports");
        SportsTest.row(main.getCurrentSection().getTargetFragment(), "Tennis");
        return open(main, "Recherche");
    }

    /** Fills the form (tennis, intermediate, women only, 10 km, the city typed) and searches. */
    static void search(Fragment screen, String typed) {
        View form = screen.getView();
        Spinner sports = (Spinner) form.findViewById(R.id.spinner_sport);
        // Selects by label; with no break, the last "Tennis" entry wins, and if none matches the
        // selection is left unchanged.
        for (int i = 0; i < sports.getCount(); i++) {
            if (sports.getItemAtPosition(i).equals("Tennis")) {
                sports.setSelection(i);
            }
        }
        ((Spinner) form.findViewById(R.id.spinner_level)).setSelection(1);
        ((SeekBar) form.findViewById(R.id.seekBar)).setProgress(10);
        // One click on the man option; the tests rely on this to leave women only, so Marie
        // (registered "f") is offered to Paul.
        form.findViewById(R.id.relative_layout_man).performClick();
        // A null city skips the field entirely, which the third test uses to get the miss_city
        // toast.
        if (typed != null) {
            AutoCompleteTextView city = (AutoCompleteTextView) form.findViewById(R.id.autoCompleteGeoloc);
            city.setText(typed);
            // Waits for the suggestion adapter to fill, then calls the item listener directly for
            // position 0 with no parent or view, picking the first suggestion.
            waitFor("city suggestions", () -> city.getAdapter().getCount() > 0);
            city.getOnItemClickListener().onItemClick(null, null, 0, 0);
        }
        form.findViewById(R.id.button_validate_search).performClick();
    }

    static View cards(Fragment screen) {
        View result = screen.getView().findViewById(R.id.layout_relative_result);
        // The result layout only becomes visible once the search answer arrives, so returning
        // earlier would let find look at empty cards.
        waitFor("cards", () -> result.getVisibility() == View.VISIBLE);
        return result;
    }

    /** Presses like or unlike and lets the card's exit animation run. */
    static void swipe(Fragment screen, int button) {
        SwipeFlingAdapterView container = (SwipeFlingAdapterView) screen.getView().findViewById(R.id.cards_container);
        // The count before the click is the baseline; the card is only gone once the adapter holds
        // fewer items.
        int before = container.getAdapter().getCount();
        screen.getView().findViewById(button).performClick();
        waitFor("card exit", () -> {
            // Each poll advances the main looper by 50 ms so the exit animation can finish and the
            // adapter drop the card.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return container.getAdapter().getCount() < before;
        });
    }

    @Test
    public void searchShowsCardsAndRightSwipesLikeAndAddFavourite() {
        int marie = marieNearLyon();
        String email = user("paul", "m", TENNIS_INTERMEDIATE);
        int paul = held(email).get("id").getAsInt();
        // Marie likes Paul first for sport 1, so Paul's like of her later completes the match and
        // the server makes a box.
        call("POST", Constant.addToBox + "?access_token=" + token("marie@example.com", "secret1"), "liked", "" + paul, "sportId", "1", "status", "1");

        Fragment screen = searchScreen(email);
        search(screen, "Lyo");
        View cards = cards(screen);

        // The club and its distance ("2 km") share the cards with Marie's age, distance, level and
        // other profile labels checked below.
        assertNotNull(find(cards, "Tennis Club du Parc"));
        assertNotNull(find(cards, "2 km"));
        assertNotNull(find(cards, "Marie, "));
        assertNotNull(find(cards, "30 ans"));
        assertNotNull(find(cards, "3 km"));
        assertNotNull(find(cards, "Intermédiaire"));
        assertNotNull(find(cards, "Gaucher"));
        assertNotNull(find(cards, "Polyvalent"));

        // The first like is expected to store favourite 1 on Paul's record, the second like to
        // create the box with Marie.
        swipe(screen, R.id.button_like);
        waitFor("favourite", () -> held(email).getAsJsonArray("favourites").toString().equals("[1]"));
        swipe(screen, R.id.button_like);
        waitFor("partners", () -> server.snapshot(email).getAsJsonArray("boxes").size() == 1);
        // Read from Marie's side: she is the liker because her like came first, Paul the liked.
        JsonObject box = server.snapshot("marie@example.com").getAsJsonArray("boxes").get(0).getAsJsonObject();
        assertEquals(marie, box.get("liker").getAsInt());
        assertEquals(paul, box.get("liked").getAsInt());
    }

    @Test
    public void leftSwipePassesAndThePlayerIsNotFoundAgain() {
        int marie = marieNearLyon();
        String email = user("paul", "m", TENNIS_INTERMEDIATE);
        Fragment screen = searchScreen(email);
        search(screen, "Lyo");
        cards(screen);

        swipe(screen, R.id.button_unlike);
        swipe(screen, R.id.button_unlike);
        // Two passes leave Paul's swipes for sport "1" holding Marie with value 0 and, below, no
        // favourite at all.
        waitFor("pass", () -> held(email).getAsJsonObject("swipes").toString().equals("{\"1\":{\"" + marie + "\":0}}"));
        assertEquals("[]", held(email).getAsJsonArray("favourites").toString());

        // With every card passed the form comes back, and the same filled form is submitted again.
        waitFor("search form", () -> screen.getView().findViewById(R.id.layout_relative_search).getVisibility() == View.VISIBLE);
        screen.getView().findViewById(R.id.button_validate_search).performClick();
        View cards = cards(screen);
        assertNotNull(find(cards, "Tennis Club du Parc"));
        // The club is offered again but Marie is not, since Paul already passed her.
        assertNull(find(cards, "Marie, "));
    }

    @Test
    public void searchWithoutCityWithNothingAroundOrFailing() {
        Fragment screen = searchScreen(user("paul", "m", TENNIS_INTERMEDIATE));
        search(screen, null);
        assertEquals(screen.getString(R.string.miss_city), ShadowToast.getTextOfLatestToast());

        // A typed city that is expected to yield nothing around, so the no-result layout shows.
        search(screen, "Marse");
        View none = screen.getView().findViewById(R.id.layout_relative_no_result);
        waitFor("no result", () -> none.getVisibility() == View.VISIBLE);
        none.findViewById(R.id.button_search_again).performClick();
        View form = screen.getView().findViewById(R.id.layout_relative_search);
        assertEquals(View.VISIBLE, form.getVisibility());

        server.reset(); // the stored token is no longer accepted
        form.findViewById(R.id.button_validate_search).performClick();
        waitFor("the error", () -> screen.getString(R.string.error_occured).equals(ShadowToast.getTextOfLatestToast()));
        // After the error the form stays visible rather than switching to cards or the no-result
        // layout.
        assertEquals(View.VISIBLE, form.getVisibility());
    }

    @Test
    public void userWithoutSportsIsSentToPickThem() {
        ResultActivity main = main(user("paul", "m"));
        Fragment screen = main.getCurrentSection().getTargetFragment();
        // The target fragment exists before its view does, so the test waits for the view before
        // looking inside it.
        waitFor("search screen", () -> screen.getView() != null);
        View none = screen.getView().findViewById(R.id.layout_relative_nosports);
        assertEquals(View.VISIBLE, none.getVisibility());

        // The container id is kept to find whichever fragment replaces the search screen there.
        int content = screen.getId();
        none.findViewById(R.id.button_go_sport).performClick();
        waitFor("sports screen", () -> main.getSupportFragmentManager().findFragmentById(content) instanceof SportsScreen);
        // Section 1 of the list is expected to be Mes sports once the button is pressed.
        assertEquals(main.getSectionList().get(1), main.getCurrentSection());
        // The Tennis row on the new screen confirms the sports list loaded there.
        SportsTest.row(main.getSupportFragmentManager().findFragmentById(content), "Tennis");
    }
}
