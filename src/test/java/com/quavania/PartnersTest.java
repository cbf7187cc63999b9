/*
 * Tests the partners section, where partner boxes are listed under their sport. It also covers a
 * partner's profile with its chat and delete actions, and the favourite centres shown as cards
 * whose buttons start phone, web and mail intents. Data is seeded through direct server calls;
 * each test then signs in, opens a section by its drawer title and reads the rendered views. Group
 * and child views are built straight from the expandable adapter rather than taken from the
 * laid-out list. started() pops the next activity launch that Robolectric recorded.
 */
package com.quavania;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quavania.fragment.adapter.ResultScreen;
import com.quavania.layout.ExternalProfilActivity;
import com.quavania.layout.MessagerieActivity;
import com.quavania.layout.ResultActivity;
import com.quavania.modele.Partner;
import com.quavania.utils.Constant;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Partners, the profile of another user and the favourite centres. */
public class PartnersTest extends SignedInTest {

    /**
     * Marie liked first (she is the box's liker), Lea was liked by the user first (she is its liked
     * side); Luc has no last name, and his profile is titled by his first name alone.
     */
    @Test
    public void partnersShowGroupedBySportWithTheirCount() {
        me();
        partner("marie", "dupont", "marie@example.com", TENNIS, true);
        partner("lea", "bernard", "lea@example.com", TENNIS, false);
        // A second box with the same partner for another sport lists that partner under both
        // sports.
        partner("marie", "dupont", "marie@example.com", SQUASH, false);
        partner("luc", "", "luc@example.com", SQUASH, true);
        ResultActivity result = signedIn();
        openSection(result, "Mes partenaires");
        ExpandableListView list = filled(result, R.id.expandable_list_view);
        // Each group shows its sport name and its count of partners, two for each sport here.
        assertEquals("Tennis 2 partenaires / Squash 2 partenaires", group(list, 0) + " / " + group(list, 1));
        list.expandGroup(0);
        list.expandGroup(1);
        assertEquals("Marie D., Lea B. / Marie D., Luc", child(list, 0, 0) + ", " + child(list, 0, 1) + " / " + child(list, 1, 0)
                + ", " + child(list, 1, 1));
        // Group 1 child 1 is the partner with no last name, whose profile is found by the first
        // name alone.
        childView(list, 1, 1).performClick();
        assertNotNull(find(next(ExternalProfilActivity.class).getWindow().getDecorView(), "Luc"));
    }

    @Test
    public void noPartnerLeadsToTheSearch() {
        me();
        ResultActivity result = signedIn();
        openSection(result, "Mes partenaires");
        shown(result, R.id.button_find_people).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no partner, the find-people button leads to the results screen and the first
        // section.
        assertTrue(shownFragment(result) instanceof ResultScreen);
        assertSame(result.getSectionList().get(0), result.getCurrentSection());
    }

