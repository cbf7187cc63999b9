/*
 * Shows the connected user's favourites as an animated card list. On view creation it binds the
 * layout's views, shows a GIF loader and requests the favourites with the user's access token. The
 * response handler turns each JSON entry into a Favorite, adds it to the shared favorites list and
 * hands the list to updateListFavorites, which builds the adapter and styles the list. An empty
 * array shows a no-result panel whose button opens the search screen, and a failure hides the
 * loader and shows a toast. initFields and initValues must run before the request, because the
 * handler uses the views and user they set.
 */
package com.quavania.fragment.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.quavania.R;
import com.quavania.adapter.GoogleCardsFavoriteAdapter;
import com.quavania.modele.CurrentUser;
import com.quavania.modele.Favorite;
import com.quavania.utils.Constant;
import com.quavania.utils.Utils;

import cz.msebera.android.httpclient.Header;

import it.neokree.materialnavigationdrawer.MaterialNavigationDrawer;
import it.neokree.materialnavigationdrawer.elements.MaterialSection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteScreen extends Fragment {

    /**
     * Set in initValues and used by the handlers for toasts, strings and resources, so it must be
     * assigned before any response arrives.
     */
    private Activity activity;
    /**
     * Holds this fragment so the click listener inside the response handler can reach its
     * activity.
     */
    private Fragment that;
    private View convertView;
    private ListView listview_favorite;
    private GoogleCardsFavoriteAdapter favoriteItemAdapter;
    /**
     * Shared by the request and the adapter: callGetUserFavorites clears it, the success handler
     * fills it, and updateListFavorites wraps it.
     */
    private ArrayList<Favorite> favorites = new ArrayList<>();
    private TextView textview_number_favorite;
    private RelativeLayout relative_layout_no_result;
    private RelativeLayout relative_layout_preload;
    private RelativeLayout relative_layout_list;
    private Button button_search_again;
    private CurrentUser user;

    /**
     * Static and null until the first initValues call sets it to the class's simple name.
     */
    protected static String TAG = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated root is kept in a field because initFields and initValues look up their
        // views through it.
        convertView = inflater.inflate(R.layout.layout_favorite_list, container, false);

        // Views are bound first, since initValues shows the loader panel that initFields has just
        // found.
        initFields();
        initValues();

        // The request is asynchronous, so the view is returned with only the loader visible and
        // filled in later.
        callGetUserFavorites();

        // Asks the host activity to rebuild its options menu for this screen.
        activity.invalidateOptionsMenu();

        return convertView;
    }

    private void loadFakeData() {
        for (int i = 0; i < 5; i++) {
            Favorite favorite = new Favorite();
            favorite.setName("Name " + i);
            favorite.setId(i);
            favorite.setAddress("Address " + i);
            favorite.setEmail("Email-" + i + "@gmail.fr");
            favorite.setPhone("0600000000");
            favorite.setWebsite("Website-" + i + ".fr");
            favorite.setDescription("description " + i);
            favorite.setPicturePath("picture " + i);
            favorite.setBannerPath("banner " + i);
            favorites.add(favorite);
        }
        updateListFavorites();
    }

    private void initFields() {
        relative_layout_no_result = (RelativeLayout) convertView.findViewById(R.id.layout_relative_no_result);
        relative_layout_preload = (RelativeLayout) convertView.findViewById(R.id.relative_layout_preload);
        relative_layout_list = (RelativeLayout) convertView.findViewById(R.id.relative_layout_list);
        listview_favorite = (ListView) convertView.findViewById(R.id.listview_favorites);
        textview_number_favorite = (TextView) convertView.findViewById(R.id.number_favorite);
        button_search_again = (Button) convertView.findViewById(R.id.button_search_again);
    }

    /**
     * Sets the tag, the activity, the self reference and the connected user, then starts the
     * loader animation and shows its panel.
     */
    private void initValues() {
        TAG = this.getClass().getSimpleName();
        activity = getActivity();
        that = this;

        user = Utils.getUserConnected(activity);

        WebView webview = (WebView) convertView.findViewById(R.id.loader_search);
        // The loader is a GIF from the app's assets, played in a WebView.
        webview.loadUrl("file:///android_asset/loader.gif");
        relative_layout_preload.setVisibility(View.VISIBLE);

    }

    private void callGetUserFavorites() {
        // Clearing first stops a repeated call from appending a second copy of every favourite.
        favorites.clear();
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        // The only request parameter is the connected user's access token.
        params.put("access_token", user.getAccess_token());

        // After ten seconds the request fails and goes to one of the failure handlers.
        client.setTimeout(10000); // Timeout Limit
        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray jsonarray) {
                Log.i(TAG, "onSuccess JSON ARRAY callGetUserFavorites");
                Log.i(TAG, "" + jsonarray);

                relative_layout_preload.setVisibility(View.GONE);

                // A non-empty array fills the list and an empty one shows the no-result panel.
                if (jsonarray.length() != 0) {
                    // The count comes from the raw array length, for example 3 entries give "3
                    // favoris", even if some entries later fail to parse.
                    textview_number_favorite.setText(jsonarray.length() + " favoris");

                    // A missing or mistyped field throws JSONException, which ends the loop;
                    // favourites parsed before it stay in the list and are still shown.
                    try {
                        for (int i = 0; i < jsonarray.length(); i++) {

                            JSONObject jsonobjectitem = jsonarray.getJSONObject(i);


                            Favorite favorite = new Favorite();
                            favorite.setName(jsonobjectitem.getString("name"));
                            favorite.setId(jsonobjectitem.getInt("id"));
                            favorite.setAddress(jsonobjectitem.getString("address"));
                            favorite.setEmail(jsonobjectitem.getString("email"));
                            favorite.setPhone(jsonobjectitem.getString("phone"));
                            favorite.setWebsite(jsonobjectitem.getString("website"));
                            favorite.setDescription(jsonobjectitem.getString("description"));
                            // Image fields hold only a file name, so the URL is rebuilt from the
                            // host: a picture_path of "abc" becomes url_host +
                            // "/images/partners/abc.jpg", and the banner is built the same way.
                            favorite.setPicturePath(Constant.url_host + "/images/partners/" + jsonobjectitem.getString("picture_path") + ".jpg");
                            favorite.setBannerPath(Constant.url_host + "/images/partners/" + jsonobjectitem.getString("banner_path") + ".jpg");
                            favorites.add(favorite);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    updateListFavorites();
                } else {
                    relative_layout_preload.setVisibility(View.GONE);
                    relative_layout_no_result.setVisibility(View.VISIBLE);

                    // The listener is attached only when the list is empty, the only case where
                    // the button is visible.
                    button_search_again.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MaterialNavigationDrawer) that.getActivity()).setFragment(new ResultScreen(), getString(R.string.search));
                            // After the content is replaced with the search screen, the drawer's
                            // first section is selected as well.
                            MaterialSection section = ((MaterialNavigationDrawer) that.getActivity()).getSectionList().get(0);
                            ((MaterialNavigationDrawer) that.getActivity()).setSection(section);

                        }
                    });
                }
            }

            // Both failure handlers hide the loader and say that an error occurred.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject json) {
                Log.i(TAG, "onFailure Json callGetUserFavorites");
                Log.i(TAG, "" + json);
                relative_layout_preload.setVisibility(View.GONE);
                Toast.makeText(activity, activity.getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode,
                                  Header[] headers, String body, Throwable error) {
                Log.i(TAG, "onFailure callGetUserFavorites");
                Log.i(TAG, body);
                relative_layout_preload.setVisibility(View.GONE);
                Toast.makeText(activity, activity.getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
            }
        };


        Log.i(TAG, "Launch callGetUserFavorites");
        client.get(Constant.url_host + Constant.getPartners, params, responseHandler);

    }

    /**
     * Called after each load; it builds a new adapter over the favorites list and applies the
     * list's look.
     */
    private void updateListFavorites() {
        relative_layout_list.setVisibility(View.VISIBLE);
        // INVISIBLE hides the loader but keeps its place in the layout.
        relative_layout_preload.setVisibility(View.INVISIBLE);

        favoriteItemAdapter = new GoogleCardsFavoriteAdapter(activity, favorites);
        // The card adapter is wrapped so that items slide in from the bottom as they appear.
        SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(favoriteItemAdapter);


        // Enables list item appearance animations
        animationAdapter.setAbsListView(listview_favorite);

        // The animator comes from the wrapper once setAbsListView has linked it to the list.
        assert animationAdapter.getViewAnimator() != null;
        // The first item waits 300 ms before it animates.
        animationAdapter.getViewAnimator().setInitialDelayMillis(300);


        // With clipping off, cards draw into the list's padding while it scrolls.
        listview_favorite.setClipToPadding(false);
        listview_favorite.setDivider(null);

        // The activity's resources, which stay reachable if the user has left this section.
        Resources r = activity.getResources();
        // Converts 8 dp to whole pixels for the gap between cards; at a density of 2.0 this gives
        // 16 px.
        int px = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                8,
                r.getDisplayMetrics()
        );
        listview_favorite.setDividerHeight(px);
        listview_favorite.setFadingEdgeLength(0);
        listview_favorite.setFitsSystemWindows(true);
        // The same conversion for 12 dp of padding on each side, for example 24 px at a density of
        // 2.0.
        px = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                12,
                r.getDisplayMetrics()
        );
        listview_favorite.setPadding(px, px, px, px);
        listview_favorite.setScrollBarStyle(ViewGroup.SCROLLBARS_OUTSIDE_OVERLAY);


        // The adapter is set last, once the list's spacing and padding are in place.
        listview_favorite.setAdapter(animationAdapter);
    }

}