    @Test
    public void partnersProfileShowsAgeCitySportsAndOpensTheChatOrRemovesThePartner() {
        me();
        int marie = partner("marie", "dupont", "marie@example.com", TENNIS, true);
        String token = token("marie@example.com", PASSWORD);
        // Coordinates given to the partner, which the profile shows below as the city name "Lyon".
        call("POST", Constant.udapte_geoloc.replace("XX", "" + marie) + "?access_token=" + token, "latitude", "45.764", "longitude", "4.8357");
        call("POST", Constant.send_characteristic + "?access_token=" + token, "userId", "" + marie, "sportId", "" + TENNIS,
                "characteristic_values", "[{\"characteristic\": 1, \"value\": 5}, {\"characteristic\": 10, \"value\": 101}]");
        ResultActivity result = signedIn();
        openSection(result, "Mes partenaires");
        ExpandableListView list = filled(result, R.id.expandable_list_view);
        list.expandGroup(0);
        childView(list, 0, 0).performClick();
        ExternalProfilActivity profile = next(ExternalProfilActivity.class);
        assertEquals("28 ans / Lyon / Son sport", text(profile, R.id.textview_age_value) + " / "
                + text(profile, R.id.textview_location_value) + " / " + text(profile, R.id.textview_sport));
        ExpandableListView sports = (ExpandableListView) profile.findViewById(R.id.listview_sports);
        // Characteristics were sent for one sport only, so the profile lists a single sport group.
        assertEquals(1, sports.getExpandableListAdapter().getGroupCount());
        assertEquals("Tennis", ((TextView) sports.getExpandableListAdapter().getGroupView(0, false, null, sports)
                .findViewById(R.id.sport_name)).getText().toString());

        assertTrue(toolbarMenu(profile).findItem(R.id.action_messagerie).isVisible());
        shadowOf(profile).clickMenuItem(R.id.action_messagerie);
        // The chat is started with the partner serialised as JSON in the "user" extra. Its userId
        // is the partner's id and its id is the box id.
        Partner chatWith = new Gson().fromJson(next(MessagerieActivity.class).getIntent().getStringExtra("user"), Partner.class);
        assertEquals(marie + " / " + box(ME, marie), chatWith.getUserId() + " / " + chatWith.getId());

        shadowOf(profile).clickMenuItem(R.id.action_delete);
        // Confirming the delete dialog removes the box on the server. It returns to the main
        // screen on the fourth section, which now offers the find-people button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ResultActivity partners = next(ResultActivity.class);
        assertEquals(0, server.snapshot(ME).getAsJsonArray("boxes").size());
        assertSame(partners.getSectionList().get(3), partners.getCurrentSection());
        shown(partners, R.id.button_find_people);
    }

    @Test
    public void favouriteCentresShowAsCardsThatCallOpenTheWebsiteAndMail() {
        me();
        String token = token(ME, PASSWORD);
        // XX in the path is replaced by the centre id, so centres 1 and 2 become favourites.
        call("POST", Constant.addPartners.replace("XX", "1") + "?access_token=" + token);
        call("POST", Constant.addPartners.replace("XX", "2") + "?access_token=" + token);
        ResultActivity result = signedIn();
        openSection(result, "Partenaires favoris");
        ListView list = filled(result, R.id.listview_favorites);
        assertEquals("2 favoris", text(result, R.id.number_favorite));
        assertEquals(2, list.getAdapter().getCount());
        View card = row(list, 0);
        assertEquals("Tennis Club du Parc / Urban Squash Lyon", text(card, R.id.list_item_google_cards_name) + " / "
                + text(row(list, 1), R.id.list_item_google_cards_name));

        // Each card action starts one activity, and started() reads them back in click order.
        card.findViewById(R.id.list_item_google_cards_phone_action).performClick();
        assertEquals(Intent.ACTION_DIAL + " tel:0478000001", started());
        card.findViewById(R.id.list_item_google_cards_website_action).performClick();
        assertEquals(Intent.ACTION_VIEW + " http://tcparc.example.com", started());
        card.findViewById(R.id.list_item_google_cards_email_action).performClick();
        // The mail action wraps its ACTION_SEND intent in a chooser, so the address is read from
        // the intent inside EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND + " contact@tcparc.example.com",
                chooser.getAction() + " " + mail.getAction() + " " + mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void noFavouriteLeadsToTheSearch() {
        me();
        ResultActivity result = signedIn();
        openSection(result, "Partenaires favoris");
        // With no favourite, the "search again" button leads back to the results screen and the
        // first section.
        shown(result, R.id.button_search_again).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownFragment(result) instanceof ResultScreen);
        assertSame(result.getSectionList().get(0), result.getCurrentSection());
    }

    static String group(ExpandableListView list, int group) {
        // Builds the group view with no view to recycle, so its texts come from the adapter's data
        // even when the group is not laid out.
        View view = list.getExpandableListAdapter().getGroupView(group, false, null, list);
        return text(view, R.id.sport_name) + " " + text(view, R.id.number_user);
    }

    static View childView(ExpandableListView list, int group, int child) {
        // Returns the partner_line view inside the child row; the tests click this view to open a
        // partner's profile.
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list).findViewById(R.id.partner_line);
    }

    static String child(ExpandableListView list, int group, int child) {
        return text(childView(list, group, child), R.id.user_name);
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String started() {
        // getNextStartedActivity removes the intent it returns, so successive calls read
        // successive launches. With none left it returns null, and the getAction call throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent.getAction() + " " + intent.getDataString();
    }
}
